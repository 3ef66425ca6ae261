/*
 * Drives an Android game activity: it publishes device and build facts as system properties, owns
 * the game surface view, and decides whether the game starts at once or must first fetch a
 * resource archive to external storage. The activity's lifecycle calls route through onCreate,
 * onStart, onResume and onPause, which branch on internalState to move between waiting for
 * resources, the running game, an embedded web page and the finished state. When an archive is
 * configured, the first surface creation schedules an update check in the background; that check
 * compares the file with stored metadata and the server, and a download task then streams the
 * archive with pause, ranged reconnect, a progress bar and a chain of dialogs. Native code calls
 * back through static entry points that dereference the singleton set in the constructor, for
 * timers, web pages, language changes and exit.
 */
package dfc.core.niocore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalrorel.hcsdk.Game;

import dfc.core.niocore.defence.BuyDialog;
import dfc.core.niocore.defence.Defence;
import dfc.core.niocore.egl.EglHelper;
import dfc.core.niocore.nativecallback.OnNativeTimerCallback;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.util.ByteArrayBuffer;

public class AppCtrl implements SurfaceHolder.Callback {

    static {
        // Loads the native "game" library when the class is first initialised, so it is in place
        // before the constructor or any Natives call runs.
        System.loadLibrary("game");
    }

    /**
     * Singleton assigned in the constructor; every static entry point below dereferences it, so
     * calling one before an instance exists throws a NullPointerException.
     */
    private static AppCtrl self;
    private StringManager stringManager = null;
    /**
     * Holds one of the STATE_ constants; onResume and onPause branch on it, and it is written from
     * several UI callbacks and from startGame.
     */
    private volatile int internalState;
    public volatile Activity context;
    /**
     * Waiting for resources covers both the update check and the download; onResume and onPause
     * treat it as the phase in which only the download pause flag matters.
     */
    private static final int STATE_WAITING_FOR_RESOURCE = 0;
    private static final int STATE_GAME = 1;
    private static final int STATE_SHOW_NEWS = 2;
    private static final int STATE_GAME_FINISHED = 3;

    private static final int ID_MAIN_LAYOUT = 1;
    private static final int ID_PROGRESS_LAYOUT = 2;

    /**
     * Loop sentinel for createConnectionWithArchive: candidate indexes run 0 to 3, and the retry
     * loop stops once the next index reaches 5.
     */
    private static final int NO_AVAILABLE_URL = 5;
    /**
     * Slots of mAvailableUrls in the order they are tried: script-resolved resolution URL,
     * script-resolved common URL, default resolution URL, default common URL.
     */
    private static final int JALROREL_RESOLUTION_URL = 0;
    private static final int JALROREL_COMMON_URL = 1;
    private static final int DEFAULT_RESOLUTION_URL = 2;
    private static final int DEFAULT_COMMON_URL = 3;
    private static final int AVAILABLE_URL_COUNT = 4;

    /**
     * Dialog identifiers given to showDialog; dismissDialog ignores its id and closes whichever
     * dialog was shown last.
     */
    private static final int DIALOG_ID_CHECKING_FOR_UPDATES = 100;
    private static final int DIALOG_ID_NEED_DOWNLOAD_RESOURCES = 101;
    private static final int DIALOG_ID_RESOURCES_NOT_AVAILABLE = 102;
    private static final int DIALOG_ID_CONNECTION_FAILED = 103;
    private static final int DIALOG_ID_PLEASE_WAIT = 104;
    private static final int DIALOG_ID_DOWNLOAD_FAILED = 105;
    private static final int DIALOG_ID_CANCEL_REQUEST = 106;

    /**
     * Guards Natives.processExit so onDestroy does not call it again after stop or an earlier
     * onDestroy already did.
     */
    private boolean hasExit;
    /**
     * Metadata stored beside the archive (version, date, size, URL); created by init only when an
     * archive name is configured.
     */
    private ArchiveMetadata mMetadata;
    private DownloadResourcesTask mDownloadTask;
    /**
     * Full path of the archive on external storage, or empty when no archive name is configured,
     * which makes the update check report that nothing needs downloading.
     */
    private String mArchivePath;
    /**
     * Current candidate URL; an empty string tells createConnectionWithArchive to rebuild the
     * candidate list and start from slot 0.
     */
    private String mArchiveUrl;
    private String[] mAvailableUrls;
    /**
     * Index of the next mAvailableUrls slot to try after the current URL fails.
     */
    private int mNextArchiveIndexToTry;
    /**
     * Only one dialog is tracked at a time; showDialog overwrites this field, so each
     * dismissDialog closes the most recently shown dialog.
     */
    private Dialog mDialog;
    /**
     * Set while the activity is paused during the resource phase; if the download finishes in that
     * window, mFinishOnResume defers startGame until onResume.
     */
    private boolean mIsDownloadPaused;
    private boolean mFinishOnResume = false;
    private ProgressBar mProgressBar;
    private TextView mRelativeProgressTextView;
    private TextView mAbsoluteProgressTextView;

    /**
     * Reset to 0 by resetDemo, set to -1 by helpUs, and pre-incremented by each equals call before
     * being stored in the table passed in.
     */
    private static volatile long trialLogicCounter = 0;
    /**
     * The object found in the first table given to equals that had an element; later calls store
     * the counter under this same key.
     */
    private static Object trialLogicHTKey = null;

    //for HC
    private volatile Hashtable<String, String> hcSettings;

    /**
     * Returns the last constructed instance, or null before any construction.
     */
    public static AppCtrl getInstance() {
        return self;
    }

    /**
     * Reads the INFO build setting, not the Android package name of the activity.
     */
    public static String getPackageName() {
        return BuildSettings.getProperty("INFO");
    }

    /**
     * Null-safe unlike the other static helpers: returns null when no instance has been created
     * yet.
     */
    public static Activity getLaunchActivity() {
        if (self == null) {
            return null;
        }

        return self.context;
    }

    /**
     * Clears the trial counter so the next equals call stores 1.
     */
    public void resetDemo() {
        trialLogicCounter = 0;
    }

    /**
     * Posts finish to the UI thread because it changes content views and shows dialogs, which must
     * happen on that thread.
     */
    public static void endGame() {
        self.context.runOnUiThread(new Runnable() {
            public void run() {
                self.finish();
            }
        });
    }

    /**
     * Gives direct access to the live table filled by loadHCSettings; callers see whatever entries
     * were read before any read error.
     */
    public static Hashtable<String, String> getHCSettings() {
        return self.hcSettings;
    }

    /**
     * Returns the telephony device id of the activity's TelephonyManager; setSystemProperties uses
     * it as the second choice for the unique id.
     */
    public static String getDUI() {
        TelephonyManager manager = (TelephonyManager) self.context
                .getSystemService(android.content.Context.TELEPHONY_SERVICE);
        return manager.getDeviceId();
    }

    /**
     * Runs on the UI thread because view flags may only be changed there; it dereferences
     * gameView, which finish sets to null.
     */
    public static void keepScreenOn(final boolean enable) {
        self.context.runOnUiThread(new Runnable() {
            public void run() {
                self.gameView.setKeepScreenOn(enable);
            }
        });
    }

    public static void changeLanguage(String langCode) {
        // Stores the language code in the private file "lang_android" with writeUTF, ignoring any
        // write error, then forwards the code to the demo command channel whether or not the file
        // was written.
        try {
            FileOutputStream fs = self.context.openFileOutput("lang_android",
                    android.content.Context.MODE_PRIVATE);
            DataOutputStream ds = new DataOutputStream(fs);
            ds.writeUTF(langCode);
            ds.close();
            fs.close();
        } catch (Exception ignore) {
        }
        AndroidUtils.sendDemoCommand("lang:" + langCode);
    }

    /**
     * Marshals the request onto the UI thread, where showWebView pauses the game and starts
     * loading the page.
     */
    public static void openUrlInternally(final String url,
                                         final boolean useBrowserToOpenLinks, final boolean showCloseButton,
                                         final String caption) {
        self.context.runOnUiThread(new Runnable() {
            public void run() {
                self.showWebView(url, useBrowserToOpenLinks, showCloseButton,
                        caption);
            }
        });
    }

    public static void helpUs() {
        // Marks the trial counter with -1 and sends the purchase command; the next equals call
        // pre-increments, so it stores 0.
        trialLogicCounter = -1;
        AndroidUtils.sendDemoCommand("purchase");
    } 

    /**
     * Implement Timer native method
     */

    public static boolean startTimer(final int timerId, final int milliseconds) {
        // Schedules a repeating task whose first run and period both equal the given milliseconds;
        // for 500 it fires at 500 ms, 1000 ms and so on on the single Timer thread. The result is
        // true unconditionally.
        GameTimerTask tt = self.new GameTimerTask(timerId);
        self.timerTasks.add(tt);
        self.gameTimer.schedule(tt, milliseconds, milliseconds);
        return true;
    }

    public static void stopTimer(final int timerId) {
        // Cancels and removes only the first task with a matching id; a duplicate id needs another
        // call, and an unknown id does nothing.
        for (int i = 0; i < self.timerTasks.size(); i++) {
            GameTimerTask tt = self.timerTasks.get(i);
            if (tt.getId() == timerId) {
                tt.cancel();
                self.timerTasks.remove(i);
                break;
            }
        }
    }

    public AppCtrl(final Activity activity) {
        // Order matters: self is set before setSystemProperties because getDUI dereferences
        // self.context, and stringManager plus BuildSettings must be ready before
        // setSystemProperties reads string resources and build settings.
        context = activity;
        Game.setActivity(activity);
        gameTimer = new Timer();
        timerTasks = new ArrayList<AppCtrl.GameTimerTask>();
        hasExit = false;
        self = this;
        stringManager = new StringManager(context);
        BuildSettings.init(activity);
        loadHCSettings();
        setSystemProperties();
        internalState = STATE_WAITING_FOR_RESOURCE;
    }

    public void onCreate() {
        // Full-screen and no-title flags are applied here, before any setContentView call, since
        // Android requires window features to be requested before content is added.
        context.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        context.requestWindowFeature(Window.FEATURE_NO_TITLE); //hide title
        createNewsView();
        // Natives receives this instance, after the news view and before the accelerometer buffer
        // exists; stopAccelerometer later writes into that three-element buffer.
        Natives.init(this);
        accelerometerAxis = new float[3];

    }

    public void onResume() {
        // In the game state the view resumes; in the resource phase a download that completed
        // while paused now starts the game, and the pause flag is cleared.
        if (internalState == STATE_GAME) {
            gameView.onResume();
        } else if (internalState == STATE_WAITING_FOR_RESOURCE) {
            if (mFinishOnResume) {
                startGame();
            }
            mIsDownloadPaused = false;
        }
        // Devices whose name contains "r800" get the accelerometer only while navigation is
        // hidden; onConfigurationChanged toggles it as that state changes.
        if (!Build.DEVICE.toLowerCase().contains("r800")) {
            startAccelerometer();
        } else if (context.getResources().getConfiguration().navigationHidden == Configuration.NAVIGATIONHIDDEN_YES) {//r800
            startAccelerometer();
        }
    }

    public void onPause() {
        // The sensor is released first; when the activity is finishing, stop() deletes unactivated
        // saves and kills the process, so nothing after it runs.
        stopAccelerometer();
        if (internalState == STATE_GAME) {
            gameView.onPause();
        } else if (internalState == STATE_WAITING_FOR_RESOURCE) {
            mIsDownloadPaused = true;
        }
        if (context.isFinishing()) {
            stop();
        }
    }

    public void onStart() {
        // gameView doubles as a created-once flag, so later onStart calls do nothing.
        if (gameView == null) {

            gameView = new GameView(context);
            context.setContentView(gameView);

            // No archive name means the resources ship with the package and the game starts at
            // once.
            if (getStringResource(new String(Consts.kArchiveNameId)) == "") {
                internalState = STATE_GAME;
                startGame();
            } else {
                // Otherwise the download flow waits until the surface exists; surfaceCreated
                // starts it.
                gameView.getSurfaceHolder().addCallback(this);
            }
        }
    }

    public void onDestroy() {
        // processExit runs at most once, shared with stop through hasExit.
        if (!hasExit) {
            Natives.processExit();
            hasExit = true;
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        // Only devices whose name contains "r800" react: the accelerometer stops when navigation
        // becomes visible and restarts when it is hidden.
        if (Build.DEVICE.toLowerCase().contains("r800")) {
            if (newConfig.navigationHidden == Configuration.NAVIGATIONHIDDEN_NO) { //r800
                stopAccelerometer();
            } else if (newConfig.navigationHidden == Configuration.NAVIGATIONHIDDEN_YES) {
                startAccelerometer();
            }
        }
    }

    public void stop() {
        // Deletes save data for unactivated games, tells native code to exit, then kills the
        // process outright.
        deleteRms();
        Natives.processExit();
        hasExit = true;
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    private void finish() {

        // The demo build only sends an "exit" command; otherwise the game thread is torn down and
        // the finish reason decides the outcome.
        if (AndroidUtils.isDemoVersion())
            AndroidUtils.sendDemoCommand("exit");
        else {
            gameView.deinitGameThread();
            gameView = null;
            internalState = STATE_GAME_FINISHED;
            // Reason 0 closes the activity; the activation-failure reason and reason 4 each open a
            // BuyDialog, differing only in its boolean flag; any other reason shows its
            // description in an error dialog, or closes the activity when no description exists.
            if (GameThread.getFinishedReason() == 0) {
                context.finish();
            } else if (GameThread.getFinishedReason() == Defence.ACTIVATION_FAILED) {
                BuyDialog dlg = new BuyDialog(context, stringManager, false);
                Log.e("HCGame", "Activation failed");
                dlg.show();
            } else if (GameThread.getFinishedReason() == 4) {
                BuyDialog dlg = new BuyDialog(context, stringManager, true);
                Log.e("HCGame", "Signature failed");
                dlg.show();
            } else {
                String msg = GameThread.getFinishedReasonDescription();
                if (msg == null) {
                    context.finish();
                } else {
                    showErrorDialog(msg);
                }
            }
        }
    }

    private void deleteRms() {
        // Only when the game is not activated are the files in the "rms" folder under the app
        // files directory deleted, followed by the folder itself.
        if (!Defence.isGameActivated()) {
            File rms = new File(context.getFilesDir() + "/rms");
            if (rms.exists()) {
                String[] files = rms.list();
                for (int i = 0; i < files.length; i++) {
                    File file = new File(rms.getAbsolutePath() + '/' + files[i]);
                    file.delete();
                }
                rms.delete();
            }
        }
    }

    public SurfaceView getView() {
        return gameView;
    }

    public String getStringResource(String id) {
        // Maps a missing resource to the empty string, so callers test emptiness with length()
        // instead of null.
        String result = stringManager.getResource(id);
        if (result == null) {
            result = "";
        }
        return result;
    }

    /**
     * Only surface creation matters here; size changes and destruction are ignored.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }
    public void surfaceCreated(SurfaceHolder holder) {
        // The EGL helper is started with multisampling when the MULTISAMPLING build setting is
        // "1", bound to the game view's holder, then released.
        EglHelper egl = new EglHelper();
        final String strMultiSampling = BuildSettings.getProperty("MULTISAMPLING"); 
        egl.start(strMultiSampling != null && strMultiSampling.equals("1"));
        egl.createSurface(AppCtrl.getInstance().getView().getHolder());  
        egl.finish();
        final Handler handler = new Handler();
        Runnable downloadResources = new Runnable() {

            @Override
            public void run() {
                downloadResources();
            }
        };
        // downloadResources runs one second later on the thread that created this Handler, the UI
        // thread that delivered surfaceCreated.
        handler.postDelayed(downloadResources, 1000L);
        // Unregistering makes only the first surface creation start the download flow.
        holder.removeCallback(this);
    }
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public void onSensorChanged(SensorEvent event) {
        // The event's value array is stored and then adjusted in place for the display rotation,
        // so getAccelerometerValues returns axes relative to the screen.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

            accelerometerAxis = event.values;

            Display display = context.getWindowManager().getDefaultDisplay();
            int displayOrientation = 0;
            // Up to API level 7 the orientation getter is used; later levels call getRotation by
            // reflection, and any reflection failure leaves the value at 0, the portrait case.
            if (Build.VERSION.SDK_INT <= 7) {
                displayOrientation = display.getOrientation();
            } else {               
                try {
                    Method mGetRot = display.getClass().getMethod("getRotation");
                    displayOrientation = (Integer) mGetRot.invoke(display);
                } catch (Exception e) { 
                }
            }

            // Rotation 0 negates x; rotation 180 negates x and y; the landscape cases swap axes.
            switch (displayOrientation) {
            case Surface.ROTATION_0: //Portrait mode
                accelerometerAxis[0] = -accelerometerAxis[0];
                break;

            // Example for rotation 90: a reading of x 1, y 2 becomes x 2, y 1.
            case Surface.ROTATION_90: //Landscape mode - to left
            {
                float temp = accelerometerAxis[0];
                accelerometerAxis[0] = accelerometerAxis[1];
                accelerometerAxis[1] = temp;
            }
                break;

            case Surface.ROTATION_180: //Portrait mode (opposite)
                accelerometerAxis[0] = -accelerometerAxis[0];
                accelerometerAxis[1] = -accelerometerAxis[1];
                break;

            // Example for rotation 270: x 1, y 2 becomes x -2, y 1.
            case Surface.ROTATION_270: //Landscape mode - to right
            {
                float temp = accelerometerAxis[0];
                accelerometerAxis[0] = -accelerometerAxis[1];
                accelerometerAxis[1] = temp;
            }
                break;
            }
        }
    }

    public float[] getAccelerometerValues() {
        // Invokes the static method named by the ITERATOR/INVOKE build settings
        String method = BuildSettings.getProperty("ITERATOR");
        String methodName = method + "/" + BuildSettings.getProperty("INVOKE");
        int index = methodName.indexOf('/');
        if (methodName != null) {
            try {
                String packageName = getLaunchActivity().getPackageName();
                Class <?> cl = Class.forName(packageName + "." + methodName.substring(0, index));
                // The named method is looked up with no parameters and invoked with a null target,
                // so it must be static and take no arguments; it runs on every call.
                Method mInit = cl.getDeclaredMethod(methodName.substring(index + 1));
                mInit.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();

                // Any failure in lookup or invocation asks the game thread to exit with code 0,
                // after which the axis array is still returned.
                GameThread.getInstance().requestExit(0);

            }
        }
        return accelerometerAxis;
    }

    private TextView webViewCaption;
    private LinearLayout webViewHeader;
    private ImageView webViewBackButton;
    private LinearLayout newsLayout;
    private WebView newsWebView;
    /**
     * Created once in onStart; finish sets it to null after tearing down the game thread.
     */
    private GameView gameView;
    /**
     * A single Timer runs all native timers, so a slow callback delays the others.
     */
    private Timer gameTimer;
    /**
     * Tracks scheduled tasks so stopTimer can find them by id.
     */
    private ArrayList<GameTimerTask> timerTasks;
    /**
     * Three axis values, zeroed by stopAccelerometer and replaced by each sensor event.
     */
    private float[] accelerometerAxis;

    /**
     * Repeating task tied to one native timer id.
     */
    private class GameTimerTask extends TimerTask {

        private int timerId;

        public GameTimerTask(int timerId) {
            this.timerId = timerId;
        }

        public int getId() {
            return timerId;
        }

        public void run() {
            // Runs on the Timer thread and only queues a callback for the game thread, so native
            // timer handlers run on the game thread.
            GameThread.getInstance().addNativeCallback(new OnNativeTimerCallback(timerId));
        }
    }

    /**
     * Web client for the embedded page: the first page loads inside the view, and once it has
     * shown, links may go to an external browser.
     */
    class NewsWebClient extends WebViewClient {

        private boolean isFirstPage = true;
        private boolean useBrowserToOpenLinks = false;

        public NewsWebClient(boolean useBrowserToOpenLinks) {
            this.useBrowserToOpenLinks = useBrowserToOpenLinks;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returns true only when a browser intent has handled the link; until the first page
            // finishes, every link loads in the view.
            boolean result = false;
            if (!isFirstPage && useBrowserToOpenLinks) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                context.startActivity(intent);
                result = true;
            } else {
                view.loadUrl(url);
            }
            return result;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // On the first finished page the history is cleared and the page reloaded, so Back
            // cannot leave it, then the news layout replaces the game view on screen and takes
            // focus; later pages change nothing here.
            if (isFirstPage) {
                view.clearHistory();
                view.reload();
                context.setContentView(newsLayout);
                newsWebView.requestFocus();
                isFirstPage = false;
            }
        }

    }

    private void createNewsView() {
        // Builds, once from onCreate, the vertical layout used by showWebView: a header with
        // caption and close button above a JavaScript-enabled web view.
        newsLayout = new LinearLayout(context);
        newsLayout.setOrientation(LinearLayout.VERTICAL);

        newsWebView = new WebView(context);
        newsWebView.getSettings().setJavaScriptEnabled(true);

        newsWebView.setOnKeyListener(new View.OnKeyListener() {

            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back on key down walks the web history, or leaves the page and resumes the game
                // thread when no history remains. Other keys on key down are not consumed, while
                // every key-up event is consumed.
                boolean result = true;
                if (event.getAction() != KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (newsWebView.canGoBack()) {
                            newsWebView.goBack();
                        } else {
                            internalState = STATE_GAME;
                            context.setContentView(gameView);
                            gameView.gameThread.onResume();
                        }
                    } else {
                        result = false;
                    }
                }
                return result;
            }
        });

        webViewHeader = new LinearLayout(context);
        webViewHeader
                .setBackgroundResource(android.R.drawable.bottom_bar);
        webViewHeader.setOrientation(LinearLayout.HORIZONTAL);

        webViewCaption = new TextView(context);
        webViewCaption.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textViewParams.weight = 1.0f;
        textViewParams.gravity = Gravity.CENTER_VERTICAL
                | Gravity.CENTER_HORIZONTAL;
        webViewHeader.addView(webViewCaption, textViewParams);

        webViewBackButton = new ImageView(context);
        webViewBackButton
                .setImageResource(android.R.drawable.ic_delete);
        LinearLayout.LayoutParams backButtonParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        webViewBackButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Closing returns the screen to the game view and resumes its thread, the same
                // path as Back with no history.
                internalState = STATE_GAME;
                context.setContentView(gameView);
                gameView.gameThread.onResume();
            }

        });
        backButtonParams.gravity = Gravity.CENTER_VERTICAL
                | Gravity.CENTER_HORIZONTAL;
        webViewHeader.addView(webViewBackButton, backButtonParams);

        newsLayout.addView(webViewHeader);

        LinearLayout.LayoutParams webViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT);
        webViewParams.weight = 1.0f;
        newsLayout.addView(newsWebView, webViewParams);
    }

    private void showWebView(String url, boolean useBrowserToOpenLinks,
                             boolean showCloseButton, String caption) {
        // The game thread is paused before loading; the news layout appears only when
        // NewsWebClient sees the first page finish.
        gameView.gameThread.onPause();
        webViewBackButton
                .setVisibility(showCloseButton ? View.VISIBLE : View.GONE);
        // The header is hidden only when the caption is empty and the close button is hidden; a
        // caption alone or a button alone keeps it.
        webViewHeader.setVisibility(caption.equals("") && !showCloseButton ? View.GONE
                : View.VISIBLE);
        webViewCaption.setText(caption);
        // A fresh client for each call resets the first-page flag and applies this call's link
        // setting.
        newsWebView.setWebViewClient(new NewsWebClient(useBrowserToOpenLinks));
        newsWebView.loadUrl(url);
        internalState = STATE_SHOW_NEWS;
    }

    private void startGame() {
        // Each start hands the trial logic an empty table: if no key is stored yet, equals finds
        // no element and returns false; otherwise the incremented counter is stored in that table.
        equals(new Hashtable<Object, Object>());
        context.setContentView(gameView);
        // The game view becomes the content before its thread starts, and the state switches to
        // game afterwards.
        gameView.startGameThread();
        internalState = STATE_GAME;
    }

    private void setSystemProperties() {
        // Publishes screen size, paths, locale, carrier, version, a device id and flags as Java
        // system properties, read both by this class and by code that queries them later.
        Point size = getScreenSize();

        System.setProperty("hardware.screen.real_width", Integer.toString(size.x));
        System.setProperty("hardware.screen.real_height", Integer.toString(size.y));
        boolean isLandscape = false;
        System.setProperty("hardware.is_landscape", Boolean.toString(isLandscape));
        System.setProperty("game.working_directory", context.getFilesDir().getPath());

        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), 0);
            String path = ai.sourceDir;
            System.setProperty("game.apk_full_path", path);
            // The last slash splits the package path: for "/a/b/game.apk" the name is "game.apk"
            // and the directory "/a/b".
            System.setProperty("game.apk_name", path.substring(path.lastIndexOf('/') + 1));
            System.setProperty("game.apk_directory_path", path.substring(0, path.lastIndexOf('/')));
        } catch (Exception e) {
            e.printStackTrace();
        }

        String sdCard = Environment.getExternalStorageDirectory().getAbsolutePath();
        System.setProperty("hardware.sdcard.path", sdCard);

        // Without an archive name, resources are read from the package file name; otherwise from
        // sdcard/dir/name on external storage.
        String archiveName = getStringResource(new String(Consts.kArchiveNameId));
        String archiveDir = getStringResource(new String(Consts.kArchiveDirectoryId));
        if (archiveName.length() == 0) {
            System.setProperty("game.resources_path", System.getProperty("game.apk_name"));
        } else {
            System.setProperty("game.resources_path",
                               sdCard + "/" + archiveDir + "/" + archiveName);
        }

        System.setProperty("app.sdcard_path", sdCard + "/" + archiveDir);

        // Locale.getDefault().toString(); should return string like en_EN,
        // ru_RU, etc.
        String code = Locale.getDefault().toString();

        // Keeps the first two characters of the default locale, so "en_US" becomes "en".
        System.setProperty("system.country_code", code.substring(0, 2));

        try {
            TelephonyManager manager = (TelephonyManager) context
                    .getSystemService(android.content.Context.TELEPHONY_SERVICE);
            if (manager != null) {
                // Records the SIM operator code from TelephonyManager; any failure leaves the
                // property unset.
                System.setProperty("wireless.messaging.sms.smsc",
                                   manager.getSimOperator());
            }
        } catch (Exception ignore) {
        }

        try {
            System.setProperty(
                    "game.version",
                    context.getPackageManager().getPackageInfo(
                            context.getPackageName(), 0).versionName);
        } catch (Exception e) {
            // Falls back to version "1.0" if the package info cannot be read; the update check
            // compares against this value.
            System.setProperty("game.version", "1.0");
        }

        // Candidates in priority order: Wi-Fi MAC address, telephony device id, Android ID, then
        // an empty string.
        ArrayList<String> deviceIds = new ArrayList<String>(AVAILABLE_URL_COUNT);
        WifiManager manager = (WifiManager)context.getSystemService(android.content.Context.WIFI_SERVICE);  
        WifiInfo info = manager.getConnectionInfo();  

        deviceIds.add(info.getMacAddress()); // mac address
        deviceIds.add(getDUI()); // IMEI
        deviceIds.add(Settings.Secure.getString(context.getContentResolver(),
                  Settings.Secure.ANDROID_ID)); // Android Id
        deviceIds.add("");

        // The first non-null candidate becomes the unique id; the final empty string is non-null,
        // so the loop stops by the fourth entry.
        for(int i=0; i<deviceIds.size(); i++) {
            if (deviceIds.get(i) != null) {
                System.setProperty("hardware.unique_id", deviceIds.get(i));
                break;
            }
        }

        String timerEnable = BuildSettings.getProperty("TIMERS");
        // Background timers default to "1" when the TIMERS build setting is absent.
        if(timerEnable == null) {
            System.setProperty("game.enable_background_timers", "1");
        } else {
            System.setProperty("game.enable_background_timers", timerEnable);
        }

        System.setProperty("active.flag", "0");
    }


    private Point getScreenSize() {
        // Asks Display by reflection for its raw size, then orders the two values by the current
        // orientation: portrait puts the smaller first, landscape the larger.
        Log.e("RESOLUTION TEST", "RESOLUTION START");
        int width = 0;
        int height = 0;

        Display d = context.getWindowManager().getDefaultDisplay();

        try {
            Method mGetRawW = Display.class.getMethod("getRawWidth");
            Method mGetRawH = Display.class.getMethod("getRawHeight");

            width = (Integer) mGetRawH.invoke(d);
            height = (Integer) mGetRawW.invoke(d);

            int o = context.getResources().getConfiguration().orientation; 

            // Example: in portrait, 1280 and 720 give width 720 and height 1280; in landscape the
            // same pair gives 1280 by 720.
            if (o  == Configuration.ORIENTATION_PORTRAIT) {
                if ( width > height )
                {
                    int temp = width;
                    width = height;
                    height = temp;
                }
            }
            else if (o == Configuration.ORIENTATION_LANDSCAPE) {
                if ( width < height )
                {
                    int temp = width;
                    width = height;
                    height = temp;
                }
            }

        } catch (Exception ex) {
            // If reflection fails, the width and height the display reports are used unchanged.
            ex.printStackTrace();

            width = d.getWidth();
            height = d.getHeight();
        }
        Log.e("RESOLUTION TEST", "RESOLUTION END: SIZE: " + width + " " + height);
        return new Point(width, height);

    }

    private void loadHCSettings() {
        // Reads asset "res.dat" as a sequence of writeUTF strings shaped "key: value" until no
        // bytes remain.
        hcSettings = new Hashtable<String, String>();
        DataInputStream dis = null;
        try {
            InputStream is = context.getAssets().open("res.dat");
            dis = new DataInputStream(is);

            while (dis.available() > 0) {
                String line = dis.readUTF();
                int index = line.indexOf(':');
                String key = line.substring(0, index);
                // Two characters are skipped after the key, the colon and one following character,
                // so "lang: en" stores key "lang" with value "en". Any read or parse error stops
                // reading silently and keeps the entries read so far.
                String val = line.substring(index + 2);
                hcSettings.put(key, val);
            }
        } catch (Exception e) {
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (Exception ee) {
                    ;
                }
            }
        }
    }

    // region Accelerometer

    private void startAccelerometer() {
        // Registers only when the property is not "true", preventing a second registration; the
        // property then reports whether registration succeeded.
        if (!System.getProperty("hardware.has_accelerometer", "false").equals("true")) {
            SensorManager mngr = (SensorManager) context
                    .getSystemService(android.content.Context.SENSOR_SERVICE);
            Sensor acc = mngr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            // The activity itself must implement SensorEventListener, otherwise the cast throws
            // ClassCastException.
            if (!mngr.registerListener((SensorEventListener) context, acc,
                                       SensorManager.SENSOR_DELAY_GAME)) {
                System.setProperty("hardware.has_accelerometer", Boolean.toString(false));
            } else {
                System.setProperty("hardware.has_accelerometer", Boolean.toString(true));
            }
        }
    }

    private void stopAccelerometer() {
        // Unregisters, then resets the property so the next startAccelerometer registers again.
        SensorManager mngr = (SensorManager) context
                .getSystemService(android.content.Context.SENSOR_SERVICE);
        mngr.unregisterListener((SensorEventListener) context);
        System.setProperty("hardware.has_accelerometer", Boolean.toString(false));

        // нужно обнулить параметры акселерометра.
        accelerometerAxis[0] = 0;
        // Zeroed values keep getAccelerometerValues from reporting the last tilt while the sensor
        // is off.
        accelerometerAxis[1] = 0;
        accelerometerAxis[2] = 0;
    }

    private void showErrorDialog(String message) {
        // Shows the message with a single OK button that closes the activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message).setOnKeyListener( new DialogInterface.OnKeyListener() {

            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // The first Search key press is consumed so it has no effect; repeats and all
                // other keys keep their default handling.
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0 ) {
                    return true;
                } else {
                    return false;
                }
            }
        }).setPositiveButton(getStringResource(new String(Consts.kOkId)),
                             new DialogInterface.OnClickListener() { 
            public void onClick(DialogInterface dialog, int id) { 
                context.finish();
            }   
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private class DownloadResourcesTask extends AsyncTask<Void, Integer, Boolean> {

        /**
         * Written from the UI thread by the back-key and cancel dialogs and polled by the download
         * loop, hence volatile.
         */
        private volatile boolean mIsPaused;

        public void pause() {
            mIsPaused = true;
        }

        public void resume() {
            mIsPaused = false;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // On no usable URL, the wait dialog is swapped for the resources-unavailable dialog
            // and the task cancels itself; onPostExecute also ignores the null result.
            HttpURLConnection ucon = createConnectionWithArchive();
            if (ucon == null) {
                context.runOnUiThread(new Runnable() {

                    public void run() {
                        dismissDialog(DIALOG_ID_PLEASE_WAIT);
                        showDialog(DIALOG_ID_RESOURCES_NOT_AVAILABLE);
                    }
                });
                cancel(true);
                return null;
            }

            try {
                ucon.connect();
            } catch (IOException e) {
                // Clearing the URL makes the next retry rebuild the candidate list from slot 0.
                mArchiveUrl = "";
                context.runOnUiThread(new Runnable() {

                    public void run() {
                        dismissDialog(DIALOG_ID_PLEASE_WAIT);
                        showDialog(DIALOG_ID_CONNECTION_FAILED);
                    }
                });
                cancel(true);
                return null;
            }

            // Content length in bytes, captured once for the progress maximum.
            final int size = ucon.getContentLength();

            context.runOnUiThread(new Runnable() {

                public void run() {
                    // One bar step per KB plus one: 5000 bytes give a maximum of 5, reached by 4
                    // full chunks and the final increment.
                    mProgressBar.setMax(size / 1024 + 1);
                    mProgressBar.setProgress(0);
                    updateLabels();
                    context.findViewById(ID_PROGRESS_LAYOUT).setVisibility(View.VISIBLE);
                    // Called on the UI thread, but onProgressUpdate still receives -1 and
                    // dismisses the wait dialog once the progress layout is visible.
                    publishProgress(-1);
                }
            });

            FileOutputStream fos = null;
            try {
                InputStream is = ucon.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(is);

                ByteArrayBuffer baf = new ByteArrayBuffer(50);
                int current = 0;
                int progress = 0;

                // Missing parent folders of the archive path are created first.
                File f = new File(mArchivePath.substring(0, mArchivePath.lastIndexOf('/')));
                if (!f.exists()) {
                    f.mkdirs();
                }

                fos = new FileOutputStream(mArchivePath);

                // Metadata is saved before any byte is written, recording version, server date,
                // size and URL; later checks compare the file length against this size.
                mMetadata.setVersion(System.getProperty("game.version"));
                mMetadata.setDate(ucon.getLastModified());
                mMetadata.setSize(ucon.getContentLength());
                mMetadata.setArchiveUrl(ucon.getURL().toString());
                mMetadata.saveMetadata();

                mIsPaused = false;
                while ((current = bis.read()) != -1) {
                    // While paused, written chunks are flushed, the loop sleeps in 40 ms steps,
                    // then a new connection resumes the stream.
                    if (mIsPaused) {
                        try {
                            // Save remaining data
                            fos.flush();
                            while (mIsPaused) {
                                Thread.sleep(40);
                            }
                            // Reconnect and continue from the downloaded position
                            int downloadedBytes;
                            try {
                                ucon = (HttpURLConnection) new URL(mArchiveUrl).openConnection();
                                // The byte already held in current is appended after reconnecting,
                                // so the range starts one past it: with 3 chunks written and 200
                                // bytes buffered, current is byte 3272 and the request starts at
                                // 3273.
                                downloadedBytes = progress * 1024 + baf.length() + 1;
                                ucon.setRequestProperty("Range", String.format("bytes=%d-", downloadedBytes));
                                ucon.setDoInput(true);
                                ucon.connect();
                            } catch (IOException e) {
                                fos.close();
                                return false;
                            }

                            is = ucon.getInputStream();
                            bis = new BufferedInputStream(is);
                        } catch (Exception e) {
                            fos.close();
                            e.printStackTrace();
                            return false;
                        }
                    }
                    baf.append((byte) current);
                    // The buffer is written out when it reaches exactly 1024 bytes, advancing
                    // progress and the bar by one step each time.
                    if (baf.length() / 1024 == 1) {
                        fos.write(baf.toByteArray());
                        baf.clear();
                        ++progress;
                        incrementProgressBy(1);
                    }
                }
                // A partial last chunk is written after the loop; the extra increment fills the
                // final step of the bar.
                if (!baf.isEmpty()) {
                    fos.write(baf.toByteArray());
                }
                incrementProgressBy(1);
                fos.close();
                ucon.disconnect();
            } catch (IOException e) {
                // A stream error clears the URL, closes the connection and file, and reports
                // failure so onPostExecute shows the download-failed dialog.
                mArchiveUrl = "";
                ucon.disconnect();
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e1) {
                }
                return false;
            }
            return true;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // A negative value signals that the transfer has started and the wait dialog can
            // close; other values advance the bar.
            if (values[0] < 0) {
                dismissDialog(DIALOG_ID_PLEASE_WAIT);
            } else {
                incrementProgressBy(values[0]);
            }
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            // Null means the task stopped itself without a result. Success while the activity is
            // paused sets mFinishOnResume so onResume starts the game; otherwise the game starts
            // now.
            if (result != null) {
                if (!result) {
                    showDialog(DIALOG_ID_DOWNLOAD_FAILED);
                } else {
                    if (mIsDownloadPaused) {
                        mFinishOnResume = true;
                    } else {
                        context.runOnUiThread(new Runnable() {

                            public void run() {
                                startGame();
                            }
                        });
                    }
                }
            }
        }
    }

    protected void showDialog(int id) {
        // mDialog is replaced by the dialog for the given id and shown immediately; an id without
        // a case leaves it null.
        mDialog = null;
        switch (id) {
        case DIALOG_ID_CHECKING_FOR_UPDATES:
            mDialog = createCheckingForUpdatesDialog();
            break;
        case DIALOG_ID_NEED_DOWNLOAD_RESOURCES:
            mDialog = createNeedDownloadResourceDialog();
            break;
        case DIALOG_ID_RESOURCES_NOT_AVAILABLE:
            mDialog = createResourcesNotAvailableDialog();
            break;
        case DIALOG_ID_CONNECTION_FAILED:
            mDialog = createConnectionFailedDialog();
            break;
        case DIALOG_ID_PLEASE_WAIT:
            mDialog = createWaitDialog();
            break;
        case DIALOG_ID_DOWNLOAD_FAILED:
            mDialog = createDownloadFailedDialog();
            break;
        case DIALOG_ID_CANCEL_REQUEST:
            mDialog = createCancelRequestDialog();
            break;
        }
        mDialog.show();
    }

    protected void dismissDialog(int id) {
        // Closes whatever dialog showDialog created most recently, so calls must follow a
        // showDialog.
        mDialog.dismiss();
    }

    private void setupUi() {
        // Replaces the content with a padded vertical layout: a splash image filling the space and
        // the hidden progress section below, tinted by the SPLASH_COLOR build setting.
        LinearLayout main = new LinearLayout(context);
        main.setId(ID_MAIN_LAYOUT);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT);
        main.setPadding(10, 10, 10, 10);
        main.setLayoutParams(params);
        main.setOrientation(LinearLayout.VERTICAL);

        String splashColor = BuildSettings.getProperty("SPLASH_COLOR");
        main.setBackgroundColor(Color.parseColor(splashColor));

        ImageView splash = new ImageView(context);

        splash.setImageDrawable(loadSplash());
        LinearLayout.LayoutParams splashParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        splashParams.weight = 1;
        splashParams.gravity = Gravity.CENTER;
        main.addView(splash, splashParams);

        main.addView(createProgressLayout());

        main.setOnKeyListener(new View.OnKeyListener() {

            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean result = true;
                if (event.getAction() != KeyEvent.ACTION_UP) {
                    // Back while a download task exists pauses it and asks whether to cancel;
                    // before that it passes through. Key-up events are consumed.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (mDownloadTask == null) {
                            result = false;
                        } else {
                            mDownloadTask.pause();
                            showDialog(DIALOG_ID_CANCEL_REQUEST);
                        }
                    } else {
                        result = false;
                    }
                }
                return result;
            }
        });
        // Focus is needed for the layout's key listener to receive Back.
        main.setFocusable(true);
        main.setFocusableInTouchMode(true);
        context.setContentView(main);
        main.requestFocus();
    }

    private BitmapDrawable loadSplash() {
        // Picks the splash asset by the longer screen side: at least 1024 uses the large file, at
        // least 800 the medium one, anything smaller the small one. Any failure returns null,
        // leaving the image empty.
        BitmapDrawable d = null;
        try {
            Display dsp = context.getWindowManager().getDefaultDisplay();
            int w = dsp.getWidth();
            int h = dsp.getHeight();
            int max = Math.max(w, h);

            Bitmap splash;
            // Example: 1280 by 800 gives 1280 and the large file; 800 by 480 gives 800 and the
            // medium file.
            if (max >= 1024) {
                splash = BitmapFactory.decodeStream(context.getAssets().open("hsplash.bmp"));
            } else if (max >= 800) {
                splash = BitmapFactory.decodeStream(context.getAssets().open("msplash.bmp"));
            } else {
                splash = BitmapFactory.decodeStream(context.getAssets().open("lsplash.bmp"));
            }
            d = new BitmapDrawable(splash);
        } catch (Exception ignored) {
        }

        return d;
    }

    private LinearLayout createProgressLayout() {
        // Builds the progress section from a loading caption, a horizontal bar and the info row,
        // all colored by RESOURCE_LOADING_FONT_COLOR.
        LinearLayout progress = new LinearLayout(context);
        progress.setId(ID_PROGRESS_LAYOUT);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM;
        progress.setLayoutParams(params);
        progress.setOrientation(LinearLayout.VERTICAL);

        TextView header = new TextView(context);
        String color = BuildSettings.getProperty("RESOURCE_LOADING_FONT_COLOR");
        header.setText(getStringResource(new String(Consts.kLoadingResourceId)));
        header.setTextColor(Color.parseColor(color));
        progress.addView(header);
        mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        mProgressBar.setPadding(0, 10, 0, 10);
        progress.addView(mProgressBar, params);
        progress.addView(createProgressInfoLayout());
        // Stays invisible until the download task finds it by ID_PROGRESS_LAYOUT and shows it.
        progress.setVisibility(View.INVISIBLE);

        return progress;
    }

    private LinearLayout createProgressInfoLayout() {
        // Builds a row with the percentage on the left and a right-aligned "Kb" count taking the
        // remaining width; updateLabels rewrites both.
        LinearLayout info = new LinearLayout(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        info.setLayoutParams(params);
        info.setOrientation(LinearLayout.HORIZONTAL);

        String color = BuildSettings.getProperty("RESOURCE_LOADING_FONT_COLOR");

        mRelativeProgressTextView = new TextView(context);
        mRelativeProgressTextView.setText("10%");
        mRelativeProgressTextView.setTextColor(Color.parseColor(color));
        info.addView(mRelativeProgressTextView);

        mAbsoluteProgressTextView = new TextView(context);
        mAbsoluteProgressTextView.setText("12334 Kb / 123456 Kb");
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.weight = 1;
        mAbsoluteProgressTextView.setGravity(Gravity.RIGHT);

        mAbsoluteProgressTextView.setTextColor(Color.parseColor(color));
        info.addView(mAbsoluteProgressTextView, params);
        return info;
    }

    private Dialog createCheckingForUpdatesDialog() {
        // Non-indeterminate progress dialog shown at the bottom while CheckForUpdatesTask runs.
        String label = getStringResource(new String(Consts.kCheckUpdatesId));
        Dialog dlg = ProgressDialog.show(context, "", label, false);
        dlg.getWindow().setGravity(Gravity.BOTTOM);
        return dlg;
    }

    private Dialog createNeedDownloadResourceDialog() {
        // Asks whether to download: yes starts the download task, no runs finish. It cannot be
        // cancelled, and the first Search press is consumed.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getStringResource(new String(Consts.kDownloadRequestHeaderId)));
        builder.setMessage(getStringResource(new String(Consts.kDownloadRequestId)));
        builder.setCancelable(false);
        builder.setOnKeyListener( new DialogInterface.OnKeyListener() {

            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                    return true;
                } else {
                    return false;
                }
            }
        });
        builder.setPositiveButton(getStringResource(new String(Consts.kYesId)),
                                  new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dlg, int id) {
                dlg.dismiss();
                runResourceLoading();
            }
        });
        builder.setNegativeButton(getStringResource(new String(Consts.kNoId)),
                                  new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dlg, int id) {
                dlg.dismiss();
                finish();
            }
        });
        return builder.create();
    }

    private Dialog createWaitDialog() {
        // Indeterminate dialog shown until the download task reports its first progress.
        Dialog dlg = ProgressDialog.show(context, "",
                                         getStringResource(new String(Consts.kWaitRequestId)), true);
        dlg.getWindow().setGravity(Gravity.BOTTOM);
        return dlg;
    }

    private Dialog createResourcesNotAvailableDialog() {
        // Shown when no candidate URL answers: retry restarts the download, exit runs finish.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(getStringResource(new String(Consts.kNoResourcesId)));
        builder.setCancelable(false);
        builder.setOnKeyListener( new DialogInterface.OnKeyListener() {

            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0 ) {
                    return true;
                } else {
                    return false;
                }
            }
        });
        builder.setPositiveButton(getStringResource(new String(Consts.kRetryId)),
                                  new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dlg, int id) {
                dlg.dismiss();
                runResourceLoading();
            }
        });
        builder.setNegativeButton(getStringResource(new String(Consts.kExitId)),
                                  new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dlg, int id) {
                dlg.dismiss();
                finish();
            }
        });
        return builder.create();
    }

    private Dialog createConnectionFailedDialog() {
        // Shown when connecting to the chosen URL fails; retry restarts with a fresh URL list
        // because mArchiveUrl was cleared.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(getStringResource(new String(Consts.kConnectionFailedId)));
        builder.setCancelable(false);
        builder.setOnKeyListener( new DialogInterface.OnKeyListener() {

            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0 ) {
                    return true;
                } else {
                    return false;
                }
            }
        });
        builder.setPositiveButton(getStringResource(new String(Consts.kRetryId)),
                                  new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dlg, int id) {
                dlg.dismiss();
                runResourceLoading();
            }
        });
        builder.setNegativeButton(getStringResource(new String(Consts.kExitId)),
                                  new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dlg, int id) {
                dlg.dismiss();
                finish();
            }
        });
        return builder.create();
    }

    private Dialog createCancelRequestDialog() {
        // Shown after Back pauses the download: yes cancels the task and runs finish, no resumes
        // the paused loop.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(getStringResource(new String(Consts.kCancelRequestId)));
        builder.setCancelable(false);
        builder.setOnKeyListener( new DialogInterface.OnKeyListener() {

            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0 ) {
                    return true;
                } else {
                    return false;
                }
            }
        });
        builder.setPositiveButton(getStringResource(new String(Consts.kYesId)),
                                  new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dlg, int id) {
                dlg.dismiss();
                mDownloadTask.cancel(true);
                finish();
            }
        });
        builder.setNegativeButton(getStringResource(new String(Consts.kNoId)),
                                  new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dlg, int id) {
                dlg.dismiss();
                mDownloadTask.resume();
            }
        });
        return builder.create();

    }

    private Dialog createDownloadFailedDialog() {
        // Shown when the stream fails mid-download; retry starts a new task and writes the archive
        // again.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(getStringResource(new String(Consts.kDownloadFailedId)));
        builder.setCancelable(false);
        builder.setOnKeyListener( new DialogInterface.OnKeyListener() {

            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0 ) {
                    return true;
                } else {
                    return false;
                }
            }
        });
        builder.setPositiveButton(getStringResource(new String(Consts.kRetryId)),
                                  new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dlg, int id) {
                dlg.dismiss();
                runResourceLoading();
            }
        });
        builder.setNegativeButton(getStringResource(new String(Consts.kExitId)),
                                  new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dlg, int id) {
                dlg.dismiss();
                finish();
            }
        });
        return builder.create();
    }

    public void downloadResources() {
        // Order of steps: the splash and progress UI first, then archive state from init, then the
        // checking dialog, then the background check; the pause flags are reset for this run.
        setupUi();
        init();
        showDialog(DIALOG_ID_CHECKING_FOR_UPDATES);
        new CheckForUpdatesTask().execute();
        mIsDownloadPaused = false;
        mFinishOnResume = false;
    }

    private class CheckForUpdatesTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            // init runs again on the background thread, rebuilding path, metadata and URL state.
            init();
            // No archive configured means no download.
            if (mArchivePath.length() == 0) {
                return false;
            }

            String strPreinstall = BuildSettings.getProperty("PREINSTALL");
            boolean isPreinstall = false;
            if(strPreinstall != null) {
                isPreinstall = strPreinstall.equals("1");
            }

            File file = new File(mArchivePath);
            // A missing file always needs a download.
            if (!file.exists()) {
                return true;
            } else {
                long size = mMetadata.getSize();
                // Archive size does not match with metadata
                if (file.length() != size && (!isPreinstall || size > 0)) {
                    return true;
                }
                String v = System.getProperty("game.version");
                // When the app version differs from the stored one, the new version is saved and
                // the server is asked; no usable URL, a different size, a newer Last-Modified or
                // an I/O error all force a download.
                if (!mMetadata.getVersion().equalsIgnoreCase(v)) {
                    mMetadata.setVersion(v);
                    mMetadata.saveMetadata();
                    HttpURLConnection ucon = createConnectionWithArchive();
                    if (ucon == null) {
                        return true;
                    }
                    try {
                        ucon.connect();

                        int siteArchiveSize = ucon.getContentLength();
                        if (size != siteArchiveSize) {
                            ucon.disconnect();
                            return true;
                        }

                        long lastModified = ucon.getLastModified();
                        if (lastModified > mMetadata.getDate()) {
                            ucon.disconnect();
                            return true;
                        }
                    } catch (IOException e) {
                        return true;
                    } finally {
                        ucon.disconnect();
                    }
                }
                // Preinstalled archive without metadata
                if(isPreinstall && !mMetadata.exists()) {
                    // A preinstalled archive without metadata gets metadata from the file's own
                    // length and timestamp, so later checks compare against it.
                    mMetadata.setSize(file.length());
                    mMetadata.setDate(file.lastModified());
                    mMetadata.saveMetadata();
                }

            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Closes the checking dialog, then starts the game or asks whether to download.
            dismissDialog(DIALOG_ID_CHECKING_FOR_UPDATES);
            if (!result) {
                context.runOnUiThread(new Runnable() {
                    public void run() {
                        startGame();
                    }
                });
            } else {
                showDialog(DIALOG_ID_NEED_DOWNLOAD_RESOURCES);
            }
        }
    }

    private void init() {
        // An empty archive name leaves mArchivePath empty and the other fields untouched;
        // otherwise it builds the path, loads metadata for the current version and starts from the
        // stored URL with no candidate list.
        String name = getStringResource(new String(Consts.kArchiveNameId));
        if (name.length() == 0) {
            mArchivePath = "";
        } else {
            String sd = System.getProperty("hardware.sdcard.path");
            String dir = getStringResource(new String(Consts.kArchiveDirectoryId));
            mArchivePath = sd + "/" + dir + "/" + name;
            String ver = System.getProperty("game.version");
            String fn = getStringResource(new String(Consts.kArchiveMetadataId));
            mMetadata = new ArchiveMetadata(ver, dir, fn);
            mArchiveUrl = mMetadata.getArchiveUrl();
            mNextArchiveIndexToTry = 0;
            mAvailableUrls = null;
        }
    }

    /*
     * Important note: this method does not verify that input stream of created
     * connection is not null.
     */
    private HttpURLConnection createConnectionWithArchive() {
        // Order of attempts: with an empty URL the list is built and slots 0 to 3 are each tried
        // once; with a URL from metadata the list is null, so that same URL is retried until the
        // index reaches five.
        if (mArchiveUrl.length() == 0) {
            initAvailableUrls();
            mArchiveUrl = mAvailableUrls[0];
            mNextArchiveIndexToTry = 1;
        }
        HttpURLConnection ucon = null;
        // A connection is returned only on HTTP 200; any other code or an exception moves on to
        // the next candidate.
        while (mNextArchiveIndexToTry != NO_AVAILABLE_URL) {
            try {
                ucon = (HttpURLConnection) new URL(mArchiveUrl).openConnection();
                if (ucon.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    Log.v("DOWNLOAD URL", "mArchiveUrl=" + mArchiveUrl);
                    return ucon;
                }
                ucon = null;
            } catch (Exception e) {
                ucon = null;
                e.printStackTrace();
            }
            // After slot 3 fails the index is 4, nothing is assigned, and the increment to 5 ends
            // the loop.
            if (mNextArchiveIndexToTry != AVAILABLE_URL_COUNT && mAvailableUrls != null) {
                mArchiveUrl = mAvailableUrls[mNextArchiveIndexToTry];
            }
            ++mNextArchiveIndexToTry;
        }
        Log.v("DOWNLOAD URL", "mArchiveUrl=" + mArchiveUrl);
        // All candidates failed: the URL is cleared so a retry rebuilds the list, and the result
        // is null.
        mArchiveUrl = "";
        return ucon;
    }

    private void initAvailableUrls() {
        // The texture type from EglHelper picks the "{type}" part of the URL: "pvrtc", "atitc", or
        // "etc" otherwise.
        String textures = "etc";
        final EglHelper.TexturesTypes texturesType = EglHelper.getTexturesTypes();
        switch (texturesType) {
        case TexturePvrtc:
            textures = "pvrtc";
            break;
        case TextureAtitc:
            textures = "atitc";
            break;
        case TextureNone:
            textures = "etc";
            break;
        }

        mAvailableUrls = new String[AVAILABLE_URL_COUNT];
        // Width and height come from the properties set by setSystemProperties, so that must have
        // run first.
        int w = Integer.parseInt(System.getProperty("hardware.screen.real_width"));
        int h = Integer.parseInt(System.getProperty("hardware.screen.real_height"));
        initJalrorelUrls(w, h, textures);
        initDefaultUrls(w, h, textures);
    }

    private void initJalrorelUrls(int width, int height, String textures) {
        // An empty template leaves both script slots empty; otherwise both resolved URLs are
        // fetched here, on the calling thread.
        String template = getStringResource(new String(Consts.kArchiveUrlId));
        if (template.length() == 0) {
            mAvailableUrls[JALROREL_RESOLUTION_URL] = "";
            mAvailableUrls[JALROREL_COMMON_URL] = "";
        } else {
            template = template.replace("{type}", textures);
            mAvailableUrls[JALROREL_COMMON_URL] = getJalrorelResourcesUrl(template.replace(
                                                       "{resolution}", "common"));
            // Example: template ".../{type}/{resolution}" with ETC textures at 720 by 1280 yields
            // ".../etc/common" for the common slot and ".../etc/720x1280" for the resolution slot.
            template = template.replace("{resolution}", width + "x" + height);
            mAvailableUrls[JALROREL_RESOLUTION_URL] = getJalrorelResourcesUrl(template);
        }
    }

    private void initDefaultUrls(int width, int height, String textures) {
        // The default template fills the remaining two slots directly, with no lookup request.
        String url = getStringResource(new String(Consts.kArchiveDefaultUrlId))
                     .replace("{type}", textures);
        mAvailableUrls[DEFAULT_COMMON_URL] = url.replace("{resolution}", "common");
        mAvailableUrls[DEFAULT_RESOLUTION_URL] = url.replace("{resolution}", width + "x" + height);
    }

    private String getJalrorelResourcesUrl(String scriptUrl) {
        // Requests the script URL and treats the first line of its response as the archive URL; a
        // non-200 code or an I/O error yields an empty string.
        URL url;
        try {
            url = new URL(scriptUrl);
            HttpURLConnection ucon = (HttpURLConnection) url.openConnection();
            if (ucon.getResponseCode() == HttpURLConnection.HTTP_OK) {
                ucon.connect();
                InputStream in = ucon.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(in));
                url = new URL(br.readLine());
                ucon.disconnect();
            } else {
                url = null;
            }
        } catch (IOException e) {
            url = null;
        }
        return url != null ? url.toString() : "";
    }

    private void runResourceLoading() {
        // The bar is reset with a maximum of 1 until the real size is known, the wait dialog is
        // shown, and a new download task is started.
        mProgressBar.setProgress(0);
        mProgressBar.setMax(1);
        updateLabels();
        showDialog(DIALOG_ID_PLEASE_WAIT);
        mDownloadTask = new DownloadResourcesTask();
        mDownloadTask.execute();
    }

    private void incrementProgressBy(final int step) {
        // May be called from the download thread, so the bar and labels are updated on the UI
        // thread.
        context.runOnUiThread(new Runnable() {

            public void run() {
                mProgressBar.incrementProgressBy(step);
                updateLabels();
            }
        });
    }

    private void updateLabels() {
        // Shows KB done against KB total and a truncated percentage: progress 3 of maximum 8 gives
        // 37.5, shown as "37%".
        final int progress = mProgressBar.getProgress();
        final int max = mProgressBar.getMax();
        mAbsoluteProgressTextView.setText(String.format("%d Kb / %d Kb", progress, max));
        double percent = (double) progress / max * 100;
        mRelativeProgressTextView.setText(String.format("%d%%", (int) percent));
    }

    // Stores the incremented counter in the given table under the first key it ever saw
    @Override
    public boolean equals(Object arg0) {
        // Returns false for null, after a table is updated, and when no key can be found; only a
        // non-Hashtable argument falls through to the identity comparison of Object.
        if (arg0 == null) {
            return false;
        }

        try {
            if (trialLogicHTKey == null) {
                try {
                    // The first element enumerated from the first non-empty table becomes the key;
                    // an empty table throws, which in the demo build reports an error to native
                    // code before returning false.
                    trialLogicHTKey = ((Hashtable) arg0).elements().nextElement();
                } catch (NoSuchElementException e) {
                    if (AndroidUtils.isDemoVersion())
                        Natives.RegisterError("No such element: trialLogicHTKey." + Natives.setUserFlag());
                    return false;
                }
            }

            Hashtable<Object, Long> elements = (Hashtable) arg0;

            // The counter is pre-incremented, so after resetDemo the first stored value is 1.
            Long cs = new Long(++trialLogicCounter);
            elements.put(trialLogicHTKey, cs);

            return false;
        } catch (Exception e) {
            // A cast failure for a non-Hashtable argument ends up here.
            return super.equals(arg0);
        }
    }

}

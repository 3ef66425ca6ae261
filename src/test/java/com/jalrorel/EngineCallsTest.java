package com.jalrorel;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalrorel.game.dragonslore.launcher.Host;
import com.jalrorel.game.dragonslore.launcher.SandboxRunner;
import com.jalrorel.hcsdk.hcGameEngine;

import dfc.core.niocore.AppCtrl;
import dfc.core.niocore.GameThread;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowStatFs;

import standin.engine.EngineLog;

@RunWith(SandboxRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class EngineCallsTest {
    Activity a;

    // The game is started directly: the resource download before it is another issue's job
    void start() throws Exception {
        a = Host.start().get();
        Method m = AppCtrl.class.getDeclaredMethod("startGame");
        m.setAccessible(true);
        Host.onUi(() -> m.invoke(AppCtrl.getInstance()));
        EngineLog.clear();
    }

    static <T> T field(String name) throws Exception {
        return get(AppCtrl.getInstance(), name);
    }

    static <T> T get(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass();; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(o);
            } catch (NoSuchFieldException e) {
            }
        }
    }

    static void run(Runnable r) {
        Host.onUi(() -> {
            r.run();
            return null;
        });
    }

    // As the engine: on the game thread; waits until the page is asked for
    WebView open(String url, boolean browser, boolean close, String caption) throws Exception {
        GameThread.getInstance().addNativeCallback(() -> AppCtrl.openUrlInternally(url, browser, close, caption));
        WebView w = field("newsWebView");
        assertTrue(Host.await(() -> url.equals(shadowOf(w).getLastLoadedUrl())));
        return w;
    }

    @Test
    public void webPageShowsAndCloses() throws Exception {
        start();
        String url = "http://localhost:8790/news";
        WebView w = open(url, true, true, "News");
        assertEquals("[pause]", EngineLog.calls().toString());
        WebViewClient c = shadowOf(w).getWebViewClient();
        run(() -> c.onPageFinished(w, url));
        assertEquals("LinearLayout | News", Host.screen());
        View close = field("webViewBackButton");
        assertEquals(VISIBLE, close.getVisibility());
        assertTrue(Host.onUi(() -> c.shouldOverrideUrlLoading(w, "http://localhost:8790/more")));
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " http://localhost:8790/more", i.getAction() + " " + i.getData());
        run(close::performClick);
        assertEquals("GameView", Host.screen());
        assertEquals("[pause, resume]", EngineLog.calls().toString());
    }

    @Test
    public void webPageHeaderLinksAndBack() throws Exception {
        start();
        View header = field("webViewHeader");
        WebView w = open("http://localhost:8790/a", true, false, "");
        assertEquals(GONE, header.getVisibility());
        // Before the first page has finished, a link stays in the view
        assertFalse(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, "http://localhost:8790/b"));
        assertNull(shadowOf(a).getNextStartedActivity());
        open("http://localhost:8790/c", true, true, "");
        assertEquals(VISIBLE, header.getVisibility());
        open("http://localhost:8790/d", false, false, "Help");
        assertEquals(VISIBLE + " " + GONE, header.getVisibility() + " " + this.<View>field("webViewBackButton").getVisibility());
        WebViewClient c = shadowOf(w).getWebViewClient();
        run(() -> c.onPageFinished(w, "http://localhost:8790/d"));
        assertFalse(Host.onUi(() -> c.shouldOverrideUrlLoading(w, "http://localhost:8790/e")));
        assertNull(shadowOf(a).getNextStartedActivity());
        // Robolectric's WebView keeps no history: the host records the two pages
        shadowOf(w).pushEntryToHistory("http://localhost:8790/d");
        shadowOf(w).pushEntryToHistory("http://localhost:8790/e");
        // Robolectric's WebView hands keys to no listener: called as View.dispatchKeyEvent would
        View.OnKeyListener k = get(get(w, "mListenerInfo"), "mOnKeyListener");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        run(() -> k.onKey(w, KeyEvent.KEYCODE_BACK, back));
        assertEquals("LinearLayout | Help http://localhost:8790/d", Host.screen() + " " + w.getUrl());
        run(() -> k.onKey(w, KeyEvent.KEYCODE_BACK, back));
        assertEquals("GameView", Host.screen());
        assertTrue(EngineLog.calls().contains("resume"));
    }

    @Test
    public void browserOpensAsNewTask() throws Exception {
        start();
        for (String url : new String[] {"http://localhost:8790/x", "market://details?id=a.b"}) {
            assertTrue(hcGameEngine.openUrl(url));
            Intent i = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW + url + Intent.FLAG_ACTIVITY_NEW_TASK, i.getAction() + i.getData() + i.getFlags());
        }
    }

    static String props(String... keys) {
        String s = "";
        for (String k : keys) {
            s += System.getProperty(k) + " ";
        }
        return s.trim();
    }

    @Test
    @Config(qualifiers = "fr-rFR-land")
    public void settingsAndProperties() throws Exception {
        PackageInfo p = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.jalrorel.game.dragonslore");
        p.versionName = "2.5";
        p.applicationInfo.sourceDir = "/data/app/dl.apk";
        start();
        String sd = Environment.getExternalStorageDirectory() + "/dragonslore";
        assertEquals("470 320 2.5 fr /data/app/dl.apk dl.apk /data/app " + sd + "/resources.zip " + sd + " 1 "
                + a.getFilesDir(), props("hardware.screen.real_width", "hardware.screen.real_height",
                "game.version", "system.country_code", "game.apk_full_path", "game.apk_name",
                "game.apk_directory_path", "game.resources_path", "app.sdcard_path",
                "game.enable_background_timers", "game.working_directory"));
        shadowOf(a.getSystemService(TelephonyManager.class)).setDeviceId("4901");
        assertEquals("4901 com.jalrorel.game.dragonslore 25001|250|310260", AppCtrl.getDUI() + " "
                + AppCtrl.getPackageName() + " " + AppCtrl.getHCSettings().get("ULSC"));
        View g = AppCtrl.getInstance().getView();
        AppCtrl.keepScreenOn(true);
        assertTrue(Host.await(g::getKeepScreenOn));
        AppCtrl.keepScreenOn(false);
        assertTrue(Host.await(() -> !g.getKeepScreenOn()));
        for (String l : new String[] {"de", "pt_BR"}) {
            AppCtrl.changeLanguage(l);
            assertEquals(l, new DataInputStream(a.openFileInput("lang_android")).readUTF());
        }
        // The engine's trial table takes the counter: -1 after helpUs, 0 after resetDemo, then counted up
        Hashtable<Object, Object> h = new Hashtable<>();
        h.put("k", "k");
        AppCtrl.helpUs();
        AppCtrl.getInstance().equals(h);
        assertTrue(h.containsValue(0L));
        AppCtrl.getInstance().resetDemo();
        AppCtrl.getInstance().equals(h);
        assertTrue(h.containsValue(1L));
    }

    String deviceId() {
        assertTrue(hcGameEngine.setSystemProperties());
        return System.getProperty("game.device.id");
    }

    @Test
    public void engineDeviceIdOrder() throws Exception {
        start();
        TelephonyManager t = a.getSystemService(TelephonyManager.class);
        WifiInfo w = a.getSystemService(WifiManager.class).getConnectionInfo();
        shadowOf(t).setDeviceId("35824005");
        shadowOf(t).setSimOperator("25001");
        shadowOf(w).setMacAddress("0a:00:00:00:00:01");
        Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ANDROID_ID, "a1d");
        assertEquals("35824005 25001", deviceId() + " " + props("wireless.messaging.sms.smsc"));
        shadowOf(t).setDeviceId(null);
        assertEquals("0a:00:00:00:00:01", deviceId());
        shadowOf(w).setMacAddress(null);
        assertEquals("a1d", deviceId());
        Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        assertEquals("", deviceId());
    }

    long apkCrc(String entry) throws Exception {
        File f = new File(a.getFilesDir(), entry);
        ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f));
        z.putNextEntry(new ZipEntry(entry));
        z.write(7);
        z.close();
        PackageInfo p = shadowOf(a.getPackageManager()).getInternalMutablePackageInfo(a.getPackageName());
        p.applicationInfo.sourceDir = f.getPath();
        p.signatures = new Signature[] {new Signature(new byte[] {1, 2, 3})};
        return new s4eDeviceInfo().s4eDeviceGetCRC();
    }

    @Test
    public void deviceInfo() throws Exception {
        start();
        s4eDeviceInfo d = new s4eDeviceInfo();
        CRC32 s = new CRC32();
        s.update(new byte[] {1, 2, 3});
        CRC32 x = new CRC32();
        x.update(7);
        assertEquals(s.getValue() << 32 | x.getValue(), apkCrc("classes.dex"));
        assertEquals(0, apkCrc("other.dex"));
        assertEquals("320 470", d.s4eDeviceGetRealWidth() + " " + d.s4eDeviceGetRealHeight());
        RuntimeEnvironment.setQualifiers("+land");
        assertEquals("470 320", d.s4eDeviceGetRealWidth() + " " + d.s4eDeviceGetRealHeight());
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("/mnt/sd9"));
        ShadowStatFs.registerStats("/mnt/sd9", 3000000, 2500000, 2000000);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 50, 10);
        assertEquals("/mnt/sd9 8192000000 40960", d.s4eDeviceGetSdCardPath() + " " + d.s4eDeviceGetFreeSpace(true)
                + " " + d.s4eDeviceGetFreeSpace(false));
        TelephonyManager t = a.getSystemService(TelephonyManager.class);
        shadowOf(t).setDeviceId("35824005");
        shadowOf(t).setSimOperator("25001");
        assertEquals("35824005 25001 com.jalrorel.game.dragonslore",
                d.s4eDeviceGetID() + " " + d.s4eDeviceGetSMSC() + " " + d.s4eDeviceGetPackageName());
        ShadowConnectivityManager c = shadowOf(a.getSystemService(ConnectivityManager.class));
        c.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, 1, 0, true, true));
        assertTrue(d.s4eDeviceCheckInternetConnection());
        c.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(DetailedState.DISCONNECTED, 1, 0, true, false));
        assertFalse(d.s4eDeviceCheckInternetConnection());
        c.setActiveNetworkInfo(null);
        assertFalse(d.s4eDeviceCheckInternetConnection());
    }

    @Test
    public void modalAlertBlocksUntilAnswered() throws Exception {
        start();
        // showModal leaves its nested loop by an exception it catches: without this, Robolectric
        // takes the game thread's looper for dead after the first answer
        ShadowPausedLooper.setIgnoreUncaughtExceptions(true);
        AtomicReference<Boolean> r = new AtomicReference<>();
        for (String no : new String[] {"No", null}) {
            r.set(null);
            GameThread.getInstance().addNativeCallback(() -> r.set(s4eModalAlert.showModal("Quit?", "Yes", no)));
            assertTrue(Host.await(() -> Host.dialog() != null));
            assertEquals("dialog | Quit? | [Yes]" + (no == null ? "" : " | [No]"), Host.screen());
            assertNull(r.get());
            // Pressed on the UI thread: the dialog hands the click to the game thread's looper
            Host.press(no == null ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE);
            assertTrue(Host.await(() -> r.get() != null));
            assertEquals(no == null, r.get());
        }
        ShadowPausedLooper.setIgnoreUncaughtExceptions(false);
    }
}

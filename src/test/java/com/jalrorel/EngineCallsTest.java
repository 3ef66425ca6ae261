/*
 * Robolectric tests that drive the game's host layer as the engine would. Each test calls start,
 * which launches the activity, runs AppCtrl's private startGame on the UI thread and clears
 * EngineLog. Engine-side calls are queued with GameThread.addNativeCallback so they run on the
 * game thread. UI-side actions go through Host.onUi, and asynchronous effects are waited for with
 * Host.await. The tests cover the in-game web page, external browser intents, published system
 * properties, device info and the modal alert that blocks the game thread.
 */
package com.jalrorel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.*;

import android.app.*;
import android.content.Intent;
import android.content.pm.*;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.*;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.*;
import android.webkit.*;

import com.jalrorel.game.dragonslore.launcher.*;
import com.jalrorel.hcsdk.hcGameEngine;

import dfc.core.niocore.*;

import java.io.*;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import standin.engine.EngineLog;

@RunWith(SandboxRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class EngineCallsTest {
	/**
	 * Prefix of every page address in the web view tests; assertions compare the loaded URLs
	 * against it.
	 */
	static final String U = "http://localhost:8790/";
	/**
	 * Set by start and used by every test that calls it.
	 */
	Activity a;
	AppCtrl g;

	// The game is started directly: DownloadTest covers the resource download before it
	void start() {
		// Host.start returns the activity controller, and get yields the launch activity used
		// later to check started intents.
		a = Host.start().get();
		g = AppCtrl.getInstance();
		// startGame is private, so it is invoked reflectively, and on the UI thread.
		run(() -> callInstanceMethod(g, "startGame"));
		// Clearing here leaves only the engine calls made during the test itself, which the pause
		// and resume assertions rely on.
		EngineLog.clear();
	}

	/**
	 * Wraps a void action as the value-returning lambda Host.onUi takes, so the action runs on the
	 * UI thread and the test waits for it.
	 */
	static void run(Runnable r) {
		Host.onUi(() -> {
			r.run();
			return null;
		});
	}

	/**
	 * Joins the property values with single spaces and trims the last one. A missing property
	 * appears as the word null, so props("a", "b") with only a=1 set gives "1 null".
	 */
	static String props(String... keys) {
		String s = "";
		for (String k : keys) {
			s += System.getProperty(k) + " ";
		}
		return s.trim();
	}

	// As the engine, on the game thread; waits until the page is asked for
	WebView open(String page, boolean browser, boolean close, String caption) {
		// Queued as a native callback so the page is opened from the game thread, as the engine
		// does, not from the test thread.
		GameThread.getInstance().addNativeCallback(() -> AppCtrl.openUrlInternally(U + page, browser, close, caption));
		// newsWebView is a private AppCtrl field, read by reflection.
		WebView w = getField(g, "newsWebView");
		// Waits until the shadow reports exactly this address as the last one loaded.
		assertTrue(Host.await(() -> (U + page).equals(shadowOf(w).getLastLoadedUrl())));
		return w;
	}

	@Test
	public void webPageShowsAndCloses() {
		start();
		// Opened with browser and close set and the caption News, so the header shows the caption
		// and the close button is visible.
		WebView w = open("news", true, true, "News");
		WebViewClient c = shadowOf(w).getWebViewClient();
		// Marks the page as finished; the link check below depends on this having happened.
		run(() -> c.onPageFinished(w, U));
		View close = getField(g, "webViewBackButton");
		// The screen text and the close button's visibility are joined so that one assertion
		// checks both.
		assertEquals("LinearLayout | News" + View.VISIBLE, Host.screen() + close.getVisibility());
		// With browser set and the page finished, a link is taken away from the web view (true is
		// returned) and opened as an ACTION_VIEW activity.
		assertTrue(Host.onUi(() -> c.shouldOverrideUrlLoading(w, U + "more")));
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + U + "more", i.getAction() + i.getData());
		// Closing returns to GameView; EngineLog then shows one pause and one resume around the
		// web page.
		run(close::performClick);
		assertEquals("GameView[pause, resume]", Host.screen() + EngineLog.calls());
	}

	@Test
	public void webPageHeaderLinksAndBack() {
		start();
		View h = getField(g, "webViewHeader");
		WebView w = open("a", true, false, "");
		// No caption and no close button, so the header stays hidden.
		assertEquals(View.GONE, h.getVisibility());
		// Before the first page has finished, a link stays in the view
		assertFalse(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, U + "b"));
		// With close set, the header appears.
		open("c", true, true, "");
		assertEquals(View.VISIBLE, h.getVisibility());
		// browser and close both false with the caption Help: the header shows for the caption
		// while the close button is hidden.
		open("d", false, false, "Help");
		View close = getField(g, "webViewBackButton");
		assertEquals(View.VISIBLE + " " + View.GONE, h.getVisibility() + " " + close.getVisibility());
		WebViewClient c = shadowOf(w).getWebViewClient();
		run(() -> c.onPageFinished(w, U + "d"));
		// Without browser, a link stays in the view (false) even after the page finished, and no
		// activity starts.
		assertFalse(Host.onUi(() -> c.shouldOverrideUrlLoading(w, U + "e")));
		assertNull(shadowOf(a).getNextStartedActivity());
		// Robolectric's WebView keeps no history: the host records the two pages
		shadowOf(w).pushEntryToHistory(U + "d");
		shadowOf(w).pushEntryToHistory(U + "e");
		// Robolectric's WebView hands keys to no listener: called as View.dispatchKeyEvent would
		View.OnKeyListener k = getField(getField(w, "mListenerInfo"), "mOnKeyListener");
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The listener read from View's private ListenerInfo gets the key directly. The first Back
		// moves one history entry back, to page d, and the web page stays on screen.
		run(() -> k.onKey(w, KeyEvent.KEYCODE_BACK, back));
		assertEquals("LinearLayout | Help" + U + "d", Host.screen() + w.getUrl());
		// A second Back closes the page. EngineLog then holds three pauses, one for each of the
		// three opens, and a single resume.
		run(() -> k.onKey(w, KeyEvent.KEYCODE_BACK, back));
		assertEquals("GameView[pause, pause, pause, resume]", Host.screen() + EngineLog.calls());
	}

	@Test
	public void browserOpensAsNewTask() {
		start();
		// A web address and a store-scheme address are both sent as ACTION_VIEW with
		// FLAG_ACTIVITY_NEW_TASK, and openUrl returns true for each.
		for (String url : new String[] {U + "x", "market://details?id=a.b"}) {
			assertTrue(hcGameEngine.openUrl(url));
			Intent i = shadowOf(a).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW + url + Intent.FLAG_ACTIVITY_NEW_TASK, i.getAction() + i.getData() + i.getFlags());
		}
	}

	/**
	 * French locale in landscape, so the country code is fr and width 470 comes before height 320.
	 */
	@Test
	@Config(qualifiers = "fr-rFR-land")
	public void settingsAndProperties() throws IOException {
		// The version name and APK path are set on the package before start, so the published
		// properties pick them up.
		PackageInfo p = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo("com.jalrorel.game.dragonslore");
		p.versionName = "2.5";
		p.applicationInfo.sourceDir = "/data/app/dl.apk";
		start();
		String sd = Environment.getExternalStorageDirectory() + "/dragonslore";
		// apk_name and apk_directory_path are the file name and the parent directory of sourceDir.
		// The resources path and the sdcard path both lie under sd.
		assertEquals("470 320 2.5 fr /data/app/dl.apk dl.apk /data/app " + sd + "/resources.zip " + sd + " 1 "
				+ a.getFilesDir(), props("hardware.screen.real_width", "hardware.screen.real_height",
				"game.version", "system.country_code", "game.apk_full_path", "game.apk_name",
				"game.apk_directory_path", "game.resources_path", "app.sdcard_path",
				"game.enable_background_timers", "game.working_directory"));
		shadowOf(a.getSystemService(TelephonyManager.class)).setDeviceId("4901");
		// getDUI returns the telephony device id just set on the shadow.
		assertEquals("4901 com.jalrorel.game.dragonslore", AppCtrl.getDUI() + " " + AppCtrl.getPackageName());
		View v = g.getView();
		AppCtrl.keepScreenOn(true);
		// keepScreenOn takes effect asynchronously, so the game view's flag is awaited rather than
		// read at once.
		assertTrue(Host.await(v::getKeepScreenOn));
		AppCtrl.keepScreenOn(false);
		assertTrue(Host.await(() -> !v.getKeepScreenOn()));
		for (String l : new String[] {"de", "pt_BR"}) {
			AppCtrl.changeLanguage(l);
			// Each code is read back from lang_android with readUTF. Reading pt_BR rather than de
			// shows that the file is overwritten, not appended.
			assertEquals(l, new DataInputStream(a.openFileInput("lang_android")).readUTF());
		}
		// The engine's trial table gets the counter: -1 after helpUs, 0 after resetDemo, counted up
		Hashtable<Object, Object> t = new Hashtable<>();
		t.put("k", "k");
		AppCtrl.helpUs();
		// equals is called for its effect of writing the counter into t; its boolean result is
		// ignored. After helpUs the stored value is 0L, which is -1 counted up once.
		g.equals(t);
		assertTrue(t.containsValue(0L));
		g.resetDemo();
		g.equals(t);
		// After resetDemo the value is 1L, which is 0 counted up once.
		assertTrue(t.containsValue(1L));
	}

	// The APK: a zip with the one entry, signed
	long apkCrc(String entry) throws IOException {
		// Writes a zip with a single one-byte entry into the files directory. It then points the
		// package's sourceDir at the zip, gives the package a fixed signature and returns what
		// s4eDeviceGetCRC computes.
		File f = new File(a.getFilesDir(), entry);
		ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f));
		z.putNextEntry(new ZipEntry(entry));
		z.write(7);
		z.close();
		PackageInfo p = shadowOf(a.getPackageManager()).getInternalMutablePackageInfo(a.getPackageName());
		p.applicationInfo.sourceDir = f.getPath();
		// A fixed three-byte signature keeps the expected value reproducible.
		p.signatures = new Signature[] {new Signature(new byte[] {1, 2, 3})};
		return new s4eDeviceInfo().s4eDeviceGetCRC();
	}

	@Test
	public void deviceInfoAndEngineDeviceId() throws IOException {
		start();
		s4eDeviceInfo d = new s4eDeviceInfo();
		// CRC-32 of the signature {1, 2, 3} and of the entry {7}
		assertEquals(0x55bc801dL << 32 | 0x4c667a2eL, apkCrc("classes.dex"));
		// The first assertion expects the signature CRC in the upper 32 bits and the entry CRC in
		// the lower 32. When the entry is not named classes.dex, the whole result is 0, signature
		// part included.
		assertEquals(0, apkCrc("other.dex"));
		// Portrait by default gives 320 wide and 470 tall; adding land swaps the two.
		assertEquals("320 470", d.s4eDeviceGetRealWidth() + " " + d.s4eDeviceGetRealHeight());
		RuntimeEnvironment.setQualifiers("+land");
		assertEquals("470 320", d.s4eDeviceGetRealWidth() + " " + d.s4eDeviceGetRealHeight());
		ShadowEnvironment.setExternalStorageDirectory(Paths.get("/mnt/sd9"));
		// With true, the external store is used: 2000000 available blocks times 4096 bytes gives
		// 8192000000. With false, the data directory is used: 10 times 4096 gives 40960.
		ShadowStatFs.registerStats("/mnt/sd9", 3000000, 2500000, 2000000);
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 50, 10);
		TelephonyManager t = a.getSystemService(TelephonyManager.class);
		shadowOf(t).setDeviceId("3582");
		// The SIM operator code is what s4eDeviceGetSMSC returns, and what the sms smsc property
		// later holds.
		shadowOf(t).setSimOperator("25001");
		assertEquals("/mnt/sd9 8192000000 40960 3582 25001 com.jalrorel.game.dragonslore", d.s4eDeviceGetSdCardPath()
				+ " " + d.s4eDeviceGetFreeSpace(true) + " " + d.s4eDeviceGetFreeSpace(false) + " "
				+ d.s4eDeviceGetID() + " " + d.s4eDeviceGetSMSC() + " " + d.s4eDeviceGetPackageName());
		ShadowConnectivityManager c = shadowOf(a.getSystemService(ConnectivityManager.class));
		// A connected active network makes the check true; no active network makes it false.
		c.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, 1, 0, true, true));
		assertTrue(d.s4eDeviceCheckInternetConnection());
		c.setActiveNetworkInfo(null);
		assertFalse(d.s4eDeviceCheckInternetConnection());
		// The engine's device id: telephony id, Wi-Fi MAC, ANDROID_ID, then ""
		WifiInfo w = a.getSystemService(WifiManager.class).getConnectionInfo();
		shadowOf(w).setMacAddress("0a:00:00:00:00:01");
		Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ANDROID_ID, "a1d");
		// Each call to deviceId republishes the properties, so the id follows each change made
		// below.
		assertEquals("3582 25001", deviceId() + " " + props("wireless.messaging.sms.smsc"));
		shadowOf(t).setDeviceId(null);
		assertEquals("0a:00:00:00:00:01", deviceId());
		shadowOf(w).setMacAddress(null);
		assertEquals("a1d", deviceId());
		Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ANDROID_ID, null);
		assertEquals("", deviceId());
	}

	/**
	 * setSystemProperties must report success before the device id property it published is read.
	 */
	static String deviceId() {
		assertTrue(hcGameEngine.setSystemProperties());
		return System.getProperty("game.device.id");
	}

	@Test
	public void modalAlertBlocksUntilAnswered() {
		start();
		// showModal ends its nested loop by an exception: Robolectric would count the looper dead
		ShadowPausedLooper.setIgnoreUncaughtExceptions(true);
		AtomicReference<Boolean> r = new AtomicReference<>();
		// With two buttons, No is pressed and the answer is false. With only Yes, the positive
		// button is pressed and the answer is true.
		for (String no : new String[] {"No", null}) {
			r.set(null);
			GameThread.getInstance().addNativeCallback(() -> r.set(s4eModalAlert.showModal("Quit?", "Yes", no)));
			assertTrue(Host.await(() -> Host.dialog() != null));
			assertEquals("dialog | Quit? | [Yes]" + (no == null ? "" : " | [No]"), Host.screen());
			// Still null: the game thread stays inside showModal until a button is pressed.
			assertNull(r.get());
			// Pressed on the UI thread: the dialog hands the click to the game thread
			Host.press(no == null ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE);
			assertTrue(Host.await(() -> r.get() != null));
			assertEquals(no == null, r.get());
		}
		// The back key or a touch outside answers no
		r.set(null);
		GameThread.getInstance().addNativeCallback(() -> r.set(s4eModalAlert.showModal("Quit?", "Yes", "No")));
		assertTrue(Host.await(() -> Host.dialog() != null));
		// Cancelling the dialog is the path that Back and an outside touch take on a cancelable
		// dialog.
		run(() -> Host.dialog().cancel());
		assertTrue(Host.await(() -> r.get() != null));
		assertFalse(r.get());
		// Restores the default, so later tests again fail on uncaught looper exceptions.
		ShadowPausedLooper.setIgnoreUncaughtExceptions(false);
	}
}

package com.jalrorel;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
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
import org.robolectric.shadows.ShadowNetworkInfo;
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
}

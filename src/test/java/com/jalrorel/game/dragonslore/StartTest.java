/*
 * Robolectric tests of the launch. The first checks that starting the activity brings up AppCtrl
 * with its settings and a GameView, initialises the engine, and shows the update check once the
 * surface exists. The second starts the game and then turns the device. It checks that the same
 * activity and AppCtrl survive, the screen is still GameView, steps continue, and the engine is
 * neither exited nor initialised again.
 */
package com.jalrorel.game.dragonslore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.jalrorel.game.dragonslore.launcher.Host;
import com.jalrorel.game.dragonslore.launcher.SandboxRunner;

import dfc.core.niocore.AppCtrl;
import dfc.core.niocore.GameView;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;

import standin.engine.EngineLog;

@RunWith(SandboxRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class StartTest {
    @Test
    public void startRunsAppCtrl() {
        Host.start();
        assertEquals("1001", AppCtrl.getHCSettings().get("PROD_ID"));
        assertEquals("GameView", Host.screen());
        assertTrue(AppCtrl.getInstance().getView() instanceof GameView);
        assertTrue(EngineLog.calls().contains("init"));
        // Once the surface is shown, the update check dialog follows; its text is awaited because
        // it appears asynchronously.
        Host.showSurface();
        assertTrue(Host.await(() -> "dialog | Checking for updates…".equals(Host.screen())));
    }

    @Test
    public void turningKeepsRunningGame() throws Exception {
        ActivityController<DragonsLoreActivity> controller = Host.start();
        Activity activity = controller.get();
        AppCtrl appCtrl = AppCtrl.getInstance();
        // starts the game, as AppCtrl does once the resources are there
        Method startGame = AppCtrl.class.getDeclaredMethod("startGame");
        // startGame is private; setAccessible lets the test call it reflectively.
        startGame.setAccessible(true);
        Host.onUi(() -> startGame.invoke(appCtrl));
        // At least one engine step proves the game thread runs before the turn.
        assertTrue(Host.await(() -> EngineLog.steps() > 0));
        // Cleared so the exit and init check below sees only calls made during and after the
        // configuration change.
        EngineLog.clear();
        Host.onUi(() -> {
            // The qualifier change and configurationChange run on the UI thread, as a real
            // rotation would be delivered.
            RuntimeEnvironment.setQualifiers("+land");
            return controller.configurationChange();
        });
        // The same activity instance means the change was handled without recreating the activity.
        assertSame(activity, controller.get());
        assertSame(appCtrl, AppCtrl.getInstance());
        assertEquals("GameView", Host.screen());
        assertTrue(Host.await(() -> EngineLog.steps() > 0));
        assertFalse(EngineLog.calls().contains("exit") || EngineLog.calls().contains("init"));
    }
}

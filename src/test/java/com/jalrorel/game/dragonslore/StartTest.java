package com.jalrorel.game.dragonslore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalrorel.game.dragonslore.launcher.Host;
import com.jalrorel.game.dragonslore.launcher.SandboxRunner;

import dfc.core.niocore.AppCtrl;
import dfc.core.niocore.GameView;

import org.junit.Test;
import org.junit.runner.RunWith;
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
        Host.showSurface();
        assertTrue(Host.await(() -> "dialog | Checking for updates…".equals(Host.screen())));
    }
}

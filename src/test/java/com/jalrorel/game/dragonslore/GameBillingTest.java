/*
 * End-to-end purchase test. MarketBillingService is installed before the activity starts, and the
 * game thread runs. A purchase through the game's AndroidMarketBilling must reach the engine as a
 * purchase call. Finishing that transaction must then send the store a CONFIRM_NOTIFICATIONS
 * request carrying the same notification id. The game thread is deinitialised at the end.
 */
package com.jalrorel.game.dragonslore;

import static org.junit.Assert.*;

import com.jalrorel.game.dragonslore.launcher.Host;
import com.jalrorel.game.dragonslore.launcher.SandboxRunner;

import dfc.core.niocore.AppCtrl;
import dfc.core.niocore.GameView;
import dfc.core.niocore.billing.InAppBilling;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.LooperMode;

import standin.engine.EngineLog;
import standin.market.MarketBillingService;

@RunWith(SandboxRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class GameBillingTest {
    @Test
    public void gameIapBuysThroughTheStore() throws Exception {
        // Installed before Host.start, so it is in place when the activity comes up.
        MarketBillingService market = MarketBillingService.install();
        DragonsLoreActivity activity = Host.start().get();
        EngineLog.clear();
        Host.onUi(() -> { ((GameView) AppCtrl.getInstance().getView()).startGameThread(); return null; });
        InAppBilling iap = new AndroidMarketBilling(activity);
        assertTrue(iap.checkBillingSupported());
        iap.addPurchase("gem", 2);
        // Purchases complete asynchronously, through the store's broadcasts and the game thread,
        // so the engine log is polled.
        assertTrue(Host.await(() -> EngineLog.calls().stream().anyMatch(s -> s.startsWith("purchase gem 2 2 "))));
        // The engine's entry reads "purchase gem 2 2 <id>". Split on spaces, index 4 is the
        // notification id.
        String id = EngineLog.calls().stream().filter(s -> s.startsWith("purchase")).findFirst().get().split(" ")[4];
        iap.finishTransaction(id);
        assertTrue(Host.await(() -> market.requests().contains("CONFIRM_NOTIFICATIONS " + id)));
        Host.onUi(() -> { ((GameView) AppCtrl.getInstance().getView()).deinitGameThread(); return null; });
    }
}

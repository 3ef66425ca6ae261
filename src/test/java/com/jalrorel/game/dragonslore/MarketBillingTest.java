package com.jalrorel.game.dragonslore;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.jalrorel.game.dragonslore.launcher.Host;
import com.jalrorel.game.dragonslore.launcher.SandboxRunner;

import dfc.core.niocore.AppCtrl;
import dfc.core.niocore.GameView;
import dfc.core.niocore.billing.InAppBilling;

import java.util.*;

import javax.microedition.marketbilling.AndroidMarketBillingBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;

import standin.engine.EngineLog;
import standin.market.MarketBillingService;

@RunWith(SandboxRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class MarketBillingTest {
    @Test
    public void j2meApiBuysThroughTheStore() throws Exception {
        MarketBillingService market = MarketBillingService.install();
        ActivityController<DragonsLoreActivity> c = Host.start();
        List<String> got = Collections.synchronizedList(new ArrayList<String>());
        javax.microedition.marketbilling.AndroidMarketBilling.Callback cb =
                (state, product, order, time, payload, id) -> got.add(state + " " + product + " " + payload + " " + id);
        javax.microedition.marketbilling.AndroidMarketBilling amb = AndroidMarketBillingBase.getAndroidMarketBilling(cb);
        assertNotNull(amb);
        assertTrue(Host.await(() -> c.get().getFileStreamPath("erotser.bin").exists()));
        assertEquals(0, amb.purchase("sword", "pay"));
        assertTrue(Host.await(() -> !got.isEmpty()));
        assertNotNull(shadowOf(c.get()).getLastIntentSenderRequest());
        String[] reply = got.get(0).split(" ");
        assertEquals("1 sword pay", reply[0] + " " + reply[1] + " " + reply[2]);
        amb.confirmRequest(reply[3]);
        assertTrue(market.requests().contains("CONFIRM_NOTIFICATIONS " + reply[3]));
        // A purchased order signed with another key than the app's is dropped.
        market.setPaid();
        assertEquals(0, amb.purchase("shield", null));
        assertTrue(Host.await(() -> Collections.frequency(market.requests(), "GET_PURCHASE_INFORMATION") == 2));
        Host.onUi(() -> null);
        assertEquals(1, got.size());

        Host.onUi(() -> c.pause().stop().destroy());
        assertEquals(8, amb.purchase("sword", "pay"));
        amb.destroy();
        Host.start();
        assertNotNull(AndroidMarketBillingBase.getAndroidMarketBilling(cb));
        assertEquals(1, Collections.frequency(market.requests(), "RESTORE_TRANSACTIONS"));
        amb.destroy();
    }

    @Test
    public void gameIapBuysThroughTheStore() throws Exception {
        MarketBillingService market = MarketBillingService.install();
        DragonsLoreActivity activity = Host.start().get();
        EngineLog.clear();
        Host.onUi(() -> { ((GameView) AppCtrl.getInstance().getView()).startGameThread(); return null; });
        InAppBilling iap = new AndroidMarketBilling(activity);
        assertTrue(iap.checkBillingSupported());
        iap.addPurchase("gem", 2);
        assertTrue(Host.await(() -> EngineLog.calls().stream().anyMatch(s -> s.startsWith("purchase gem 2 2 "))));
        String id = EngineLog.calls().stream().filter(s -> s.startsWith("purchase")).findFirst().get().split(" ")[4];
        iap.finishTransaction(id);
        assertTrue(Host.await(() -> market.requests().contains("CONFIRM_NOTIFICATIONS " + id)));
        Host.onUi(() -> { ((GameView) AppCtrl.getInstance().getView()).deinitGameThread(); return null; });
    }
}

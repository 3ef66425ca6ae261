/*
 * Tests the J2ME-style Market billing layer and the purchase checks in BillingSecurity.
 * AndroidMarketBilling sends requests to the market billing service and gives replies to a
 * callback. The first test follows one purchase and its confirmation, then a reply dropped for its
 * signature, then calls made after the activity is destroyed, then the restore on a fresh start.
 * The second test checks signatures, nonces and order parsing directly.
 */
package javax.microedition.marketbilling;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;

import com.jalrorel.game.dragonslore.DragonsLoreActivity;
import com.jalrorel.game.dragonslore.launcher.Host;
import com.jalrorel.game.dragonslore.launcher.SandboxRunner;

import java.io.*;
import java.security.*;
import java.util.*;

import javax.microedition.marketbilling.BillingSecurity.VerifiedPurchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;

import standin.market.MarketBillingService;

@RunWith(SandboxRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class MarketBillingTest {
    private static String reply(long nonce, String state, String more) {
        // Builds a one-order reply with unquoted keys. more adds fields inside the order, such as
        // a second purchaseTime that is not a number.
        return "{nonce:" + nonce + ",orders:[{productId:p,packageName:a,purchaseTime:5,purchaseState:" + state + more + "}]}";
    }

    @Test
    public void j2meApiBuysThroughTheStore() throws Exception {
        MarketBillingService market = MarketBillingService.install();
        ActivityController<DragonsLoreActivity> c = Host.start();
        List<String> got = Collections.synchronizedList(new ArrayList<String>());
        AndroidMarketBilling.Callback cb =
                (state, product, order, time, payload, id) -> got.add(state + " " + product + " " + payload + " " + id);
        AndroidMarketBilling amb = AndroidMarketBillingBase.getAndroidMarketBilling(cb);
        assertNotNull(amb);
        assertTrue(Host.await(() -> c.get().getFileStreamPath("erotser.bin").exists()));
        // purchase returns 0 when the request is accepted. The result arrives later through the
        // callback, as state, product, payload and notification id separated by spaces.
        assertEquals(0, amb.purchase("sword", "pay"));
        assertTrue(Host.await(() -> !got.isEmpty()));
        assertNotNull(shadowOf(c.get()).getLastIntentSenderRequest());
        String[] reply = got.get(0).split(" ");
        assertEquals("1 sword pay", reply[0] + " " + reply[1] + " " + reply[2]);
        // Confirming sends the notification id back to the service with CONFIRM_NOTIFICATIONS.
        amb.confirmRequest(reply[3]);
        assertTrue(market.requests().contains("CONFIRM_NOTIFICATIONS " + reply[3]));
        // A purchased order signed with another key than the app's is dropped.
        market.setPaid();
        assertEquals(0, amb.purchase("shield", null));
        assertTrue(Host.await(() -> Collections.frequency(market.requests(), "GET_PURCHASE_INFORMATION") == 2));
        // The empty UI round trip lets any callback that the second purchase would cause land
        // before got is counted.
        Host.onUi(() -> null);
        assertEquals(1, got.size());

        Host.onUi(() -> c.pause().stop().destroy());
        // Once the activity is destroyed, purchase returns 8 instead of 0.
        assertEquals(8, amb.purchase("sword", "pay"));
        amb.destroy();
        Host.start();
        // A new start gives a billing object that asks the service for RESTORE_TRANSACTIONS
        // exactly once.
        assertNotNull(AndroidMarketBillingBase.getAndroidMarketBilling(cb));
        assertEquals(1, Collections.frequency(market.requests(), "RESTORE_TRANSACTIONS"));
        amb.destroy();
    }

    @Test
    public void verifyPurchaseChecksSignatureNonceAndOrders() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // A fresh RSA pair lets verify be checked on a correctly signed reply and on the same
        // reply with one trailing space added. The public half is passed as Base64 of its encoded
        // bytes.
        PublicKey key = BillingSecurity.generatePublicKey(Base64.encodeToString(keys.getPublic().getEncoded(), 0));
        String data = reply(BillingSecurity.generateNonce(), "0", "");
        Signature s = Signature.getInstance("SHA1withRSA");
        s.initSign(keys.getPrivate());
        s.update(data.getBytes());
        String sig = Base64.encodeToString(s.sign(), 0);
        assertTrue(BillingSecurity.verify(key, data, sig));
        assertFalse(BillingSecurity.verify(key, data + " ", sig));
        // The app's key is a placeholder: any signed reply throws.
        assertThrows(IllegalArgumentException.class, () -> BillingSecurity.verifyPurchase(data, sig));

        assertEquals(0, BillingSecurity.verifyPurchase(data, null).size());
        // Unsigned, the state 0 order is left out of the list, and the same nonce used a second
        // time gives null.
        assertNull(BillingSecurity.verifyPurchase(data, null));
        // Text that does not parse gives null.
        assertNull(BillingSecurity.verifyPurchase("{", null));
        long nonce = BillingSecurity.generateNonce();
        // A purchaseTime that is not a number makes the whole reply null. The nonce is not used up
        // by this, since the next call with the same nonce still returns the order.
        assertNull(BillingSecurity.verifyPurchase(reply(nonce, "1", ",purchaseTime:x"), null));
        List<VerifiedPurchase> cancelled = BillingSecurity.verifyPurchase(reply(nonce, "1", ""), null);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        cancelled.get(0).save(new DataOutputStream(out));
        // After save and load, notificationId and developerPayload read null and orderId reads as
        // an empty string.
        VerifiedPurchase v = VerifiedPurchase.load(new DataInputStream(new ByteArrayInputStream(out.toByteArray())));
        assertEquals("1 null p  5 null",
                v.purchaseState + " " + v.notificationId + " " + v.productId + " " + v.orderId + " " + v.purchaseTime + " " + v.developerPayload);
    }
}

package javax.microedition.marketbilling;

import static org.junit.Assert.*;

import android.util.Base64;

import com.jalrorel.game.dragonslore.launcher.SandboxRunner;

import java.io.*;
import java.security.*;
import java.util.List;

import javax.microedition.marketbilling.BillingSecurity.VerifiedPurchase;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(SandboxRunner.class)
public class BillingSecurityTest {
    private static String reply(long nonce, String state, String more) {
        return "{nonce:" + nonce + ",orders:[{productId:p,packageName:a,purchaseTime:5,purchaseState:" + state + more + "}]}";
    }

    @Test
    public void verifyPurchaseChecksSignatureNonceAndOrders() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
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
        assertNull(BillingSecurity.verifyPurchase(data, null));
        assertNull(BillingSecurity.verifyPurchase("{", null));
        long nonce = BillingSecurity.generateNonce();
        assertNull(BillingSecurity.verifyPurchase(reply(nonce, "1", ",purchaseTime:x"), null));
        List<VerifiedPurchase> cancelled = BillingSecurity.verifyPurchase(reply(nonce, "1", ""), null);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        cancelled.get(0).save(new DataOutputStream(out));
        VerifiedPurchase v = VerifiedPurchase.load(new DataInputStream(new ByteArrayInputStream(out.toByteArray())));
        assertEquals("1 null p  5 null",
                v.purchaseState + " " + v.notificationId + " " + v.productId + " " + v.orderId + " " + v.purchaseTime + " " + v.developerPayload);
    }
}

/*
 * Tests SMS billing and SmsHandler against Robolectric's SmsManager shadow: purchases confirmed
 * through a dialog, prices chosen by operator code, and results gathered from the per-part sent
 * intents of multipart messages. buy drives one purchase from end to end. It clears the engine log
 * and the last sent message, requests the product, and answers the dialog. It then fires one
 * result code on each part's sent intent and returns the start of the first engine call. Firing a
 * PendingIntent with a result code is how each test plays the network's report for one part.
 */
package dfc.core.niocore.billing.sms;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.jalrorel.game.dragonslore.launcher.Host;
import com.jalrorel.game.dragonslore.launcher.SandboxRunner;

import dfc.core.niocore.AppCtrl;
import dfc.core.niocore.GameThread;
import dfc.core.niocore.sms.SmsHandler;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowSmsManager;

import standin.engine.EngineLog;
import standin.phone.SmsService;

@RunWith(SandboxRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class SmsBillingTest {
    static final int FAIL = SmsManager.RESULT_ERROR_GENERIC_FAILURE;
    ShadowSmsManager sms = shadowOf(SmsManager.getDefault());

    Activity start() {
        SmsService.install();
        Host.start();
        return AppCtrl.getLaunchActivity();
    }

    List<PendingIntent> sent() {
        return sms.getLastSentMultipartTextMessageParams().getSentIntents();
    }

    String buy(SmsBilling b, int... codes) throws Exception {
        EngineLog.clear();
        sms.clearLastSentMultipartTextMessageParams();
        // Requests quantity 2 of gold. The dialog text is built from the SMSB_ templates set in
        // purchase, with %PRODUCT% and %PRICE% filled in.
        b.addPurchase("gold", 2);
        assertTrue(Host.await(() -> Host.dialog() != null));
        assertTrue(Host.screen().contains("Buy | 100 gold for 2.99 USD?"));
        // No codes means cancel: the negative button answers, and no SMS is sent.
        Host.press(codes.length == 0 ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE);
        for (int i = 0; i < codes.length; i++) {
            // A part's intent can only be fired once the multipart send has been recorded.
            assertTrue(Host.await(() -> sms.getLastSentMultipartTextMessageParams() != null));
            sent().get(i).send(AppCtrl.getLaunchActivity(), codes[i], null);
        }
        assertTrue(Host.await(() -> !EngineLog.calls().isEmpty()));
        // The first 17 characters hold the call name, product, quantity and result digit, as in
        // purchase gold 2 1; anything after them is cut off.
        return EngineLog.calls().get(0).substring(0, 17);
    }

    @Test
    public void purchase() throws Exception {
        // Operator 25001 is priced at 2.99 USD in the table that operatorTables checks, which is
        // the price the dialog text expects.
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("25001");
        Activity a = start();
        Host.onUi(() -> {
            Method m = AppCtrl.class.getDeclaredMethod("startGame");
            m.setAccessible(true);
            return m.invoke(AppCtrl.getInstance());
        });
        SmsBilling b = new SmsBilling(a);
        assertTrue(b.checkBillingSupported());
        Hashtable<String, String> t = new Hashtable<>();
        t.put("SMSB_DIALOG_TITLE", "Buy");
        t.put("SMSB_REQUEST", "%PRODUCT% for %PRICE%?");
        t.put("gold", "100 gold");
        b.setParams(t);
        // Result 2 follows a cancel or a failed part. Result 1 follows a purchase whose parts all
        // reported RESULT_OK.
        assertEquals("purchase gold 2 2", buy(b));
        assertNull(sms.getLastSentMultipartTextMessageParams());
        assertEquals("purchase gold 2 1", buy(b, RESULT_OK, RESULT_OK));
        ShadowSmsManager.TextMultipartParams p = sms.getLastSentMultipartTextMessageParams();
        // The purchase goes to short number 4161 in two parts. Joined, the parts equal the text of
        // the ULMSG setting before its first |.
        assertEquals("4161", p.getDestinationAddress());
        assertEquals(2, p.getParts().size());
        assertEquals(AppCtrl.getHCSettings().get("ULMSG").split("\\|")[0], String.join("", p.getParts()));
        assertEquals("purchase gold 2 2", buy(b, RESULT_OK, FAIL));
        GameThread.getInstance().requestExit(0);
    }

    @Test
    public void operatorTables() throws Exception {
        Activity a = start();
        Field cost = SmsBilling.class.getDeclaredField("smsCost");
        cost.setAccessible(true);
        String seen = "";
        // Here the operator comes from the wireless.messaging.sms.smsc property. Codes 25001,
        // 25002 and 310260 each have a price. A bare 310 and the empty string are not supported
        // and leave smsCost null.
        for (String op : new String[] {"25001", "25002", "310260", "310", ""}) {
            System.setProperty("wireless.messaging.sms.smsc", op);
            SmsBilling b = new SmsBilling(a);
            seen += b.checkBillingSupported() + " " + cost.get(b) + ",";
        }
        assertEquals("true 2.99 USD,true 1.99 EUR,true 0.99 USD,false null,false null,", seen);
    }

    @Test
    public void handlerCountsParts() throws Exception {
        Activity a = start();
        List<Boolean> results = Collections.synchronizedList(new ArrayList<Boolean>());
        String text = String.join("", Collections.nCopies(400, "x"));
        // Each run fires the first part's intent once per code. The handler gives true after three
        // RESULT_OK reports and false after a FAIL, even when the FAIL comes first and alone.
        int[][] runs = {{RESULT_OK, RESULT_OK, FAIL}, {RESULT_OK, RESULT_OK, RESULT_OK}, {FAIL}};
        for (int i = 0; i < 3; i++) {
            SmsHandler.sendMessage(a, "4161", text, (ok, m) -> results.add(ok), null);
            assertEquals(3, sent().size());
            for (int code : runs[i]) {
                sent().get(0).send(a, code, null);
            }
            int n = i;
            assertTrue(Host.await(() -> results.size() > n));
        }
        // The empty UI round trip lets any late callback land before the list is compared, so an
        // extra result would be caught.
        Host.onUi(() -> null);
        assertEquals(Arrays.asList(false, true, false), results);
    }

    @Test
    public void messagesSentTogetherKeepTheirOwnResults() throws Exception {
        Activity a = start();
        List<String> results = Collections.synchronizedList(new ArrayList<String>());
        // Two messages are in flight at once, and the first fails only after the second was sent.
        // Each callback still gets its own result along with the tag passed with its message.
        assertTrue(SmsHandler.sendMessage(a, "4161", "a", (ok, m) -> results.add(m + " " + ok), "a"));
        PendingIntent first = sent().get(0);
        assertTrue(SmsHandler.sendMessage(a, "4161", "b", (ok, m) -> results.add(m + " " + ok), "b"));
        first.send(a, FAIL, null);
        sent().get(0).send(a, RESULT_OK, null);
        assertTrue(Host.await(() -> results.size() == 2));
        assertEquals(Arrays.asList("a false", "b true"), results);
    }
}

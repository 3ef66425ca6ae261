/*
 * Stand-in for the store's billing service (the service the store app binds as
 * com.android.vending.billing.MarketBillingService.BIND), which is not here. It answers unpaid:
 * billing is supported; a purchase gets a buy page but its order ends cancelled; a restore finds
 * no purchased order; confirmations are taken and kept. Only setPaid, called by a test, makes
 * orders purchased, and those are signed with a key pair of its own, not the app's key.
 * Replies are built from each request; later answers go to the app as the store's broadcasts.
 */
package standin.market;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.IMarketBillingService;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

public class MarketBillingService extends IMarketBillingService.Stub {
    private final Context context;
    private final List<String> requests = new ArrayList<String>();
    // The orders made here, by notification id.
    private final Map<String, JSONObject> orders = new LinkedHashMap<String, JSONObject>();
    private KeyPair keys;
    private long lastId;

    private MarketBillingService(Context context) {
        this.context = context;
    }

    /** Hands a new stand-in to the app's bind of the store's billing service. */
    public static MarketBillingService install() {
        MarketBillingService service = new MarketBillingService(RuntimeEnvironment.getApplication());
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "com.android.vending.billing.MarketBillingService"),
                service);
        return service;
    }

    /** From now on orders end purchased, signed with this stand-in's own key pair. */
    public synchronized void setPaid() throws Exception {
        keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    }

    /** The requests so far: the request type, followed by the notification ids for a confirmation. */
    public synchronized List<String> requests() {
        return new ArrayList<String>(requests);
    }

    public synchronized Bundle sendBillingRequest(Bundle request) {
        try {
            return answer(request);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private Bundle answer(Bundle request) throws Exception {
        String method = request.getString("BILLING_REQUEST");
        long requestId = ++lastId;
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", 0);
        reply.putLong("REQUEST_ID", requestId);
        if (method.equals("CONFIRM_NOTIFICATIONS")) {
            requests.add(method + " " + String.join(" ", request.getStringArray("NOTIFY_IDS")));
        } else {
            requests.add(method);
        }
        if (method.equals("CHECK_BILLING_SUPPORTED")) {
            return reply;
        }
        if (method.equals("REQUEST_PURCHASE")) {
            String notificationId = "notification" + requestId;
            orders.put(notificationId, new JSONObject()
                    .put("notificationId", notificationId)
                    .put("orderId", "order" + requestId)
                    .put("packageName", request.getString("PACKAGE_NAME"))
                    .put("productId", request.getString("ITEM_ID"))
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", keys != null ? 0 : 1)
                    .put("developerPayload", request.getString("DEVELOPER_PAYLOAD")));
            Intent buyPage = new Intent("com.android.vending.billing.BUY").setPackage("com.android.vending");
            reply.putParcelable("PURCHASE_INTENT", PendingIntent.getActivity(context, (int) requestId, buyPage,
                    PendingIntent.FLAG_IMMUTABLE));
            // The order ends as soon as the buy page is asked for.
            send(new Intent("com.android.vending.billing.IN_APP_NOTIFY").putExtra("notification_id", notificationId));
        } else if (method.equals("GET_PURCHASE_INFORMATION")) {
            JSONArray list = new JSONArray();
            for (String id : request.getStringArray("NOTIFY_IDS")) {
                list.put(orders.get(id));
            }
            sendPurchaseState(request.getLong("NONCE"), list);
        } else if (method.equals("RESTORE_TRANSACTIONS")) {
            JSONArray list = new JSONArray();
            for (JSONObject order : orders.values()) {
                if (order.getInt("purchaseState") == 0) {
                    list.put(order);
                }
            }
            sendPurchaseState(request.getLong("NONCE"), list);
        }
        send(new Intent("com.android.vending.billing.RESPONSE_CODE").putExtra("request_id", requestId)
                .putExtra("response_code", 0));
        return reply;
    }

    private void sendPurchaseState(long nonce, JSONArray orders) throws Exception {
        String data = new JSONObject().put("nonce", nonce).put("orders", orders).toString();
        Intent intent = new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
                .putExtra("inapp_signed_data", data);
        if (keys != null) {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(keys.getPrivate());
            signature.update(data.getBytes("UTF-8"));
            intent.putExtra("inapp_signature", Base64.encodeToString(signature.sign(), Base64.NO_WRAP));
        }
        send(intent);
    }

    private void send(Intent intent) {
        context.sendBroadcast(intent.setPackage(context.getPackageName()));
    }
}

/*
 * Sells products by SMS: the constructor picks the SMS number, cost and text by matching the
 * device's SMSC against prefix lists in the HC settings. addPurchase shows a confirmation dialog
 * on the UI thread. OK sends the SMS through SmsHandler with a PurchaseInfo as metadata, and
 * Cancel reports a failure directly. Both paths end in onMessageSendResult, which queues a native
 * callback on GameThread. setParams must run before addPurchase, since the dialog text is read
 * from the strings it stores.
 */
package dfc.core.niocore.billing.sms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

import dfc.core.niocore.AppCtrl;
import dfc.core.niocore.GameThread;
import dfc.core.niocore.billing.InAppBilling;
import dfc.core.niocore.nativecallback.UpdatePurchaseTransactionNativeCallback;
import dfc.core.niocore.sms.SmsHandler;

import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class SmsBilling extends InAppBilling implements SmsHandler.OnMessageSendResultListener {

    /**
     * Metadata that travels through SmsHandler and comes back in onMessageSendResult, so the
     * result can be tied to the product, quantity and purchase id.
     */
    private class PurchaseInfo {

        public PurchaseInfo(String prodId, int quantity, String purchaseId) {
            this.prodId = prodId;
            this.quantity = quantity;
            this.purchaseId = purchaseId;
        }

        public String prodId;
        public int quantity;
        public String purchaseId;
    }


    // volatile - to prevent caching and make sure threads get current data
    private volatile String smsNumber;
    private volatile String smsCost;
    private volatile String smsText;
    private volatile Hashtable<String, String> strings;


    public SmsBilling(Context context) {
        super(context);
        readSettings();
    }

    @Override
    public boolean checkBillingSupported() {
        // Supported only when the SMSC property is non-empty and readSettings found a matching
        // entry, which leaves smsNumber non-null.
        final String smsc = System.getProperty("wireless.messaging.sms.smsc", null);
        return ((smsc != null) && !smsc.equals("") && (smsNumber != null));
    }

    @Override
    public void addPurchase(final String prodId, final int quantity) {
        ((Activity) context).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(strings.get("SMSB_DIALOG_TITLE"));
                builder.setMessage(getMessage(prodId)).setCancelable(false).setOnKeyListener(new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Consumes a first, non-repeated press of the search key; every other key
                        // falls through to default dialog handling.
                        return (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0);
                    }
                }).setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dlg, int id) {
                        // The purchase id is the current time in milliseconds, written as a
                        // decimal string.
                        PurchaseInfo purchase = new PurchaseInfo(prodId, quantity, Long.toString(GregorianCalendar.getInstance().getTime().getTime()));
                        SmsHandler.sendMessage(context, smsNumber, smsText, SmsBilling.this, purchase);
                        dlg.dismiss();
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dlg, int id) {
                        PurchaseInfo purchase = new PurchaseInfo(prodId, quantity, Long.toString(GregorianCalendar.getInstance().getTime().getTime()));
                    	// Cancel reuses the send-result path with success false, so the game sees
                    	// a cancelled purchase exactly like a failed SMS.
                    	SmsBilling.this.onMessageSendResult(false, purchase);
                        dlg.dismiss();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    @Override
    public void onMessageSendResult(boolean success, Object metadata) {
        // The cast requires the metadata to be the PurchaseInfo passed in addPurchase. The result
        // is handed to GameThread so native code handles it on the game thread, whatever thread
        // calls this.
        PurchaseInfo purchase = (PurchaseInfo)metadata;
        UpdatePurchaseTransactionNativeCallback callback =
                new UpdatePurchaseTransactionNativeCallback(
                        purchase.prodId, 
                        purchase.quantity, 
                        success ? 1 : 2, 
                        purchase.purchaseId);
        GameThread.getInstance().addNativeCallback(callback);
    }

    @Override
    public void setParams(Hashtable<String, String> params) {
        // Keys read later are SMSB_DIALOG_TITLE, SMSB_REQUEST and each product id.
        strings = params;
    }

    @Override
    public void finishTransaction(String transactionId) {
        // nothing to do here
    }

    @Override
    public int getType() {
        // Numeric code matching getTypeAsString's "sms".
        return 1;
    }

    @Override
    public String getTypeAsString() {
        return "sms";
    }

    // private functions
    private void readSettings() {
        final String smsc = System.getProperty("wireless.messaging.sms.smsc", null);
        if ((smsc != null) && !smsc.equals("")) {
            try {
                Hashtable<String, String> hcSettings = AppCtrl.getHCSettings();
                // The four settings are parallel '|' lists, and the i-th token of each forms one
                // entry. With ULSC "123|456" and SMSC "4567", the first prefix fails, "456"
                // matches, and the second tokens of ULNUM, ULCST and ULMSG are used.
                StringTokenizer stSmsc = new StringTokenizer(hcSettings.get("ULSC"), "|");
                StringTokenizer stNum = new StringTokenizer(hcSettings.get("ULNUM"), "|");
                StringTokenizer stCost = new StringTokenizer(hcSettings.get("ULCST"), "|");
                StringTokenizer stText = new StringTokenizer(hcSettings.get("ULMSG"), "|");
                // Stops at the first matching prefix. If nothing matches, the fields stay null and
                // checkBillingSupported returns false.
                while (stSmsc.hasMoreElements()) {
                    String smscPrefix = stSmsc.nextToken();
                    String number = stNum.nextToken();
                    String cost = stCost.nextToken();
                    String text = stText.nextToken();
                    if (smsc.startsWith(smscPrefix)) {
                        smsNumber = number;
                        smsCost = cost;
                        smsText = text;
                        break;
                    }
                }
            } catch (Exception e) {
                // Any exception clears all three fields together. Examples are a missing setting
                // (null passed to StringTokenizer) or a list shorter than ULSC (nextToken throws).
                smsNumber = null;
                smsCost = null;
                smsText = null;
            }
        }
    }

    private String getMessage(String prodId) {
        // With "Buy %PRODUCT% for %PRICE%", a prodId mapped to "Gold pack" and cost "1.99", this
        // gives "Buy Gold pack for 1.99". String.replace replaces every occurrence.
        String msg = strings.get("SMSB_REQUEST");
        msg = msg.replace("%PRODUCT%", strings.get(prodId));
        msg = msg.replace("%PRICE%", smsCost);
        return msg;
    }
}

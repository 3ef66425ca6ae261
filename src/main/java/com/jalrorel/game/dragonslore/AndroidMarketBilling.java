/*
 * Bridges the game's billing interface to a BillingService that has to be driven on the UI thread.
 * Every call is posted with runOnUiThread. The constructor and checkBillingSupported then poll the
 * shared uiRequestFinished flag every 40 ms until the posted work has run; purchase and finish
 * calls return at once. Purchase results come back through onRequestFinished and are queued to the
 * game thread.
 */
package com.jalrorel.game.dragonslore;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;

import dfc.core.niocore.GameThread;
import dfc.core.niocore.billing.InAppBilling;
import dfc.core.niocore.nativecallback.UpdatePurchaseTransactionNativeCallback;

import java.util.Hashtable;

public class AndroidMarketBilling extends InAppBilling implements BillingService.OnRequestFinishedListener {

    /**
     * Volatile so the polling thread sees the UI thread's write. The constructor and
     * checkBillingSupported both use this flag.
     */
    private volatile boolean uiRequestFinished = false;

    private BillingService billingService;

    public AndroidMarketBilling(Context context){
        super(context);

        ((Activity)context).runOnUiThread( new Runnable() { public void run() {
            billingService = new BillingService();
            billingService.setContext(AndroidMarketBilling.this.context);
            uiRequestFinished = true;
        }});

        while (!uiRequestFinished)
            SystemClock.sleep(40);
        // The listener is registered only after the wait, when billingService exists.
        BillingService.setOnRequestFinishedListener(this);
    }

    public void onRequestFinished(String prodId, int quantity, int state, String notificationId) {
        UpdatePurchaseTransactionNativeCallback callback = new UpdatePurchaseTransactionNativeCallback(prodId, quantity, state, notificationId);
        // Queued rather than handled here, so the game handles the purchase state on its own
        // thread.
        GameThread.getInstance().addNativeCallback(callback);
    }


    public boolean checkBillingSupported() {
        // Reset before posting; otherwise a true left from an earlier call would end the wait at
        // once.
        uiRequestFinished = false;

        ((Activity)context).runOnUiThread( new Runnable() { public void run() {
            billingService.checkBillingSupported();
            uiRequestFinished = true;
        }});
        while (!uiRequestFinished) {
            SystemClock.sleep(40);
        }

        // Read only after the UI-thread check has run.
        return billingService.canMakePayments();
    }

    public void addPurchase(final String prodId, final int quantity) {
        ((Activity)context).runOnUiThread( new Runnable() { public void run() {
            billingService.addPayment(prodId, quantity);
        }});
    }

    public void setParams(Hashtable params) {
        // do nothing
    }

    public void finishTransaction(final String transactionIdentifier) {
        ((Activity)context).runOnUiThread( new Runnable() { public void run() {
            billingService.finishTransaction(transactionIdentifier);
        }});
    }

    public int getType() {
        return 0;
    }

    public String getTypeAsString() {
        return "iap";
    }

    protected void finalize() {
        billingService.unbind();
    }
}

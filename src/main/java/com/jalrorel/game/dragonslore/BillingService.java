package com.jalrorel.game.dragonslore;

import javax.microedition.marketbilling.BillingConsts;
import javax.microedition.marketbilling.BillingSecurity;

/**
 * The game's billing over the store client. The quantity travels as the purchase's developer
 * payload, so the order the store sends back carries it.
 */
public class BillingService extends javax.microedition.marketbilling.BillingService {
    public interface OnRequestFinishedListener {
        void onRequestFinished(String prodId, int quantity, int state, String notificationId);
    }

    private static OnRequestFinishedListener listener;

    public static void setOnRequestFinishedListener(OnRequestFinishedListener listener) {
        BillingService.listener = listener;
    }

    /** The answer of the last checkBillingSupported. */
    public boolean canMakePayments() {
        return mBillingSupported;
    }

    public void addPayment(String prodId, int quantity) {
        requestPurchaseAsync(prodId, Integer.toString(quantity));
    }

    public void finishTransaction(String transactionId) {
        confirmNotifications(-1, new String[] { transactionId });
    }

    /** State 1 for a purchased order, 2 for a cancelled or refunded one. */
    @Override
    protected void purchaseStateChanged(BillingSecurity.VerifiedPurchase purchase) {
        listener.onRequestFinished(purchase.productId, Integer.parseInt(purchase.developerPayload),
                purchase.purchaseState == BillingConsts.PurchaseState.PURCHASED.ordinal() ? 1 : 2,
                purchase.notificationId);
    }
}

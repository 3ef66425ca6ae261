package com.jalrorel.game.dragonslore;

import android.content.Context;

/**
 * PLACEHOLDER: to be written (the game's billing over the store client).
 */
public class BillingService {
    public interface OnRequestFinishedListener {
        void onRequestFinished(String prodId, int quantity, int state, String notificationId);
    }

    public static void setOnRequestFinishedListener(OnRequestFinishedListener listener) {
    }

    public void setContext(Context context) {
    }

    public void checkBillingSupported() {
    }

    public boolean canMakePayments() {
        return false;
    }

    public void addPayment(String prodId, int quantity) {
    }

    public void finishTransaction(String transactionId) {
    }

    public void unbind() {
    }
}

package dfc.core.niocore.billing;

import android.content.Context;

import java.util.Hashtable;

/**
 * A way to buy in the game, as the engine sees it.
 */
public abstract class InAppBilling {
    protected Context context;

    public InAppBilling(Context context) {
        this.context = context;
    }

    public abstract boolean checkBillingSupported();

    public abstract void addPurchase(String prodId, int quantity);

    public abstract void setParams(Hashtable<String, String> params);

    public abstract void finishTransaction(String transactionId);

    public abstract int getType();

    public abstract String getTypeAsString();
}

/*
 * Captures one store purchase update when it arrives, then passes all four values unchanged to
 * Natives.updatePurchaseTransaction when run. The engine therefore sees the update on the thread
 * that runs callbacks rather than on the thread that reported it.
 */
package dfc.core.niocore.nativecallback;

import dfc.core.niocore.Natives;

public class UpdatePurchaseTransactionNativeCallback implements NativeCallback {
    private final String prodId;
    private final int quantity;
    private final int state;
    private final String notificationId;

    public UpdatePurchaseTransactionNativeCallback(String prodId, int quantity, int state,
                                                   String notificationId) {
        this.prodId = prodId;
        this.quantity = quantity;
        this.state = state;
        this.notificationId = notificationId;
    }

    public void run() {
        Natives.updatePurchaseTransaction(prodId, quantity, state, notificationId);
    }
}

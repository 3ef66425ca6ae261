package javax.microedition.marketbilling;

import android.content.Context;

/**
 * PLACEHOLDER: to be written (client of the store's billing service).
 */
public class BillingService {
	public void setContext(Context context) {
	}

	public boolean checkBillingSupported() {
		return false;
	}

	public boolean requestPurchaseAsync(String productId, String developerPayload) {
		return false;
	}

	public boolean restoreTransactionsAsync() {
		return false;
	}

	public boolean confirmNotifications(int startId, String[] notificationIds) {
		return false;
	}

	public void unbind() {
	}
}

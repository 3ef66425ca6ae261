package javax.microedition.marketbilling;

/**
 * The store billing API of the engine's J2ME layer.
 */
public interface AndroidMarketBilling {
	int purchase(String productId, String developerPayload);

	void confirmRequest(String notificationId);

	void destroy();

	/** Implemented by the engine. */
	interface Callback {
		boolean onPurchaseStateChanged(int state, String productId, String orderId, long purchaseTime,
				String developerPayload, String notificationId);
	}
}

package javax.microedition.marketbilling;

/**
 * One purchase as the store reported it.
 */
public class AndroidMarketPurchaseRecord {
	public int purchaseState;
	public String notificationId;
	public String productId;
	public String orderId;
	public long purchaseTime;
	public String developerPayload;
}

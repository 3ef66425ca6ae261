/*
 * Maps the billing service's integer response and purchase state codes to enums by position. It
 * also holds the key getter and a log helper that writes under the Billing tag, as an error or as
 * debug.
 */
package javax.microedition.marketbilling;

import android.util.Log;

/**
 * Codes of the store's billing service.
 */
public class BillingConsts {
	private static final String TAG = "Billing";

	// The app's public key from the store's console; none is set in this build.
	private static final String AM_BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

	public enum ResponseCode {
		RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR;

		/**
		 * Returns the constant at that position. Any code outside 0 to 6, for example -1 or 7,
		 * becomes RESULT_ERROR instead of throwing.
		 */
		public static ResponseCode valueOf(int index) {
			ResponseCode[] values = ResponseCode.values();
			if (index < 0 || index >= values.length) {
				return RESULT_ERROR;
			}
			return values[index];
		}
	}

	public enum PurchaseState {
		PURCHASED, CANCELED, REFUNDED;

		/**
		 * Out-of-range codes, such as 3 or -1, fall back to CANCELED rather than throwing.
		 */
		public static PurchaseState valueOf(int index) {
			PurchaseState[] values = PurchaseState.values();
			if (index < 0 || index >= values.length) {
				return CANCELED;
			}
			return values[index];
		}
	}

	public static String getAM_BASE64_PUBLIC_KEY() {
		return AM_BASE64_PUBLIC_KEY;
	}

	public static void debug_print(String message, boolean error) {
		if (error) {
			Log.e(TAG, message);
		} else {
			Log.d(TAG, message);
		}
	}
}

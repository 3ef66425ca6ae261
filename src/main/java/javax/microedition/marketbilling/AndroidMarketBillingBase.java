/*
 * Connects a BillingService to a game callback through static state. onCreate must run first: it
 * builds the service against the Game activity and looks up startIntentSender by reflection. Until
 * then, getAndroidMarketBilling returns null. getAndroidMarketBilling hands out one shared
 * instance, but only when billing is supported. On that first creation it starts a restore of past
 * transactions, unless a marker file shows an earlier restore succeeded. Purchase updates come
 * back through onPurchaseStateChanged to the stored callback. destroy and onDestroy unbind the
 * service and drop that state.
 */
package javax.microedition.marketbilling;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.util.Log;

import com.jalrorel.hcsdk.Game;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;

public class AndroidMarketBillingBase implements AndroidMarketBilling {
	public static final int RESPONSE_WAIT_TIMEOUT = 300;
	private static final String TAG = "AndroidMarketBillingBase";
	private static final String RESTORE_FILE_NAME = "erotser.bin";

	protected static AndroidMarketBillingBase instance = null;
	protected static BillingService billingService = null;
	public static AndroidMarketBilling.Callback callback = null;
	private static Method mStartIntentSender;
	/**
	 * A single argument array, reused by every startBuyPageActivity call and filled in the order
	 * of START_INTENT_SENDER_SIG.
	 */
	private static Object[] mStartIntentSenderArgs  = new Object[5];
	/**
	 * Parameter types of Activity.startIntentSender: sender, fill-in intent, flags mask, flags
	 * values and extra flags.
	 */
	private static final Class[] START_INTENT_SENDER_SIG = new Class[] {
		IntentSender.class, Intent.class, int.class, int.class, int.class
	};

	private static boolean restoreTransactions = true;

	@Override
	public int purchase(String productId, String developerPayload) {
		// Returns 8 when onCreate has not built a service. Otherwise it returns 0 if the async
		// request was accepted and 6 if it was not.
		if (billingService == null) return 8;
		boolean requestResult = billingService.requestPurchaseAsync(productId, developerPayload);		
		return (requestResult) ? 0 : 6;
	}

	@Override
	public void destroy() {
		System.out.println("---------> destroy <------------");
		deinit();
	}

	public static final void onCreate()
	{
		// The null check makes repeated onCreate calls keep the first service.
		if(billingService == null) {
			billingService = new BillingService();
			billingService.setContext(Game.getActivity());
			initCompatibilityLayer();
		}
	}

	public static final void onDestroy()
	{
		System.out.println("---------> on destroy <------------");
		if(billingService != null) {
			billingService.unbind();
			billingService = null;
			callback = null;
		}
	}

	public static final AndroidMarketBilling getAndroidMarketBilling(AndroidMarketBilling.Callback callbackArgument) {
		System.out.println("---------> We have right library <------------");
		BillingConsts.debug_print("AndroidMarketBilling: " + "getAndroidMarketBilling(" + callbackArgument + ")"
				+" billingService="+billingService, false);

		if (billingService != null) {
			// The callback is replaced even when an existing instance is returned, so events go to
			// the latest caller.
			callback = callbackArgument;
			if(instance != null) {
				return instance;
			}

			instance = new AndroidMarketBillingBase();
			// Billing support is checked only when a new instance is being built; a cached
			// instance is returned without checking again.
			if(AndroidMarketBillingBase.isSupported()) {
				BillingConsts.debug_print("AndroidMarketBilling: " + "supported", false);
				BillingConsts.debug_print("AndroidMarketBilling: " + "RETURN instance=" + instance, false);

				// Transactions are restored only once; the marker file records a successful restore
				restoreTransactions = !(Game.getActivity().getFileStreamPath(RESTORE_FILE_NAME).exists());

				// The restore is only started here. The marker file is written later, in
				// onRestoreTransactionsResponse, and only on RESULT_OK.
				if(restoreTransactions)
				{
					billingService.restoreTransactionsAsync();
				}

				return instance;
			} else {
				// Clearing instance lets a later call retry the support check instead of returning
				// an unsupported object.
				instance = null;
			}
			BillingConsts.debug_print("AndroidMarketBilling: " + "NOT supported", false);
		}

		BillingConsts.debug_print("AndroidMarketBilling: " + "RETURN NULL", false);
		return null;
	}

	private static final void deinit() {
		if (billingService != null) {
			billingService.unbind();
			billingService = null;
			callback = null;
		}
		// instance and callback are cleared even without a service, so the next getAndroidMarketBilling
		// starts fresh.
		instance = null;
		callback = null;
	}

	public static final boolean isSupported() {
		return billingService != null && billingService.checkBillingSupported();
	}

	private static void initCompatibilityLayer() {
		try {
			// getMethod searches the activity's runtime class, inherited public methods included.
			// When the lookup fails, mStartIntentSender stays null and startBuyPageActivity uses
			// PendingIntent.send instead.
			mStartIntentSender = Game.getActivity().getClass().getMethod("startIntentSender", START_INTENT_SENDER_SIG);
		} catch (SecurityException e) {
			mStartIntentSender = null;
		} catch (NoSuchMethodException e) {
			mStartIntentSender = null;
		}
	}

	protected static void onBillingSupportedResponse(boolean supported) {

	}

	protected static boolean onPurchaseStateChanged(final BillingSecurity.VerifiedPurchase purchase) {
		Log.i(TAG, "onPurchaseStateChanged -->");

		try {
			// Passes on the callback's own boolean. False is returned when there is no callback or
			// when the callback throws.
			if (callback != null)
				return callback.onPurchaseStateChanged(purchase.purchaseState, purchase.productId, purchase.orderId, purchase.purchaseTime, purchase.developerPayload, purchase.notificationId);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return false;
	}

	public static void onRestoreTransactionsResponse(BillingConsts.ResponseCode responseCode) {
		Log.i(TAG, "onRestoreTransactionsResponse responseCode="+responseCode);
		// Only a successful restore writes the marker. Its content, a single byte, is never read;
		// only the file's existence is checked. Mode 0 is MODE_PRIVATE.
		if (responseCode == BillingConsts.ResponseCode.RESULT_OK) {
			try {
				FileOutputStream fos = Game.getActivity().openFileOutput(RESTORE_FILE_NAME, 0);
				fos.write(1);
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void confirmRequest(String notificationId) {
		// Without a service the confirmation is silently dropped. Otherwise the single id is
		// wrapped in an array.
		if (billingService != null)
			billingService.confirmNotifications(-1, new String[] { notificationId });
	}
	
	protected static void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
		// The reflective path calls startIntentSender on the Game activity. Any exception from
		// invoke is logged, not thrown.
		if (mStartIntentSender != null) {
			try {
				// This implements the method call:
				// mActivity.startIntentSender(pendingIntent.getIntentSender(),
				// intent, 0, 0, 0);
				mStartIntentSenderArgs[0] = pendingIntent.getIntentSender();
				mStartIntentSenderArgs[1] = intent;
				mStartIntentSenderArgs[2]   = Integer.valueOf(0);
				mStartIntentSenderArgs[3] = Integer.valueOf(0);
				mStartIntentSenderArgs[4] = Integer.valueOf(0);
				mStartIntentSender.invoke(Game.getActivity(), mStartIntentSenderArgs);
			} catch (Exception e) {
				Log.e(TAG, "error starting activity", e);
			}    
		} else {
			try {
				// Fallback when the method was not found: the pending intent is sent with intent
				// as its fill-in data.
				pendingIntent.send(Game.getActivity(), 0 , intent);
			} catch (PendingIntent.CanceledException e) {
				Log.e(TAG, "error starting activity", e);
			}
		}
	}
}

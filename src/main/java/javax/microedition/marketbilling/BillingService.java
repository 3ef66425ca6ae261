package javax.microedition.marketbilling;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the store's billing service. Requests made before the service is bound wait and are
 * sent once it is. The service answers each request at once and sends what comes later
 * (notifications, purchase states, response codes) as broadcasts.
 */
public class BillingService {
	private static final String TAG = "BillingService";

	private static final String ACTION_BIND = "com.android.vending.billing.MarketBillingService.BIND";
	private static final String MARKET_PACKAGE = "com.android.vending";
	private static final String ACTION_NOTIFY = "com.android.vending.billing.IN_APP_NOTIFY";
	private static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";
	private static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";

	private Context mContext;
	private IMarketBillingService mService = null;
	private ArrayList<Bundle> mPending = new ArrayList<Bundle>();
	// Every client in the app gets every broadcast. A purchase state reply is handled by the
	// client whose request carried its nonce.
	private final HashSet<Long> mNonces = new HashSet<Long>();
	private final HashSet<Long> mRestoreRequestIds = new HashSet<Long>();
	// The service's last answer to CHECK_BILLING_SUPPORTED.
	protected volatile boolean mBillingSupported = false;

	private final ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder binder) {
			synchronized (BillingService.this) {
				mService = IMarketBillingService.Stub.asInterface(binder);
				BillingService.this.notifyAll();
				ArrayList<Bundle> pending = mPending;
				mPending = new ArrayList<Bundle>();
				for (Bundle request : pending) {
					send(request);
				}
			}
		}

		public void onServiceDisconnected(ComponentName name) {
			synchronized (BillingService.this) {
				mService = null;
			}
		}
	};

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_NOTIFY.equals(action)) {
				Bundle request = request("GET_PURCHASE_INFORMATION");
				request.putLong("NONCE", newNonce());
				request.putStringArray("NOTIFY_IDS", new String[] { intent.getStringExtra("notification_id") });
				send(request);
			} else if (ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
				purchaseStateChanged(intent.getStringExtra("inapp_signed_data"), intent.getStringExtra("inapp_signature"));
			} else if (ACTION_RESPONSE_CODE.equals(action)) {
				boolean restore;
				synchronized (BillingService.this) {
					restore = mRestoreRequestIds.remove(intent.getLongExtra("request_id", -1));
				}
				if (restore) {
					AndroidMarketBillingBase.onRestoreTransactionsResponse(BillingConsts.ResponseCode.valueOf(
							intent.getIntExtra("response_code", BillingConsts.ResponseCode.RESULT_ERROR.ordinal())));
				}
			}
		}
	};

	public void setContext(Context context) {
		mContext = context;
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_NOTIFY);
		filter.addAction(ACTION_PURCHASE_STATE_CHANGED);
		filter.addAction(ACTION_RESPONSE_CODE);
		context.registerReceiver(mReceiver, filter);
		context.bindService(new Intent(ACTION_BIND).setPackage(MARKET_PACKAGE), mConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Asks the service and returns its answer. The UI thread delivers onServiceConnected, so
	 * only other threads wait for the binding; before it the answer is the last one known.
	 */
	public boolean checkBillingSupported() {
		synchronized (this) {
			if (mService == null && Looper.myLooper() != Looper.getMainLooper()) {
				try {
					wait(AndroidMarketBillingBase.RESPONSE_WAIT_TIMEOUT);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			send(request("CHECK_BILLING_SUPPORTED"));
		}
		return mBillingSupported;
	}

	public boolean requestPurchaseAsync(String productId, String developerPayload) {
		Bundle request = request("REQUEST_PURCHASE");
		request.putString("ITEM_ID", productId);
		request.putString("DEVELOPER_PAYLOAD", developerPayload);
		return send(request);
	}

	public boolean restoreTransactionsAsync() {
		Bundle request = request("RESTORE_TRANSACTIONS");
		request.putLong("NONCE", newNonce());
		return send(request);
	}

	/** startId is not used. */
	public boolean confirmNotifications(int startId, String[] notificationIds) {
		Bundle request = request("CONFIRM_NOTIFICATIONS");
		request.putStringArray("NOTIFY_IDS", notificationIds);
		return send(request);
	}

	public void unbind() {
		mContext.unregisterReceiver(mReceiver);
		mContext.unbindService(mConnection);
	}

	/** Called for each purchase of a reply that passed BillingSecurity.verifyPurchase. */
	protected void purchaseStateChanged(BillingSecurity.VerifiedPurchase purchase) {
		AndroidMarketBillingBase.onPurchaseStateChanged(purchase);
	}

	private void purchaseStateChanged(String signedData, String signature) {
		try {
			synchronized (this) {
				if (!mNonces.remove(new JSONObject(signedData).optLong("nonce"))) {
					return;
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, "bad purchase state reply", e);
			return;
		}
		ArrayList<BillingSecurity.VerifiedPurchase> purchases;
		try {
			purchases = BillingSecurity.verifyPurchase(signedData, signature);
		} catch (IllegalArgumentException e) {
			// The app's key is not a valid key, so no signed reply can pass.
			Log.e(TAG, "cannot check the signature", e);
			return;
		}
		if (purchases != null) {
			for (BillingSecurity.VerifiedPurchase purchase : purchases) {
				purchaseStateChanged(purchase);
			}
		}
	}

	private synchronized long newNonce() {
		long nonce = BillingSecurity.generateNonce();
		mNonces.add(nonce);
		return nonce;
	}

	private Bundle request(String method) {
		Bundle request = new Bundle();
		request.putString("BILLING_REQUEST", method);
		request.putInt("API_VERSION", 1);
		request.putString("PACKAGE_NAME", mContext.getPackageName());
		return request;
	}

	/**
	 * Returns true when the request was queued or the service took it with RESULT_OK. Runs under
	 * the lock, so a broadcast about a request waits until its answer has been handled here.
	 */
	private synchronized boolean send(Bundle request) {
		if (mService == null) {
			mPending.add(request);
			return true;
		}
		Bundle response;
		try {
			response = mService.sendBillingRequest(request);
		} catch (RemoteException e) {
			Log.e(TAG, "billing request failed", e);
			return false;
		}
		String method = request.getString("BILLING_REQUEST");
		boolean ok = response.getInt("RESPONSE_CODE") == BillingConsts.ResponseCode.RESULT_OK.ordinal();
		if (method.equals("CHECK_BILLING_SUPPORTED")) {
			mBillingSupported = ok;
		} else if (method.equals("REQUEST_PURCHASE") && ok) {
			AndroidMarketBillingBase.startBuyPageActivity((PendingIntent) response.getParcelable("PURCHASE_INTENT"), new Intent());
		} else if (method.equals("RESTORE_TRANSACTIONS")) {
			mRestoreRequestIds.add(response.getLong("REQUEST_ID"));
		}
		return ok;
	}
}

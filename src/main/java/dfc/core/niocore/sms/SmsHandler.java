package dfc.core.niocore.sms;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.telephony.SmsManager;

import dfc.core.niocore.AppCtrl;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One instance per outgoing message. It is registered for its own sent action before sending and
 * unregistered once every part has succeeded or one has failed.
 */
public class SmsHandler extends BroadcastReceiver {
	public static final boolean SMS_ENABLED = true;

	private static final int STATUS_WAIT = 0, STATUS_OK = 1, STATUS_FAIL = 2;

	private static String ACTION_SENT = "SMS_SENT";
	// Numbers each message's own action, so that its results reach only its own instance
	private static final AtomicInteger messageCount = new AtomicInteger();

	private volatile OnMessageSendResultListener resultListener = null;
	private volatile int partsToSend = 0;
	private volatile int status = STATUS_WAIT;
	private volatile Object metadata = null;

	public interface OnMessageSendResultListener {
		void onMessageSendResult(boolean success, Object metadata);
	}

	public static final boolean isSupported() {
		return SMS_ENABLED;
	}

	// Sends an SMS synchronously, blocking until the result is known.
	// Make sure not to call this from the main thread.
	public static boolean sendMessage(Context context, String receiver, String text) {
		try {
			SmsHandler smsHandler = sendSms(context, receiver, text, null, null);
			// Polls every 40 ms. status is written by onReceive on another thread, hence volatile.
			while (smsHandler.status == STATUS_WAIT) {
				SystemClock.sleep(40);
			}
			// The receiver unregisters itself in onReceive once the status is known
			return smsHandler.status == STATUS_OK;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	// Use this apparatus to send SMS asynchronously.
	public static boolean sendMessage(Context context, String receiver, String text, 
			OnMessageSendResultListener resultListener, Object metadata) {
		try {
			SmsHandler smsHandler = sendSms(context, receiver, text, resultListener, metadata);
			// The result comes to the listener; here true means the message is on its way
			return smsHandler.status != STATUS_FAIL;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		synchronized (this) {
			// Each sent part triggers one broadcast. A 3-part message needs three RESULT_OK
			// results before status becomes OK, while any other result code fails it at once.
			switch (getResultCode()) {
			case Activity.RESULT_OK:
				if (--this.partsToSend <= 0) {
					this.status = STATUS_OK;
				}
				break;
			default:
				this.status = STATUS_FAIL;
				break;
			}
			if (this.status != STATUS_WAIT) {
				// After this no further results reach this instance. The listener is called only
				// once status is fixed.
				context.unregisterReceiver(this);
				if (this.resultListener != null) {
					this.resultListener.onMessageSendResult(this.status == STATUS_OK, this.metadata);	
				}
			}
		}
	}

	private static SmsHandler sendSms(Context context, String receiver, String text,
			OnMessageSendResultListener resultListener, Object metadata) {
		SmsHandler smsHandler = new SmsHandler();
		// Set before registering, so no result can come before the listener
		smsHandler.setMetadata(metadata);
		smsHandler.setMessageSendResultListener(resultListener);
		String action = ACTION_SENT + messageCount.incrementAndGet();
		context.registerReceiver(smsHandler, new IntentFilter(action));
		// Every part shares this PendingIntent, so results are told apart only by count, not by
		// part.
		PendingIntent sentIntent = PendingIntent.getBroadcast(AppCtrl.getLaunchActivity(), 0, new Intent(action), 0);
		try {
			SmsManager smsManager = SmsManager.getDefault();
			ArrayList<String> parts = smsManager.divideMessage(text); 
			// Set before sending, so onReceive never counts down from 0.
			smsHandler.partsToSend = parts.size();
			ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
			for (int i = 0; i < smsHandler.partsToSend; ++i) {
				sentIntents.add(sentIntent);
			}
			smsManager.sendMultipartTextMessage(receiver, null, parts, sentIntents, null);
		} catch (RuntimeException e) {
			context.unregisterReceiver(smsHandler);
			throw e;
		}
		return smsHandler;
	}

	private SmsHandler() {
		super();
	}

	private void setMessageSendResultListener(OnMessageSendResultListener listener) {
		this.resultListener = listener;
	}

	private void setMetadata(Object metadata) {
		this.metadata = metadata;
	}
}

/*
 * Checks signed purchase data from the market before trusting it. verifyPurchase tests the
 * RSA/SHA1 signature with a public key from BillingConsts. It then requires the JSON nonce to be
 * one issued by generateNonce, and turns each order into a VerifiedPurchase. PURCHASED orders are
 * dropped when no signature was verified. The nonce is removed only after every order parses, so
 * the same response is not accepted twice. VerifiedPurchase writes and reads its fields in a fixed
 * order, with NULL_UTF standing in for null because writeUTF cannot take null.
 */
package javax.microedition.marketbilling;

import android.text.TextUtils;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashSet;

import javax.microedition.util.Base64;
import javax.microedition.util.Base64DecoderException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingSecurity {
	private static final String TAG = "Security";

	private static final String KEY_FACTORY_ALGORITHM = "RSA";
	private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * A stored string equal to the sentinel reads back as null, so that exact text cannot
	 * round-trip as itself.
	 */
	public static final String fromNullUTF(final String s) {
		return ((NULL_UTF.equals(s)) ? null : s);
	}

	public static final String toNullUTF(final String s) {
		return ((s == null) ? NULL_UTF : s);
	}

	private static HashSet<Long> sKnownNonces = new HashSet<Long>();

	public static long generateNonce() {
		// A random 64-bit value. If it is already in the set, adding it again changes nothing.
		long nonce = RANDOM.nextLong();
		sKnownNonces.add(nonce);
		return nonce;
	}

	public static void removeNonce(long nonce) {
		sKnownNonces.remove(nonce);
	}

	public static boolean isNonceKnown(long nonce) {
		return sKnownNonces.contains(nonce);
	}

	public static ArrayList<VerifiedPurchase> verifyPurchase(String signedData, String signature) {
		if (signedData == null) {
			Log.e(TAG, "data is null");
			return null;
		}
		Log.i(TAG, "signedData: " + signedData);
		boolean verified = false;
		// A null or empty signature skips verification and leaves verified false. The data is
		// still parsed, but PURCHASED orders are dropped further down.
		if (!TextUtils.isEmpty(signature)) {
			// The key is decoded on every call. A malformed key makes generatePublicKey throw
			// IllegalArgumentException, which leaves this method uncaught.
			PublicKey key = generatePublicKey(BillingConsts.getAM_BASE64_PUBLIC_KEY());
			verified = verify(key, signedData, signature);
			if (!verified) {
				Log.w(TAG, "signature does not match data.");
				return null;
			}
		}
		long nonce;
		JSONArray orders;
		int numOrders;

		try {
			JSONObject jObject = new JSONObject(signedData);
			// A missing nonce reads as 0, and a missing orders array gives zero orders. In that
			// case a known nonce yields an empty list and the nonce is consumed.
			nonce = jObject.optLong("nonce");
			orders = jObject.optJSONArray("orders");
			numOrders = orders != null ? orders.length() : 0;
		} catch (JSONException e) {
			return null;
		}
		// Rejecting here leaves the nonce in the set.
		if (!isNonceKnown(nonce)) {
			Log.w(TAG, "Nonce not found: " +nonce);
			return null;
		}
		ArrayList<VerifiedPurchase> purchases = new ArrayList<VerifiedPurchase>();
		for (int i = 0; i < numOrders; i++) {
			try {
				JSONObject jElement = orders.getJSONObject(i);
				BillingConsts.PurchaseState state = BillingConsts.PurchaseState.valueOf(jElement.getInt("purchaseState"));
				String productId = jElement.getString("productId");
				// The value is discarded. The read only makes an order without packageName throw
				// and reject the whole response.
				jElement.getString("packageName");
				long purchaseTime = jElement.getLong("purchaseTime");
				// Defaults for optional fields: orderId becomes an empty string, while
				// notificationId and developerPayload become null.
				String orderId = jElement.optString("orderId", "");

				String notificationId = null;
				if (jElement.has("notificationId")) {
					notificationId = jElement.getString("notificationId");
				}
				String developerPayload = jElement.optString("developerPayload", null);

				// If the purchase state is PURCHASED, then we require a
				// verified signature.
				if (state == BillingConsts.PurchaseState.PURCHASED && !verified) {
					continue;
				}
				// Stores the enum's ordinal, not the integer read from the JSON.
				purchases.add(new VerifiedPurchase(state.ordinal(), notificationId, productId, orderId, purchaseTime, developerPayload));
			} catch (JSONException e) {
				Log.e(TAG, "JSON exception: ", e);
				// One bad order rejects the whole batch and leaves the nonce unconsumed.
				return null;
			}
		}
		// The nonce is consumed only after a full parse, so replaying the same signed data later
		// fails the nonce check.
		removeNonce(nonce);
		return purchases;
	}

	public static PublicKey generatePublicKey(String encodedPublicKey) {
		try {
			byte[] decodedKey = Base64.decode(encodedPublicKey);
			// The decoded bytes must be an X.509 SubjectPublicKeyInfo encoding of an RSA key.
			KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
			return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
		} catch (NoSuchAlgorithmException e) {
			// "RSA" is guaranteed to be available.
			throw new RuntimeException(e);
		} catch (InvalidKeySpecException e) {
			Log.e(TAG, "Invalid key specification.");
			throw new IllegalArgumentException(e);
		} catch (Base64DecoderException e) {
			Log.e(TAG, "Base64 decoding failed.");
			throw new IllegalArgumentException(e);
		}
	}

	public static boolean verify(PublicKey publicKey, String signedData, String signature) {
		Signature sig;
		Log.i(TAG, "signature: " + signature);
		try {
			sig = Signature.getInstance(SIGNATURE_ALGORITHM);
			sig.initVerify(publicKey);
			// The data is signed as bytes in the platform's default charset.
			sig.update(signedData.getBytes());
			// Every crypto or decoding failure is logged and falls through to return false.
			if (!sig.verify(Base64.decode(signature))) {
				Log.e(TAG, "Signature verification failed.");
				return false;
			}
			return true;
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "NoSuchAlgorithmException.");
		} catch (InvalidKeyException e) {
			Log.e(TAG, "Invalid key specification.");
		} catch (SignatureException e) {
			Log.e(TAG, "Signature exception.");
		} catch (Base64DecoderException e) {
			Log.e(TAG, "Base64 decoding failed.");
		}
		return false;
	}

	public static class VerifiedPurchase extends AndroidMarketPurchaseRecord {
		public VerifiedPurchase(VerifiedPurchase vp) {
			// Copies every field through the main constructor.
			this(vp.purchaseState, vp.notificationId, vp.productId, vp.orderId, vp.purchaseTime, vp.developerPayload);
		}

		public VerifiedPurchase(int _purchaseState, String _notificationId, String _productId, String _orderId, long _purchaseTime, String _developerPayload) {
			purchaseState = _purchaseState;
			notificationId = _notificationId;
			productId = _productId;
			orderId = _orderId;
			purchaseTime = _purchaseTime;
			developerPayload = _developerPayload;
		}

		public void save(DataOutputStream dos) throws IOException {
			// Field order is int, UTF, UTF, UTF, long, UTF; load must read in exactly this order.
			dos.writeInt(purchaseState);
			dos.writeUTF(toNullUTF(notificationId));
			dos.writeUTF(toNullUTF(productId));
			dos.writeUTF(toNullUTF(orderId));
			dos.writeLong(purchaseTime);
			dos.writeUTF(toNullUTF(developerPayload));
		}

		public final static VerifiedPurchase load(DataInputStream dis) throws IOException {
			// Java evaluates arguments left to right, so the reads happen in the same order that
			// save wrote them.
			return new VerifiedPurchase(dis.readInt(), fromNullUTF(dis.readUTF()), fromNullUTF(dis.readUTF()), fromNullUTF(dis.readUTF()), dis.readLong(), fromNullUTF(dis.readUTF()));
		}
	}

	/**
	 * A sentinel written in place of null, since DataOutputStream.writeUTF throws on null.
	 */
	private static final String NULL_UTF = "_nullUTFnull_";
}

/*
 * Abstract base for app activation checks: a static factory picks a subclass from an
 * XOR-hex-encoded type name, and the constructor reads the product and port IDs, loads a build ID
 * from an asset and probes connectivity. On success a subclass calls saveActivationKey, which
 * encrypts device-derived bytes with a password-based cipher and writes them, length-prefixed, to
 * a private file. verifyActivationKey later decrypts that file and compares it with a freshly
 * derived value. The key, salt, file name and expected bytes all come from the port ID, the
 * product ID and the device identifier from AppCtrl, so these must not change between the save and
 * the verify. The static isActivated flag is shared by all instances.
 */
package dfc.core.niocore.defence;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import dfc.core.niocore.AppCtrl;
import dfc.core.niocore.BuildSettings;
import dfc.core.niocore.Consts;
import dfc.core.niocore.Natives;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Hashtable;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public abstract class Defence {

	/**
	 * Result codes returned by activate(); success is -1, so it differs from every failure code.
	 */
	public static final int ACTIVATION_FAILED = 1;
	public static final int ACTIVATION_SUCCESS = -1;
	public static final int ACTIVATION_ERROR = 2;
	public static final int ACTIVATION_NO_INTERNET_CONNECTION = 3;

	private static final byte [] SIG_CRC = {};
	private static final byte [] BUILD_ID_FILE = {};

	/**
	 * Shared by all instances and set to true by every constructor, so isGameActivated reports
	 * true until a check stores a false result.
	 */
	protected static boolean isActivated = true;

	protected String 	buildId;
	protected Context 	context;
	protected int 		productId;
	protected int 		portId;
	protected boolean	hasInetConnection;
	protected String 	lastErrorMessage;

	/**
	 * Decodes the argument with the build version property as the XOR key, then compares it with
	 * the two known type names; any other name yields null.
	 */
	public static Defence getDefence(String defenceType) {

		int xorer = Integer.parseInt(BuildSettings.getProperty(new String(Consts.kBuildVersion)));
		defenceType = new String(Defence.hexToBytes(defenceType, xorer, false));

		return defenceType.equals(new String(Consts.kDefenseTypeAMarket)) ? new AMarketDefence(AppCtrl.getLaunchActivity(), AppCtrl.getHCSettings()) :
				defenceType.equals(new String(Consts.kDefenseTypeHero)) ? new JalrorelDefence(AppCtrl.getLaunchActivity(), AppCtrl.getHCSettings()) : null;
	}

	public static boolean isGameActivated() {

		return isActivated;
	}

	/***
	 * Converts hex string to byte array
	 * @param strHex hex string
	 * @param xorParam xor param
	 * @param withLength whether to return result with insertion of char length by first two bytes
	 * @return decoded bytes, or null on error
	 */
	protected static byte [] hexToBytes(String strHex, int xorParam, boolean withLength) {

		byte [] buffer = null;

		try {

			// Two hex characters make one byte, so 6 characters give 3 data bytes; with withLength
			// these follow a big-endian 16-bit count, e.g. 3 becomes 0x00 0x03. An odd-length
			// string makes charAt(i + 1) throw, and the catch turns that into null.
			int strLength = strHex.length() >> 1;
			buffer = new byte[strLength + (withLength ? 2 : 0)];

			if (withLength) {
				buffer[0] = (byte) ((strLength & 0xFF00) >> 8);
				buffer[1] = (byte) (strLength & 0xFF);
			}

			for (int i = 0, idx = (withLength ? 2 : 0); i < strHex.length(); i += 2, idx++) {
				// High nibble, then low nibble, then XOR with xorParam, e.g. "4A" with xorParam 1
				// gives 0x4A ^ 1 = 0x4B; the byte cast keeps only the low 8 bits.
				buffer[idx] = (byte) ((((getHexValue(strHex.charAt(i)) << 4) & 0xF0) | (getHexValue(strHex.charAt(i + 1)) & 0x0F)) ^ xorParam);
			}

		} catch (Exception _ex) {
			buffer = null;
		}

		return buffer;
	}

	/**
	 * Characters outside the three ranges give 0 rather than an error.
	 */
	protected static int getHexValue(int hex) {

		if (hex >= '0' && hex <= '9') return hex - '0';
		if (hex >= 'A' && hex <= 'Z') return hex - 'A' + 10;
		if (hex >= 'a' && hex <= 'z') return hex - 'a' + 10;
		return 0;
	}

	public abstract int activate();

	/**
	 * If either setting is missing or not numeric, both IDs fall back to -1, which then feeds
	 * every derived key, salt and file name.
	 */
	public Defence(Context context, Hashtable<String, String> hcSettings) {

		this.context = context;
		try {
			productId = Integer.parseInt(hcSettings.get("PROD_ID"));
			portId = Integer.parseInt(hcSettings.get("PORT_ID"));
		} catch (Exception e) {
			productId = -1;
			portId = -1;
			e.printStackTrace();
		}

		// Get build ID
		buildId = getBuildID();

		// Makes a blocking network request during construction, so on Android this must not run on
		// the main thread.
		hasInetConnection = inetConnectionIsOn(true);
		isActivated = true;
		lastErrorMessage = null;
	}

	/**
	 * Returns true only if the file exists, decrypts with the current key and salt, and equals the
	 * regenerated activation bytes; any exception, such as a missing file or a wrong key, leaves
	 * it false. The result is also written to the shared flag.
	 */
	public boolean verifyActivationKey () {

		boolean result = false;
		DataInputStream dis = null;

		try {

			SecretKey key = generateKey();
			PBEParameterSpec pbeParamSpec = createCipherParams();
			Cipher pbeCipher = Cipher.getInstance("");
			pbeCipher.init(Cipher.DECRYPT_MODE, key, pbeParamSpec);

			String fname = getFName(0xEEB1);
			dis = new DataInputStream(Natives.gameAppCtrl.context.openFileInput(fname));
			// Same layout as saveActivationKey writes: a 4-byte big-endian length, then that many
			// ciphertext bytes.
			int length = dis.readInt();
			byte [] cryptAKey = new byte[length];
			dis.readFully(cryptAKey);

			byte [] decryptAKey = pbeCipher.doFinal(cryptAKey);
			byte [] originalAKey = generateActivationKey();

			result = Arrays.equals(originalAKey, decryptAKey);

		} catch (Exception ex) { //no what to do
		} finally {
			try {
				dis.close();
			} catch (Exception _ex) { //no what to do
			}
		}

		return isActivated = result;
	}

	/**
	 * Takes the CRC32 of the first signing certificate and compares its four bytes, most
	 * significant first, with SIG_CRC; any exception returns false.
	 */
	public static boolean isSignatureOk() {

		try {

			PackageManager pm = AppCtrl.getLaunchActivity().getPackageManager();
			PackageInfo pi = pm.getPackageInfo(AppCtrl.getLaunchActivity().getPackageName(), PackageManager.GET_SIGNATURES);
			byte [] sigBytes = pi.signatures[0].toByteArray();

			CRC32	crc32 = new CRC32();
			crc32.update(sigBytes);
			int sigCRC = (int)(crc32.getValue());
			if (SIG_CRC[3] != (byte  )(sigCRC        & 0xFF) ||
				SIG_CRC[2] != (byte  )((sigCRC >> 8 ) & 0xFF) ||
				SIG_CRC[1] != (byte  )((sigCRC >> 16) & 0xFF) ||
				SIG_CRC[0] != (byte  )((sigCRC >> 24) & 0xFF)) return false;

		} catch (Exception _ex) {

			return false;
		}

		return true;
	}

	public String getLastErrorMessage() {

		return lastErrorMessage;
	}

	/**
	 * Errors are swallowed, so a failed write leaves no file, and verifyActivationKey then returns
	 * false.
	 */
	protected void saveActivationKey () {

		DataOutputStream dos = null;
		try {

			SecretKey key = generateKey();
			PBEParameterSpec pbeParamSpec = createCipherParams();
			Cipher pbeCipher = Cipher.getInstance(new String(""));
			pbeCipher.init(Cipher.ENCRYPT_MODE, key, pbeParamSpec);

			String fname = getFName(0xEEB1);
			dos = new DataOutputStream(context.openFileOutput(fname, Context.MODE_PRIVATE));
			byte [] decryptAKey = generateActivationKey();
			byte [] cryptAKey = pbeCipher.doFinal(decryptAKey);
			dos.writeInt(cryptAKey.length);
			dos.write(cryptAKey);

		} catch (Exception ex) { //no what to do
		} finally {
			try {
				dos.close();
			} catch (Exception _ex) { //no what to do
			}
		}
	}

	/**
	 * Removes the file that save and verify use, so the next verification fails.
	 */
	protected void deleteActivationKey () {

		context.deleteFile(getFName(0xEEB1));
	}

	/**
	 * With refresh false it returns the result of the last probe; with refresh true it clears the
	 * flag first, so an exception or any non-200 response reports no connection.
	 */
	protected final boolean inetConnectionIsOn(boolean refresh) {

		if (refresh) {

			hasInetConnection = false;

			HttpURLConnection connection = null;
			try {

				URL url = new URL("http://www.google.com");
				connection = (HttpURLConnection) url.openConnection();
				int responseCode = connection.getResponseCode();
				hasInetConnection = responseCode == 200;
			} catch (Exception _ex) { //no matter
			} finally {
				if (connection != null) {
					try {
						connection.disconnect();
					} catch (Exception _ex) { //no matter
					}
				}
			}
		}

		return hasInetConnection;
	}

	private String getBuildID () {
		DataInputStream dis = null;
		// Any exception leaves the build ID as an empty string.
		String ret_val = "";

		try
		{
			dis = new DataInputStream(context.getAssets().open(new String(BUILD_ID_FILE)));
			byte [] buffer = new byte[50];
			int idx = 0;

			// read until the stored byte equals -1 (end of stream)
			while (true)
			{
				if ((buffer[idx++] = (byte) (dis.read() & 255)) == -1) break;
			}

			ret_val = new String(buffer, 0, idx-1);
		}
		catch (Exception _ex) //no what to do
		{
		}
		finally
		{
			try { dis.close(); } catch (Exception _ex) { }
		}

		return ret_val;
	}

	/**
	 * The password is the decimal sum of port and product IDs followed by the device identifier,
	 * e.g. port 3, product 40 and identifier "X" give "43X". On failure the key is null, and the
	 * cipher init then fails inside the caller's try.
	 */
	private SecretKey generateKey() {

		SecretKey key = null;
		try {

			String imei = AppCtrl.getDUI();
			PBEKeySpec pbeKeySpec = new PBEKeySpec((Integer.toString(portId + productId) + imei).toCharArray());
			SecretKeyFactory keyFac = SecretKeyFactory.getInstance("");
			key = keyFac.generateSecret(pbeKeySpec);
		} catch (Exception ex) { //no what to do
		}

		return key;
	}

	private PBEParameterSpec createCipherParams() {

		byte [] salt = generateBytes(new byte [] {});
		// The salt is built from the same inputs as the activation bytes, with an iteration count
		// of 12.
		return new PBEParameterSpec(salt, 12);
	}

	/**
	 * XORs two concatenations of the same parts in opposite order, e.g. port 1, product 2 and
	 * identifier "ab" give "12ab" XOR "ab21". Both have equal length, so no bytes are dropped.
	 */
	private byte [] generateBytes(byte [] salt) {

		String imei = AppCtrl.getDUI();
		String strSalt = new String(salt);
		byte [] buff1 = (Integer.toString(portId) + Integer.toString(productId) + imei + strSalt).getBytes();
		byte [] buff2 = (strSalt + imei + Integer.toString(productId) + Integer.toString(portId)).getBytes();
		byte [] res = xorBytes(buff1, buff2);

		return res;
	}

	private static byte [] xorBytes(byte [] b1, byte [] b2) {

		// The result takes the shorter input's length, and the longer input's extra bytes are
		// ignored.
		int len = Math.min(b1.length, b2.length);
		byte [] res = new byte[len];

		for (int i = 0; i < len; i++) {
			res[i] = (byte) (b1[i] ^ b2[i]);
		}

		return res;
	}

	/**
	 * With num 0xEEB1 the shifts add 30552 + 15276 = 45828, so product 40 makes the suffix 45868,
	 * after the identifier and the port ID.
	 */
	private String getFName(int num) {

		return AppCtrl.getDUI() + Integer.toString(portId) + Integer.toString(Math.abs(productId + (num >> 1) + (num >> 2)));
	}

	/**
	 * Same derivation as the salt, so the plaintext stored in the file equals the salt bytes.
	 */
	private byte [] generateActivationKey() {

		return generateBytes(new byte [] {});
	}
}

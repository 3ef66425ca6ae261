/*
 * Activation subclass that posts the build ID to a configured URL and accepts the reply only if it
 * carries the expected checksum. The constructor decodes the XOR-hex URL from the settings, with
 * the build version as the key. activate() sends a small binary request and compares the returned
 * long with a CRC32 of the product ID, build ID and port ID. On a match it saves the encrypted
 * activation file through the base class.
 */
package dfc.core.niocore.defence;

import android.content.Context;

import dfc.core.niocore.BuildSettings;
import dfc.core.niocore.Consts;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;

public class JalrorelDefence extends Defence {

	private final static int DEFENCE_TYPE_HERO = 0;
	private final static int PROTO_VERTION = 0;

	protected String activationUrl;

	public JalrorelDefence(Context context, Hashtable<String, String> hcSettings) {
		super(context, hcSettings);

		activationUrl = hcSettings.get(new String(Consts.kActivationUrl));
		// If the setting is absent, the URL stays null and activate() fails inside its try.
		if (activationUrl != null) {

			int xorer = Integer.parseInt(BuildSettings.getProperty(new String(Consts.kBuildVersion)));
			activationUrl = new String(Defence.hexToBytes(activationUrl, xorer, false));
		}
	}

	@Override
	public int activate() {

		int res = ACTIVATION_FAILED;
		lastErrorMessage = null;
		HttpURLConnection con = null;
		DataOutputStream dos = null;
		DataInputStream dis = null;

		try {

			URL url = new URL(activationUrl);
			con = (HttpURLConnection) url.openConnection();
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/octet-stream");

			// Body: type byte, protocol byte, then the build ID in modified UTF-8 with a 2-byte
			// length prefix.
			dos = new DataOutputStream(con.getOutputStream());
			dos.writeByte(JalrorelDefence.DEFENCE_TYPE_HERO);
			dos.writeByte(JalrorelDefence.PROTO_VERTION);
			dos.writeUTF(buildId);
			dos.flush();
			dos.close();

			int responseCode = con.getResponseCode();
			if (responseCode == 200) {

				dis = new DataInputStream(con.getInputStream());
				// The reply must start with a big-endian 8-byte value equal to this checksum; a
				// different value or a short body leaves the result as failed.
				long keyCRC32 = CRC32.calculate(Integer.toString(productId) + buildId + Integer.toString(portId));
				long code = dis.readLong();
				if (keyCRC32 == code) {
					saveActivationKey();
					res = ACTIVATION_SUCCESS;
				}
			}
		} catch (Exception ex) { //no need to print
		} finally {
			try {
				con.disconnect();
			} catch (Exception _ex) { //no need to print
			}
			try {
				dos.close();
			} catch (Exception _ex) { //no need to print
			}
			try {
				dis.close();
			} catch (Exception _ex) { //no need to print
			}
		}

		// A failure is reported as no connection only when a fresh probe also fails, so rejections
		// by a reachable server stay ACTIVATION_FAILED.
		isActivated = res == ACTIVATION_SUCCESS;
		if (res != ACTIVATION_SUCCESS && !inetConnectionIsOn(true)) {
			res = ACTIVATION_NO_INTERNET_CONNECTION;
			lastErrorMessage = new String(Consts.kActivationNoConnection);
		}

		return res;
	}
}

/*
 * Activates the app through the Google Play licensing library. activate starts a LicenseChecker
 * with a ServerManagedPolicy, then polls a static result flag that the nested callback sets. The
 * callback also saves or deletes the activation key and sets Defence.isActivated. The outcome,
 * combined with connectivity, becomes a numeric result code and an optional error message.
 */
package dfc.core.niocore.defence;

import android.content.Context;
import android.os.SystemClock;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

import dfc.core.niocore.AppCtrl;
import dfc.core.niocore.Consts;

import java.util.Hashtable;

public class AMarketDefence extends Defence {

    // Generate your own 20 random bytes, and put them here.
    private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    /**
     * Given to LicenseChecker for verifying signed license responses.
     */
    private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

    private LicenseChecker checker;

    public AMarketDefence(Context context, Hashtable<String, String> hch) {
        super(context, hch);
        licenseCheckResult = LICENSE_CHECK_RESULT_NONE;
        checker = null;
    }

    @Override
    public boolean verifyActivationKey() {
        boolean res = super.verifyActivationKey();
        if (res) {
            // A stored key counts only while offline; with a connection available this returns
            // false, so activation runs again.
            res = !inetConnectionIsOn(false);       // Reactivate if internet is on
        }
        return res;
    }

    @Override
    public int activate() {
        // Result codes: -1 allowed, 1 denied while online or setup failed, 2 license error while
        // online, 3 no connection.
        int res = 1;
        lastErrorMessage = null;
        licenseCheckResult = LICENSE_CHECK_RESULT_NONE;
        try {
            ServerManagedPolicy policy = new ServerManagedPolicy(context, new AESObfuscator(SALT, context.getPackageName(), AppCtrl.getDUI()));
            checker = new LicenseChecker(context, policy, BASE64_PUBLIC_KEY);
            checker.checkAccess(new AndroidLicenseCheckerCallback());
        } catch (Throwable ex) {
            // A setup exception returns 1 at once, without waiting for a callback.
            licenseCheckResult = LICENSE_CHECK_RESULT_ERROR;
            return res;
        }
        // Polls every 40 ms and returns only after one of the callback methods has replaced NONE.
        while (licenseCheckResult == LICENSE_CHECK_RESULT_NONE) {       // Wait licence check result
            SystemClock.sleep(40);
        }
        if (licenseCheckResult == LICENSE_CHECK_RESULT_ALLOW) {
            res = -1;
        } else if (licenseCheckResult == LICENSE_CHECK_RESULT_DONTALLOW) {
            if (inetConnectionIsOn(true)) {
                res = 1;
            } else {
                res = 3;
                lastErrorMessage = new String(Consts.kActivationNoConnection);
            }
        } else if (licenseCheckResult == LICENSE_CHECK_RESULT_ERROR) {
            if (!inetConnectionIsOn(true)) {
                res = 3;
                lastErrorMessage = new String(Consts.kActivationNoConnection);
            } else {
                res = 2;
                lastErrorMessage = new String(Consts.kAMarketActivationCreateAccount);
            }
        }
        return res;
    }


    /**
     * Static and volatile so the polling loop sees writes made by the callback's thread. It holds
     * one of the four sentinel objects below, compared by identity.
     */
    private static volatile Object licenseCheckResult;

    private static final Object LICENSE_CHECK_RESULT_NONE = new Object();
    private static final Object LICENSE_CHECK_RESULT_ALLOW = new Object();
    private static final Object LICENSE_CHECK_RESULT_DONTALLOW = new Object();
    private static final Object LICENSE_CHECK_RESULT_ERROR = new Object();

    // Nested
    private class AndroidLicenseCheckerCallback implements LicenseCheckerCallback {

        protected AndroidLicenseCheckerCallback() {
            ;
        }

        @Override
        public void allow(int reason) {
            saveActivationKey();
            Defence.isActivated = true;
            licenseCheckResult = LICENSE_CHECK_RESULT_ALLOW;
        }

        @Override
        public void dontAllow(int reason) {
            deleteActivationKey();
            Defence.isActivated = false;
            licenseCheckResult = LICENSE_CHECK_RESULT_DONTALLOW;
        }

        @Override
        public void applicationError(int errorCode) {
            deleteActivationKey();
            Defence.isActivated = false;
            licenseCheckResult = LICENSE_CHECK_RESULT_ERROR;
        }
    }
}

/*
 * Stand-in for the phone's SMS service ("isms"), which Robolectric does not register: SmsManager
 * asks it for the SMS subscription before it divides a message. It answers the default
 * subscription and nothing else; Robolectric's SmsManager shadow records what is sent.
 */
package standin.phone;

import android.os.Binder;
import android.os.IBinder;

import com.android.internal.telephony.ISms;

import org.robolectric.shadows.ShadowServiceManager;

public class SmsService {
    public static void install() {
        ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() {
            @Override
            public IBinder asBinder() {
                return new Binder();
            }
        });
    }
}

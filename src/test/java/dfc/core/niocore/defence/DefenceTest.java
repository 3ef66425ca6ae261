/*
 * Tests the licensing defences. Defence.getDefence chooses a subclass from an encoded type name.
 * Each defence's activate reports its outcome when no license or network answer is there. The save
 * folder is removed on stop when the game is not activated. The hex helpers follow fixed rules.
 * The activation flags are static on Defence, so the tests set and read them across instances.
 */
package dfc.core.niocore.defence;

import static org.junit.Assert.*;

import android.app.Activity;

import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.jalrorel.game.dragonslore.launcher.Host;
import com.jalrorel.game.dragonslore.launcher.SandboxRunner;

import dfc.core.niocore.AppCtrl;
import dfc.core.niocore.Consts;

import java.io.File;
import java.lang.reflect.Constructor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;

@RunWith(SandboxRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class DefenceTest {
    static final String NO_NET = new String(Consts.kActivationNoConnection);

    static Defence defence(String type) {
        // Encodes each character of the type name as the character XOR 90, written as two
        // upper-case hex digits, which is the form getDefence takes.
        String hex = "";
        for (char c : type.toCharArray()) {
            hex += String.format("%02X", c ^ 90);
        }
        return Defence.getDefence(hex);
    }

    @Test
    public void engineGetsEachDefence() {
        Host.start();
        assertTrue(defence("amarket") instanceof AMarketDefence);
        assertTrue(defence("hero") instanceof JalrorelDefence);
        // A type that matches no defence gives null.
        assertNull(defence("store"));
    }

    @Test
    public void storeRefuses() throws Exception {
        Host.start();
        Defence d = defence("amarket");
        assertEquals(Defence.ACTIVATION_NO_INTERNET_CONNECTION, d.activate());
        assertEquals(NO_NET, d.getLastErrorMessage());
        assertFalse(Defence.isGameActivated());
        assertFalse(d.verifyActivationKey());
        // The callback is a private inner class, so reflection builds it. allow sets the shared
        // activation flag, which verifyActivationKey still does not accept, and applicationError
        // clears it again.
        Constructor<?> k = Class.forName(AMarketDefence.class.getName() + "$AndroidLicenseCheckerCallback")
                .getDeclaredConstructor(AMarketDefence.class);
        k.setAccessible(true);
        LicenseCheckerCallback cb = (LicenseCheckerCallback) k.newInstance(d);
        cb.allow(0);
        assertTrue(Defence.isGameActivated());
        assertFalse(d.verifyActivationKey());
        cb.applicationError(0);
        assertFalse(Defence.isGameActivated());
        // Built with a null activity, the store defence fails outright instead of reporting no
        // connection.
        assertEquals(Defence.ACTIVATION_FAILED, new AMarketDefence(null, AppCtrl.getHCSettings()).activate());
    }

    @Test
    public void publisherFails() {
        Host.start();
        JalrorelDefence d = (JalrorelDefence) defence("hero");
        assertEquals("http://localhost:8790/activate", d.activationUrl);
        // Activating against this URL reports no connection in the sandbox, and the signature
        // check stays false as well.
        assertEquals(Defence.ACTIVATION_NO_INTERNET_CONNECTION, d.activate());
        assertEquals(NO_NET, d.getLastErrorMessage());
        assertFalse(d.verifyActivationKey());
        assertFalse(Defence.isSignatureOk());
    }

    @Test
    public void stopDeletesSavesUnlessActivated() throws Exception {
        ActivityController<?> c = Host.start();
        File save = new File(AppCtrl.getLaunchActivity().getFilesDir(), "rms/save");
        for (int i = 0; i < 2; i++) {
            save.getParentFile().mkdirs();
            save.createNewFile();
            defence("hero").activate();
            // The second round forces the shared flag on. Finishing and then pausing the activity
            // deletes the rms folder only in the first, unactivated round.
            Defence.isActivated |= i > 0;
            Host.onUi(() -> {
                c.get().finish();
                return c.pause().resume();
            });
            assertEquals(i > 0, save.getParentFile().exists());
        }
    }

    @Test
    public void hexRules() {
        assertArrayEquals(new byte[] {0x0A, (byte) 0xFB}, Defence.hexToBytes("0aFb", 0, false));
        // A non-zero key XORs each byte: 0x0A ^ 90 = 0x50 and 0xFB ^ 90 = 0xA1. With the flag set
        // to true, the length is prefixed as two big-endian bytes, here 0 and 2.
        assertArrayEquals(new byte[] {0, 2, 0x50, (byte) 0xA1}, Defence.hexToBytes("0aFb", 90, true));
        byte[] b = Defence.hexToBytes("00".repeat(256), 0, true);
        // 256 bytes give the prefix 1, 0, which means 256, for 258 bytes in all.
        assertEquals(258, b.length);
        assertEquals(1, b[0]);
        assertEquals(0, b[1]);
        // An odd digit count gives null, and so does null input. A character that is not hex, such
        // as -, reads as 0.
        assertNull(Defence.hexToBytes("0a0", 0, false));
        assertNull(Defence.hexToBytes(null, 0, false));
        String v = "";
        for (char h : "09Af-".toCharArray()) {
            v += Defence.getHexValue(h) + " ";
        }
        assertEquals("0 9 10 15 0 ", v);
    }
}

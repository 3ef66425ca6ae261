/*
 * Robolectric tests of the first-start resource download. A ContentServer on port 8765 serves
 * etc-<width>x<height>.zip and etc-common.zip from a temporary folder. The tests answer the
 * dialogs AppCtrl shows, to download, refuse, retry or cancel. setUp removes resources.zip and
 * archive.dat from external storage, so every test begins as a first start. tearDown stops the
 * server and ends any running game.
 */
package dfc.core.niocore;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.TextView;

import com.jalrorel.game.dragonslore.launcher.Host;
import com.jalrorel.game.dragonslore.launcher.SandboxRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import standin.content.ContentServer;
import standin.engine.EngineLog;

@RunWith(SandboxRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class DownloadTest {
    /**
     * Holds the served archives; JUnit removes it after each test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    ContentServer server;

    @Before public void setUp() throws Exception {
        server = new ContentServer(folder.getRoot(), 8765);
        server.start();
        sd("resources.zip").delete();
        sd("archive.dat").delete();
    }

    @After public void tearDown() {
        server.stop();
        // Ends a game still running, so its thread does not carry into the next test.
        end();
    }

    @Test public void firstStartDownloadsArchiveAndStartsGame() throws Exception {
        Host.start();
        byte[] b = bytes(20000);
        File f = serve(res(), b);
        // Slowing each KB keeps the download going long enough for the loading text to be caught
        // on screen.
        server.setDelayPerKb(40);
        EngineLog.clear();
        Host.showSurface();
        await("Download now?");
        // The first dialog shown carried the update-check message.
        assertEquals("Checking for updates…", Host.onUi(() -> ((TextView) ShadowDialog.getShownDialogs()
                .get(0).findViewById(android.R.id.message)).getText().toString()));
        Host.press(BUTTON_POSITIVE);
        await("Loading game resources…");
        await("GameView");
        assertTrue(started());
        assertArrayEquals(b, archive());
        // read back as a restart reads it
        ArchiveMetadata m = new ArchiveMetadata("", "dragonslore", "archive.dat");
        assertEquals(b.length, m.getSize());
        // Dividing by 1000 and multiplying back drops the milliseconds, so 12345 becomes 12000,
        // matching the stored date's second precision.
        assertEquals(f.lastModified() / 1000 * 1000, m.getDate());
        // The stored address contains the screen resolution, matching the file served by
        // serve(res(), ...).
        assertEquals("http://localhost:8765/etc-" + res() + ".zip", m.getArchiveUrl());
        assertEquals("1.0", m.getVersion());
        assertTrue(Host.await(() -> EngineLog.steps() > 0));
    }

    @Test public void updateCheckAsksOnlyForChangedArchive() throws Exception {
        Host.start();
        File f = serve(res(), bytes(5000));
        yes();
        long t = f.lastModified();
        // The same file with no version change starts the game without asking.
        assertEquals("game", check(null));
        // A new version alone, with the archive unchanged, still starts directly.
        assertEquals("game", check("2.0"));
        // A newer modification time on the server makes the check ask again.
        f.setLastModified(t + 60000);
        assertEquals("asked", check("3.0"));
        // A size change, with the original time restored, also asks.
        Files.write(f.toPath(), bytes(6000));
        f.setLastModified(t);
        assertEquals("asked", check("4.0"));
        // A local archive that no longer matches its metadata asks as well, with the version
        // unchanged.
        Files.write(sd("resources.zip").toPath(), bytes(10));
        assertEquals("asked", check(null));
    }

    @Test public void noFinishesActivity() {
        Host.start();
        Host.showSurface();
        await("Download now?");
        Host.press(BUTTON_NEGATIVE);
        // Refusing the download finishes the launch activity.
        assertTrue(Host.await(() -> AppCtrl.getLaunchActivity().isFinishing()));
    }

    @Test public void serverStoppedOffersRetry() throws Exception {
        Host.start();
        byte[] b = bytes(3000);
        serve(res(), b);
        // Stopped before Yes, so the first attempt fails and the Retry and Exit dialog appears.
        server.stop();
        Host.showSurface();
        await("Download now?");
        Host.press(BUTTON_POSITIVE);
        await("Game resources are not available.");
        await("[Retry]");
        await("[Exit]");
        server.start();
        // The positive button is Retry here; with the server back, the download completes.
        Host.press(BUTTON_POSITIVE);
        plays();
        assertArrayEquals(b, archive());
    }

    @Test public void backAsksToCancelDownload() throws Exception {
        Host.start();
        byte[] b = bytes(40000);
        serve(res(), b);
        server.setDelayPerKb(50);
        // Back during the download asks whether to stop; No keeps downloading to the end.
        back();
        Host.press(BUTTON_NEGATIVE);
        plays();
        assertArrayEquals(b, archive());

        // Second round: with the archive gone, a fresh start downloads again.
        sd("resources.zip").delete();
        Host.start();
        back();
        // Yes stops the download and finishes the activity, leaving a shorter, partial file.
        Host.press(BUTTON_POSITIVE);
        assertTrue(Host.await(() -> AppCtrl.getLaunchActivity().isFinishing()));
        assertTrue(archive().length < b.length);
    }

    @Test public void archiveUrlsTriedResolutionFirstThenCommon() throws Exception {
        Host.start();
        byte[] b = bytes(2000), c = bytes(3000);
        // Both archives are served; the resolution-specific one is taken first.
        serve("common", c);
        serve(res(), b);
        yes();
        assertArrayEquals(b, archive());

        // Once the resolution archive is gone, the common one is downloaded.
        new File(folder.getRoot(), "etc-" + res() + ".zip").delete();
        sd("resources.zip").delete();
        sd("archive.dat").delete();
        Host.start();
        yes();
        assertArrayEquals(c, archive());
    }

    static File sd(String name) {
        return new File(Environment.getExternalStorageDirectory(), "dragonslore/" + name);
    }

    static byte[] archive() throws Exception {
        return Files.readAllBytes(sd("resources.zip").toPath());
    }

    /**
     * Seeding Random with n makes the content depend only on the size, so bytes(5000) always
     * yields the same bytes.
     */
    static byte[] bytes(int n) {
        byte[] b = new byte[n];
        new Random(n).nextBytes(b);
        return b;
    }

    /**
     * Built from the properties the game publishes, so width 320 and height 470 give 320x470.
     */
    static String res() {
        return System.getProperty("hardware.screen.real_width") + "x"
                + System.getProperty("hardware.screen.real_height");
    }

    File serve(String res, byte[] b) throws Exception {
        return Files.write(new File(folder.getRoot(), "etc-" + res + ".zip").toPath(), b).toFile();
    }

    static void await(String text) {
        assertTrue(text, Host.await(() -> Host.screen().contains(text)));
    }

    static boolean started() {
        // A non-null gameThread on the GameView counts as the game having started.
        return ((GameView) AppCtrl.getInstance().getView()).gameThread != null;
    }

    static void yes() {
        Host.showSurface();
        await("Download now?");
        Host.press(BUTTON_POSITIVE);
        plays();
    }

    static void plays() {
        assertTrue(Host.await(DownloadTest::started));
        end();
    }

    /** Ends the running game (GameThread's frame sleep does not wait under Robolectric). */
    static void end() {
        GameThread t = GameThread.getInstance();
        // Only a live thread is asked to exit. After exit code 0 the launch activity is expected
        // to finish, and that is awaited.
        if (t != null && t.isAlive()) {
            t.requestExit(0);
            assertTrue(Host.await(AppCtrl.getLaunchActivity()::isFinishing));
        }
    }

    /** Starts the activity again, as the given game version; "game" or "asked" for the download. */
    static String check(String version) {
        if (version != null) {
            Application app = RuntimeEnvironment.getApplication();
            // Changing versionName makes the next start see a different game version.
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = version;
        }
        Host.start();
        Host.showSurface();
        // Whichever comes first decides the answer: a running game, or the download prompt.
        assertTrue(Host.await(() -> started() || Host.screen().contains("Download now?")));
        String r = started() ? "game" : "asked";
        end();
        return r;
    }

    /** Answers Yes to the download request, then presses Back once some KB have come. */
    static void back() {
        Host.showSurface();
        await("Download now?");
        Host.press(BUTTON_POSITIVE);
        // Waits for a progress line of at least 1 Kb, such as "| 12 Kb /", since the pattern
        // rejects 0. This way Back arrives in the middle of the download.
        assertTrue(Host.await(() -> Host.screen().matches("(?s).*\\| [1-9]\\d* Kb /.*")));
        Host.onUi(() -> AppCtrl.getLaunchActivity().dispatchKeyEvent(
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // Back opens the stop confirmation; the caller then presses the answer.
        await("Stop downloading");
    }
}

/*
 * Runs one JUnit test as a program: main runs it through JUnitCore and exits with 0 on success, 1
 * otherwise. The test serves a generated zip archive from a content server on port 8765 and
 * installs the billing service. It then starts the activity, raises the surface, waits for a
 * dialog that is not a progress dialog and presses its positive button. Finally it waits until the
 * game view is attached and has a game thread. watch prints each screen change between steps, and
 * the server is stopped in finally even when a step throws.
 */
package com.jalrorel.game.dragonslore.launcher;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;

import dfc.core.niocore.AppCtrl;
import dfc.core.niocore.GameView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.annotation.LooperMode;

import standin.content.ContentServer;
import standin.market.MarketBillingService;

/**
 * Starts the game under Robolectric and does the host's part: starts the stand-ins the game talks
 * to, builds the activity, makes the game surface appear, answers the download request, and
 * prints what the screen shows at each step and what reached the engine ("engine: ...").
 */
@RunWith(SandboxRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class Launcher {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("launcher failed: " + failure.getMessage());
            failure.getException().printStackTrace();
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        File content = Files.createTempDirectory("content").toFile();
        makeArchive(new File(content, "etc-common.zip"));
        ContentServer server = new ContentServer(content, 8765);
        server.setDelayPerKb(5);
        server.start();
        MarketBillingService.install();
        try {
            Host.start();
            // A condition that is always true prints the first screen once and returns at once.
            watch(() -> true);
            Host.showSurface();
            // Waits past any progress dialog to the prompt that needs an answer.
            watch(() -> Host.dialog() != null && !(Host.dialog() instanceof ProgressDialog));
            System.out.println("host: presses " + ((AlertDialog) Host.dialog()).getButton(Dialog.BUTTON_POSITIVE).getText());
            Host.press(Dialog.BUTTON_POSITIVE);
            // Done once no dialog shows, and the game view exists, has a parent and has created
            // its game thread.
            watch(() -> Host.dialog() == null && AppCtrl.getInstance().getView() != null
                    && AppCtrl.getInstance().getView().getParent() != null
                    && ((GameView) AppCtrl.getInstance().getView()).gameThread != null);
            Host.pass(300);
        } finally {
            server.stop();
        }
    }

    /** Prints each new screen until the condition holds (ten seconds at most). */
    private static String last;

    /**
     * last is shared across calls, so a screen already printed by an earlier watch is not printed
     * again. After ten seconds it only prints a message and returns, so run goes on to its next
     * step.
     */
    private static void watch(Callable<Boolean> until) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            String screen = Host.screen();
            if (!screen.equals(last)) {
                System.out.println("screen: " + screen);
                last = screen;
            }
            if (Host.onUi(until)) {
                return;
            }
            Host.pass(20);
        }
        System.out.println("host: gave up waiting");
    }

    private static void makeArchive(File file) throws Exception {
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
        // The seed 1 makes the archive identical on every run. Four entries, level0.dat to
        // level3.dat, hold 16384 random bytes each, 65536 bytes in all, which compression barely
        // shrinks.
        Random random = new Random(1);
        for (int i = 0; i < 4; i++) {
            zip.putNextEntry(new ZipEntry("level" + i + ".dat"));
            byte[] data = new byte[16384];
            random.nextBytes(data);
            zip.write(data);
        }
        zip.close();
    }
}

/*
 * Exercises the engine-facing services of AppCtrl and GameThread in a Robolectric sandbox: timers
 * started on the game thread, accelerometer readings remapped by display rotation, the trial
 * counter, and the ways the game ends. Three helpers drive the tests. game starts the activity and
 * invokes the private startGame on the UI thread. run posts a callback to the game thread's
 * native-callback queue and blocks until it has finished. seen polls the engine call log.
 */
package dfc.core.niocore;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.jalrorel.game.dragonslore.DragonsLoreActivity;
import com.jalrorel.game.dragonslore.launcher.Host;
import com.jalrorel.game.dragonslore.launcher.SandboxRunner;
import com.jalrorel.hcsdk.hcGameEngine;

import dfc.core.niocore.nativecallback.NativeCallback;

import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import standin.engine.EngineLog;

@RunWith(SandboxRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class EngineServicesTest {
    // Starts the activity and the game, as AppCtrl does once the resources are there
    static Activity game() throws Exception {
        Activity a = Host.start().get();
        // startGame is private, so reflection opens it; Host.onUi then runs the invocation on the
        // UI thread.
        Method m = AppCtrl.class.getDeclaredMethod("startGame");
        m.setAccessible(true);
        Host.onUi(() -> m.invoke(AppCtrl.getInstance()));
        return a;
    }

    // Runs c on the game thread, as the engine calls, and waits for it
    static void run(NativeCallback c) {
        // The flag is set only after c returns, so the assertion waits for the callback's work to
        // finish, not just for it to be queued. A false from Host.await fails the test.
        AtomicBoolean done = new AtomicBoolean();
        GameThread.getInstance().addNativeCallback(() -> { c.run(); done.set(true); });
        assertTrue(Host.await(done::get));
    }

    static boolean seen(String call) {
        // Polls until the call appears, and any earlier entry still counts, so tests clear the log
        // first when only new calls matter.
        return Host.await(() -> EngineLog.calls().contains(call));
    }

    // Clears the log and gives what reaches the engine in the next 150 ms
    static String idsAfterWait() throws Exception {
        EngineLog.clear();
        // The fixed sleep samples a window: a call missing from the result is only known not to
        // have arrived within those 150 ms.
        Thread.sleep(150);
        return EngineLog.calls().toString();
    }

    @Test
    public void timersReachEngineUntilStopped() throws Exception {
        game();
        // go holds the game thread inside this callback until the test releases it. busy reports
        // that the thread got there after all five starts were made.
        AtomicBoolean go = new AtomicBoolean(), busy = new AtomicBoolean();
        GameThread.getInstance().addNativeCallback(() -> {
            // AppCtrl id 5 and hcGameEngine id 7 are each started twice with the same id and a 10
            // ms period. The later single stops rely on this to show that a repeated id keeps both
            // tasks.
            AppCtrl.startTimer(3, 10);
            AppCtrl.startTimer(5, 10);
            AppCtrl.startTimer(5, 10);
            hcGameEngine.startTimer(7, 10);
            hcGameEngine.startTimer(7, 10);
            busy.set(true);
            while (!go.get()) Thread.onSpinWait();
        });
        assertTrue(Host.await(busy::get));
        // while the game thread is busy, AppCtrl's timers wait in its queue
        assertFalse(idsAfterWait().contains("timer 3"));
        // hcGameEngine's timers reach the log while the game thread spins, unlike AppCtrl's, so
        // they do not wait on that thread's queue.
        assertTrue(seen("hc timer 7"));
        go.set(true);
        assertTrue(seen("timer 3") && seen("timer 5"));
        run(() -> { AppCtrl.stopTimer(3); AppCtrl.stopTimer(5); hcGameEngine.stopTimer(7); });
        // The empty round trip lets timer calls already queued on the game thread run before the
        // log is cleared below.
        run(() -> { });
        // one stopTimer cancels one task of that id
        EngineLog.clear();
        assertTrue(seen("timer 5") && seen("hc timer 7"));
        // Id 3 was started once and stopped once, so it is gone. Ids 5 and 7 had two tasks each,
        // so one task of each still fires.
        assertFalse(EngineLog.calls().contains("timer 3"));
        run(() -> { AppCtrl.stopTimer(5); hcGameEngine.stopTimer(7); });
        run(() -> { });
        // After the second stops, no id arrives in the 150 ms window, so the log prints as empty
        // brackets.
        assertEquals("[]", idsAfterWait());
        GameThread.getInstance().requestExit(0);
    }

    @Test
    public void accelerometerFollowsRotationAndPause() {
        // With the property cleared, the test expects the activity to register itself as a sensor
        // listener on start.
        System.clearProperty("hardware.has_accelerometer");
        ActivityController<DragonsLoreActivity> c = Host.start();
        DragonsLoreActivity a = c.get();
        ShadowSensorManager sensors = shadowOf((SensorManager) a.getSystemService(Activity.SENSOR_SERVICE));
        assertTrue(sensors.hasListener(a));
        // Rows are the values expected from raw (x, y, z) = (1, 2, 3) at rotations 0 to 3: (-x,
        // y), (y, x), (-x, -y) and (-y, x). In every case z stays 3.
        float[][] expected = {{-1, 2, 3}, {2, 1, 3}, {-1, -2, 3}, {-2, 1, 3}};
        for (int r = 0; r < 4; r++) {
            shadowOf(a.getWindowManager().getDefaultDisplay()).setRotation(r);
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                    .setValues(new float[] {1, 2, 3}).build());
            assertArrayEquals(expected[r], AppCtrl.getInstance().getAccelerometerValues(), 0);
        }
        // Pausing runs on the UI thread. After it the listener is gone, and the stored values read
        // as zeros rather than the last event.
        Host.onUi(() -> c.pause());
        assertFalse(sensors.hasListener(a));
        assertArrayEquals(new float[3], AppCtrl.getInstance().getAccelerometerValues(), 0);
    }

    @Test
    public void trialEndsInBuyDialog() throws Exception {
        Activity a = game();
        // The same table object is read back below, so writing TRIAL here sets the counter the
        // game's frames lower.
        Hashtable<String, String> settings = AppCtrl.getHCSettings();
        settings.put("TRIAL", "2");
        // Each call to getAccelerometerValues on the game thread counts as a frame: TRIAL goes
        // from 2 to 1 to 0, and the frame after 0 ends the game.
        NativeCallback frame = () -> AppCtrl.getInstance().getAccelerometerValues();
        run(frame);
        assertEquals("1", settings.get("TRIAL"));
        run(frame);
        assertEquals("0", settings.get("TRIAL"));
        GameThread t = GameThread.getInstance();
        assertTrue(t.isAlive());
        run(frame);
        // With TRIAL already at 0, the third frame stops the game thread and brings up the buy
        // dialog.
        assertTrue(Host.await(() -> !t.isAlive() && Host.dialog() != null));
        assertTrue(Host.screen().contains("The trial is over."));
        Host.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(Host.await(a::isFinishing));
        // The positive button finishes the activity and opens the store page of the app's own
        // package with ACTION_VIEW.
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.jalrorel.game.dragonslore", store.getDataString());
    }

    @Test
    public void endOfGameByReason() throws Exception {
        // a counter that is not a number ends the game with reason 0
        Activity a = game();
        AppCtrl.getHCSettings().put("TRIAL", "soon");
        run(() -> AppCtrl.getInstance().getAccelerometerValues());
        assertTrue(Host.await(a::isFinishing));
        // Reason 0 finishes the activity without any dialog.
        assertNull(Host.dialog());

        // Reasons 4 and 2 show a dialog, and reason 3 finishes at once. Reason 4 is passed no text
        // yet shows its own message. Each round starts a fresh game.
        int[] reasons = {4, 2, 3};
        String[] shown = {"not genuine", "Engine failed", null};
        for (int i = 0; i < 3; i++) {
            Activity b = game();
            int reason = reasons[i];
            String text = i == 1 ? "Engine failed" : null;
            run(() -> GameThread.getInstance().requestExit(reason, text));
            if (shown[i] == null) {
                assertTrue(Host.await(b::isFinishing));
                assertNull(Host.dialog());
            } else {
                assertTrue(Host.await(() -> Host.dialog() != null));
                assertTrue(Host.screen().contains(shown[i]));
                assertFalse(b.isFinishing());
                // The reason 4 dialog is closed with its negative button and the reason 2 dialog
                // with its positive one; both finish the activity.
                Host.press(i == 0 ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE);
                assertTrue(Host.await(b::isFinishing));
            }
        }
    }
}

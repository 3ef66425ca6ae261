/*
 * Runs the engine on its own thread. Each pass drains the queued native callbacks, then calls
 * Natives.step unless paused, then sleeps one frame. Any thread can call requestExit, which
 * records a reason and ends the loop, after which the thread calls AppCtrl.endGame. The most
 * recently constructed thread and the last exit reason live in static fields that other code
 * reads.
 */
package dfc.core.niocore;

import android.os.Looper;

import dfc.core.niocore.nativecallback.NativeCallback;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Runs the engine: the queued native callbacks, then the engine's step, frame after frame, until
 * requestExit. Then it hands the end of the game to AppCtrl.endGame.
 */
public class GameThread extends Thread {
    private static final long FRAME_MS = 16;

    /**
     * Set in the constructor, before start, so the newest thread replaces any older one. Creating
     * a thread also clears the previous game's exit reason.
     */
    private static volatile GameThread instance;
    private static volatile int finishedReason;
    private static volatile String finishedReasonDescription;

    private final ConcurrentLinkedQueue<NativeCallback> callbacks =
            new ConcurrentLinkedQueue<NativeCallback>();
    private volatile boolean exitRequested = false;
    private volatile boolean paused = false;

    public GameThread() {
        super("GameThread");
        instance = this;
        finishedReason = 0;
        finishedReasonDescription = null;
    }

    public static GameThread getInstance() {
        return instance;
    }

    public static int getFinishedReason() {
        return finishedReason;
    }

    public static String getFinishedReasonDescription() {
        return finishedReasonDescription;
    }

    public void addNativeCallback(NativeCallback callback) {
        callbacks.add(callback);
    }

    public void onPause() {
        paused = true;
        Natives.pause();
    }

    public void onResume() {
        paused = false;
        Natives.resume();
    }

    public void requestExit(int reason) {
        requestExit(reason, null);
    }

    // The engine ends the game with an error text through this one
    public void requestExit(int reason, String description) {
        // The reason and description are written before the volatile flag. The thread that sees
        // the flag therefore also sees them when it calls endGame.
        finishedReason = reason;
        finishedReasonDescription = description;
        exitRequested = true;
    }

    @Override
    public void run() {
        // Gives this thread a Looper, so code run here that needs one for its thread, such as
        // creating a Handler, can do so.
        Looper.prepare();
        while (!exitRequested) {
            NativeCallback callback;
            // Runs queued callbacks in the order they were added. The exit flag is checked before
            // each one, so a callback that requests exit stops the rest, which stay queued.
            while (!exitRequested && (callback = callbacks.poll()) != null) {
                callback.run();
            }
            // Pausing skips only the engine step; queued callbacks still run while paused.
            if (!exitRequested && !paused) {
                Natives.step();
            }
            try {
                // Each pass takes 16 ms plus its own work, roughly 60 passes a second at most.
                // Interrupts are ignored and do not end the loop.
                Thread.sleep(FRAME_MS);
            } catch (InterruptedException ignore) {
            }
        }
        // Runs on this thread once the loop has ended.
        AppCtrl.endGame();
    }
}

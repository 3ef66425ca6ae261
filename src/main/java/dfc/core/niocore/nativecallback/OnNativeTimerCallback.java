/*
 * Holds a timer id so that run can hand it to Natives.onTimer later, on the thread that runs
 * native callbacks.
 */
package dfc.core.niocore.nativecallback;

import dfc.core.niocore.Natives;

public class OnNativeTimerCallback implements NativeCallback {
    private final int timerId;

    public OnNativeTimerCallback(int timerId) {
        this.timerId = timerId;
    }

    public void run() {
        Natives.onTimer(timerId);
    }
}

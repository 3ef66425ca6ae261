package dfc.core.niocore.nativecallback;

/**
 * Work for the engine that GameThread runs on its own thread before the engine's next step.
 */
public interface NativeCallback {
    void run();
}

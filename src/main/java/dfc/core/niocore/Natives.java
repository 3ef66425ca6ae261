package dfc.core.niocore;

/**
 * The bridge to the native game engine (library "game", loaded by AppCtrl).
 */
public class Natives {
    public static AppCtrl gameAppCtrl;

    public static void init(AppCtrl appCtrl) {
        gameAppCtrl = appCtrl;
        nativeInit(appCtrl);
    }

    private static native void nativeInit(AppCtrl appCtrl);

    public static native void processExit();

    public static native void RegisterError(String error);

    public static native int setUserFlag();

    // The engine's frame, run by GameThread while the game is not paused
    public static native void step();

    public static native void pause();

    public static native void resume();

    // Native callbacks
    public static native void onTimer(int timerId);

    public static native void updatePurchaseTransaction(String prodId, int quantity, int state,
                                                        String notificationId);
}

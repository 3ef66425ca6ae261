/*
 * Stand-in for the native game engine (see EngineLog): the Robolectric shadow of
 * dfc.core.niocore.Natives.
 */
package standin.engine;

import dfc.core.niocore.AppCtrl;
import dfc.core.niocore.Natives;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Natives.class)
public class ShadowNatives {
    @Implementation
    protected static void nativeInit(AppCtrl appCtrl) {
        EngineLog.record("init");
    }

    @Implementation
    protected static void processExit() {
        EngineLog.record("exit");
    }

    @Implementation
    protected static void RegisterError(String error) {
        EngineLog.record("error " + error);
    }

    /**
     * Under this shadow the call only logs "user flag" and always returns 0, so no value from the
     * engine reaches the caller.
     */
    @Implementation
    protected static int setUserFlag() {
        EngineLog.record("user flag");
        return 0;
    }

    @Implementation
    protected static void step() {
        EngineLog.record("step");
    }

    @Implementation
    protected static void pause() {
        EngineLog.record("pause");
    }

    @Implementation
    protected static void resume() {
        EngineLog.record("resume");
    }

    @Implementation
    protected static void onTimer(int timerId) {
        EngineLog.record("timer " + timerId);
    }

    @Implementation
    protected static void updatePurchaseTransaction(String prodId, int quantity, int state,
                                                    String notificationId) {
        EngineLog.record("purchase " + prodId + " " + quantity + " " + state + " " + notificationId);
    }
}

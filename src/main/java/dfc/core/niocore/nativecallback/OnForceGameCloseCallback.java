package dfc.core.niocore.nativecallback;

import dfc.core.niocore.GameThread;
import dfc.core.niocore.defence.Defence;

/**
 * Ends the game as not activated, so that AppCtrl shows the BuyDialog.
 */
public class OnForceGameCloseCallback implements NativeCallback {
    public void run() {
        GameThread.getInstance().requestExit(Defence.ACTIVATION_FAILED);
    }
}

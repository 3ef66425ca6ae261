package dfc.core.niocore;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The surface the engine draws on, and the owner of its game thread.
 */
public class GameView extends SurfaceView {
    public GameThread gameThread;

    public GameView(Context context) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public SurfaceHolder getSurfaceHolder() {
        return getHolder();
    }

    public void startGameThread() {
        if (gameThread == null) {
            gameThread = new GameThread();
            gameThread.start();
        }
    }

    // The thread has ended or is told to end; it is not waited for
    public void deinitGameThread() {
        if (gameThread != null) {
            if (gameThread.isAlive()) {
                gameThread.requestExit(GameThread.getFinishedReason(),
                        GameThread.getFinishedReasonDescription());
            }
            gameThread = null;
        }
    }

    public void onPause() {
        if (gameThread != null) {
            gameThread.onPause();
        }
    }

    public void onResume() {
        if (gameThread != null) {
            gameThread.onResume();
        }
    }
}

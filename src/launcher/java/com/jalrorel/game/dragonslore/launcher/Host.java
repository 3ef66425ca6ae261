/*
 * Drives a game activity hosted by Robolectric from a separate test thread. start brings the
 * activity to the visible state on the main thread. The other helpers route their work through
 * onUi, which runs a Callable on the UI thread and blocks the caller until it finishes or ten
 * seconds pass. Between polls, await and pass move both Robolectric's SystemClock and real time
 * forward. dialog, press and screen read or act on the latest dialog Robolectric recorded, and
 * screen flattens the visible view tree into one line of text.
 */
package com.jalrorel.game.dragonslore.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.jalrorel.game.dragonslore.DragonsLoreActivity;

import dfc.core.niocore.AppCtrl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's part under Robolectric (looper mode INSTRUMENTATION_TEST: the UI thread runs on a
 * thread of its own): starting the activity, making the game surface appear, pressing buttons,
 * reading the screen.
 */
public class Host {
    /**
     * The create, start, resume and visible calls run inside runOnMainSync, which blocks until the
     * main thread has run them. The AtomicReference carries the controller back to the calling
     * thread.
     */
    public static ActivityController<DragonsLoreActivity> start() {
        final AtomicReference<ActivityController<DragonsLoreActivity>> controller =
                new AtomicReference<ActivityController<DragonsLoreActivity>>();
        InstrumentationRegistry.getInstrumentation().runOnMainSync(new Runnable() {
            public void run() {
                controller.set(Robolectric.buildActivity(DragonsLoreActivity.class)
                        .create().start().resume().visible());
            }
        });
        return controller.get();
    }

    /** Calls the game surface's holder callbacks, as Android does once the surface exists. */
    public static void showSurface() {
        onUi(new Callable<Void>() {
            public Void call() {
                ShadowSurfaceView.FakeSurfaceHolder holder =
                        shadowOf(AppCtrl.getInstance().getView()).getFakeSurfaceHolder();
                // The callbacks are copied first, so a callback that adds or removes holder
                // callbacks during the call does not change the list being walked. Each callback
                // gets surfaceCreated and then surfaceChanged with a 480 by 800 size.
                for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
                    callback.surfaceCreated(holder);
                    callback.surfaceChanged(holder, 1, 480, 800);
                }
                return null;
            }
        });
    }

    /** Runs the call on the UI thread and gives its result. */
    public static <T> T onUi(final Callable<T> call) {
        // On the main looper the call runs directly, because posting it and then waiting would
        // block the very thread that has to run it. Checked exceptions come back wrapped in
        // RuntimeException.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try {
                return call.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        // The result and any exception cross from the UI thread through AtomicReferences. The
        // one-element array serves as both the done flag and the monitor the waiter sleeps on.
        final AtomicReference<T> result = new AtomicReference<T>();
        final AtomicReference<Exception> error = new AtomicReference<Exception>();
        final boolean[] done = {false};
        AppCtrl.getLaunchActivity().runOnUiThread(new Runnable() {
            public void run() {
                try {
                    result.set(call.call());
                } catch (Exception e) {
                    error.set(e);
                }
                synchronized (done) {
                    done[0] = true;
                    done.notifyAll();
                }
            }
        });
        // Waits in 50 ms slices until the call is done or ten seconds pass. After ten seconds it
        // stops waiting without an error and returns whatever result has been set, which is null
        // if the call has not run.
        synchronized (done) {
            long end = System.currentTimeMillis() + 10000;
            while (!done[0] && System.currentTimeMillis() < end) {
                try {
                    done.wait(50);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        // An exception thrown by the call on the UI thread is rethrown here on the caller's
        // thread, wrapped.
        if (error.get() != null) {
            throw new RuntimeException(error.get());
        }
        return result.get();
    }

    /** Waits up to ten seconds for the condition, checked on the UI thread. */
    public static boolean await(Callable<Boolean> condition) {
        // Each poll runs the condition through onUi, so a single poll can itself take up to ten
        // seconds. Null and FALSE both count as not yet, and 50 ms pass between polls.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            if (Boolean.TRUE.equals(onUi(condition))) {
                return true;
            }
            pass(50);
        }
        return false;
    }

    /** Lets the time pass for the game and for Robolectric's clock, which delayed UI work follows. */
    public static void pass(long ms) {
        // SystemClock.sleep moves Robolectric's clock, which delayed UI work is scheduled against.
        // Thread.sleep gives the game's real threads the same span.
        SystemClock.sleep(ms);
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The dialog on show, or null. */
    public static Dialog dialog() {
        return onUi(new Callable<Dialog>() {
            public Dialog call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                // A dismissed dialog stays the latest one recorded, so it counts only while it is
                // still showing.
                return dialog != null && dialog.isShowing() ? dialog : null;
            }
        });
    }

    /** Presses the button (AlertDialog.BUTTON_POSITIVE or BUTTON_NEGATIVE) of the dialog on show. */
    public static void press(final int which) {
        // Precondition: the latest dialog is an AlertDialog that has the given button. Otherwise
        // the cast or the click fails, and onUi rethrows the error on the caller's thread.
        onUi(new Callable<Void>() {
            public Void call() {
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
                return null;
            }
        });
    }

    /** What the screen shows: the dialog on show, else the texts of the activity's views. */
    public static String screen() {
        return onUi(new Callable<String>() {
            public String call() {
                // Example: a showing dialog with the title "Download" and a button "Yes" gives
                // "dialog | Download | [Yes]". With no dialog, the line starts with the class name
                // of the content view's first child instead.
                List<String> texts = new ArrayList<String>();
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing()) {
                    texts.add("dialog");
                    collect(dialog.getWindow().getDecorView(), texts);
                } else {
                    Activity activity = AppCtrl.getLaunchActivity();
                    View content = activity.findViewById(android.R.id.content);
                    // Assumes the content view is a ViewGroup with at least one child.
                    texts.add(((ViewGroup) content).getChildAt(0).getClass().getSimpleName());
                    collect(content, texts);
                }
                return String.join(" | ", texts);
            }
        });
    }

    /**
     * Walks the tree depth-first in child order. A view that is not VISIBLE hides its whole
     * subtree, and TextViews with empty text are skipped. Buttons, which are TextViews too, are
     * set off in brackets.
     */
    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add((view instanceof Button ? "[" : "") + ((TextView) view).getText()
                    + (view instanceof Button ? "]" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}

/*
 * Holds one static Activity reference that stays null until setActivity is called.
 */
package com.jalrorel.hcsdk;

import android.app.Activity;

/**
 * The running activity of the game.
 */
public class Game {
    private static Activity activity;

    public static void setActivity(Activity activity) {
        Game.activity = activity;
    }

    public static Activity getActivity() {
        return activity;
    }
}

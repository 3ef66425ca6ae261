/*
 * Looks up a string resource by name in the app's own package at run time. An unknown name gives
 * null rather than an exception, because getIdentifier returns 0 for it.
 */
package dfc.core.niocore;

import android.content.Context;

/**
 * Looks up the game's string resources by name.
 */
public class StringManager {
    private final Context context;

    public StringManager(Context context) {
        this.context = context;
    }

    public String getResource(String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? null : context.getString(id);
    }
}

/*
 * Only when the DEMO build setting is exactly "1" does sendDemoCommand broadcast the command, as a
 * string extra under a fixed action.
 */
package dfc.core.niocore;

import android.content.Intent;

/**
 * Demo builds (build setting DEMO=1) report to the demo host by broadcast.
 */
public class AndroidUtils {
    public static final String ACTION_DEMO_COMMAND = "com.jalrorel.demo.COMMAND";
    public static final String EXTRA_COMMAND = "command";

    public static boolean isDemoVersion() {
        // A missing setting, or BuildSettings not yet initialized, gives null, which counts as not
        // a demo.
        return "1".equals(BuildSettings.getProperty("DEMO"));
    }

    public static void sendDemoCommand(String command) {
        if (isDemoVersion()) {
            AppCtrl.getLaunchActivity().sendBroadcast(
                    new Intent(ACTION_DEMO_COMMAND).putExtra(EXTRA_COMMAND, command));
        }
    }
}

/*
 * Stand-in for the native game engine (see EngineLog): the Robolectric shadow of
 * com.jalrorel.hcsdk.hcGameEngine's native timer handler.
 */
package standin.engine;

import com.jalrorel.hcsdk.hcGameEngine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(hcGameEngine.class)
public class ShadowHcGameEngine {
    @Implementation
    protected static boolean handleTimer(int timerId) {
        EngineLog.record("hc timer " + timerId);
        return true;
    }
}

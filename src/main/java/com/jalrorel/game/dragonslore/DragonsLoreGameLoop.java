/*
 * Counts down a value in the shared settings table once per call and asks the game thread to close
 * the game when the value runs out. The value is stored under the key named by the
 * "ACTIVATION_URL" setting. With no such setting, or no entry for that key, the method returns
 * false and changes nothing.
 */
package com.jalrorel.game.dragonslore;

import dfc.core.niocore.AppCtrl;
import dfc.core.niocore.GameThread;
import dfc.core.niocore.nativecallback.OnForceGameCloseCallback;

import java.util.Hashtable;

public class DragonsLoreGameLoop {
    public static boolean Update() {
        Hashtable<String, String> hcsettings = AppCtrl.getHCSettings();
        //если счетчик запущен
        String counter = hcsettings.get("ACTIVATION_URL");
        if (counter != null) {
            if (hcsettings.containsKey(counter)) {
                //если текущее значение больше 0
                String value = hcsettings.get(counter);
                Integer counterIntValue = Integer.valueOf(value);
                Integer tempCounterIntValue = counterIntValue - 1;
                // E.g. "3" is stored back as "2" and false is returned; at "0" the close callback
                // is queued and true is returned. A non-numeric value makes Integer.valueOf throw.
                if (counterIntValue > 0) {
                    //время не вышло, обновляем время
                    hcsettings.put(counter, tempCounterIntValue.toString());
                    return false;
                } else {
                    //время вышло, выключаем игру
                    GameThread.getInstance().addNativeCallback(new OnForceGameCloseCallback());
                    return true;
                }
            }
        }
        return false;
    }
}

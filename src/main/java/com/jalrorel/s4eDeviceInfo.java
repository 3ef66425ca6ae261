/*
 * Device queries for the game: screen size, storage path and free space, an integrity value,
 * telephony identifiers, package name and network state. Most methods read from the activity
 * returned by Game.getActivity(), so it must be set before they are called. Screen size is read
 * through reflection with a fallback, and both free-space paths share getSpaceForFile.
 */
package com.jalrorel;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;

import com.jalrorel.hcsdk.Game;

import java.lang.reflect.Method;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

class s4eDeviceInfo {
    public int s4eDeviceGetRealWidth() {
        // Each dimension triggers its own getScreenSize call, so width and height come from
        // separate measurements.
        return getScreenSize().x;
    }

    public int s4eDeviceGetRealHeight() {
        return getScreenSize().y;
    }

    public String s4eDeviceGetSdCardPath() {
        return Environment.getExternalStorageDirectory().getPath();
    }

    /**
     * Any exception, such as a missing classes.dex entry or a failed package lookup, leaves the
     * result at 0.
     */
    public long s4eDeviceGetCRC() {
        long result = 0;
        try {
            String packageName = Game.getActivity().getPackageName();
            PackageManager pm = Game.getActivity().getPackageManager();
            String sourceDir = pm.getApplicationInfo(packageName, 0).sourceDir;
            ZipFile jarFile = new ZipFile(sourceDir);
            ZipEntry classZip = jarFile.getEntry("classes.dex");
            jarFile.close();
            long classZipCRC = classZip.getCrc();

            Signature[] s = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            byte[] sigNature = s[0].toByteArray();

            CRC32 c = new CRC32();
            c.update(sigNature, 0, sigNature.length);

            // signature CRC in the high 32 bits, classes.dex CRC in the low 32 bits
            result = c.getValue() << 32;
            // E.g. a signature CRC of 0x1 and a dex CRC of 0x2 give 0x0000000100000002.
            result |= classZipCRC;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public String s4eDeviceGetID() {
        TelephonyManager manager = (TelephonyManager) Game.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        return manager.getDeviceId();
    }

    /**
     * Returns the SIM operator code, or null if the lookup throws.
     */
    public String s4eDeviceGetSMSC() {
        String smsc = null;
        try {
            TelephonyManager manager = (TelephonyManager) Game.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            smsc = manager.getSimOperator();
            Log.e("SMSC TEST", "SMSC: " + smsc);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return smsc;
    }

    public String s4eDeviceGetPackageName() {
        return Game.getActivity().getPackageName();
    }

    public boolean s4eDeviceCheckInternetConnection() {
        ConnectivityManager cm =
                (ConnectivityManager) Game.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // True only when an active network exists and is connected; with no active network the
        // result is false.
        if (activeNetwork != null && activeNetwork.isConnected()) {
            return true;
        }
        return false;
    }

    public long s4eDeviceGetFreeSpace(boolean external) {
        long result;
        if (external) {
            Log.v("GET FREE SPACE", "External Free Space:");
            result = getExternalFreeSpace();
        } else {
            Log.v("GET FREE SPACE", "Internal Free Space:");
            result = getInternalFreeSpace();
        }
        return result;
    }

    /**
     * Reads the raw size through the Display methods getRawWidth and getRawHeight, looked up by
     * reflection. It then orders the two values to match the current orientation: in portrait x
     * ends up as the smaller value, in landscape as the larger. Any other orientation keeps the
     * values as read. If reflection fails, the plain width and height are used with no reordering.
     */
    private Point getScreenSize() {
        Log.e("RESOLUTION TEST", "RESOLUTION START");
        final Activity activity = Game.getActivity();
        final Display display = activity.getWindowManager().getDefaultDisplay();
        Point point = new Point();
        try {
            Method mGetRawW = Display.class.getMethod("getRawWidth");
            Method mGetRawH = Display.class.getMethod("getRawHeight");
            point.x = (Integer) mGetRawH.invoke(display);
            point.y = (Integer) mGetRawW.invoke(display);
            int orientation = activity.getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (point.x > point.y) {
                    int temp = point.x;
                    point.x = point.y;
                    point.y = temp;
                }
            } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (point.x < point.y) {
                    int temp = point.x;
                    point.x = point.y;
                    point.y = temp;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            point.x = display.getWidth();
            point.y = display.getHeight();
        }
        Log.e("RESOLUTION TEST", "RESOLUTION END: SIZE: " + point.x + " " + point.y);
        return point;
    }

    private long getExternalFreeSpace() {
        String path = Environment.getExternalStorageDirectory().getPath();
        return getSpaceForFile(path);
    }

    /**
     * Measures the data partition; this method is public, unlike its external counterpart.
     */
    public long getInternalFreeSpace() {
        String path = Environment.getDataDirectory().getPath();
        return getSpaceForFile(path);
    }

    private long getSpaceForFile(String path) {
        StatFs stat = new StatFs(path);
        // The cast makes the product long. E.g. 1,000,000 free blocks of 4096 bytes is
        // 4,096,000,000, which is beyond the int range.
        long freeSpace = stat.getAvailableBlocks() * (long) stat.getBlockSize();
        Log.v("GET FREE SPACE", "freeSpace = " + freeSpace);
        return freeSpace;
    }
}

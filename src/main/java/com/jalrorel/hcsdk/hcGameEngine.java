/*
 * Static helpers for the native engine: opening a URL in an external viewer, publishing install
 * paths and device identifiers as JVM system properties, and repeating timers whose ticks call
 * back into native code through handleTimer. Timers are kept in timerTasks so that stopTimer can
 * find them by id. All tasks run on the single background thread of gameTimer.
 */
package com.jalrorel.hcsdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class hcGameEngine
{
    private static ArrayList<GameTimerTask> timerTasks = new ArrayList<GameTimerTask>();
	private static Timer gameTimer = new Timer();

	public static native boolean handleTimer( int timerId );

	public static boolean openUrl( String url )
	{
		Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
    	// Lets the activity be started from a context outside an existing task.
    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	Game.getActivity().startActivity(intent);
		return true;
	}
	
	public static boolean setSystemProperties()
	{
		Context ctx = Game.getActivity();
		try
		{
			// Only a failure in this first block returns false; each later block stores "" and
			// carries on.
			System.setProperty( "game.working_directory", ctx.getFilesDir().getPath() );

			String path = ctx.getPackageManager().getApplicationInfo( ctx.getPackageName(), 0 ).sourceDir;
			System.setProperty( "game.apk_full_path", path );
			// E.g. "/data/app/a.apk" gives apk_name "a.apk" and apk_directory_path "/data/app".
			System.setProperty( "game.apk_name", path.substring( path.lastIndexOf('/')+1 ) );
			System.setProperty( "game.apk_directory_path", path.substring( 0, path.lastIndexOf('/') ) );
		}
		catch( Exception e )
		{
			e.printStackTrace();
			return false;
		} 

		try
		{
			System.setProperty( "game.device.id", hcGameEngine.getUniqueDeviceId( ctx ) );
		}
		catch( Exception e )
		{
			e.printStackTrace();
			System.setProperty( "game.device.id", "" );
		} 
	
		try 
		{	
			TelephonyManager telephonyManager = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
			System.setProperty( "wireless.messaging.sms.smsc", telephonyManager.getSimOperator() );
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			System.setProperty( "wireless.messaging.sms.smsc", "" );
	    } 

		try
		{
			System.setProperty( "hardware.sdcard.path", Environment.getExternalStorageDirectory().getAbsolutePath() );
		} 
		catch ( Exception ex )
		{
		      ex.printStackTrace();
		      System.setProperty( "hardware.sdcard.path", "" );
		}
		
		return true;
	}


    /**
     * Returns the first non-null value among the telephony device id, the Wi-Fi MAC address and
     * the Android ID. The trailing "" entry makes "" the result when all three are null.
     */
    private static String getUniqueDeviceId(Context context) {
        ArrayList<String> deviceIds = new ArrayList<String>(4);
        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager != null ? wifiManager.getConnectionInfo() : null;
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

        //get phone device id
        if (telephonyManager != null) {
            deviceIds.add(telephonyManager.getDeviceId());
        } else {
            deviceIds.add(null);
        }

        //get mac address
        if (wifiManager != null) {
            deviceIds.add(wifiInfo.getMacAddress());
        } else {
            deviceIds.add(null);
        }

        //get android id
        deviceIds.add(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        //nothing found
        deviceIds.add("");

        //find first
        for (int i = 0; i < deviceIds.size(); ++i) {
            if (deviceIds.get(i) != null){
                return deviceIds.get(i);
            }
        }

        return "";
    }

    static private class GameTimerTask extends TimerTask
	{
		public final int timerId;
		
		public GameTimerTask( int timerId )
		{
			this.timerId = timerId;
		}
	
		@Override
		public void run()
		{
			hcGameEngine.handleTimer( timerId );
		}
	}

	static public boolean startTimer( int timerId, long eventPeriod )
	{
		GameTimerTask timerTask = new GameTimerTask(timerId);
		timerTasks.add(timerTask);
		// The first tick comes after one period and then repeats every period; e.g. 500 gives
		// ticks at 500, 1000 and 1500 ms.
		gameTimer.schedule(timerTask, eventPeriod, eventPeriod);
		return true;
	}

	static public void stopTimer( int timerId )
	{
		// Only the first task with a matching id is cancelled and removed, so two startTimer calls
		// with the same id need two stopTimer calls. An unknown id does nothing.
		for( int i = 0; i < timerTasks.size(); ++i )
		{
			GameTimerTask timerTask = timerTasks.get( i );
			if( timerTask.timerId == timerId )
			{
				timerTask.cancel();
				timerTasks.remove( i );
				break;
			}
		}
	}
}

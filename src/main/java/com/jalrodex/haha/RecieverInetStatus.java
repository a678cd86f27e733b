/*
 * Receives broadcasts and reads whether the device has an active network. It passes that flag to
 * the native onStatusChanged only when this app's package owns the top running task. Static
 * helpers work without a context: they fall back to the Qt activity to check connectivity and to
 * turn Wi-Fi on or off.
 */
package com.jalrodex.haha;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.util.List;

import org.qtproject.qt5.android.QtNative;

public class RecieverInetStatus extends BroadcastReceiver 
{
	private Context mContext;
	
	@Override   
    public void onReceive(Context context, Intent intent)
	{
		mContext = context;
		
		// проверка состояния Android об интернете
		boolean inetStatusAndroid  = getInetStatus(context);
		System.out.println( "INET STATUS ANDROID = " + (inetStatusAndroid ? "TRUE" : "FALSE") );
		
		// проверка, находится ли приложение на переднем плане
		boolean foreground = isForeground( context.getApplicationContext().getPackageName(), mContext );
		
		System.out.println( "FOREGROUND = " + (foreground ? "TRUE" : "FALSE") );
		
		if( foreground  )
		{			
			System.out.println( "CALL NATIVE METHOD" );
			onStatusChanged(inetStatusAndroid);
		}
		
	}
	   
	
	public static boolean getInetStatus(Context context)
	{
	    // With no context given, the Qt activity is used. If that is also null, the status is
	    // reported as offline.
	    if (context == null) 
	    	context = QtNative.activity();
	    
	    if (context == null) 
	    	return false;

	    ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    if (cm != null) 
	    {
	        NetworkInfo info = cm.getActiveNetworkInfo();
	        if (info != null)
	        {
	            // A connection that is still being set up counts as online.
	            return info.isConnectedOrConnecting();
	        }
	    }
	    return false;
	}

	public static boolean getInetStatus() 
	{
	    return getInetStatus(null);
	}
	
	public static boolean setWifiEnabled(boolean state) 
	{
		System.out.println("### in boolean setWifiEnabled()");
		boolean result = false;
		
	    Context context = QtNative.activity();
	    
	    if (context == null) 
	    	result = false;
	    else
    	{ 
	    	// true only means a context was found; the WifiManager call's own result is not
	    	// returned.
	    	result = true;
			System.out.println("### in boolean setWifiEnabled() context GOOd");
						
	        WifiManager mainWifiObj = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	        mainWifiObj.setWifiEnabled( state );
    	}

	    return result;
	}
	public static boolean setWifiEnable() 
	{
		return setWifiEnabled(true);
	}
	public static boolean setWifiDisable() 
	{
		System.out.println("### in boolean setWifiDisable()");
		return setWifiEnabled(false);
	}
	public static boolean isForeground(String myPackage, Context appContext)
	{
	    ActivityManager manager = (ActivityManager) appContext.getSystemService( Context.ACTIVITY_SERVICE );
	    // Asks for one task, the one at the top, so the loop checks at most that task's top
	    // activity.
	    List<ActivityManager.RunningTaskInfo> runningTaskInfo = manager.getRunningTasks(1);
	        
	    for( int i=0; i<runningTaskInfo.size(); i++)
	    {	        
	        ComponentName componentInfo = runningTaskInfo.get(i).topActivity;
	        if ( componentInfo.getPackageName().equals(myPackage) )  return true;
	    }
	    
	    return false;
	}
	
	/**
	 * Implemented in native code; onReceive calls it when the app is in the foreground.
	 */
	public static native void onStatusChanged(boolean inetStatusAndroid);
}

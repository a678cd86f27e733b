/*
 * Static helpers that hand text to other apps through ACTION_SEND, either via a system chooser or
 * aimed at one package, plus a package-installed check.
 */
package com.jalrodex.haha;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

public class ShareData
{
	static public boolean appInstalled(Activity context, String packageName)
	{
	    boolean app_installed = false;
	    try
	    {
	    	// Throws NameNotFoundException when no such package is installed, which yields false.
	    	context.getPackageManager().getApplicationInfo(packageName, 0);
	        app_installed = true;
	    }
	    catch (PackageManager.NameNotFoundException e)
	    {
	        app_installed = false;
	    }

	    return app_installed ;
	}
	
	/*
	 * Открывает окошко для звыбора соцсети
	 */
	public static void ShareData(Activity context, String data)
	{
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_TEXT, data);
		
		context.startActivity(Intent.createChooser(sendIntent, ""));
		
	}
	
	/*
	 * Запускает пречисленную соцсеть
	 */
	public static void ShareDataToApp(Activity context, String data, String socAppName)
	{
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		// Limits the send to the named package. The chooser still wraps it, and the result comes
		// back to the activity under ActivityK12.SHARE_REQUEST.
		sendIntent.setPackage(socAppName);
		sendIntent.putExtra(Intent.EXTRA_TEXT, data);
		sendIntent.setType("text/plain");
		
		context.startActivityForResult(Intent.createChooser(sendIntent,""), ActivityK12.SHARE_REQUEST);
		
	}
	

}

/*
 * Builds and posts one ongoing status-bar notification for this app, keyed by a notification ID
 * chosen at construction. Callers set the title, text, an optional large-icon drawable name and a
 * screen value, then call show or update. getNotification rebuilds the notification from those
 * fields on each call, so setter changes take effect at the next show. Each construction starts
 * LocalNotificationRemoveService and stores itself in that class's static field. hide cancels by
 * the same ID.
 */
package com.jalrodex.haha;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.util.List;

public class LocalNotification{
	/**
	 * Shared by every instance made with the one-argument constructor, so such instances post to
	 * and cancel the same notification slot.
	 */
	static private int _DEFAULT_NOTIFICATION_ID = 100;
	private Context _context;
	private String _notificationText	= "";
	private String _notificationTitle	= "";
	private String _notificationIconFileName	= "";
	private String _screen	= "";
	private int    _notificationID;

	static public boolean appInstalled(Context context, String packageName)
	{
	    boolean app_installed = false;
	    try
	    {
	    	// getApplicationInfo throws NameNotFoundException when the package is absent, so
	    	// reaching the next line means it is installed.
	    	context.getPackageManager().getApplicationInfo(packageName, 0);
	        app_installed = true;
	    }
	    catch (PackageManager.NameNotFoundException e)
	    {
	        app_installed = false;
	    }

	    return app_installed ;
	}
	
	/**
	 * Returns true when this app itself has the package name below, false when any running process
	 * has that name, and true otherwise.
	 */
	public boolean vipAppIsRunning() 
	{	
		String vipPackName = "com.jalrodex.vip";
		
		if ( _context.getApplicationContext().getPackageName().equals(vipPackName) ) return true;
		
	    ActivityManager am = (ActivityManager) _context.getSystemService( Context.ACTIVITY_SERVICE );
	    List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
	    
	    for (int i = 0; i < procInfos.size(); i++)
	    {
	    	if ( procInfos.get(i).processName.equals(vipPackName) ) return false;
	    }
	    
	    return true;
	}
	
	public LocalNotification(Context context)
	{
		init(context, _DEFAULT_NOTIFICATION_ID);
	}
	
	public LocalNotification(Context context, int notificationID)
	{
		init(context, notificationID);
	}
	
	public void show()
	{
		Notification notif = getNotification();
		NotificationManager mNotificationManager = (NotificationManager)_context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Without a title and text there is no notification to post.
		if (notif != null)
			mNotificationManager.notify(_notificationID, notif);
	}
	
	public void update()
	{
		// Posting again with the same ID replaces the shown notification, so updating is just
		// rebuilding it from the current fields.
		show();
	}
	
	public void hide()
	{
		NotificationManager mNotificationManager = (NotificationManager)_context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Needed to remove it: the notification is built ongoing and not auto-cancelled, so the
		// user cannot swipe it away.
		mNotificationManager.cancel(_notificationID);
	}

	public void setScreen(String newScreen)
	{
		_screen = newScreen;
	}

	public void setTitle(String newTitle)
	{
		_notificationTitle = newTitle;
	}

	public void setText(String newText)
	{
		_notificationText = newText;
	}
	
	public void setLargeIcon(String newFileName)
	{
		_notificationIconFileName = newFileName;
	}
	
	private Bitmap generateBitmapFromResource(String resourceName)
	{
		if (resourceName == null || resourceName.isEmpty() == true)
				return null;
		
		Bitmap bitmap = null;
		
        // getIdentifier returns 0 when this app's package has no drawable of that name.
        int resourceID = _context.getResources().getIdentifier(resourceName, "drawable", _context.getApplicationContext().getPackageName());
        if (resourceID == 0)
        	System.out.println("GcmIntentService Error: resource " + resourceName + " not found!");
        else
        	bitmap = BitmapFactory.decodeResource(_context.getResources(), resourceID);
        
    	return bitmap;
	}
	
	private Notification	getNotification()
	{
		Notification notification = null;
		
		if (!_notificationText.isEmpty() &&
			!_notificationTitle.isEmpty() &&
			_context != null)
		{
			String packageName = _context.getApplicationContext().getPackageName();
			// The launch intent carries the extras below to the app's start activity. SINGLE_TOP
			// reuses that activity when it is already on top instead of stacking another copy.
			Intent resultIntent = _context.getPackageManager().getLaunchIntentForPackage(packageName);

			resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Using the notification ID as the request code gives each ID its own PendingIntent.
			// FLAG_UPDATE_CURRENT below puts fresh extras, such as a new screen value, into it on
			// repeated shows.
			int requestCode = _notificationID;

			resultIntent.putExtra("section", _screen);
			resultIntent.putExtra("pushType", "LocalNotification");
			resultIntent.putExtra("recieverID", "");
			resultIntent.putExtra("p_sender_id", "LetsTalk");
			resultIntent.putExtra("isMass", false);

			int drawableID = _context.getResources().getIdentifier("notificon", "drawable", _context.getApplicationContext().getPackageName());
			
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(_context)
		    	.setSmallIcon(drawableID)
		    	.setContentTitle(_notificationTitle)
		    	.setContentText(_notificationText)
		    	.setAutoCancel(false)
		    	.setOngoing(true);
			
	        Bitmap largeIcon = generateBitmapFromResource(_notificationIconFileName);
	        
	        if (largeIcon != null)
	        {
	        	largeIcon = scaleBitmapForLargeIcon(largeIcon);
	        	mBuilder.setLargeIcon(largeIcon);
	        }

			PendingIntent resultPendingIntent = PendingIntent.getActivity(_context, requestCode, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.setContentIntent(resultPendingIntent);
			notification = mBuilder.build();

		}
		
		return notification;
	}
	/**
	 * Fits the icon into the platform's large-icon box while keeping its aspect ratio. The longer
	 * side takes the box size, and the shorter side is scaled and floored. For example, with a 64
	 * by 64 box and a 200 by 100 image, height becomes floor(64/200*100) = 32. That gives 64 by
	 * 32, doubled to 128 by 64 on API 21 and up. Any exception leaves the unscaled bitmap as the
	 * result.
	 */
	private  Bitmap scaleBitmapForLargeIcon(Bitmap largeIcon) {
		 Bitmap bitmap = largeIcon;
		  int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		  try{
		     Resources res = _context.getApplicationContext().getResources();
		     int height = (int) res.getDimension(android.R.dimen.notification_large_icon_height);
		     int width = (int) res.getDimension(android.R.dimen.notification_large_icon_width);
		     int imageHeight = largeIcon.getHeight();
		     int imageWidth = largeIcon.getWidth();
		     
		     if (imageWidth > imageHeight) {
		    	 double h = ((double) width / imageWidth) * imageHeight;
		         height = (int) Math.floor(h);
		     } else if (imageHeight > imageWidth) {
		    	 double h = ((double) height / imageHeight) * imageWidth;
		         width = (int) Math.floor(h);
		     }
		     // На API 21+ иконка масштабируется в двойном размере
		  
		     if(currentapiVersion>=Build.VERSION_CODES.LOLLIPOP){
		       bitmap = Bitmap.createScaledBitmap(largeIcon, width * 2, height * 2, false);
		     } else {
		       bitmap = Bitmap.createScaledBitmap(largeIcon, width, height, false);
		     }
		    }catch (Exception e){
		}
		  return bitmap;
	}

	private void init(Context context, int notificationID)
	{
		_notificationID = notificationID;
		_context = context;

		_context.startService(new Intent(_context, LocalNotificationRemoveService.class));

		// Each construction overwrites this static field, so it holds the most recently created
		// instance.
		LocalNotificationRemoveService.localNotification = this;
	}
}

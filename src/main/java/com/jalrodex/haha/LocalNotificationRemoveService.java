package com.jalrodex.haha;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by every LocalNotification, which stores itself here. When the app's task is removed
 * (the manifest declares stopWithTask="false"), it hides the most recently built notification and
 * stops, so the ongoing notification does not outlive the app.
 */
public class LocalNotificationRemoveService extends Service {

    public static LocalNotification localNotification;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        if (localNotification != null) {
            localNotification.hide();
        }
        stopSelf();
    }
}

/*
 * Walks one LocalNotification through the shadow NotificationManager. Showing it with no title or
 * text posts nothing, while showing it with content posts an ongoing notification under id 100.
 * Updating replaces that notification in place, and its content intent, fed back into ActivityK12,
 * reaches onNewIntentFromPush. Hiding it, or LocalNotificationRemoveService.onTaskRemoved, removes
 * it.
 */
package com.jalrodex.haha;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

/** The ongoing local notification, its tap and its removal with the app's task. */
public class NotificationTest extends QtHalf {

    @Test
    public void ongoingNotificationShowsUpdatesOpensAndHides() {
        ActivityController<ActivityK12> controller = launch(new Intent());
        ActivityK12 activity = controller.get();
        ShadowNotificationManager shown = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));

        LocalNotification notification = new LocalNotification(activity);
        notification.show();
        assertEquals(0, shown.size());
        notification.setTitle("Anna");
        notification.setText("2 new messages");
        notification.setScreen("Chat");
        notification.show();
        // The notification is posted under id 100.
        Notification posted = shown.getNotification(100);
        assertEquals(1, shown.size());
        assertEquals("Anna", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("2 new messages", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Notification.FLAG_ONGOING_EVENT, posted.flags & Notification.FLAG_ONGOING_EVENT);
        assertEquals(R.drawable.notificon, posted.getSmallIcon().getResId());

        notification.setText("3 new messages");
        // Updating reposts under the same id, so the count stays at one.
        notification.update();
        assertEquals(1, shown.size());
        assertEquals("3 new messages", shown.getNotification(100).extras.getString(Notification.EXTRA_TEXT));

        // The saved intent maps to section "Chat", sender "LetsTalk", empty receiver and type
        // "LocalNotification".
        controller.newIntent(shadowOf(shown.getNotification(100).contentIntent).getSavedIntent());
        assertEquals("[onNewIntentFromPush[Chat, LetsTalk, , LocalNotification, false]]", calls.toString());

        notification.hide();
        assertEquals(0, shown.size());

        notification.show();
        // The service holds the notification built above, so onTaskRemoved hides it.
        Robolectric.buildService(LocalNotificationRemoveService.class).create().get().onTaskRemoved(null);
        assertEquals(0, shown.size());
    }
}

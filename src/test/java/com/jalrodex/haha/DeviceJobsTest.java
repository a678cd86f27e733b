/*
 * Drives ActivityK12's device helpers against Robolectric shadows. Contacts and their photos come
 * from DeviceProvider registered under the contacts authority, and SMS is read back from the
 * shadow SmsManager. Connectivity broadcasts are checked against the QtHalf call log, with the
 * shadow ActivityManager's task list deciding whether the app counts as foreground. Each test gets
 * a freshly launched activity from launchApp.
 */
package com.jalrodex.haha;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.SmsManager;

import org.junit.Before;
import org.junit.Test;
import org.qtproject.qt5.android.QtNative;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;

/** Contacts, SMS, screen metrics, connectivity and share. */
public class DeviceJobsTest extends QtHalf {
    ActivityK12 activity;

    @Before
    public void launchApp() {
        activity = launch(new Intent()).get();
    }

    @Test
    public void contactsPhotosAndSms() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Real PNG bytes, so the test can check the signature the photo lookup returns.
        Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Robolectric.setupContentProvider(DeviceProvider.class, ContactsContract.AUTHORITY);
        // Photo URIs get a one-row cursor only for contact 1 and an empty one otherwise. Every
        // other query gets three phone rows, with contact 1 listed twice.
        DeviceProvider.answer = uri -> {
            if (uri.getPath().endsWith("/photo")) {
                MatrixCursor photo = new MatrixCursor(new String[] {ContactsContract.Contacts.Photo.PHOTO});
                if (uri.getPath().contains("/1/")) photo.addRow(new Object[] {png.toByteArray()});
                return photo;
            }
            String anna = "content://com.android.contacts/display_photo/5";
            MatrixCursor phones = new MatrixCursor(new String[] {Phone.DISPLAY_NAME, Phone.NUMBER, Phone.CONTACT_ID, Phone.PHOTO_URI});
            phones.addRow(new Object[] {"Anna", "+7901", 1, anna});
            phones.addRow(new Object[] {"Anna", "+7902", 1, anna});
            phones.addRow(new Object[] {"Boris", "+7903", 2, null});
            return phones;
        };
        // Four strings per contact: name, number, id, photo field. The duplicate row for contact 1
        // is dropped and its first number kept. The array is sized by the three rows, giving 12
        // slots, so the two contacts fill 8 and the last 4 stay null.
        assertArrayEquals(new String[] {"Anna", "+7901", "1", "", "Boris", "+7903", "2", "", null, null, null, null},
                activity.getContacts());
        byte[] photo = activity.retrieveContactPhoto("1");
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(photo, 4));
        // A contact without a photo row yields an empty array, not null.
        assertEquals(0, activity.retrieveContactPhoto("2").length);
        // The id is parsed as a number, so a non-numeric one throws.
        assertThrows(NumberFormatException.class, () -> activity.retrieveContactPhoto("abc"));

        // Arguments are message first, then destination number.
        activity.sendSms("hi", "+79990001122");
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+79990001122 hi", sms.getDestinationAddress() + " " + sms.getText());
    }

    @Test
    public void screenMetrics() {
        // xdpi is pixels per inch and an inch is 25.4 mm, so pixelDencity is pixels per
        // millimetre; 254 dpi gives 10.
        assertEquals(activity.getResources().getDisplayMetrics().xdpi / 25.4f, activity.pixelDencity(), 0.0001f);
        Rect frame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        // getHeight is the height of the window's visible display frame.
        assertEquals(frame.height(), activity.getHeight());
        assertTrue(activity.availibleChangeStatusBar());
    }

    @Test
    public void connectivityReachesQtHalfInForegroundOnly() {
        // Puts ActivityK12 at the top of the task list so the receiver treats the app as
        // foreground.
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(activity, ActivityK12.class);
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        activity.sendBroadcast(change);
        // Delivers the queued broadcast before the status is read.
        ShadowLooper.idleMainLooper();
        // The default shadow has an active network, so the status is true.
        assertTrue(RecieverInetStatus.getInetStatus());

        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.sendBroadcast(change);
        ShadowLooper.idleMainLooper();
        assertFalse(RecieverInetStatus.getInetStatus());
        // With another app on top, the third broadcast adds no call, which leaves two entries in
        // the log.
        top.topActivity = new ComponentName("com.other.app", "com.other.app.Main");
        activity.sendBroadcast(change);
        ShadowLooper.idleMainLooper();
        assertEquals("[onStatusChanged[true], onStatusChanged[false]]", calls.toString());

        assertTrue(RecieverInetStatus.setWifiDisable());
        assertFalse(((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());
        // Without a Qt activity the Wi-Fi helper has no context and returns false.
        QtNative.setActivity(null);
        assertFalse(RecieverInetStatus.setWifiEnabled(true));
    }

    @Test
    public void shareOpensChoosers() {
        // ShareData starts a chooser whose EXTRA_INTENT holds the SEND intent.
        ShareData.ShareData(activity, "text");
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND + " text/plain text", send.getAction() + " " + send.getType() + " " + send.getStringExtra(Intent.EXTRA_TEXT));

        // The targeted share goes through startActivityForResult with SHARE_REQUEST, and the
        // package is set on the inner intent.
        ShareData.ShareDataToApp(activity, "text", "org.telegram.messenger");
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ActivityK12.SHARE_REQUEST, chooser.requestCode);
        assertEquals("org.telegram.messenger", ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getPackage());

        PackageInfo telegram = new PackageInfo();
        telegram.packageName = "org.telegram.messenger";
        // Installing the package in the shadow package manager makes the lookup succeed.
        shadowOf(activity.getPackageManager()).installPackage(telegram);
        assertTrue(ShareData.appInstalled(activity, "org.telegram.messenger"));
        assertFalse(LocalNotification.appInstalled(activity, "com.absent.app"));
    }
}

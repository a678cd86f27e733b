/*
 * Tests registerInGCM and location reporting against Robolectric's package manager, connectivity
 * and location shadows. Registration runs as an AsyncTask, so finishRegTask drains the main
 * looper, then waits on the serial executor behind it. A stored registration id and a counter in
 * the ActivityK12 preferences decide whether a later call registers again or reports the stored
 * id. Locations reach onLocationAccessRecieved as coordinates scaled to integers.
 */
package com.jalrodex.haha;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Push registration and location, through the Play services stand-in. */
public class PlayServicesTest extends QtHalf {

    /**
     * A package under this name is what the availability check looks for.
     */
    static void installPlayServices(Context context) {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(context.getPackageManager()).installPackage(gms);
    }

    /** Runs the posted RegTask and waits until its background work is over. */
    static void finishRegTask() throws InterruptedException {
        // The task is posted to the main looper, so it starts only once the looper is idled.
        ShadowLooper.idleMainLooper();
        CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in order, so countDown runs only after the
        // queued doInBackground returns.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        // The timeout fails the test rather than hanging it.
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void registersOnceAndAgainForAnotherVersion() throws Exception {
        ActivityK12 activity = launch(new Intent()).get();
        installPlayServices(activity);
        SharedPreferences prefs = activity.getSharedPreferences("ActivityK12", Context.MODE_PRIVATE);

        activity.registerInGCM();
        finishRegTask();
        String id = prefs.getString("registration_id", "");
        assertEquals("[onGCMRegistered[" + id + "]]", calls.toString());
        // The callback fires off the main thread, from the task's background work.
        assertNotSame(Looper.getMainLooper().getThread(), gcmThread);
        // A successful registration sets the counter under key "6.0" to 1.
        assertEquals(1, prefs.getInt("6.0", 0));

        calls.clear();
        // With a stored id and a set counter, the call reports at once, without a new task.
        activity.registerInGCM();
        assertEquals("[onGCMRegistered[" + id + "]]", calls.toString());

        // Zeroing the counter forces a fresh registration, which yields a different id.
        prefs.edit().putInt("6.0", 0).commit();
        calls.clear();
        activity.registerInGCM();
        finishRegTask();
        String fresh = prefs.getString("registration_id", "");
        assertNotEquals(id, fresh);
        assertEquals("[onGCMRegistered[" + fresh + "]]", calls.toString());
    }

    @Test
    public void registersNothingWithoutPlayServicesOrNetwork() throws Exception {
        ActivityK12 activity = launch(new Intent()).get();
        SharedPreferences prefs = activity.getSharedPreferences("ActivityK12", Context.MODE_PRIVATE);

        activity.registerInGCM();
        finishRegTask();
        // Without the package, a dialog is shown instead of registering.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        installPlayServices(activity);
        // With no active network, nothing is registered or stored.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.registerInGCM();
        finishRegTask();
        assertTrue(calls.isEmpty());
        assertFalse(prefs.contains("registration_id"));
    }

    /**
     * Builds a GPS fix at the given coordinates.
     */
    static Location fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        return location;
    }

    /** The location fields are static and set once per process, so all location cases run here. */
    @Test
    public void locationReachesQtHalf() {
        ActivityK12 activity = launch(new Intent()).get();
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        ShadowLocationManager device = shadowOf(lm);
        device.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        device.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        device.setLastKnownLocation(LocationManager.GPS_PROVIDER, null);

        // a provider but no fix: the update that comes later is reported
        activity.checkLocationAccess(activity);
        ShadowLooper.idleMainLooper();
        assertTrue(calls.isEmpty());
        device.simulateLocation(fix(55.5, 37.5));
        ShadowLooper.idleMainLooper();
        // Coordinates are scaled by 1,000,000 and joined with a comma: 55.5 gives 55500000.
        assertEquals("[onLocationAccessRecieved[55500000,37500000]]", calls.toString());

        // every provider off: the settings screen opens and "" is reported
        device.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        calls.clear();
        activity.checkLocationAccess(activity);
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        assertEquals(ActivityK12.REQUEST_CHECK_SETTINGS, settings.requestCode);
        // The settings screen is opened for REQUEST_CHECK_SETTINGS, and an empty string is
        // reported at the same time.
        assertEquals("[onLocationAccessRecieved[]]", calls.toString());

        // back from the settings screen with GPS on
        device.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        device.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(55.751244, 37.618423));
        calls.clear();
        // The result handler reads the last fix right away: 55.751244 gives 55751244.
        activity.onActivityResult(ActivityK12.REQUEST_CHECK_SETTINGS, Activity.RESULT_OK, null);
        assertEquals("[onLocationAccessRecieved[55751244,37618423]]", calls.toString());

        // GPS on with a last fix
        calls.clear();
        activity.checkLocationAccess(activity);
        ShadowLooper.idleMainLooper();
        assertEquals("[onLocationAccessRecieved[55751244,37618423]]", calls.toString());
    }
}

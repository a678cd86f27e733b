/*
 * Base class for every test here: runs under Robolectric with shadows for ActivityK12,
 * RecieverInetStatus, GalleryImgs and AndroidWebBrowserK12. Their native callbacks become static
 * methods that append to the shared calls list. Tests assert on calls.toString(), which prints
 * entries as "[a[x, y], b[z]]".
 */
package com.jalrodex.haha;

import android.content.Intent;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBroadcastReceiver;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.solrovio.socialk12.AndroidWebBrowserK12;

/**
 * Stands in for the Qt C++ half, which does not exist here: the app's native callbacks become
 * no-ops under Robolectric, and these shadows record each call as "name[args]".
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {QtHalf.Main.class, QtHalf.Inet.class, QtHalf.Gallery.class, QtHalf.Browser.class})
public abstract class QtHalf {
    // A copy-on-write list because onGCMRegistered records from a background thread while the test
    // thread reads.
    public static final List<String> calls = new CopyOnWriteArrayList<String>();
    // volatile so the test thread sees the value written by the registering thread.
    public static volatile Thread gcmThread;

    static void record(String name, Object... args) {
        // Arrays.asList prints as "[x, y]", so record("onStatusChanged", true) adds
        // "onStatusChanged[true]".
        calls.add(name + Arrays.asList(args));
    }

    @Before
    public void clearCalls() {
        // The list is static, so each test starts by emptying it.
        calls.clear();
    }

    protected static ActivityController<ActivityK12> launch(Intent intent) {
        // setup runs create, start, postCreate, resume and makes the activity visible.
        return Robolectric.buildActivity(ActivityK12.class, intent).setup();
    }

    @Implements(ActivityK12.class)
    public static class Main extends ShadowActivity {
        @Implementation
        protected static void onGCMRegistered(String regId) {
            // Kept so tests can check which thread delivered the registration.
            gcmThread = Thread.currentThread();
            record("onGCMRegistered", regId);
        }

        @Implementation
        protected static void onLocationAccessRecieved(String location) {
            record("onLocationAccessRecieved", location);
        }

        @Implementation
        protected static void onNewIntentFromPush(String section, String senderId, String recieverId, String type, boolean isMass) {
            record("onNewIntentFromPush", section, senderId, recieverId, type, isMass);
        }
    }

    @Implements(RecieverInetStatus.class)
    public static class Inet extends ShadowBroadcastReceiver {
        @Implementation
        protected static void onStatusChanged(boolean inetStatusAndroid) {
            record("onStatusChanged", inetStatusAndroid);
        }
    }

    @Implements(GalleryImgs.class)
    public static class Gallery {
        @Implementation
        protected static void onImageSelected(String path, int rotationTag) {
            record("onImageSelected", path, rotationTag);
        }
    }

    @Implements(AndroidWebBrowserK12.class)
    public static class Browser extends ShadowActivity {
        @Implementation
        protected static boolean onRedirect_SOCIALK12(String url) {
            record("onRedirect_SOCIALK12", url);
            // Returns false, so the browser never treats a redirect as handled by the callback.
            return false;
        }

        @Implementation
        protected static void error_SOCIALK12() {
            record("error_SOCIALK12");
        }

        @Implementation
        protected static void cancelled_SOCIALK12() {
            record("cancelled_SOCIALK12");
        }

        @Implementation
        protected static void authorizationAppSuccess_SOCIALK12(String accessToken, String refreshToken, int ttl, String userID) {
            record("authorizationAppSuccess_SOCIALK12", accessToken, refreshToken, ttl, userID);
        }
    }
}

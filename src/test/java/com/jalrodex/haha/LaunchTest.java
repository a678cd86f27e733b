/*
 * Launches ActivityK12 as the launcher would. Checks the handoff to QtNative, the status bar
 * height and the start of LocalNotificationRemoveService. It then checks that push extras reach
 * onNewIntentFromPush, whether they arrive in the starting intent or a later one. Analytics calls
 * and lifecycle changes are checked as lines captured from System.out.
 */
package com.jalrodex.haha;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.qtproject.qt5.android.QtNative;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** The app starts from its launcher, takes push intents and reports analytics. */
public class LaunchTest extends QtHalf {

    @Test
    public void launcherStartsActivityK12() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Resolves through the manifest's launcher filter, so a wrong filter fails here.
        ResolveInfo info = app.getPackageManager().resolveActivity(launcher, 0);
        assertEquals(ActivityK12.class.getName(), info.activityInfo.name);

        ActivityK12 activity = launch(launcher.setClassName(app, info.activityInfo.name)).get();
        System.out.println("### ActivityK12 resumed: " + activity.isResumed());
        assertTrue(activity.isResumed());
        // Setting up the activity registers it as QtNative's activity.
        assertSame(activity, QtNative.activity());
        // The expected value comes from the platform's status_bar_height dimension.
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        assertEquals(activity.getResources().getDimensionPixelSize(id), activity.getStatusBarHeight());
        assertEquals(LocalNotificationRemoveService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void pushIntentReachesQtHalf() {
        // An empty "section" is reported as "Feed". The values reach the callback as section,
        // sender id, receiver id, type and isMass.
        Intent push = new Intent(Intent.ACTION_MAIN).putExtra("section", "").putExtra("p_sender_id", "7")
                .putExtra("pushType", "talk").putExtra("recieverID", "9").putExtra("isMass", true);
        ActivityController<ActivityK12> controller = launch(push);
        assertEquals("[onNewIntentFromPush[Feed, 7, 9, talk, true]]", calls.toString());

        calls.clear();
        // Missing extras become "" and false. An intent with no "section" extra records nothing,
        // so only one call appears.
        controller.newIntent(new Intent().putExtra("section", "Gifts"));
        controller.newIntent(new Intent().putExtra("other", "x"));
        assertEquals("[onNewIntentFromPush[Gifts, , , , false]]", calls.toString());
    }

    @Test
    public void analyticsEventsReachMetrica() {
        ActivityController<ActivityK12> controller = launch(new Intent());
        // System.out is swapped inside try/finally so later tests print normally even if a call
        // throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            controller.get().sendEventToMetrica("open_chat");
            controller.get().sendEventToMetricaWithBody("gift", "{\"id\":5}");
            // Pause and resume each print a line with the activity's simple class name.
            controller.pause().resume();
        } finally {
            System.setOut(out);
        }
        assertEquals("### YandexMetrica event: open_chat\n### YandexMetrica event: gift {\"id\":5}\n"
                + "### YandexMetrica pause: ActivityK12\n### YandexMetrica resume: ActivityK12\n", printed.toString());
    }
}

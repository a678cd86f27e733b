/*
 * Checks that a VIEW link in the app's scheme resolves to UrlListener, which starts ActivityK12
 * and finishes. ActivityK12 then hands out the link once through getOpenUrl and its query values
 * through getUtmString. A later link, sent once an activity exists, starts an intent matching that
 * activity's own.
 */
package com.jalrodex.haha;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Links into the app reach getOpenUrl and getUtmString. */
public class DeepLinkTest extends QtHalf {
    static final String LINK = "haha://chat/42?utm_source=vk&utm_campaign=spring";

    static Intent view(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
    }

    @Test
    public void linkStartsAppAndHandsOverUrlAndUtm() {
        Intent link = view(LINK);
        assertEquals(UrlListener.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(link, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);

        // mActivityRef is static, so another test may have left it set; null makes UrlListener see
        // no ActivityK12.
        ActivityK12.mActivityRef = null;
        UrlListener listener = Robolectric.buildActivity(UrlListener.class, link).setup().get();
        assertEquals(ActivityK12.class.getName(), shadowOf(listener).getNextStartedActivity().getComponent().getClassName());
        assertTrue(listener.isFinishing());
        // A reference whose target is gone must also count as no activity, leading to the same
        // start.
        ActivityK12.mActivityRef = new java.lang.ref.WeakReference<>(null);
        listener = Robolectric.buildActivity(UrlListener.class, link).setup().get();
        assertEquals(ActivityK12.class.getName(), shadowOf(listener).getNextStartedActivity().getComponent().getClassName());

        ActivityK12 activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        // The URL comes back without its "haha:" scheme prefix.
        assertEquals("//chat/42?utm_source=vk&utm_campaign=spring", activity.getOpenUrl());
        // A second call returns "", so the URL is consumed by the first read.
        assertEquals("", activity.getOpenUrl());
        assertEquals("vk", activity.getUtmString("utm_source"));
        assertEquals("spring", activity.getUtmString("utm_campaign"));
        // A parameter absent from the link gives "" rather than null.
        assertEquals("", activity.getUtmString("utm_term"));

        listener = Robolectric.buildActivity(UrlListener.class, view("haha://feed")).setup().get();
        // filterEquals compares action, data, type, component and categories but not extras.
        assertTrue(activity.getIntent().filterEquals(shadowOf(listener).getNextStartedActivity()));
    }

    @Test
    public void intentWithoutDataStartsNothing() {
        // A VIEW intent with no data makes UrlListener start nothing and stay open.
        UrlListener listener = Robolectric.buildActivity(UrlListener.class, new Intent(Intent.ACTION_VIEW)).setup().get();
        assertNull(shadowOf(listener).getNextStartedActivity());
        assertFalse(listener.isFinishing());
    }
}

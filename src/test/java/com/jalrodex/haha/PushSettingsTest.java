/*
 * Checks the push bookkeeping ActivityK12 keeps in the push_params preferences: per-type message
 * counts, per-type sets of sender ids, and settings flags. getPushIdsList drains these sender sets
 * as it reads them. Each test reads the file directly through params, so the asserted keys are
 * those ActivityK12 writes.
 */
package com.jalrodex.haha;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

/** Push counters, sender sets and push settings. */
public class PushSettingsTest extends QtHalf {
    ActivityK12 activity;
    SharedPreferences params;

    @Before
    public void launchApp() {
        activity = launch(new Intent()).get();
        params = activity.getSharedPreferences("com.companyk12.ActivityK12.push_params", Context.MODE_PRIVATE);
    }

    @Test
    public void countersKeepTheirSenderSets() {
        activity.setPushMessagesCount(3, 1, "Ann", "7");
        activity.setPushMessagesCount(4, 1, "Bob", "8");
        // The stored count is the last value passed, not a sum.
        assertEquals(4, params.getInt("countOfNewMessagestalk", -1));
        // Senders accumulate in a set with no fixed order, so the joined string is compared as a
        // set.
        assertEquals(new HashSet<>(Arrays.asList("7", "8")),
                new HashSet<>(Arrays.asList(activity.getPushIdsList("sender_ids_talk").split(","))));
        // Reading the list empties it, so a second read gives "".
        assertEquals("", activity.getPushIdsList("sender_ids_talk"));

        activity.setPushGiftCount(2, 1, "Ann", "7");
        assertEquals(2, params.getInt("countOfNewMessagesgift", -1));
        // Gift counts and senders use separate keys from talk.
        assertEquals("", activity.getPushIdsList("sender_ids_talk"));
        assertEquals("7", activity.getPushIdsList("sender_ids_gift"));

        activity.setPushMessagesCount(3, 1, "Ann", "7");
        activity.setPushMessagesCount(3, 1, "Bob", "8");
        // A flag of 0 removes that sender, leaving {"7"}.
        activity.setPushMessagesCount(2, 0, "Bob", "8");
        assertEquals(Collections.singleton("7"), params.getStringSet("sender_ids_talk", null));
        // A count of 0 clears the whole set, whatever the flag.
        activity.setPushMessagesCount(0, 1, "Ann", "7");
        assertEquals("", activity.getPushIdsList("sender_ids_talk"));
    }

    @Test
    public void clearPushDataResetsCountersSetsAndFields() {
        activity.setPushMessagesCount(3, 1, "Ann", "7");
        activity.setPushGiftCount(2, 1, "Bob", "8");
        // The chained assignment sets all three fields to "7".
        activity.push_sender_id = activity.push_expected_screen = activity.push_type = "7";
        activity.isMass = true;

        activity.clearPushData();
        assertEquals(0, params.getInt("countOfNewMessagestalk", -1));
        assertEquals(0, params.getInt("countOfNewMessagesgift", -1));
        assertEquals("", activity.getPushIdsList("sender_ids_talk"));
        assertEquals("", activity.getPushIdsList("sender_ids_gift"));
        assertEquals("", activity.push_sender_id + activity.push_expected_screen + activity.push_type);
        assertFalse(activity.isMass);
    }

    @Test
    public void settingsAreStored() {
        activity.setPushGender("f");
        // The two true arguments land in playSound and privateMessage, the two false ones in
        // vibrate and showGifts.
        activity.savePushNotifParams(true, false, true, false);
        assertEquals("f", params.getString("gender", null));
        assertTrue(params.getBoolean("playSound", false) && params.getBoolean("privateMessage", false));
        assertFalse(params.getBoolean("vibrate", true) || params.getBoolean("showGifts", true));

        // The three-argument overload sets playSound and vibrate and stores the types string as
        // given.
        activity.savePushNotifParams(false, true, "talk,gift");
        assertEquals("talk,gift", params.getString("typesList", null));
        assertFalse(params.getBoolean("playSound", true));
        assertTrue(params.getBoolean("vibrate", false));

        // The user id goes to a separate user_session preferences file.
        activity.runNewPushSession("42");
        assertEquals("42", activity.getSharedPreferences("com.companyk12.ActivityK12.user_session", Context.MODE_PRIVATE).getString("UserID", null));
    }
}

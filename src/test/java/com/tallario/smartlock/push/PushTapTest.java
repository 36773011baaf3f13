/*
 * Checks where MainActivity lands when a push notification's tap intent opens it. One case sends a
 * real push over the channel with the app in the background, then builds MainActivity from the
 * notification's saved intent. The other makes tap intents directly through PushInfoManager with
 * TYPE_PUSH_CLICKED and feeds them to one MainActivity through newIntent. The landing tab is read
 * from the vp_body ViewPager's current item, and side effects from the broadcasts Robolectric
 * records.
 */
package com.tallario.smartlock.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import androidx.viewpager.widget.ViewPager;

import com.renvovio.libpush.api.PushInfo;
import com.tallario.libpush.PushManager;
import com.tallario.smartlock.MainActivity;
import com.tallario.smartlock.R;
import com.tallario.smartlock.TestApp;
import com.tallario.smartlock.api.PushInfoManager;
import com.tallario.smartlock.view.LiveViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** A tap on a push's notification opens the app on the screen that the push is about (MainActivity.checkEntrance). */
@RunWith(RobolectricTestRunner.class)
public class PushTapTest {

    /**
     * Scans every broadcast recorded so far, so a match may come from any earlier step of the same
     * test.
     */
    private static boolean broadcast(String action) {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction()));
    }

    /** The MainActivity intent that a tap on a phone maker's notification of this push sends. */
    private static Intent tap(List<Intent> starts, String type) {
        // Emptying the list first means the search below can only return the MainActivity start
        // that this tap causes.
        starts.clear();
        // The uid is DEV-TAP- plus the type, e.g. DEV-TAP-1 for type "1", which the call case
        // checks on the live view intent.
        PushInfoManager.handlerPushInfo(RuntimeEnvironment.getApplication(),
                PushManager.parsePushInfo(PushTest.push(type, "DEV-TAP-" + type, "Door", "Text", "", "alert")), PushInfoManager.TYPE_PUSH_CLICKED);
        // Returns null if no MainActivity start shows up within 1 second.
        return PushTest.started(starts, MainActivity.class, 1000);
    }

    @Test
    public void tapOnAnAlarmNotificationOpensTheMessageTab() throws Exception {
        PushTest.loginWithChannel();
        PushTest.leaveApp();
        TestApp.push.send(PushTest.push("2", "DEV-FP-1", "Front door", "Opened by fingerprint", "", "unlock"));
        Notification n = PushTest.awaitNotification(5000);
        assertNotNull(n);
        // The notification's PendingIntent keeps the intent it wraps, so building MainActivity
        // from it plays the tap.
        Intent tapped = shadowOf(n.contentIntent).getSavedIntent();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tapped).setup().get();
        // An alarm of type "2" lands on the page at index 1.
        assertEquals(1, ((ViewPager) main.findViewById(R.id.vp_body)).getCurrentItem());
        assertTrue(broadcast("com.tallario.smartlock.api.ACTION_NEED_TO_REFRESH"));
    }

    @Test
    public void tapsLandOnTheScreenOfTheirType() throws Exception {
        TestApp.seedLogin("tap_" + System.nanoTime(), "pw123456");
        List<Intent> starts = PushTest.watchStarts();
        // The first tap creates the activity, and later taps reach the same instance through
        // newIntent, so pages stays the live ViewPager.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, tap(starts, "200")).setup();
        ViewPager pages = c.get().findViewById(R.id.vp_body);
        assertEquals("invitation: friends tab", 2, pages.getCurrentItem());
        assertTrue(broadcast("com.tallario.smartlock.api.ACTION_FRIENDS_LIST_CHANGED"));

        c.newIntent(tap(starts, "30"));
        assertEquals("feedback: mine tab", 3, pages.getCurrentItem());

        // A type "1" call with a fresh notify time makes MainActivity start LiveViewActivity,
        // which carries the PushInfo.
        Intent call = tap(starts, "1");
        c.newIntent(call);
        Intent live = shadowOf(c.get()).getNextStartedActivity();
        assertEquals("a fresh call: live view", LiveViewActivity.class.getName(), live.getComponent().getClassName());
        assertEquals("DEV-TAP-1", ((PushInfo) live.getSerializableExtra("pushInfo")).getUid());

        // Backdating notify_time by 61 seconds, just over a minute, turns the same call intent
        // into one that lands on index 1 instead of opening the live view.
        call.putExtra("notify_time", System.currentTimeMillis() - 61000);
        c.newIntent(call);
        assertEquals("a call over a minute old: message tab", 1, pages.getCurrentItem());
    }
}

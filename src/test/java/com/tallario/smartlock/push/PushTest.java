/*
 * Sends pushes from TestApp's push server to the app's SSLPushService and checks what each push
 * type produces: notifications, started activities, broadcasts and preference flags. Every case
 * starts with loginWithChannel, which seeds a login and runs the push service until the server
 * sees it connect. Next, leaveApp puts the process lifecycle back in the background, and then
 * pushes are sent. watchStarts and started capture activity launches, while notifications and
 * awaitNotification read posted notifications other than foreground-service ones. PushTapTest
 * reuses these static helpers.
 */
package com.tallario.smartlock.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;
import androidx.test.platform.app.InstrumentationRegistry;

import com.renvovio.libpush.api.PushInfo;
import com.renvovio.libpush.api.SSLPushService;
import com.tallario.smartlock.App;
import com.tallario.smartlock.MainActivity;
import com.tallario.smartlock.R;
import com.tallario.smartlock.TestApp;
import com.tallario.smartlock.view.CallRingingActivity;
import com.tallario.smartlock.view.FriendsDialogActivity;
import com.tallario.smartlock.view.NotifyDialogActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/** Pushes from the push server over the app's own channel (SSLPushService) and what each type starts. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Counts the users made by loginWithChannel so their names differ even if nanoTime repeats.
     */
    private static int users;

    /** A logged-in user whose app holds a registered connection to the push server. */
    static String loginWithChannel() throws Exception {
        // The pre-increment makes the first name push1_ followed by the time.
        String user = "push" + (++users) + "_" + System.nanoTime();
        TestApp.seedLogin(user, "pw123456");
        openChannel();
        return user;
    }

    /** The app's push service, started as App starts it, connected to the push server. */
    static void openChannel() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Same drain as for the check service: queued start intents for other services are dropped
        // until the SSLPushService one is found.
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null
                && !SSLPushService.class.getName().equals(started.getComponent().getClassName())) {
        }
        assertNotNull("the app starts its push service", started);
        // Runs the service as the system would, then waits up to 10 seconds for the server to
        // report the connection.
        Robolectric.buildService(SSLPushService.class, started).create().startCommand(0, 1);
        assertTrue(TestApp.push.awaitConnected(10000));
    }

    /** The app as after the user left it: no screen started (earlier tests may leave theirs running). */
    static void leaveApp() {
        // ProcessLifecycleOwner counts started and resumed activities; zeroing its private
        // counters makes it act as if no screen is visible, whatever earlier tests left open.
        ProcessLifecycleOwner owner = (ProcessLifecycleOwner) ProcessLifecycleOwner.get();
        ReflectionHelpers.setField(owner, "mStartedCounter", 0);
        ReflectionHelpers.setField(owner, "mResumedCounter", 0);
        // With pause and stop marked as sent, the next activity start counts as the first one and
        // dispatches ON_START again.
        ReflectionHelpers.setField(owner, "mPauseSent", true);
        ReflectionHelpers.setField(owner, "mStopSent", true);
        ((LifecycleRegistry) owner.getLifecycle()).setCurrentState(Lifecycle.State.CREATED);
    }

    /**
     * Values are pasted into the JSON without escaping, so they must not contain quotes or
     * backslashes. device is fixed at "1", and aps carries the alert text with the default sound.
     */
    static String push(String type, String uid, String name, String message, String other, String alert) {
        return "{\"uid\":\"" + uid + "\",\"type\":\"" + type + "\",\"device\":\"1\",\"name\":\"" + name + "\",\"message\":\""
                + message + "\",\"other\":\"" + other + "\",\"aps\":{\"alert\":\"" + alert + "\",\"sound\":\"default\"}}";
    }

    static List<Notification> notifications() {
        // The shadow's list is copied so that removing entries leaves it untouched.
        List<Notification> all = new ArrayList<>(shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications());
        // Foreground-service notifications are dropped, so only those posted for pushes are
        // counted.
        all.removeIf(n -> (n.flags & Notification.FLAG_FOREGROUND_SERVICE) != 0);
        return all;
    }

    static Notification awaitNotification(long ms) {
        // The result of waitFor is not used; the list is read again instead, giving null on
        // timeout and otherwise its last notification.
        TestApp.waitFor(() -> !notifications().isEmpty(), ms);
        List<Notification> all = notifications();
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    /**
     * Copies of the activity intents as the app starts them (the push code reuses the Intent object
     * for its notification afterwards; a phone copies it at the start, Robolectric keeps the object).
     */
    static List<Intent> watchStarts() {
        // A copy-on-write list lets started iterate while the monitor keeps adding.
        List<Intent> starts = new CopyOnWriteArrayList<>();
        InstrumentationRegistry.getInstrumentation().addMonitor(new Instrumentation.ActivityMonitor() {
            @Override
            public Instrumentation.ActivityResult onStartActivity(Intent intent) {
                // Returning null from the monitor lets the start go ahead unchanged.
                starts.add(new Intent(intent));
                return null;
            }
        });
        return starts;
    }

    /** The last started activity of this class, waiting for it up to ms; null if none. */
    static Intent started(List<Intent> starts, Class<?> activity, long ms) {
        // A one-element array lets the lambda store its result; the loop keeps overwriting, so the
        // last matching start wins.
        Intent[] found = new Intent[1];
        TestApp.waitFor(() -> {
            for (Intent i : starts) if (activity.getName().equals(i.getComponent().getClassName())) found[0] = i;
            return found[0] != null;
        }, ms);
        return found[0];
    }

    /** Base64 of a file URL of a small picture, as a push's "other" carries it. */
    static String picture() throws Exception {
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "snap.png");
        // Writes an 8 by 6 black PNG into the cache dir.
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", png);
        // The URL text is encoded, not the image bytes; the app has to decode it and then load the
        // file it names.
        return Base64.getEncoder().encodeToString(("file://" + png.getAbsolutePath()).getBytes());
    }

    @Test
    public void alarmPushBecomesNotificationWithItsPicture() throws Exception {
        loginWithChannel();
        leaveApp();
        // Type "0" is an alarm: the title comes from name and the text from message.
        assertEquals(1, TestApp.push.send(push("0", "DEV-ALARM-1", "Front door", "Someone is at the door", picture(), "alarm")));
        Notification n = awaitNotification(8000);
        assertNotNull(n);
        assertEquals("Front door", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Someone is at the door", n.extras.getString(Notification.EXTRA_TEXT));
        // A non-null big content view is how a loaded picture shows.
        assertNotNull("the picture's large view", n.bigContentView);
        // The app's registration with the server carries its package name as bundle_id.
        assertTrue(TestApp.push.registrations().get(0).contains("\"bundle_id\":\"com.tallario.smartlock\""));

        // A picture that can't be loaded: after the tries the notification comes without it.
        String missing = Base64.getEncoder().encodeToString("file:///nowhere/snap.png".getBytes());
        TestApp.push.send(push("0", "DEV-ALARM-4", "Back door", "Motion at the back", missing, "alarm"));
        // The 12 second wait leaves room for the app's retries before it posts without a big view.
        assertTrue(TestApp.waitFor(() -> notifications().stream()
                .anyMatch(x -> "Motion at the back".equals(x.extras.getString(Notification.EXTRA_TEXT)) && x.bigContentView == null), 12000));
    }

    @Test
    public void callAndTransferRingAndNotify() throws Exception {
        loginWithChannel();
        leaveApp();
        List<Intent> starts = watchStarts();
        TestApp.push.send(push("1", "DEV-CALL-1", "Gate", "Call from the gate", "", "call"));
        // A type "1" call starts CallRingingActivity even with the app in the background.
        Intent ring = started(starts, CallRingingActivity.class, 5000);
        assertNotNull(ring);
        assertEquals("DEV-CALL-1", ((PushInfo) ring.getSerializableExtra("pushInfo")).getUid());
        // The call also sets isPushInfoIn in the PageDataConfig preferences; the default false
        // makes the assert fail if it was never written.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("PageDataConfig", 0).getBoolean("isPushInfoIn", false));
        Notification call = awaitNotification(5000);
        // Call notifications go to a channel named after the package plus _call.
        assertEquals(RuntimeEnvironment.getApplication().getPackageName() + "_call", call.getChannelId());

        // In a type "100" transfer push, other holds the transfer token, a comma, then the
        // picture, here tk9 followed by the Base64 URL.
        TestApp.push.send(push("100", "DEV-CALL-2", "Gate 2", "Call passed on", "tk9," + picture(), "call"));
        // The transfer adds a second notification, and its picture loads.
        assertTrue(TestApp.waitFor(() -> notifications().size() == 2 && notifications().get(1).bigContentView != null, 8000));
        // Removing the first ring keeps started from returning it before the transfer's ring
        // arrives.
        starts.remove(ring);
        PushInfo transfer = (PushInfo) started(starts, CallRingingActivity.class, 5000).getSerializableExtra("pushInfo");
        assertEquals("tk9", transfer.getTransfer_token());
    }

    @Test
    public void friendPushesShowTheDialogInFrontAndANotificationBehind() throws Exception {
        loginWithChannel();
        leaveApp();
        // Android creates the manifest's lifecycle provider at start; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        // An open MainActivity brings the app to the foreground, where a friend push opens a
        // dialog instead of a notification.
        Robolectric.buildActivity(MainActivity.class).setup();
        List<Intent> starts = watchStarts();
        // For friend pushes, other becomes the title and alert the text; name and message are left
        // empty.
        TestApp.push.send(push("200", "DEV-SHARE-1", "", "", "Invitation", "Ann shares her door with you"));
        Intent dialog = started(starts, FriendsDialogActivity.class, 5000);
        assertNotNull(dialog);
        assertEquals("Ann shares her door with you", ((PushInfo) dialog.getSerializableExtra("pushInfo")).getAlert());
        // In the foreground, the invitation posts no notification at all.
        assertTrue(notifications().isEmpty());

        // Back in the background, the type "201" push turns into a notification with no picture
        // view.
        leaveApp();
        TestApp.push.send(push("201", "DEV-SHARE-2", "", "", "Refused", "Bob turned the invitation down"));
        Notification n = awaitNotification(5000);
        assertEquals("Refused", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Bob turned the invitation down", n.extras.getString(Notification.EXTRA_TEXT));
        assertNull(n.bigContentView);
        leaveApp(); // the main screen stays open: later tests start from the background again
    }

    @Test
    public void offlinePushNotifiesAndTellsTheDeviceList() throws Exception {
        loginWithChannel();
        leaveApp();
        TestApp.push.send(push("20", "DEV-OFF-1", "Back door", "The device went offline", "", "offline"));
        Notification n = awaitNotification(5000);
        assertEquals("The device went offline", n.extras.getString(Notification.EXTRA_TEXT));
        // Besides the notification, an offline push (type "20") broadcasts ACTION_DEVICE_OFFLINE.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "com.tallario.smartlock.api.ACTION_DEVICE_OFFLINE".equals(i.getAction())));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // Its tap opens MainActivity without an entrance extra.
        assertFalse(tap.hasExtra("entrance"));
    }

    @Test
    public void onATvAPushPopsUpAndItsTapOpensTheApp() throws Exception {
        loginWithChannel();
        leaveApp();
        // Declaring the leanback feature makes the device a TV, where pushes pop up as
        // NotifyDialogActivity instead of notifications.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        List<Intent> starts = watchStarts();
        TestApp.push.send(push("4", "DEV-BAT-1", "Garage", "Battery low", picture(), "Replace the battery"));
        Intent popup = started(starts, NotifyDialogActivity.class, 5000);
        assertNotNull(popup);
        assertTrue(notifications().isEmpty());

        NotifyDialogActivity dialog = Robolectric.buildActivity(NotifyDialogActivity.class, popup).setup().get();
        // The pop-up shows the push's name as its title and its alert as its content.
        assertEquals("Battery low", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        assertEquals("Replace the battery", ((TextView) dialog.findViewById(R.id.content)).getText().toString());
        ImageView picture = dialog.findViewById(R.id.picture);
        // Advancing the main looper by 2 seconds runs delayed posts before the wait of up to 6
        // seconds for the picture.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue("the picture loads", TestApp.waitFor(() -> picture.getDrawable() != null, 6000));
        // Earlier broadcasts stay recorded, so the count before the tap is the baseline and the
        // tap must add exactly one.
        long accepts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "com.tallario.smartlock.api.ACTION_DIALOG_ACCEPT".equals(i.getAction())).count();
        dialog.findViewById(R.id.ll_notify).performClick();
        assertEquals(accepts + 1, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "com.tallario.smartlock.api.ACTION_DIALOG_ACCEPT".equals(i.getAction())).count());
        Intent main = shadowOf(dialog).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The tap opens MainActivity with entrance 1 and the push's uid.
        assertEquals(1, main.getIntExtra("entrance", 0));
        assertEquals("DEV-BAT-1", main.getStringExtra("uid"));
        assertTrue(dialog.isFinishing());
        // The default true makes this assert fail unless the tap wrote false.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("PageDataConfig", 0).getBoolean("isPushInfoEnterNotify", true));

        // Opened again without a push behind it (the flag is back to false): straight to the app, no pop-up.
        NotifyDialogActivity again = Robolectric.buildActivity(NotifyDialogActivity.class, popup).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
        // The activity finished before setting any layout, so the title view is absent.
        assertNull(again.findViewById(R.id.title));
    }

    @Test
    public void pushesWithoutLoginOrUnreadableAreDroppedAndTheChannelLives() throws Exception {
        // The name is kept so the same user can log in again later.
        String user = loginWithChannel();
        leaveApp();
        // Unparseable text goes first; the later pushes show the connection survives it.
        TestApp.push.send("not a push");
        // Without login info, the next alarm must post nothing within 2 seconds.
        App.getInstance().clearLoginInfo();
        TestApp.push.send(push("0", "DEV-ALARM-2", "Hall", "Motion", "", "alarm"));
        assertNull(awaitNotification(2000));
        // Logging back in without reopening the channel is enough for the next alarm to be
        // notified, so the connection stays open across the logout.
        TestApp.seedLogin(user, "pw123456");
        TestApp.push.send(push("0", "DEV-ALARM-3", "Hall", "Motion again", "", "alarm"));
        assertEquals("Motion again", awaitNotification(5000).extras.getString(Notification.EXTRA_TEXT));
    }
}

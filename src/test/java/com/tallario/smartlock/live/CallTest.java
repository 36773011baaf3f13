package com.tallario.smartlock.live;

import static com.tallario.smartlock.live.Live.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.renvovio.libpush.api.PushInfo;
import com.tallario.smartlock.App;
import com.tallario.smartlock.R;
import com.tallario.smartlock.TestApp;
import com.tallario.smartlock.api.PushInfoManager;
import com.tallario.smartlock.view.CallRingingActivity;
import com.tallario.smartlock.view.LiveViewActivity;
import com.tallario.smartlock.view.TransferActivity;
import com.tallario.standin.device.StandInDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Base64;

/** Calls from the door: ringing, answering into the live view, declining, missing, handing the call on. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
    /**
     * Runs after every test: closeAll pauses, stops and destroys each recorded screen, newest
     * first, so no session or player outlives its test.
     */
    @After
    public void leave() {
        closeAll();
    }

    /** The app is open on the device list when the door's call push arrives. */
    private static CallRingingActivity ring(String uid, String device, String info) {
        // main builds GuideActivity from a launcher intent and then MainActivity, so the push
        // finds the app in the foreground.
        main();
        PushInfo call = new PushInfo(uid, device, PushInfo.TYPE_CALL, "", "Visitor at the door", "", "g-" + uid,
                TestApp.cloud.baseUrl() + "v1/api/user/avatar/0", "", "Door " + uid, Base64.getEncoder().encodeToString(info.getBytes()));
        // Handled as a received push, which must start CallRingingActivity, as the next lines
        // check.
        PushInfoManager.handlerPushInfo(App.getInstance(), call, PushInfoManager.TYPE_PUSH_RECEIVED);
        // copied at once: the push's notification, 2 s later, reuses (changes) the Intent object that started the call screen
        Intent sent = new Intent(shadowOf(App.getInstance()).getNextStartedActivity());
        assertEquals(CallRingingActivity.class.getName(), sent.getComponent().getClassName());
        // build records the controller, which lets controller(c) find this screen later for
        // newIntent.
        return build(sent);
    }

    /** Drags the answer (+1) or decline (-1) button across the screen. */
    private static void swipe(View v, int direction) {
        // Direction scales 90% of the screen width: +1 drags right to answer, -1 drags left to
        // decline. For example, 1080 px gives +972 or -972.
        float w = v.getResources().getDisplayMetrics().widthPixels * 0.9f * direction;
        // All three events share down time t and are 50 ms apart, so the view receives one
        // down-move-up gesture.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, w, 0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, w, 0, 0));
    }

    private static boolean vibrating() {
        // Robolectric's shadow Vibrator only records whether vibrate was called and not cancelled.
        return shadowOf((Vibrator) App.getInstance().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }

    @Test
    public void answerCallIntoLiveView() throws Exception {
        StandInDevice.Dev dev = own("call_ans", "CALLANS1", "2");
        CallRingingActivity c = ring("CALLANS1", "2", "{\"orientation\":0}");
        assertEquals("CALLANS1", text(c, R.id.tv_uid));
        // Vibration starts after the screen is set up, so it is waited for while until runs the
        // looper.
        assertTrue(until(CallTest::vibrating));
        swipe(c.findViewById(R.id.iv_answer), 1);
        // Answering finishes the ringing screen and stops the vibrator before the live view built
        // from its Intent is checked.
        assertTrue(c.isFinishing());
        assertFalse(vibrating());
        LiveViewActivity a = next(LiveViewActivity.class);
        assertEquals("Door CALLANS1", text(a, R.id.tv_title));
        assertTrue(until(() -> playing(a)));
        assertTrue(dev.commands.contains(20));
        // The default true makes the check fail if the key was never written, so answering must
        // have stored false.
        assertFalse(c.getSharedPreferences("PageDataConfig", Context.MODE_PRIVATE).getBoolean("isPushInfoIn", true));
    }

    @Test
    public void declineOrMissCall() throws Exception {
        own("call_miss", "CALLMIS1", "2");
        CallRingingActivity c = ring("CALLMIS1", "2", "{\"orientation\":0}");
        swipe(c.findViewById(R.id.iv_decline), -1);
        assertTrue(c.isFinishing());
        assertFalse(c.getSharedPreferences("PageDataConfig", Context.MODE_PRIVATE).getBoolean("isPushInfoIn", true));
        NotificationManager nm = (NotificationManager) App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        // Declining must not post anything under notification id 10, where the missed call appears
        // below.
        assertNull(shadowOf(nm).getNotification(10));
        // unanswered for 30 s: the ringing stops with a missed-call notification
        CallRingingActivity missed = ring("CALLMIS1", "2", "{\"orientation\":0}");
        assertTrue(until(CallTest::vibrating));
        // Moves the looper clock 31 s at once, just past the 30 s ring time, so the screen's timer
        // fires without waiting.
        later(31000);
        assertTrue(missed.isFinishing());
        assertFalse(vibrating());
        assertEquals(str(R.string.NotificationAction_CallCancel),
                shadowOf(shadowOf(nm).getNotification(10)).getContentText().toString());
    }

    @Test
    public void aSecondCallWhileRingingLeavesNoWakeLockHeld() throws Exception {
        own("call_twice", "CALLTWO1", "2");
        CallRingingActivity c = ring("CALLTWO1", "2", "{\"orientation\":0}");
        // Taken from the ringing screen's setup; it must be held before the second call arrives.
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        assertTrue(first.isHeld());
        // Replays a copy of the call Intent into the running screen through onNewIntent; the copy
        // leaves c's own Intent as it was.
        controller(c).newIntent(new Intent(c.getIntent()));
        // The new call must release the first wake lock.
        assertFalse(first.isHeld());
    }

    @Test
    public void transferCallToFriend() throws Exception {
        StandInDevice.Dev dev = own("call_tr", "CALLTR01", "2");
        LiveViewActivity a = open("CALLTR01");
        // not shared with anybody: nobody to hand the call to
        control(a, R.string.LiveViewLanguage21).performClick();
        assertTrue(toast(str(R.string.TransferViewLanguage6)));
        TestApp.cloud.addUser("call_tr_fr", "password1");
        TestApp.cloud.befriend("call_tr", "call_tr_fr", true);
        TestApp.cloud.share("call_tr", "call_tr_fr", "CALLTR01", "Video_intercom");
        control(a, R.string.LiveViewLanguage21).performClick();
        // A one-element array lets the lambda keep the request it found for receiveResult below.
        ShadowActivity.IntentForResult[] asked = new ShadowActivity.IntentForResult[1];
        // Polls the live view's own started list and skips entries with request code -1, so only a
        // start-for-result counts.
        assertTrue(until(() -> (asked[0] = shadowOf(a).getNextStartedActivityForResult()) != null && asked[0].requestCode != -1));
        TransferActivity t = next(TransferActivity.class);
        ListView friends = t.findViewById(R.id.lv_friends);
        // The friend list loads asynchronously; the single shared friend must appear.
        assertTrue(until(() -> friends.getCount() == 1));
        friends.performItemClick(friends.getAdapter().getView(0, null, friends), 0, 0);
        assertTrue(until(t::isFinishing));
        long friendId = TestApp.cloud.user("call_tr_fr").getId();
        assertTrue(TestApp.cloud.calls().contains("transfer CALLTR01 " + friendId));
        // back in the live view: the device is told and the call screen closes
        shadowOf(a).receiveResult(asked[0].intent, shadowOf(t).getResultCode(), null);
        // receiveResult delivers the transfer screen's result code to the live view as the result
        // of the captured request.
        assertTrue(until(() -> dev.transfers == 1));
        assertTrue(a.isFinishing());
    }

    @Test
    public void switchCameraBeforeItsListArrives() throws Exception {
        StandInDevice.Dev dev = own("call_cam", "CALLCAM1", "7");
        // Offline, the device never answers with its camera list, so only the call's info names a
        // camera.
        dev.online = false;
        // The "device" value is itself a JSON string, escaped twice: camera "Porch" with id 3.
        CallRingingActivity c = ring("CALLCAM1", "7", "{\"orientation\":0,\"device\":\"{\\\"name\\\":\\\"Porch\\\",\\\"id\\\":3}\"}");
        swipe(c.findViewById(R.id.iv_answer), 1);
        LiveViewActivity a = next(LiveViewActivity.class);
        // the call named one camera of the device; it is picked before the device answers
        a.findViewById(R.id.tv_device).performClick();
        popupItem(0);
        assertEquals("Porch", text(a, R.id.tv_device));
        long id = TestApp.cloud.user("call_cam").getId();
        // The chosen camera is stored under "<user id>-<uid>"; the default -1 makes a missing key
        // fail.
        assertEquals(3, a.getSharedPreferences("PageDataConfig", Context.MODE_PRIVATE).getInt(id + "-CALLCAM1", -1));
    }
}

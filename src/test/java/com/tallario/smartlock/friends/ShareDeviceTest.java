/*
 * Tests sharing an owned device with friends as a new share group, from the device card or from a
 * friend's row in the friends tab. mainWithDevice sets up the owner, two mutual friends and a
 * device in the test cloud, runs any extra setup, starts the app and waits for the card. Each test
 * walks the setting screen and its time and permission screens, handing each result back through
 * Screens.back, then checks the toast and the group the cloud stored. pick is also used by
 * MySharesTest.
 */
package com.tallario.smartlock.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.recyclerview.widget.RecyclerView;

import com.tallario.smartlock.MainActivity;
import com.tallario.smartlock.R;
import com.tallario.smartlock.TestApp;
import com.tallario.smartlock.model.ShareGroupVo;
import com.tallario.smartlock.view.SharePermissionsActivity;
import com.tallario.smartlock.view.ShareTimeActivity;
import com.tallario.smartlock.view.ShareToFriendActivity;
import com.tallario.smartlock.view.ShareToFriendSettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** Sharing an own device with friends as a new group: friends, time window, permissions. */
@RunWith(RobolectricTestRunner.class)
public class ShareDeviceTest {
    private final String me = Screens.unique("sm"), pal = Screens.unique("sp"), pal2 = Screens.unique("sq");
    /**
     * Device ids share the prefix and differ per test through Screens.unique.
     */
    private final String uid = "TL13" + Screens.unique("D");

    /** The main screen of a user with a device and two friends, and what more was set up, its device list loaded. */
    private MainActivity mainWithDevice(Runnable more) {
        TestApp.cloud.addUser(me, "pw123456");
        for (String u : new String[]{pal, pal2}) {
            TestApp.cloud.addUser(u, "pw123456");
            TestApp.cloud.befriend(u, me, true);
        }
        TestApp.cloud.addDevice(me, uid, "1", "Front door");
        // more runs before the app starts, so whatever it adds to the cloud is already there when
        // the device list loads.
        more.run();
        MainActivity main = Screens.startMain(me);
        RecyclerView rv = main.findViewById(R.id.rv_device);
        // Waits for the first card to be Front door, since the tests below share from card 0.
        assertTrue(TestApp.waitFor(() -> rv.getChildCount() > 0
                && "Front door".equals(((TextView) rv.getChildAt(0).findViewById(R.id.tv_name)).getText().toString()), 8000));
        return main;
    }

    /** Sets a time in the picker dialog of the share time screen. */
    static void pick(ShareTimeActivity time, int row, int hour, int minute) {
        // The row opens a dialog with a TimePicker; the hour and minute are set there, then
        // confirmed.
        time.findViewById(row).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        TimePicker tp = d.findViewById(R.id.tp_timing);
        tp.setHour(hour);
        tp.setMinute(minute);
        d.findViewById(R.id.btn_confirm).performClick();
    }

    @Test
    public void deviceCardSharesToCheckedFriendsWithTimeAndPermissions() {
        MainActivity main = mainWithDevice(() -> { });
        ((RecyclerView) main.findViewById(R.id.rv_device)).getChildAt(0).findViewById(R.id.iv_share).performClick();
        ShareToFriendSettingActivity setting = Screens.open(main, ShareToFriendSettingActivity.class);
        View root = setting.getWindow().getDecorView();
        assertEquals("Front door", ((TextView) setting.findViewById(R.id.tv_title)).getText().toString());
        assertTrue(Screens.rows(root, R.id.lv_friends, 2));
        // Confirming with no friend checked is refused with a toast.
        setting.findViewById(R.id.tv_confirm).performClick();
        assertEquals("Please select at least one friend", ShadowToast.getTextOfLatestToast());
        ((View) Screens.row(root, R.id.lv_friends, 1, R.id.cb_share).getParent()).performClick();
        // The click went to the checkbox's parent row, which toggles the box.
        assertTrue(((CheckBox) Screens.row(root, R.id.lv_friends, 1, R.id.cb_share)).isChecked());

        setting.findViewById(R.id.lt_share_time).performClick();
        ShareTimeActivity time = Screens.open(setting, ShareTimeActivity.class);
        // An end before the start is taken as the next day: 22:00 to 06:30 shows the next-day tip
        // and the summary, and is stored as minutes 1320 and 390.
        pick(time, R.id.lt_start_time, 22, 0);
        pick(time, R.id.lt_end_time, 6, 30);
        assertEquals(View.VISIBLE, time.findViewById(R.id.tv_tip_next_day).getVisibility());
        time.findViewById(R.id.tv_confirm).performClick();
        Screens.back(setting, time);
        assertEquals("22:00 - 06:30(next day)", ((TextView) setting.findViewById(R.id.tv_share_time)).getText().toString());

        setting.findViewById(R.id.lt_share_permissions).performClick();
        SharePermissionsActivity rights = Screens.open(setting, SharePermissionsActivity.class);
        assertTrue(Screens.rows(rights.getWindow().getDecorView(), R.id.lv_rights, 4));
        // All four permissions start selected; row 3 toggles Alarm_push, so clicking it leaves
        // three, each label followed by a space in the summary.
        Screens.row(rights.getWindow().getDecorView(), R.id.lv_rights, 3, R.id.tv_permission).performClick();
        rights.findViewById(R.id.tv_confirm).performClick();
        Screens.back(setting, rights);
        assertEquals("Live view Playback Video intercom ", ((TextView) setting.findViewById(R.id.tv_share_rights)).getText().toString());

        setting.findViewById(R.id.tv_confirm).performClick();
        assertTrue(TestApp.waitFor(() -> "Shared".equals(ShadowToast.getTextOfLatestToast()), 8000));
        // On success the setting screen closes.
        assertTrue(setting.isFinishing());
        List<ShareGroupVo> groups = TestApp.cloud.groups(me);
        assertEquals(1, groups.size());
        ShareGroupVo g = groups.get(0);
        // The new group is named after the one chosen friend.
        assertEquals(pal2, g.getGroupName());
        assertEquals(uid, g.getUid());
        assertEquals(Arrays.asList(TestApp.cloud.user(pal2).getId()), g.getFriendId());
        assertEquals(22 * 60, g.getStartTime());
        assertEquals(6 * 60 + 30, g.getEndTime());
        assertEquals(Arrays.asList("See_video", "Replay_theater", "Video_intercom"), g.getPermissions());
    }

    @Test
    public void shareStartedFromAFriendPreselectsThatFriend() {
        MainActivity main = mainWithDevice(() -> { });
        main.findViewById(R.id.lt_friends).performClick();
        View tab = main.getWindow().getDecorView();
        assertTrue(Screens.rows(tab, R.id.lv_friends, 2));
        assertEquals(pal2, ((TextView) Screens.row(tab, R.id.lv_friends, 1, R.id.tv_name)).getText().toString());
        // pal2's share button opens a device picker; choosing the only device opens the setting
        // screen with pal2 already checked.
        Screens.row(tab, R.id.lv_friends, 1, R.id.btn_share).performClick();
        ShareToFriendActivity pick = Screens.open(main, ShareToFriendActivity.class);
        ListView devices = pick.findViewById(R.id.lv_devices);
        assertTrue(Screens.rows(pick.getWindow().getDecorView(), R.id.lv_devices, 1));
        devices.performItemClick(devices.getChildAt(0), 0, 0);
        ShareToFriendSettingActivity setting = Screens.open(pick, ShareToFriendSettingActivity.class);
        View root = setting.getWindow().getDecorView();
        assertTrue(Screens.rows(root, R.id.lv_friends, 2));
        assertEquals(pal2, ((TextView) Screens.row(root, R.id.lv_friends, 1, R.id.tv_nickname)).getText().toString());
        assertTrue(((CheckBox) Screens.row(root, R.id.lv_friends, 1, R.id.cb_share)).isChecked());
        assertTrue(!((CheckBox) Screens.row(root, R.id.lv_friends, 0, R.id.cb_share)).isChecked());
        // Confirming with the defaults shares with all four permissions; the setting screen's
        // result goes back to the picker, which then closes too.
        setting.findViewById(R.id.tv_confirm).performClick();
        Screens.back(pick, setting);
        assertTrue(pick.isFinishing());
        ShareGroupVo g = TestApp.cloud.groups(me).get(0);
        assertEquals(Arrays.asList(TestApp.cloud.user(pal2).getId()), g.getFriendId());
        assertEquals(Arrays.asList("See_video", "Replay_theater", "Video_intercom", "Alarm_push"), g.getPermissions());
    }

    @Test
    public void aGroupNameInUseIsRefused() {
        MainActivity main = mainWithDevice(() -> {
            // Before start, a second device is shared with pal through the cloud directly, in a
            // group named after pal. The Runnable cannot throw checked exceptions, so an
            // IOException becomes an AssertionError.
            TestApp.cloud.addDevice(me, uid + "B", "1", "Back door");
            try {
                assertEquals(200, Screens.asUser(me, "POST", "v1/api/device/app/share", "{\"duid\":\"" + uid + "B\",\"suids\":["
                        + TestApp.cloud.user(pal).getId() + "],\"group_name\":\"" + pal + "\",\"starttime\":0,\"endtime\":0,\"status\":1}"));
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        });
        ((RecyclerView) main.findViewById(R.id.rv_device)).getChildAt(0).findViewById(R.id.iv_share).performClick();
        ShareToFriendSettingActivity setting = Screens.open(main, ShareToFriendSettingActivity.class);
        View root = setting.getWindow().getDecorView();
        assertTrue(Screens.rows(root, R.id.lv_friends, 2));
        ((View) Screens.row(root, R.id.lv_friends, 0, R.id.cb_share).getParent()).performClick();
        // Row 0 is pal, so the new group would be named after pal as in the first test, a name the
        // other device's group already holds.
        setting.findViewById(R.id.tv_confirm).performClick();
        // The cloud refuses the name, so the screen stays open and the cloud still has only the
        // Back door group.
        assertTrue(TestApp.waitFor(() -> "Could not share".equals(ShadowToast.getTextOfLatestToast()), 8000));
        assertTrue(!setting.isFinishing());
        assertEquals(1, TestApp.cloud.groups(me).size());
        assertEquals(uid + "B", TestApp.cloud.groups(me).get(0).getUid());
    }
}

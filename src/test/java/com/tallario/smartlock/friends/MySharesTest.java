/*
 * Tests the owner's side of sharing, from My share groups, and the receiver's side, from the
 * settings of a device another user shares. devices sets up the owner, two friends, a device and
 * one share group per friend in the test cloud, starts the app and returns the device card;
 * sharedWithMe sets up the reverse and opens that device's settings. Screens moves between
 * screens: open builds the screen an activity started, back returns a finished screen's result to
 * its caller. Results are checked against the app's views and toasts and against the groups read
 * back from the cloud.
 */
package com.tallario.smartlock.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tallario.smartlock.App;
import com.tallario.smartlock.MainActivity;
import com.tallario.smartlock.R;
import com.tallario.smartlock.TestApp;
import com.tallario.smartlock.model.ShareGroupVo;
import com.tallario.smartlock.view.MyShareActivity;
import com.tallario.smartlock.view.RenameShareDeviceActivity;
import com.tallario.smartlock.view.ShareDeviceSettingActivity;
import com.tallario.smartlock.view.SharePermissionsActivity;
import com.tallario.smartlock.view.ShareTimeActivity;
import com.tallario.smartlock.view.ShareToFriendSettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** My share groups (list, rename, delete, edit friends, time and permissions) and a device that a friend shares with me (rename, leave). */
@RunWith(RobolectricTestRunner.class)
public class MySharesTest {
    /**
     * Unique names keep these accounts and the device id apart from those of other tests in the
     * shared cloud.
     */
    private final String me = Screens.unique("mm"), pal = Screens.unique("mp"), pal2 = Screens.unique("mq");
    private final String uid = "TL13" + Screens.unique("G");
    /**
     * Set by devices and sharedWithMe so tests can reach the device list afterwards.
     */
    private MainActivity main;

    /** I own a device shared in one group per given friend, with these permissions; pal and pal2 are friends. */
    private View devices(String per, String... groups) {
        for (String u : new String[]{me, pal, pal2}) TestApp.cloud.addUser(u, "pw123456");
        TestApp.cloud.befriend(pal, me, true);
        TestApp.cloud.befriend(pal2, me, true);
        TestApp.cloud.addDevice(me, uid, "1", "Front door");
        // per is split at commas into permission names; each friend gets its own group, so two
        // names give two groups.
        for (String friend : groups) TestApp.cloud.share(me, friend, uid, per.split(","));
        main = Screens.startMain(me);
        RecyclerView rv = main.findViewById(R.id.rv_device);
        // The test waits, up to 8 seconds, until the list holds its one card.
        assertTrue(TestApp.waitFor(() -> rv.getChildCount() == 1, 8000));
        return rv.getChildAt(0);
    }

    private static void tap(View row) {
        // Sends a down and, 50 ms later, an up event at (10, 10) to the view, so what the row does
        // on a touch runs as for a tap.
        long t = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    private static String name(View root, int i) {
        return ((TextView) Screens.row(root, R.id.lv_share, i, R.id.tv_name)).getText().toString();
    }

    private static void renameTo(View root, int i, String name) {
        // Does not wait: callers check the toast, since the cloud's answer may arrive later.
        Screens.row(root, R.id.lv_share, i, R.id.btn_edit).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.et_group_name)).setText(name);
        d.findViewById(R.id.btn_confirm).performClick();
    }

    @Test
    public void groupsAreListedRenamedAndDeleted() {
        devices("See_video", pal, pal2);
        // The cloud's own groups, read before the app shows them; row 1 of the list is expected to
        // match index 1 here.
        List<ShareGroupVo> seeded = TestApp.cloud.groups(me);
        main.findViewById(R.id.lt_mine).performClick();
        main.findViewById(R.id.lt_share).performClick();
        MyShareActivity shares = Screens.open(main, MyShareActivity.class);
        View root = shares.getWindow().getDecorView();
        assertTrue(Screens.rows(root, R.id.lv_share, 2));
        assertEquals(seeded.get(1).getGroupName(), name(root, 1));

        // A name of only spaces counts as empty and is refused with a toast.
        renameTo(root, 0, "  ");
        assertEquals("Enter a group name", ShadowToast.getTextOfLatestToast());
        // Renaming row 0 to row 1's name is refused by the cloud, so this toast is waited for.
        renameTo(root, 0, seeded.get(1).getGroupName());
        assertTrue(TestApp.waitFor(() -> "A group with this name already exists".equals(ShadowToast.getTextOfLatestToast()), 5000));
        renameTo(root, 0, "Family");
        assertTrue(TestApp.waitFor(() -> "Renamed".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertTrue(TestApp.waitFor(() -> Screens.rows(root, R.id.lv_share, 2) && name(root, 0).equals("Family"), 5000));

        // Deleting asks for confirmation in a dialog; after confirming, the list and the cloud
        // each keep only the renamed group.
        Screens.row(root, R.id.lv_share, 1, R.id.btn_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        assertTrue(Screens.rows(root, R.id.lv_share, 1));
        assertEquals("Family", name(root, 0));
        assertEquals(1, TestApp.cloud.groups(me).size());
        assertEquals("Family", TestApp.cloud.groups(me).get(0).getGroupName());
    }

    @Test
    public void groupIsEditedWithOtherFriendsAndPermissions() {
        View card = devices("See_video,Replay_theater", pal);
        String group = TestApp.cloud.groups(me).get(0).getGroupName();
        card.findViewById(R.id.iv_share).performClick();
        MyShareActivity shares = Screens.open(main, MyShareActivity.class);
        assertTrue(Screens.rows(shares.getWindow().getDecorView(), R.id.lv_share, 1));
        tap(Screens.row(shares.getWindow().getDecorView(), R.id.lv_share, 0, R.id.hsv_group));
        ShareToFriendSettingActivity setting = Screens.open(shares, ShareToFriendSettingActivity.class);
        View root = setting.getWindow().getDecorView();
        assertEquals("Front door", ((TextView) setting.findViewById(R.id.tv_title)).getText().toString());
        // Each permission shows as a label followed by a space, so two permissions give this text
        // with a trailing space.
        assertEquals("Live view Playback ", ((TextView) setting.findViewById(R.id.tv_share_rights)).getText().toString());
        assertTrue(Screens.rows(root, R.id.lv_friends, 2));
        // pal, the group's friend, starts checked at row 0. Clicking a checkbox's parent row
        // toggles it: pal2 is checked, then pal unchecked, so the group ends with pal2 alone.
        assertTrue(((CheckBox) Screens.row(root, R.id.lv_friends, 0, R.id.cb_share)).isChecked());
        ((View) Screens.row(root, R.id.lv_friends, 1, R.id.cb_share).getParent()).performClick();
        ((View) Screens.row(root, R.id.lv_friends, 0, R.id.cb_share).getParent()).performClick();

        setting.findViewById(R.id.lt_share_time).performClick();
        ShareTimeActivity time = Screens.open(setting, ShareTimeActivity.class);
        // Picks 08:00 to 18:00, which the cloud stores as minutes of the day: 480 and 1080.
        ShareDeviceTest.pick(time, R.id.lt_start_time, 8, 0);
        ShareDeviceTest.pick(time, R.id.lt_end_time, 18, 0);
        time.findViewById(R.id.tv_confirm).performClick();
        // Hands the time screen's result to the setting screen, which shows it as a range.
        Screens.back(setting, time);
        assertEquals("08:00 - 18:00", ((TextView) setting.findViewById(R.id.tv_share_time)).getText().toString());

        setting.findViewById(R.id.lt_share_permissions).performClick();
        SharePermissionsActivity rights = Screens.open(setting, SharePermissionsActivity.class);
        assertTrue(Screens.rows(rights.getWindow().getDecorView(), R.id.lv_rights, 4));
        // Row 3 toggles Alarm_push: the group had two permissions, so clicking adds it as the
        // third, as checked below.
        Screens.row(rights.getWindow().getDecorView(), R.id.lv_rights, 3, R.id.tv_permission).performClick();
        rights.findViewById(R.id.tv_confirm).performClick();
        Screens.back(setting, rights);

        setting.findViewById(R.id.tv_confirm).performClick();
        assertTrue(TestApp.waitFor(() -> "Share changed".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // The changed group keeps its name; its friends, time and permissions are replaced.
        ShareGroupVo g = TestApp.cloud.groups(me).get(0);
        assertEquals(group, g.getGroupName());
        assertEquals(Arrays.asList(TestApp.cloud.user(pal2).getId()), g.getFriendId());
        assertEquals(Arrays.asList("See_video", "Replay_theater", "Alarm_push"), g.getPermissions());
        assertEquals(8 * 60, g.getStartTime());
        assertEquals(18 * 60, g.getEndTime());
    }

    /** A device that pal shares with me, its settings opened from my device list. */
    private ShareDeviceSettingActivity sharedWithMe() {
        for (String u : new String[]{me, pal}) TestApp.cloud.addUser(u, "pw123456");
        TestApp.cloud.befriend(pal, me, true);
        TestApp.cloud.addDevice(pal, uid, "1", "Porch");
        // pal owns the device and gives me live view only, through one group.
        TestApp.cloud.share(pal, me, uid, "See_video");
        main = Screens.startMain(me);
        RecyclerView rv = main.findViewById(R.id.rv_device);
        assertTrue(TestApp.waitFor(() -> rv.getChildCount() == 1, 8000));
        rv.getChildAt(0).findViewById(R.id.iv_setting).performClick();
        ShareDeviceSettingActivity setting = Screens.open(main, ShareDeviceSettingActivity.class);
        assertEquals("Porch", ((TextView) setting.findViewById(R.id.tv_name)).getText().toString());
        return setting;
    }

    @Test
    public void deviceSharedWithMeIsRenamedThenLeft() {
        ShareDeviceSettingActivity setting = sharedWithMe();
        RecyclerView rv = main.findViewById(R.id.rv_device);
        setting.findViewById(R.id.lt_device_name).performClick();
        RenameShareDeviceActivity rename = Screens.open(setting, RenameShareDeviceActivity.class);
        ((EditText) rename.findViewById(R.id.et_name)).setText("");
        rename.findViewById(R.id.tv_confirm).performClick();
        assertEquals("The name cannot be empty", ShadowToast.getTextOfLatestToast());
        ((EditText) rename.findViewById(R.id.et_name)).setText("Gate");
        rename.findViewById(R.id.tv_confirm).performClick();
        // The new name is passed back as the rename screen's result, which the setting screen then
        // shows.
        Screens.back(setting, rename);
        assertEquals("Gate", ((TextView) setting.findViewById(R.id.tv_name)).getText().toString());
        // After pausing and resuming the main screen, as when a screen on top closes, the device
        // list shows the new name, which App.devices holds too.
        Screens.main.pause().resume();
        assertTrue(TestApp.waitFor(() -> rv.getChildCount() == 1
                && "Gate".equals(((TextView) rv.getChildAt(0).findViewById(R.id.tv_name)).getText().toString()), 8000));
        assertEquals("Gate", App.devices.get(0).getName());

        // Leaving asks for confirmation; on success the setting screen closes and the card is gone
        // after the next resume.
        setting.findViewById(R.id.lt_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        assertTrue(TestApp.waitFor(() -> "Device deleted".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertTrue(setting.isFinishing());
        Screens.main.pause().resume();
        assertTrue(TestApp.waitFor(() -> rv.getChildCount() == 0, 8000));
    }

    @Test
    public void renameAndLeaveFailOnceTheOwnerEndedTheShare() throws Exception {
        ShareDeviceSettingActivity setting = sharedWithMe();
        // pal ends the share by deleting the group at the cloud directly, with the group name in
        // the path, while my screen is still open.
        assertEquals(200, Screens.asUser(pal, "DELETE", "v1/api/device/delete/group/share/" + TestApp.cloud.groups(pal).get(0).getGroupName(), null));
        setting.findViewById(R.id.lt_device_name).performClick();
        RenameShareDeviceActivity rename = Screens.open(setting, RenameShareDeviceActivity.class);
        ((EditText) rename.findViewById(R.id.et_name)).setText("Gate");
        rename.findViewById(R.id.tv_confirm).performClick();
        // The rename fails at the cloud, and after going back the setting screen still shows
        // Porch.
        assertTrue(TestApp.waitFor(() -> "Could not save the change, please try again".equals(ShadowToast.getTextOfLatestToast()), 5000));
        Screens.back(setting, rename);
        assertEquals("Porch", ((TextView) setting.findViewById(R.id.tv_name)).getText().toString());
        setting.findViewById(R.id.lt_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        // Leaving fails too, and the setting screen stays open.
        assertTrue(TestApp.waitFor(() -> "Could not delete the device".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertTrue(!setting.isFinishing());
    }
}

/*
 * Drives a device's settings screen and each screen its rows start, then checks what the cloud
 * (TestApp.cloud) and the device held by TestApp.device end up storing. Every test puts a freshly
 * named user and one device on the cloud with Devices.add, then opens the settings from the device
 * list with Devices.openSettings, which keeps the screen's controller in Devices.settings. Each
 * follow-on screen is built from the intent the previous one started. Results are handed back with
 * receiveResult, using intents peeked before Devices.next consumes them. Waits poll through
 * TestApp.waitFor, and the settings screen is torn down after each test.
 */
package com.tallario.smartlock.devices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tallario.smartlock.App;
import com.tallario.smartlock.R;
import com.tallario.smartlock.TestApp;
import com.tallario.smartlock.model.MainDeviceInfo;
import com.tallario.smartlock.model.TimeZoneVo;
import com.tallario.smartlock.qrcodeconfig.QrConfigFirstActivity;
import com.tallario.smartlock.view.AlarmSettingActivity;
import com.tallario.smartlock.view.ConfiguringDeviceActivity;
import com.tallario.smartlock.view.DeviceFragment;
import com.tallario.smartlock.view.EvBrightnessActivity;
import com.tallario.smartlock.view.ModeSettingActivity;
import com.tallario.smartlock.view.ModifyNameActivity;
import com.tallario.smartlock.view.SDCardManageActivity;
import com.tallario.smartlock.view.SettingActivity;
import com.tallario.smartlock.view.TimezoneListActivity;
import com.tallario.smartlock.view.TimezoneSettingActivity;
import com.tallario.smartlock.view.UpdateActivity;
import com.tallario.smartlock.widget.CustomSwitchView;
import com.tallario.standin.device.StandInDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** A device's settings screen and the screens its rows open, against the cloud and the stand-in device. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class DeviceSettingsTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own user name, and the
     * device uid is that name plus "D", so no cloud data is shared between tests.
     */
    private final String me = Devices.unique("ds"), uid = me + "D";

    /**
     * Devices.closeSettings pauses, stops and destroys the settings controller and clears the
     * static field, so the next test cannot reach a screen left over from this one.
     */
    @After
    public void leave() {
        Devices.closeSettings();
    }

    /**
     * Reads a TextView's current text; a cast error here means the id names a view of another
     * kind.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Polls for up to 8000 ms until the view shows exactly this text; it returns false on timeout
     * instead of failing, so callers wrap it in assertTrue.
     */
    private static boolean shows(Activity a, int id, String text) {
        return TestApp.waitFor(() -> text.equals(text(a, id)), 8000);
    }

    /** Taps a settings row that first connects to the device, and opens the screen it then starts. */
    private static <T extends Activity> T connectAndOpen(SettingActivity s, int row, Class<T> type) {
        s.findViewById(row).performClick();
        // Devices.next waits up to 8 s for a started intent, which leaves room for the connection
        // the row makes before it starts the screen.
        return Devices.next(s, type);
    }

    /**
     * Only the most recent dialog is searched, so this must run right after the tap that opened
     * the dialog.
     */
    private static void tapInDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    @Test
    public void showsNameWifiFirmwareAndTimeZoneAndRefreshesOnReturn() {
        // With type "4" and standby_mode -1, the SD card and alarm rows are expected to show and
        // the mode and EV brightness rows to stay hidden.
        MainDeviceInfo d = Devices.add(me, uid, "4", "Porch");
        d.setWifi("HomeNet");
        // The time zone is kept in minutes: -210 is -3 h 30 min, which the screen shows as
        // "GMT-03:30".
        d.setTime_zone(-210);
        d.setStandby_mode(-1);
        App.getInstance().saveVersion(uid, "V2.0.1");
        SettingActivity s = Devices.openSettings(me);
        assertEquals("Porch", text(s, R.id.tv_name));
        assertEquals("HomeNet", text(s, R.id.tv_wifi_ssid));
        assertEquals("GMT-03:30", text(s, R.id.tv_timezone));
        assertEquals("V2.0.1", text(s, R.id.tv_device_version));
        assertEquals(View.VISIBLE, s.findViewById(R.id.lt_sd_management).getVisibility());
        assertEquals(View.VISIBLE, s.findViewById(R.id.lt_alarm_setting).getVisibility());
        assertEquals(View.GONE, s.findViewById(R.id.lt_mode).getVisibility());
        assertEquals(View.GONE, s.findViewById(R.id.lt_ev_brightness).getVisibility());
        d.setWifi("Office");
        // Pausing and resuming the settings controller is expected to reload the device, so the
        // Wi-Fi name changed on the cloud record shows up without reopening the screen.
        Devices.settings.pause().resume();
        assertTrue(shows(s, R.id.tv_wifi_ssid, "Office"));
    }

    @Test
    public void renameSavesTheNameAndShowsItHereAndInTheList() {
        Devices.add(me, uid, "1", "Porch");
        SettingActivity s = Devices.openSettings(me);
        s.findViewById(R.id.lt_device_name).performClick();
        // The intent is peeked, not taken, so Devices.next can still consume it and the same
        // intent can be passed to receiveResult afterwards.
        Intent sent = shadowOf(s).peekNextStartedActivity();
        ModifyNameActivity m = Devices.next(s, ModifyNameActivity.class);
        ((EditText) m.findViewById(R.id.et_name)).setText("Side gate");
        m.findViewById(R.id.tv_confirm).performClick();
        // The rename screen finishes only after the cloud accepts the name, so waiting on
        // isFinishing also waits for the request.
        assertTrue(TestApp.waitFor(m::isFinishing, 5000));
        assertEquals("Side gate", TestApp.cloud.device(uid).getName());
        // Robolectric does not send a finished screen's result back by itself, so the rename
        // screen's result code and intent are handed to the settings screen here.
        shadowOf(s).receiveResult(sent, shadowOf(m).getResultCode(), shadowOf(m).getResultIntent());
        assertEquals("Side gate", text(s, R.id.tv_name));
        // The app-wide device list must change too; otherwise the device list would still show the
        // old name.
        assertEquals("Side gate", App.devices.get(0).getName());
    }

    @Test
    public void deleteUnbindsTheDeviceAndClosesTheScreen() {
        Devices.add(me, uid, "1", "Porch");
        SettingActivity s = Devices.openSettings(me);
        s.findViewById(R.id.lt_delete).performClick();
        // The delete row only opens a confirmation dialog; nothing is unbound until its confirm
        // button is tapped.
        tapInDialog(R.id.btn_confirm);
        assertTrue(Devices.toast("Device deleted"));
        assertTrue(s.isFinishing());
        // The static flag tells the device list to reload when it comes back into view.
        assertTrue(DeviceFragment.isDeviceDataChanged);
        // The user's device list is fetched straight from the cloud; "{}" means no device is bound
        // to the user any more.
        assertEquals("{}", Devices.call("GET", "v1/api/user/all/device/list", me, null));
    }

    @Test
    public void wifiRowStartsTheQrSetupForThisDevice() {
        Devices.add(me, uid, "1", "Porch");
        SettingActivity s = Devices.openSettings(me);
        s.findViewById(R.id.lt_wifi_config).performClick();
        // getNextStartedActivity consumes the intent, so no later check in this test can see it
        // again.
        assertEquals(QrConfigFirstActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        // The QR setup reads the device's name and type from static fields on
        // ConfiguringDeviceActivity rather than from the intent, so those fields are what is
        // checked.
        assertEquals("Porch", ConfiguringDeviceActivity.DEVICE_NAME);
        assertEquals("1", ConfiguringDeviceActivity.DEVICE_TYPE);
        assertTrue(s.getSharedPreferences("PageDataConfig", Context.MODE_PRIVATE).getBoolean("isSettingIn", false));
    }

    @Test
    public void standbyModeIsSavedAndToldToTheDeviceAndScreenTimeIsSaved() {
        // The cloud record starts at standby mode 0; choosing cl_long and confirming is expected
        // to store 1.
        Devices.add(me, uid, "1", "Porch").setStandby_mode(0);
        StandInDevice.Dev dev = TestApp.device.add(uid, "V1.0.0", 0);
        SettingActivity s = Devices.openSettings(me);
        s.findViewById(R.id.lt_mode).performClick();
        ModeSettingActivity mode = Devices.next(s, ModeSettingActivity.class);
        mode.findViewById(R.id.cl_long).performClick();
        mode.findViewById(R.id.tv_confirm).performClick();
        assertTrue(Devices.toast("Saved"));
        assertEquals(1, TestApp.cloud.device(uid).getStandby_mode());
        // settingNotices counts the setting notices the device has received; exactly one means the
        // change was sent once.
        assertTrue(TestApp.waitFor(() -> dev.settingNotices == 1, 3000));

        // A device with a screen (standby -2) sets how long it stays on instead.
        TestApp.cloud.device(uid).setStandby_mode(-2);
        Devices.settings.pause().resume();
        // A condition that never holds makes waitFor run for its full 500 ms, which gives the
        // resumed screen time to pick up standby -2 before the row is tapped.
        TestApp.waitFor(() -> false, 500);
        s.findViewById(R.id.lt_mode).performClick();
        ModeSettingActivity screen = Devices.next(s, ModeSettingActivity.class);
        assertTrue(TestApp.waitFor(() -> screen.findViewById(R.id.ll_screen_time_set).getVisibility() == View.VISIBLE, 5000));
        SeekBar sb = screen.findViewById(R.id.sb_time);
        // The bar opens at 25; the test expects position 10 to be saved as a screenon_timeout of
        // 15, which the cloud's screen-light endpoint then returns.
        assertEquals(25, sb.getProgress());
        sb.setProgress(10);
        screen.findViewById(R.id.tv_confirm).performClick();
        assertTrue(TestApp.waitFor(screen::isFinishing, 5000));
        assertEquals("[{\"screenon_timeout\":15}]", Devices.call("GET", "v1/api/device/screen/light?uid=" + uid, me, null));
    }

    @Test
    public void evBrightnessTargetIsSaved() {
        // Minimum 0, maximum 10 and target 5 make the bar open at position 5; the current value 2
        // plays no part in the position.
        MainDeviceInfo d = Devices.add(me, uid, "1", "Porch");
        d.setMinEv(0);
        d.setMaxEv(10);
        d.setCurEv(2);
        d.setTargetEv(5);
        SettingActivity s = Devices.openSettings(me);
        s.findViewById(R.id.lt_ev_brightness).performClick();
        EvBrightnessActivity ev = Devices.next(s, EvBrightnessActivity.class);
        SeekBar sb = ev.findViewById(R.id.sb);
        assertEquals(5, sb.getProgress());
        sb.setProgress(8);
        // setProgress fires no touch events, so the listener's onStopTrackingTouch is called by
        // hand to trigger the save that the next lines check.
        shadowOf(sb).getOnSeekBarChangeListener().onStopTrackingTouch(sb);
        assertTrue(Devices.toast("Saved"));
        assertEquals(8, TestApp.cloud.device(uid).getTargetEv());
        // The target tip ends in a full-width colon followed by the value.
        assertTrue(text(ev, R.id.tv_tip_ev_target).endsWith("：8"));
        // Back to the value the screen opened with: the saved target is now 8, so 5 is sent.
        sb.setProgress(5);
        shadowOf(sb).getOnSeekBarChangeListener().onStopTrackingTouch(sb);
        // No toast is checked this time, so the test polls the cloud record until it holds 5.
        assertTrue(TestApp.waitFor(() -> TestApp.cloud.device(uid).getTargetEv() == 5, 5000));
    }

    @Test
    public void timeZoneChosenFromTheListIsSetOnTheDevice() {
        Devices.add(me, uid, "1", "Porch");
        SettingActivity s = Devices.openSettings(me);
        s.findViewById(R.id.lt_timezone).performClick();
        TimezoneSettingActivity tz = Devices.next(s, TimezoneSettingActivity.class);
        // A device added without a time zone is expected to show GMT+08:00 here.
        assertEquals("GMT+08:00", text(tz, R.id.tv_timezone));
        tz.findViewById(R.id.lt_timezone).performClick();
        // Peeked before Devices.next consumes it, so the list screen's result can be routed back
        // to this same request.
        Intent sent = shadowOf(tz).peekNextStartedActivity();
        TimezoneListActivity list = Devices.next(tz, TimezoneListActivity.class);
        ListView lv = list.findViewById(R.id.lv_timezone);
        int tokyo = 0;
        while (!"Asia/Tokyo".equals(((TimeZoneVo) lv.getAdapter().getItem(tokyo)).getTimZoneId())) tokyo++;
        shadowOf(lv).performItemClick(tokyo);
        shadowOf(tz).receiveResult(sent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        assertTrue(shows(tz, R.id.tv_timezone, "GMT+09:00"));
        // GMT+09:00 is stored as 540 minutes (9 × 60), the same unit as the -210 in the first
        // test.
        assertEquals(540, TestApp.cloud.device(uid).getTime_zone());
        // The settings screen is resumed to check that it also reloads the new zone from the
        // cloud.
        Devices.settings.pause().resume();
        assertTrue(shows(s, R.id.tv_timezone, "GMT+09:00"));
    }

    @Test
    public void firmwareUpdateRunsToTheNewestVersion() {
        Devices.add(me, uid, "1", "Porch");
        StandInDevice.Dev dev = TestApp.device.add(uid, "V1.0.1", 0);
        // The device reports V1.0.1 and will move to V1.2.0, while the notes published for type
        // "1" fill the update info text.
        dev.newestVersion = "V1.2.0";
        TestApp.cloud.publishFirmware("1", "Faster wake-up");
        SettingActivity s = Devices.openSettings(me);
        // Tapping the update row connects to the device first; the update screen starts only after
        // that succeeds.
        UpdateActivity up = connectAndOpen(s, R.id.lt_update, UpdateActivity.class);
        assertTrue(shows(up, R.id.tv_update_info, "Faster wake-up"));
        assertEquals("V1.0.1", text(up, R.id.tv_current_version));
        assertEquals("V1.2.0", text(up, R.id.tv_new_version));
        up.findViewById(R.id.btn_confirm_update).performClick();
        // Completion is seen when the current version shows V1.2.0; the device, the app's saved
        // version and the tip must all agree.
        assertTrue(shows(up, R.id.tv_current_version, "V1.2.0"));
        assertEquals("Update completed", text(up, R.id.tv_tip));
        assertEquals("V1.2.0", dev.version);
        assertEquals("V1.2.0", App.getInstance().getDeviceVersion(uid));
        // Opened again, the device is up to date: the tip says so and there is nothing to tap.
        UpdateActivity again = connectAndOpen(s, R.id.lt_update, UpdateActivity.class);
        assertTrue(shows(again, R.id.tv_new_version, "V1.2.0"));
        assertTrue(again.findViewById(R.id.tv_tip).isShown());
        assertEquals("The firmware is up to date", text(again, R.id.tv_tip));
        assertFalse(again.findViewById(R.id.btn_confirm_update).isShown());
    }

    @Test
    public void alarmLightAndRecordSettingsAreWrittenToTheDevice() {
        Devices.add(me, uid, "1", "Porch");
        StandInDevice.Dev dev = TestApp.device.add(uid, "V1.0.1", 0);
        // The device starts with delay 3, which shows as bar position 2; the test expects position
        // 5 to be written back as delay 6.
        dev.delay = 3;
        dev.recordMode = 3;
        dev.recordTime = 30;
        SettingActivity s = Devices.openSettings(me);
        AlarmSettingActivity a = connectAndOpen(s, R.id.lt_alarm_setting, AlarmSettingActivity.class);
        assertTrue(shows(a, R.id.tv_light_type, "Infrared"));
        assertTrue(shows(a, R.id.tv_rec_time, "30s"));
        SeekBar sb = a.findViewById(R.id.sb_active_sensitivity);
        assertEquals(2, sb.getProgress());
        sb.setProgress(5);
        // Detection off and on again keeps the delay the bar shows.
        CustomSwitchView detection = a.findViewById(R.id.cv_switch);
        // Two flips leave detection on, and the delay must still follow the bar, not a value reset
        // by the switch.
        Devices.flip(detection);
        Devices.flip(detection);
        a.findViewById(R.id.ll_light_set).performClick();
        // The second light option is expected to read "White light" and be written as irInfo {1},
        // replacing Infrared.
        choose(1);
        a.findViewById(R.id.ll_rec_set).performClick();
        // The third record option is expected to set a 60 s record time, while record mode 3 stays
        // as it was.
        choose(2);
        assertEquals("White light", text(a, R.id.tv_light_type));
        a.findViewById(R.id.tv_confirm).performClick();
        assertTrue(Devices.toast("Settings saved"));
        assertEquals(6, dev.delay);
        assertArrayEquals(new byte[]{1}, dev.irInfo);
        assertEquals(60, dev.recordTime);
        assertEquals(3, dev.recordMode);
    }

    @Test
    public void recordRowFlipsTheSwitchAndTheSavedModeOnADeviceWithoutDurations() {
        Devices.add(me, uid, "1", "Porch");
        StandInDevice.Dev dev = TestApp.device.add(uid, "V1.0.1", 0);
        dev.recordMode = 3;
        // With record times unsupported, the record row works as an on/off switch and no duration
        // dialog opens.
        dev.recordTimeSupported = false;
        SettingActivity s = Devices.openSettings(me);
        AlarmSettingActivity a = connectAndOpen(s, R.id.lt_alarm_setting, AlarmSettingActivity.class);
        CustomSwitchView rec = a.findViewById(R.id.sv_rec);
        // The switch settles a change only when drawn, so its state is read through Devices.drawn
        // once it is visible.
        assertTrue(TestApp.waitFor(() -> rec.getVisibility() == View.VISIBLE && Devices.drawn(rec), 5000));
        a.findViewById(R.id.ll_rec_set).performClick();
        // One tap turns recording off as soon as the switch is next drawn.
        assertTrue(TestApp.waitFor(() -> !Devices.drawn(rec), 3000));
        // Two more taps before the switch is drawn again leave it off.
        a.findViewById(R.id.ll_rec_set).performClick();
        a.findViewById(R.id.ll_rec_set).performClick();
        a.findViewById(R.id.tv_confirm).performClick();
        assertTrue(Devices.toast("Settings saved"));
        // Recording left off is saved to the device as record mode 0.
        assertEquals(0, dev.recordMode);
    }

    /**
     * Picks a row of the list in the most recent dialog and checks that the dialog closes on the
     * pick.
     */
    private static void choose(int row) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView rv = dialog.findViewById(R.id.rv);
        // The RecyclerView may not have laid out its rows yet, so the test waits until the view
        // holder exists before clicking it.
        assertTrue(TestApp.waitFor(() -> rv.findViewHolderForAdapterPosition(row) != null, 3000));
        rv.findViewHolderForAdapterPosition(row).itemView.performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void sdCardStatusIsShownAndFormatted() {
        Devices.add(me, uid, "4", "Porch");
        // The device reports a total of 16384 and 4096 available, which the screen shows as
        // "16.00G" and "4.00G", that is, divided by 1024.
        StandInDevice.Dev dev = TestApp.device.add(uid, "V1.0.1", 16384);
        dev.sdAvailable = 4096;
        SettingActivity s = Devices.openSettings(me);
        SDCardManageActivity sd = connectAndOpen(s, R.id.lt_sd_management, SDCardManageActivity.class);
        assertTrue(shows(sd, R.id.tv_status, "Normal"));
        assertEquals("16.00G", text(sd, R.id.tv_all_capacity));
        assertEquals("4.00G", text(sd, R.id.tv_available_capacity));
        sd.findViewById(R.id.tv_format).performClick();
        tapInDialog(R.id.btn_confirm);
        assertTrue(Devices.toast("SD card formatted"));
        // Runs two seconds of delayed main-thread work so the refresh after formatting shows the
        // full 16.00G as available.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(shows(sd, R.id.tv_available_capacity, "16.00G"));
    }

    @Test
    public void unreachableDeviceStaleRowMissingDataEmptyNameAndVersionRules() {
        Devices.add(me, uid, "1", "Porch");
        // The device is registered but not reachable, so any row that connects first is expected
        // to fail with a toast.
        TestApp.device.add(uid, "V1.0.1", 0).online = false;
        SettingActivity s = Devices.openSettings(me);
        s.findViewById(R.id.lt_update).performClick();
        assertTrue(Devices.toast("Could not connect to the device"));
        // Null means the failed connection started no screen.
        assertNull(shadowOf(s).getNextStartedActivity());

        // An empty name is refused before anything is sent.
        s.findViewById(R.id.lt_device_name).performClick();
        ModifyNameActivity m = Devices.next(s, ModifyNameActivity.class);
        ((EditText) m.findViewById(R.id.et_name)).setText("");
        // The screen checks the empty name before anything is sent, so the cloud keeps "Porch".
        m.findViewById(R.id.tv_confirm).performClick();
        assertTrue(Devices.toast("The name cannot be empty"));
        assertEquals("Porch", TestApp.cloud.device(uid).getName());

        // A row whose device left the list, and an update screen without its device, close.
        SettingActivity stale = Robolectric.buildActivity(SettingActivity.class,
                new Intent(s, SettingActivity.class).putExtra("position", 5)).setup().get();
        // The user has only one device, so position 5 points at no device and the screen closes at
        // once.
        assertTrue(stale.isFinishing());
        // An update screen built from an intent with no extras is expected to close and show
        // "Invalid data".
        UpdateActivity bare = Robolectric.buildActivity(UpdateActivity.class, new Intent(s, UpdateActivity.class)).setup().get();
        assertTrue(bare.isFinishing());
        assertTrue(Devices.toast("Invalid data"));

        // Versions: the first "n.n" decides, a second one counts only when the current has one.
        assertTrue(UpdateActivity.isUpdateAble("V1.2.3_4", "V1.3.0"));
        // The first pairs are both 1.2, so the second pair decides: 3.4 against 3.5 is newer.
        assertTrue(UpdateActivity.isUpdateAble("V1.2_3.4", "V1.2_3.5"));
        assertFalse(UpdateActivity.isUpdateAble("V1.3.0", "V1.3.0"));
        // The first pair 1.3 is already above 1.2, so there is no update even though the second
        // pair 3.5 is higher.
        assertFalse(UpdateActivity.isUpdateAble("V1.3_3.4", "V1.2_3.5"));
    }
}

/*
 * Checks two settings against the test cloud: the server-region dialog reached from the login
 * screen, and a device's time zone chosen from the full zone list. The region test changes where
 * the whole app sends its requests. Because of that, it points the app back at the test cloud in a
 * finally block, whatever its asserts do. The time-zone test reads its result back from the device
 * the cloud has stored.
 */
package com.tallario.smartlock.account;

import static com.tallario.smartlock.account.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tallario.smartlock.App;
import com.tallario.smartlock.MainActivity;
import com.tallario.smartlock.R;
import com.tallario.smartlock.TestApp;
import com.tallario.smartlock.api.NetApi;
import com.tallario.smartlock.model.MainDeviceInfo;
import com.tallario.smartlock.model.TimeZoneVo;
import com.tallario.smartlock.utils.Utils;
import com.tallario.smartlock.view.LoginActivity;
import com.tallario.smartlock.view.TimezoneListActivity;
import com.tallario.smartlock.view.TimezoneSettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The server-region dialog and a device's time zone picked from the list. */
@RunWith(RobolectricTestRunner.class)
public class RegionTest {

    @Test
    public void serverRegionDialogSavesTheCheckedRegion() {
        // The dialog is reached from the login screen of a fresh install.
        LoginActivity login = LoginTest.loginScreen();
        String before = App.getInstance().getString("config_local_netapi", "");
        tap(login, R.id.tv_server);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Done with no row tapped closes the dialog and leaves the stored region value as it was.
        dialog.findViewById(R.id.tv_done).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(before, App.getInstance().getString("config_local_netapi", ""));

        tap(login, R.id.tv_server);
        dialog = ShadowDialog.getLatestDialog();
        // Letting 20 ms pass gives the RecyclerView time to lay out its rows before they are
        // counted.
        later(20);
        RecyclerView rows = dialog.findViewById(R.id.rv_list);
        // Three regions are offered, and none shows the selected mark when the dialog opens.
        assertEquals(3, rows.getChildCount());
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            assertEquals(View.INVISIBLE, row.findViewById(R.id.iv_select).getVisibility());
            // The row whose name equals LoginViewLanguage17 is the one chosen; the click goes to
            // its root_view.
            if (str(R.string.LoginViewLanguage17).equals(((TextView) row.findViewById(R.id.item_name)).getText().toString())) {
                row.findViewById(R.id.root_view).performClick();
            }
        }
        dialog.findViewById(R.id.tv_done).performClick();
        try {
            // After Done the chosen region is "eur". Its host is saved Base64-encoded under
            // config_local_netapi, and it is the checked entry at index 1 of the region list.
            assertEquals("eur", NetApi.getServiceSign());
            String stored = Utils.decodeBase64(App.getInstance().getString("config_local_netapi", ""));
            assertTrue(stored, stored.contains(NetApi.getEURNetApi().getNetHost()));
            assertTrue(NetApi.getNetApiList(login).get(1).isChecked());
        } finally {
            // Pointing the app back at the test cloud keeps later tests off the chosen region,
            // even when an assert above fails.
            TestApp.cloud.pointAppAt(App.getInstance());
        }
    }

    @Test
    public void deviceTimeZonePickedFromTheList() {
        TestApp.cloud.addUser("nia.zone", "password1");
        TestApp.cloud.addDevice("nia.zone", "TLZONE001", "TLBELL01", "Door");
        MainActivity main = main("nia.zone");
        // The device reaches the app's cache only after the main screen has loaded the list, so
        // the test polls for it.
        assertTrue(waitFor(() -> App.getDeviceByUid("TLZONE001") != null));
        MainDeviceInfo device = (MainDeviceInfo) App.getDeviceByUid("TLZONE001");
        // The setting screen is opened directly, with the device carried in its intent.
        TimezoneSettingActivity setting = open(TimezoneSettingActivity.class,
                new Intent(main, TimezoneSettingActivity.class).putExtra("device", device)).get();
        assertEquals("GMT+08:00", text(setting, R.id.tv_timezone));
        tap(setting, R.id.lt_timezone);
        TimezoneListActivity list = next(TimezoneListActivity.class);
        ListView zones = list.findViewById(R.id.lv_timezone);
        View first = zones.getAdapter().getView(0, null, zones);
        // The list starts at GMT-11:00. The scan for Asia/Tokyo has no bound, so that zone must be
        // in the list.
        assertEquals("(GMT-11:00) Midway Island", text(first, R.id.tv_display_name));
        int tokyo = 0;
        while (!"Asia/Tokyo".equals(((TimeZoneVo) zones.getAdapter().getItem(tokyo)).getTimZoneId())) tokyo++;
        zones.performItemClick(zones.getAdapter().getView(tokyo, null, zones), tokyo, tokyo);
        // Tapping a zone closes the list, and backWithResult then hands its result to the setting
        // screen, which saves it to the cloud.
        assertTrue(list.isFinishing());
        backWithResult(list, setting);
        assertTrue(toast(R.string.ShareSettingViewLanguage17));
        assertEquals("GMT+09:00", text(setting, R.id.tv_timezone));
        // The cloud keeps the offset in minutes: +09:00 is 9 × 60 = 540.
        assertEquals(540, TestApp.cloud.device("TLZONE001").getTime_zone());
    }
}

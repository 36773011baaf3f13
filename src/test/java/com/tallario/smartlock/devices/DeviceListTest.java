/*
 * Drives the device tab of the main screen against the test cloud. Devices, friendships and shares
 * are set up through the Devices helpers and the cloud's API before the list opens. Cards are read
 * by position: own devices come first in the order added, then the device shared with the user.
 * The tab reacts to broadcasts, so the tests trigger reloads and network changes by sending them,
 * then poll for the effect. The tests that redirect the app's API or change its network status set
 * them back afterwards.
 */
package com.tallario.smartlock.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.tallario.smartlock.App;
import com.tallario.smartlock.MainActivity;
import com.tallario.smartlock.R;
import com.tallario.smartlock.TestApp;
import com.tallario.smartlock.api.NetApi;
import com.tallario.smartlock.model.MainDeviceInfo;
import com.tallario.smartlock.view.DeviceFragment;
import com.tallario.smartlock.view.LiveViewActivity;
import com.tallario.smartlock.view.LoginActivity;
import com.tallario.smartlock.view.NoNetworkActivity;
import com.tallario.smartlock.view.SelectDeviceTypeActivity;
import com.tallario.smartlock.view.SettingActivity;
import com.tallario.smartlock.view.ShareDeviceSettingActivity;
import com.tallario.smartlock.widget.CustomSwitchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Locale;

/** The device tab: own and shared devices with their status, refresh, the setup catalogue, push switches, the cards' buttons, the network bar. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class DeviceListTest {
    /**
     * JUnit builds a new instance for each test, so each test asks for its own pair of user names.
     */
    private final String me = Devices.unique("dl"), friend = Devices.unique("df");

    /** Two own devices (one awake, one asleep) and one a friend shares with me, allowing alarm pushes. */
    private MainActivity openThree() {
        // The first device gets a battery level and a signal strength, and its card then shows
        // both the battery and the Wi-Fi icon.
        MainDeviceInfo awake = Devices.add(me, me + "A", "1", "Front door");
        awake.setBattery(80);
        awake.setRssi(-70);
        // Online type 20 on the second device shows as "Offline" on its card, with the battery
        // icon hidden.
        Devices.add(me, me + "B", "4", "Garage").setOnline_type(20);
        Devices.add(friend, friend + "C", "1", "Friend's gate");
        // The friendship is set up before the share. The share names the user by cloud id and
        // grants only Alarm_push, and the shared card then shows a notification row.
        TestApp.cloud.befriend(friend, me, true);
        Devices.call("POST", "v1/api/device/app/share", friend, "{\"duid\":\"" + friend + "C\",\"group_name\":\"g\",\"suids\":["
                + TestApp.cloud.user(me).getId() + "],\"starttime\":0,\"endtime\":0,\"per\":[\"Alarm_push\"],\"status\":1}");
        return Devices.openList(me, 3);
    }

    /**
     * Reads a TextView on the card at this list position.
     */
    private String text(MainActivity main, int position, int id) {
        return ((TextView) Devices.card(main, position, id)).getText().toString();
    }

    @Test
    public void showsOwnAndSharedDevicesWithStatusRefreshesAndCachesTheSetupCatalogue() {
        MainActivity main = openThree();
        assertEquals("Front door", text(main, 0, R.id.tv_name));
        assertEquals("Online", text(main, 0, R.id.tv_offline));
        assertEquals(View.VISIBLE, Devices.card(main, 0, R.id.battery).getVisibility());
        assertEquals(View.VISIBLE, Devices.card(main, 0, R.id.iv_wifi).getVisibility());
        assertEquals("Offline", text(main, 1, R.id.tv_offline));
        assertEquals(View.INVISIBLE, Devices.card(main, 1, R.id.battery).getVisibility());
        assertEquals("Friend's gate", text(main, 2, R.id.tv_name));
        // The shared card has no share button.
        assertEquals(View.GONE, Devices.card(main, 2, R.id.iv_share).getVisibility());
        assertEquals(View.VISIBLE, Devices.card(main, 2, R.id.lt_notification).getVisibility());
        // With devices present, the empty-list add icon is hidden; the empty-list test checks the
        // opposite.
        assertEquals(View.GONE, main.findViewById(R.id.iv_add_device).getVisibility());
        // The setup catalogue is fetched after the list and kept under the key the list reads.
        Locale l = Locale.getDefault();
        // With an en-US default locale, for example, the key is device_list_all_en_US.
        assertTrue(TestApp.waitFor(() -> !App.getInstance().getSharedPreferences("PageDataConfig", Context.MODE_PRIVATE)
                .getString("device_list_all_" + l.getLanguage() + "_" + l.getCountry(), "").isEmpty(), 5000));

        // Renaming the device in the cloud changes nothing on screen until onRefresh on each
        // DeviceFragment reloads the list.
        TestApp.cloud.device(me + "A").setName("Back door");
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f instanceof DeviceFragment) ((DeviceFragment) f).onRefresh();
        assertTrue(TestApp.waitFor(() -> "Back door".equals(text(main, 0, R.id.tv_name)), 5000));
    }

    @Test
    public void pushSwitchOnACardIsSavedForOwnAndSharedDevices() {
        MainActivity main = openThree();
        // Flipping the own card's switch turns pushes off for that device in the cloud, where push
        // becomes 0.
        Devices.flip((CustomSwitchView) Devices.card(main, 0, R.id.sv_push));
        assertTrue(TestApp.waitFor(() -> TestApp.cloud.device(me + "A").getPush() == 0, 5000));
        Devices.flip((CustomSwitchView) Devices.card(main, 2, R.id.sv_push));
        // For the shared device, the change is read back through the user's full device list,
        // where a "status":0 appears; the share was created with status 1.
        assertTrue(TestApp.waitFor(() -> Devices.call("GET", "v1/api/user/all/device/list", me, null).contains("\"status\":0"), 5000));
    }

    @Test
    public void cardsOpenLiveViewAndSettingsAndAddStartsTheQrSetup() {
        MainActivity main = openThree();
        Devices.card(main, 1, R.id.iv_live).performClick();
        // Card taps start screens straight away, so the intents are taken from the main screen's
        // shadow without waiting.
        Intent live = shadowOf(main).getNextStartedActivity();
        assertEquals(LiveViewActivity.class.getName(), live.getComponent().getClassName());
        // The live view gets the card's list position as an extra, 1 here; the shared device's
        // settings get position 2.
        assertEquals(1, live.getIntExtra("position", -1));
        Devices.card(main, 0, R.id.iv_setting).performClick();
        assertEquals(SettingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // An own device opens SettingActivity, while a shared one opens
        // ShareDeviceSettingActivity.
        Devices.card(main, 2, R.id.iv_setting).performClick();
        Intent shared = shadowOf(main).getNextStartedActivity();
        assertEquals(ShareDeviceSettingActivity.class.getName(), shared.getComponent().getClassName());
        assertEquals(2, shared.getIntExtra("position", -1));

        main.findViewById(R.id.btn_add).performClick();
        assertEquals(SelectDeviceTypeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // isSettingIn is read with a default of true, so false here means the add button wrote it.
        assertFalse(main.getSharedPreferences("PageDataConfig", Context.MODE_PRIVATE).getBoolean("isSettingIn", true));
    }

    @Test
    public void networkBarShowsWhileOfflineAndOpensTheNetworkCheck() {
        MainActivity main = Devices.openList(me, 0);
        View bar = main.findViewById(R.id.ll_net_error);
        assertEquals(View.GONE, bar.getVisibility());
        // The bar shows only after the network status is set off and the state-change broadcast
        // arrives.
        App.getInstance().setNetStatus(false);
        main.sendBroadcast(new Intent("com.tallario.smartlock.api.ACTION_NET_STATE_CHANGE"));
        assertTrue(TestApp.waitFor(() -> bar.getVisibility() == View.VISIBLE, 3000));
        assertEquals("Network unavailable, tap to check", ((TextView) main.findViewById(R.id.tv_net_info)).getText().toString());
        // The "check" extra of a check broadcast replaces the bar's text.
        main.sendBroadcast(new Intent("com.tallario.smartlock.api.ACTION_NET_CHECK_STATE").putExtra("check", "DNS 1/3"));
        // The condition is never true, so this call just lets 200 ms pass while the broadcast is
        // handled.
        TestApp.waitFor(() -> false, 200);
        assertEquals("DNS 1/3", ((TextView) main.findViewById(R.id.tv_net_info)).getText().toString());
        bar.performClick();
        assertEquals(NoNetworkActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Restores the network status for later tests.
        App.getInstance().setNetStatus(true);
    }

    @Test
    public void emptyListFailedLoadExpiredLoginAndTheDeviceLimit() {
        // No devices at all: the answer has no lists, the add icon shows.
        MainActivity main = Devices.openList(me, 0);
        // With no devices at all, the add icon shows.
        assertEquals(View.VISIBLE, main.findViewById(R.id.iv_add_device).getVisibility());

        // The cloud can't be reached: a toast, the spinner stops.
        NetApi saved = NetApi.getNetApi();
        // Nothing listens on port 1 of the loopback address in the test, so the reload fails with
        // a toast; the finally block restores the saved API.
        NetApi.saveCurrentNetApi(main, new NetApi("http://127.0.0.1:1/", saved.getPushHost(), saved.getIotHost(), 0));
        try {
            main.sendBroadcast(new Intent("com.tallario.smartlock.api.ACTION_DEVICE_OFFLINE"));
            assertTrue(Devices.toast("Could not load the device list"));
        } finally {
            NetApi.saveCurrentNetApi(main, saved);
        }

        // A login the cloud no longer knows: back to the login screen.
        main.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString(LoginActivity.HTTP_ACCESS_TOKEN, "gone").commit();
        LoginActivity.getLoginResponseVo();
        // With the token replaced by "gone", the reload ends with the login screen being started;
        // the intent is only peeked at, not taken off the queue.
        main.sendBroadcast(new Intent("com.tallario.smartlock.api.ACTION_DEVICE_OFFLINE"));
        assertTrue(TestApp.waitFor(() -> {
            Intent i = shadowOf(App.getInstance()).peekNextStartedActivity();
            return i != null && LoginActivity.class.getName().equals(i.getComponent().getClassName());
        }, 5000));

        // Twenty own devices: adding another is refused before the setup starts.
        String full = Devices.unique("dm");
        // Twenty own devices for a fresh user; with that many, the add button refuses with the
        // limit toast instead of starting setup.
        for (int i = 0; i < 20; i++) Devices.add(full, full + i, "1", "cam" + i);
        MainActivity many = Devices.openList(full, 20);
        many.findViewById(R.id.btn_add).performClick();
        assertTrue(Devices.toast("The number of devices has reached the limit"));
    }
}

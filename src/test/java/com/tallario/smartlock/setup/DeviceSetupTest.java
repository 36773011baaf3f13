package com.tallario.smartlock.setup;

import static com.tallario.smartlock.setup.Flow.next;
import static com.tallario.smartlock.setup.Flow.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioTrack;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.tallario.smartlock.MainActivity;
import com.tallario.smartlock.R;
import com.tallario.smartlock.TestApp;
import com.tallario.standin.device.StandInDevice;
import com.tallario.smartlock.apconfig.ConfigWiFiActivity;
import com.tallario.smartlock.apconfig.NewWiFiConfigFirstActivity;
import com.tallario.smartlock.apconfig.WiFiAdmin;
import com.tallario.smartlock.bleconfig.BleConfigActivity;
import com.tallario.smartlock.bleconfig.BleDeviceClient;
import com.tallario.smartlock.bleconfig.BleNearbyActivity;
import com.tallario.smartlock.bleconfig.BleScanService;
import com.tallario.smartlock.model.ConfigDeviceVo;
import com.tallario.smartlock.bleconfig.NewBleConfigFirstActivity;
import com.tallario.smartlock.soundconfig.NewSoundConfigFirstActivity;
import com.tallario.smartlock.soundconfig.SoundConfigActivity;
import com.tallario.smartlock.soundconfig.SoundConfigSecondActivity;
import com.tallario.smartlock.soundconfig.SoundConfigThirdActivity;
import com.tallario.smartlock.view.ConfiguringDeviceActivity;
import com.tallario.smartlock.view.SelectDeviceTypeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class DeviceSetupTest {
    /**
     * This is the Robolectric application of the current test, and each test gets a new one.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void phone() {
        // WiFiAdmin keeps the WifiManager of the app it first met; each test has a new app.
        ReflectionHelpers.setStaticField(WiFiAdmin.class, "wiFiAdmin", null);
        // These are the location permissions, location services with both providers, and enabled
        // Wi-Fi that every test starts from; the Bluetooth tests add their own settings in
        // bleConfig.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        app.getSystemService(WifiManager.class).setWifiEnabled(true);
    }

    /** The phone's current Wi-Fi (2.4 GHz). */
    private void wifi(String ssid) {
        // Frequency 2437 keeps the network in the 2.4 GHz band, and setConnectionInfo makes it
        // what WifiManager reports as the current connection.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setFrequency(2437);
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
    }

    /** Taps the row or button that shows the text. */
    private static void tap(Activity a, String text) {
        // find searches the window's views depth-first and returns the first TextView whose
        // characters equal the text.
        View v = find(a.getWindow().getDecorView(), text);
        assertNotNull(text + " not shown", v);
        // A label inside a row often has no listener of its own, so the walk climbs to the nearest
        // ancestor that has one and clicks that.
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    private static View find(View v, String text) {
        // contentEquals compares characters against the CharSequence, so styled text matches as
        // well.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        // The instanceof test sits in the loop condition, so a view that is not a group skips the
        // loop and yields null.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The device list's add button opens the catalogue. */
    private static SelectDeviceTypeActivity catalogue() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // After its list loads the main screen keeps the catalogue; the add button is tapped then.
        assertTrue(until(() -> main.getSharedPreferences("PageDataConfig", 0).getAll().keySet().stream()
                .anyMatch(k -> k.startsWith("device_list_all_")), 5000));
        main.findViewById(R.id.btn_add).performClick();
        return next(main, SelectDeviceTypeActivity.class);
    }

    /** Picks a kind of device from the cloud's catalogue; returns the screen that started its set-up. */
    static ConfiguringDeviceActivity pick(String category, String device) {
        // The category and device labels arrive from the cloud asynchronously, so each tap first
        // waits up to 5 s for its text to show. The returned screen is the one whose next started
        // activity is the set-up's first page.
        SelectDeviceTypeActivity select = catalogue();
        assertTrue(until(() -> find(select.getWindow().getDecorView(), category) != null, 5000));
        tap(select, category);
        ConfiguringDeviceActivity kinds = next(select, ConfiguringDeviceActivity.class);
        assertTrue(until(() -> find(kinds.getWindow().getDecorView(), device) != null, 5000));
        tap(kinds, device);
        return kinds;
    }

    /**
     * setText still runs the field's input filters, which the password test relies on.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void catalogueStartsTheSetUpItsModeNames() {
        TestApp.seedLogin("cat1", "pw123456");
        ConfiguringDeviceActivity kinds = pick("Video doorbells", "Doorbell (hotspot)");
        NewWiFiConfigFirstActivity first = next(kinds, NewWiFiConfigFirstActivity.class);
        // The chosen entry reaches the set-up through static fields of two activities: product
        // TLBELL01 with mode 1, type "1", and the shown name.
        assertEquals("TLBELL01", NewWiFiConfigFirstActivity.product);
        assertEquals(1, NewWiFiConfigFirstActivity.configure_mode);
        assertEquals("1", ConfiguringDeviceActivity.DEVICE_TYPE);
        assertEquals("Doorbell (hotspot)", ConfiguringDeviceActivity.DEVICE_NAME);
        // The guide page loads over https from a path that carries the product code.
        assertTrue(shadowOf((WebView) first.findViewById(R.id.web_view)).getLastLoadedUrl().contains("/network/TLBELL01/"));
        assertTrue(shadowOf((WebView) first.findViewById(R.id.web_view)).getLastLoadedUrl().startsWith("https://"));
        // On the next visit the cloud's list is unchanged: the cached one stays on screen.
        SelectDeviceTypeActivity again = catalogue();
        // A never-true condition just lets a second of looper time pass, giving any reload time to
        // change the screen or show a toast.
        until(() -> false, 1000);
        assertNotNull(find(again.getWindow().getDecorView(), "Video doorbells"));
        // The cached list stays on screen and the latest toast is not tips21.
        assertNotEquals(again.getString(R.string.tips21), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void hotspotSetUpNeedsTheWifiNameAndThePhoneOnTheHotspot() {
        TestApp.seedLogin("ap2", "pw123456");
        // The device exists, but the phone stays on home-ap2 rather than on the device's hotspot.
        StandInDevice.Dev dev = TestApp.device.add("APUID2", "1.0", 0);
        wifi("home-ap2");
        NewWiFiConfigFirstActivity first = next(pick("Video doorbells", "Doorbell (hotspot)"), NewWiFiConfigFirstActivity.class);
        first.findViewById(R.id.btn_next).performClick();
        ConfigWiFiActivity config = next(first, ConfigWiFiActivity.class);
        type(config, R.id.et_wifi_name, "");
        config.findViewById(R.id.btn_next).performClick();
        // An empty Wi-Fi name stops the step with the ConfigViewLanguage20 toast.
        assertEquals(config.getString(R.string.ConfigViewLanguage20), ShadowToast.getTextOfLatestToast());
        type(config, R.id.et_wifi_name, "home-ap2");
        // Characters the device can't take are dropped, also two in a row.
        type(config, R.id.et_wifi_pwd, "pw%&2222");
        // Both % and & are removed, so "pw%&2222" becomes "pw2222": adjacent refused characters
        // are each dropped.
        assertEquals("pw2222", ((EditText) config.findViewById(R.id.et_wifi_pwd)).getText().toString());
        type(config, R.id.et_wifi_pwd, "pw-ap-2222");
        config.findViewById(R.id.btn_next).performClick();
        until(() -> false, 1000);
        // With the phone still on home-ap2, the screen ends up showing ConfigViewLanguage36, and
        // the device's ssid stays empty, so no Wi-Fi was sent to it.
        assertTrue(TestApp.describe(config).contains(config.getString(R.string.ConfigViewLanguage36)));
        assertEquals("", dev.ssid);
    }

    @Test
    public void doorbellIsAddedThroughItsHotspot() {
        TestApp.seedLogin("ap1", "pw123456");
        TestApp.device.add("APUID1", "1.0", 0);
        NewWiFiConfigFirstActivity first = next(pick("Video doorbells", "Doorbell (hotspot)"), NewWiFiConfigFirstActivity.class);
        first.findViewById(R.id.btn_next).performClick();
        ConfigWiFiActivity config = next(first, ConfigWiFiActivity.class);
        type(config, R.id.et_wifi_name, "ap-home");
        type(config, R.id.et_wifi_pwd, "pw-ap-1234");
        type(config, R.id.et_device_name, "Porch");
        // The phone is on the doorbell's hotspot.
        wifi("DingDing_AP1");
        TestApp.device.joinHotspot("APUID1");
        // The finally block takes the device off the hotspot even if the wait fails, so the
        // following steps never see it still there.
        try {
            config.findViewById(R.id.btn_next).performClick();
            // Calling onAvailable with a shadow network (id 7) on every registered callback plays
            // the system granting the network the app requested; the app then sends the home Wi-Fi
            // to the device.
            for (ConnectivityManager.NetworkCallback c : shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks()) {
                c.onAvailable(ShadowNetwork.newInstance(7));
            }
            assertTrue(until(() -> "ap-home".equals(TestApp.device.dev("APUID1").ssid), 5000));
        } finally {
            TestApp.device.joinHotspot(null);
        }
        // Back on the home network the app can find and bind the device; the 20 s limit is wall
        // time, during which the looper clock runs faster.
        wifi("ap-home");
        assertTrue(until(config::isFinishing, 20000));
        // The result code, the password the device received, and the cloud's name and type "1"
        // together show the whole chain completed.
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        assertEquals("pw-ap-1234", TestApp.device.dev("APUID1").password);
        assertEquals("Porch", TestApp.cloud.device("APUID1").getName());
        assertEquals("1", TestApp.cloud.device("APUID1").getDevice());
    }

    /** The camera's side of the Bluetooth link: service fff0 with write fff1 and notify fff4, answering the app's frames. */
    private static class Camera extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        /**
         * This is the app's own callback, to which Camera forwards every event it takes over.
         */
        final BluetoothGattCallback app;
        /**
         * All replies go out through this one characteristic, whose value is set to each chunk
         * before the app is notified.
         */
        final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UUID.fromString(BleDeviceClient.CONTROL_NOTIFY_UUID),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        final StandInDevice.Dev dev;
        /**
         * Holds the command byte of every write in order; the callbacks append to it while the
         * test reads it.
         */
        final List<Integer> commands = new CopyOnWriteArrayList<>();
        /** The Wi-Fi networks it sees; a list request gets the first at once, the rest on more(). */
        final List<byte[]> nearby = new CopyOnWriteArrayList<>();

        Camera(BluetoothGatt gatt, StandInDevice.Dev dev) {
            this.gatt = gatt;
            this.dev = dev;
            // The app's callback must be read before setGattCallback(this) replaces it; in the
            // other order Camera would forward to itself.
            app = shadowOf(gatt).getGattCallback();
            BluetoothGattService service = new BluetoothGattService(UUID.fromString(BleDeviceClient.CONTROL_SERVICE_UUID),
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(BleDeviceClient.CONTROL_WRITE_UUID),
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(BleDeviceClient.CLIENT_CHARACTERISTIC_CONFIG),
                    BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(notify);
            // Registers the service so the app's discovery finds it, and lets the app enable
            // notifications on notify.
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).allowCharacteristicNotification(notify);
            shadowOf(gatt).setGattCallback(this);
        }

        boolean linked;

        /** Reported once per change, as the radio does (the shadow reports a disconnect on every call). */
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            // Forwards only when the state flips: with linked false, a DISCONNECTED report is
            // dropped, while a CONNECTED report sets linked and is forwarded once.
            if (linked != (state == BluetoothGatt.STATE_CONNECTED)) {
                linked = !linked;
                app.onConnectionStateChange(g, status, state);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // The write is forwarded first, so the app sees it complete before any reply arrives.
            app.onCharacteristicWrite(g, c, status);
            byte[] b = c.getValue();
            // Byte 5 holds the command, as frame lays frames out.
            commands.add(b[5] & 0xff);
            // A list request (0xAA) is answered with the next queued network only if one is
            // queued; otherwise nothing comes back.
            if (b[5] == (byte) 0xAA && !nearby.isEmpty()) {
                send(nearby.remove(0));
            } else if (b[5] == (byte) 0xA2) {
                // A 0xA2 write gets an empty 0xA2 frame first, then one carrying the uid.
                send(frame(0xA2, new byte[0]));
                // The uid's ASCII bytes are zero-padded or cut to exactly 21 bytes.
                byte[] result = Arrays.copyOf(dev.uid.getBytes(StandardCharsets.US_ASCII), 21);
                send(frame(0xA2, result));
                // The Wi-Fi name comes from bytes 6 to 37 and the password from bytes 39 to 54.
                // trim strips their zero padding, since it drops every char up to U+0020.
                TestApp.device.joinWifi(dev, new String(b, 6, 32, StandardCharsets.UTF_8).trim(), new String(b, 39, 16, StandardCharsets.UTF_8).trim());
            }
        }

        void more() {
            // Releases the next queued network; the list test calls it for the entries after the
            // first.
            send(nearby.remove(0));
        }

        /** A network of the list: index of count, its name, WPA2, -60 dBm. */
        void sees(int index, int count, String ssid) {
            // The 46-byte payload holds index and count in bytes 0 and 1, the name from byte 2 to
            // byte 33, its length at 34, 4 at 35 and -60 at 42. Framed, that makes 56 bytes, sent
            // as chunks of 20, 20 and 16.
            byte[] p = new byte[46];
            p[0] = (byte) index;
            p[1] = (byte) count;
            byte[] name = ssid.getBytes(StandardCharsets.UTF_8);
            System.arraycopy(name, 0, p, 2, name.length);
            p[34] = (byte) name.length;
            p[35] = 4;
            p[42] = -60;
            nearby.add(frame(0xAA, p));
        }

        /** Notifications of at most 20 bytes, as the link carries them. */
        synchronized void send(byte[] frame) {
            // For a 56-byte frame the chunks are bytes 0–19, 20–39 and 40–55, and the app must put
            // them back together.
            for (int i = 0; i < frame.length; i += 20) {
                notify.setValue(Arrays.copyOfRange(frame, i, Math.min(frame.length, i + 20)));
                app.onCharacteristicChanged(gatt, notify);
            }
        }

        /** AB CD 01, length, command, payload, 16-bit sum of bytes 2.., 0A 0D. */
        static byte[] frame(int cmd, byte[] payload) {
            // Ten bytes of framing surround the payload. The length field is the payload length
            // plus 3, low byte first.
            byte[] f = new byte[payload.length + 10];
            f[0] = (byte) 0xAB;
            f[1] = (byte) 0xCD;
            f[2] = 1;
            f[3] = (byte) (f.length - 7);
            f[4] = (byte) ((f.length - 7) >> 8);
            f[5] = (byte) cmd;
            System.arraycopy(payload, 0, f, 6, payload.length);
            int sum = 0;
            // Example: frame(0xA2, empty) gives 1+3+0+162 = 166 over bytes 2 to 5, stored as 166
            // and 0 before the closing 0A 0D.
            for (int i = 2; i < f.length - 4; i++) sum += f[i] & 0xff;
            f[f.length - 4] = (byte) sum;
            f[f.length - 3] = (byte) (sum >> 8);
            f[f.length - 2] = 0x0A;
            f[f.length - 1] = 0x0D;
            return f;
        }
    }

    /**
     * Set by the connection interceptor when the app opens the GATT link, so it stays null until a
     * device is picked in the nearby list.
     */
    private Camera camera;

    /** Up to the Wi-Fi screen of a camera found over Bluetooth LE and connected to. */
    private BleConfigActivity bleConfig(String uid, String address) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        StandInDevice.Dev dev = TestApp.device.add(uid, "1.0", 0);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName("CAM-" + uid);
        shadowOf(device).setGattConnectionInterceptor(gatt -> camera = new Camera(gatt, dev));

        NewBleConfigFirstActivity first = next(pick("Video doorbells", "Camera (Bluetooth)"), NewBleConfigFirstActivity.class);
        assertTrue(shadowOf((WebView) first.findViewById(R.id.web_view)).getLastLoadedUrl().startsWith("https://"));
        first.findViewById(R.id.btn_next).performClick();
        Intent scan;
        // Skips other services the app started until it reaches the BleScanService start.
        // Robolectric does not run that service by itself, so the test builds it and starts it
        // with flags 0 and startId 1.
        do {
            scan = shadowOf(app).getNextStartedService();
        } while (!scan.getComponent().getClassName().equals(BleScanService.class.getName()));
        Robolectric.buildService(BleScanService.class, scan).create().startCommand(0, 1);
        assertTrue(until(() -> !shadowOf(adapter).getLeScanCallbacks().isEmpty(), 5000));
        // The first scan result reaches the single registered LE callback while the first screen
        // is up, and idling the main looper lets the app act on it and start the nearby screen.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -50, new byte[0]);
        shadowOf(Looper.getMainLooper()).idle();
        BleNearbyActivity nearby = next(first, BleNearbyActivity.class);
        // The result is delivered again so that the nearby screen, which opened after the first
        // one, lists the device.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -50, new byte[0]);
        ListView list = nearby.findViewById(R.id.lv_ap);
        assertTrue(until(() -> list.getAdapter().getCount() == 1, 5000));
        // Clicking the row makes the app connect, which creates camera; notifyConnection then
        // reports the link as up, and Camera forwards that once.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf(camera.gatt).notifyConnection(address);
        assertTrue(until(() -> shadowOf(nearby).peekNextStartedActivity() != null, 5000));
        return next(nearby, BleConfigActivity.class);
    }

    @Test
    public void cameraIsAddedOverBluetooth() {
        TestApp.seedLogin("ble1", "pw123456");
        wifi("ble-home");
        BleConfigActivity config = bleConfig("BLEUID1", "11:22:33:44:55:01");
        // The Wi-Fi name is prefilled from the phone's current network.
        assertEquals("ble-home", ((EditText) config.findViewById(R.id.et_wifi_name)).getText().toString());
        type(config, R.id.et_wifi_pwd, "pw-ble-123");
        type(config, R.id.et_device_name, "Garage cam");
        config.findViewById(R.id.btn_next).performClick();
        assertTrue(until(config::isFinishing, 20000));
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        assertEquals("pw-ble-123", TestApp.device.dev("BLEUID1").password);
        assertEquals("Garage cam", TestApp.cloud.device("BLEUID1").getName());
        // Before the cloud bind, the camera is told to end the set-up.
        assertTrue(camera.commands.contains(0xAC));
    }

    @Test
    public void cameraOfAnotherAccountIsRefused() {
        TestApp.seedLogin("ble3", "pw123456");
        TestApp.cloud.addUser("ble3b", "pw123456");
        // The cloud already holds BLEUID3 under the other account, named "Theirs".
        TestApp.cloud.addDevice("ble3b", "BLEUID3", "3", "Theirs");
        wifi("ble-home3");
        BleConfigActivity config = bleConfig("BLEUID3", "11:22:33:44:55:03");
        type(config, R.id.et_wifi_pwd, "pw-ble-333");
        config.findViewById(R.id.btn_next).performClick();
        assertTrue(until(() -> TestApp.describe(config).contains(config.getString(R.string.ConfigViewLanguage21)), 20000));
        // The app shows ConfigViewLanguage21, and the cloud keeps the other account's name.
        assertEquals("Theirs", TestApp.cloud.device("BLEUID3").getName());
    }

    @Test
    public void wifiListOfTheCameraIsShownUntilItsLastEntry() {
        TestApp.seedLogin("ble2", "pw123456");
        // With an empty SSID, only the camera's list can fill the name field.
        wifi("");
        BleConfigActivity config = bleConfig("BLEUID2", "11:22:33:44:55:02");
        // These are queued before the tap, so the list request gets "upstairs" (1 of 2) at once,
        // while "downstairs" waits for more().
        camera.sees(1, 2, "upstairs");
        camera.sees(2, 2, "downstairs");
        config.findViewById(R.id.iv_more_wifi).performClick();
        assertTrue(until(() -> camera.commands.contains(0xAA), 5000));
        String searching = config.getString(R.string.tv_tip_searching_nearby_wifi);
        until(() -> false, 300);
        // With one of two entries in, the searching dialog is still showing.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(TestApp.describe(config).contains(searching));
        camera.more();
        until(() -> false, 300);
        // After the last entry (2 of 2) the searching text is gone, the list dialog holds both
        // networks, and the name field takes the first one.
        assertFalse(TestApp.describe(config).contains(searching));
        ListView wifis = ShadowDialog.getShownDialogs().stream().map(d -> (ListView) d.findViewById(R.id.lv_wifi))
                .filter(v -> v != null).findFirst().get();
        assertEquals(2, wifis.getAdapter().getCount());
        assertEquals("upstairs", ((EditText) config.findViewById(R.id.et_wifi_name)).getText().toString());
    }

    @Test
    public void catalogueEntryWithQuotesAndNullsReadsBack() {
        ConfigDeviceVo vo = new ConfigDeviceVo(2, "TLCAM01");
        vo.setNetworkHints("Hold \"SET\" 5 s");
        // A round trip through toString and Gson keeps the quotes in the hints, and the unset code
        // icon comes back null.
        ConfigDeviceVo back = new Gson().fromJson(vo.toString(), ConfigDeviceVo.class);
        assertEquals("Hold \"SET\" 5 s", back.getNetworkHints());
        assertNull(back.getCodeIcon());
    }

    /** The camera's microphone: what the app plays. */
    @Implements(AudioTrack.class)
    public static class Mic extends ShadowAudioTrack {
        /**
         * Holds the bytes of every sample written, low byte first; all instances share it, and
         * every access locks the Mic class.
         */
        static final ByteArrayOutputStream heard = new ByteArrayOutputStream();

        static synchronized short[] pcm() {
            byte[] b = heard.toByteArray();
            short[] s = new short[b.length / 2];
            // Low byte masked, high byte sign-extended: for -2 the bytes FE FF give 0xFE |
            // 0xFFFFFF00, which is -2.
            for (int i = 0; i < s.length; i++) s[i] = (short) ((b[2 * i] & 0xff) | (b[2 * i + 1] << 8));
            return s;
        }

        /**
         * Replaces AudioTrack's native write of short arrays. It keeps only the samples from
         * offset to offset+size and reports all of them as written.
         */
        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            synchronized (Mic.class) {
                for (int i = offset; i < offset + size; i++) {
                    // write(int) keeps only the low 8 bits, so these two calls store each sample
                    // low byte then high byte.
                    heard.write(data[i]);
                    heard.write(data[i] >> 8);
                }
            }
            return size;
        }
    }

    @Test
    @Config(shadows = Mic.class)
    public void doorbellIsAddedBySound() {
        TestApp.seedLogin("snd1", "pw123456");
        StandInDevice.Dev dev = TestApp.device.add("SNDUID1", "1.0", 0);
        wifi("snd-home");
        NewSoundConfigFirstActivity first = next(pick("Video doorbells", "Doorbell (sound)"), NewSoundConfigFirstActivity.class);
        first.findViewById(R.id.btn_next).performClick();
        SoundConfigSecondActivity second = next(first, SoundConfigSecondActivity.class);
        assertEquals("snd-home", ((EditText) second.findViewById(R.id.et_wifi_name)).getText().toString());
        type(second, R.id.et_wifi_pwd, "pw-snd-123");
        type(second, R.id.et_device_name, "Side door");
        second.findViewById(R.id.btn_next).performClick();
        SoundConfigThirdActivity third = next(second, SoundConfigThirdActivity.class);
        third.findViewById(R.id.btn_next).performClick();
        SoundConfigActivity play = next(third, SoundConfigActivity.class);
        // The doorbell listens until it heard the whole Wi-Fi, then joins it and answers the search.
        assertTrue(until(() -> Mic.pcm().length > 32000 * 3 && TestApp.device.hear("SNDUID1", Mic.pcm(), 32000), 20000));
        // The password the doorbell holds shows it came through the sound.
        assertEquals("pw-snd-123", dev.password);
        assertTrue(until(play::isFinishing, 20000));
        assertEquals(Activity.RESULT_OK, shadowOf(play).getResultCode());
        assertEquals("Side door", TestApp.cloud.device("SNDUID1").getName());
    }

    @Test
    @Config(shadows = Mic.class)
    public void soundPlaysOnATapAfterThePhoneWasAway() {
        TestApp.seedLogin("snd2", "pw123456");
        TestApp.device.add("SNDUID2", "1.0", 0);
        wifi("snd-home2");
        NewSoundConfigFirstActivity first = next(pick("Video doorbells", "Doorbell (sound)"), NewSoundConfigFirstActivity.class);
        first.findViewById(R.id.btn_next).performClick();
        SoundConfigSecondActivity second = next(first, SoundConfigSecondActivity.class);
        type(second, R.id.et_wifi_pwd, "pw-snd-456");
        second.findViewById(R.id.btn_next).performClick();
        SoundConfigThirdActivity third = next(second, SoundConfigThirdActivity.class);
        third.findViewById(R.id.btn_next).performClick();
        // Paused before the sound starts, then back: the user taps play.
        ActivityController<SoundConfigActivity> play = Robolectric.buildActivity(SoundConfigActivity.class,
                shadowOf(third).getNextStartedActivity()).setup().pause().resume();
        // The recording is cleared after the pause and resume, so only sound from the tap counts.
        synchronized (Mic.class) {
            Mic.heard.reset();
        }
        // doOnPlay is called reflectively as the tap's handler, and the same decoding check as in
        // the sound set-up then has to pass.
        ReflectionHelpers.callInstanceMethod(play.get(), "doOnPlay");
        assertTrue(until(() -> Mic.pcm().length > 32000 * 3 && TestApp.device.hear("SNDUID2", Mic.pcm(), 32000), 20000));
    }
}

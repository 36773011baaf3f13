/*
 * Robolectric tests of the QR-code set-up flow. Each test logs in with TestApp.seedLogin, reaches
 * QrConfigThirdActivity, and reads the JSON text held in the code it shows. It then plays the
 * device's part by passing the "k" value to TestApp.cloud.bindByUserKey, and checks how the screen
 * reacts to the answer. Two tests walk the full chain of set-up screens through toCode. The other
 * two build the third screen directly with third().
 */
package com.tallario.smartlock.setup;

import static com.tallario.smartlock.setup.Flow.next;
import static com.tallario.smartlock.setup.Flow.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tallario.smartlock.App;
import com.tallario.smartlock.MainActivity;
import com.tallario.smartlock.R;
import com.tallario.smartlock.TestApp;
import com.tallario.smartlock.api.NetApi;
import com.tallario.smartlock.qrcodeconfig.QrConfigFirstActivity;
import com.tallario.smartlock.qrcodeconfig.QrConfigSecondActivity;
import com.tallario.smartlock.qrcodeconfig.QrConfigThirdActivity;
import com.tallario.smartlock.view.DeviceFragment;
import com.tallario.smartlock.view.SettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class QrSetupTest {

    /**
     * Waits up to 5000 ms because the image may not be set yet when the screen is handed over. The
     * cast needs a BitmapDrawable. Flow.read turns the bitmap into the text that callers parse as
     * JSON.
     */
    private static String readCode(Activity third) throws Exception {
        ImageView code = third.findViewById(R.id.iv_qrcode);
        assertTrue(until(() -> code.getDrawable() != null, 5000));
        return Flow.read(((BitmapDrawable) code.getDrawable()).getBitmap());
    }

    /** From the first set-up screen to the code on screen: Next, then the Wi-Fi and the name typed in. */
    private static QrConfigThirdActivity toCode(Activity caller, String name) {
        // Each step clicks Next and then hands the current screen and the expected class to
        // Flow.next. The caller's click must have happened before this is reached.
        QrConfigFirstActivity first = next(caller, QrConfigFirstActivity.class);
        first.findViewById(R.id.btn_next).performClick();
        QrConfigSecondActivity second = next(first, QrConfigSecondActivity.class);
        ((EditText) second.findViewById(R.id.et_wifi_name)).setText("home");
        ((EditText) second.findViewById(R.id.et_wifi_pwd)).setText("secret123");
        ((EditText) second.findViewById(R.id.et_device_name)).setText(name);
        // The three fields are filled before this click; the first test sees "home" and
        // "secret123" come back in the code as "s" and "p".
        second.findViewById(R.id.btn_next).performClick();
        return next(second, QrConfigThirdActivity.class);
    }

    /** The screen as the second one starts it. */
    private static QrConfigThirdActivity third() {
        // Skips the first two screens by passing the extras the second screen would send, so the
        // code is built from ssid "home" and device name "Gate".
        return Robolectric.buildActivity(QrConfigThirdActivity.class, new Intent(RuntimeEnvironment.getApplication(), QrConfigThirdActivity.class)
                .putExtra("ssid", "home").putExtra("password", "").putExtra("deviceName", "Gate")).setup().get();
    }

    @Test
    public void deviceThatReadsTheShownCodeIsAdded() throws Exception {
        TestApp.seedLogin("qr1", "pw123456");
        QrConfigThirdActivity third = toCode(DeviceSetupTest.pick("Smart locks", "Smart lock (QR code)"), "Front lock");

        JsonObject qr = JsonParser.parseString(readCode(third)).getAsJsonObject();
        assertEquals("home", qr.get("s").getAsString());
        assertEquals("secret123", qr.get("p").getAsString());
        // After picking "Smart lock (QR code)" the code carries "t" 2, while
        // deviceOfAnotherAccountIsRefused, which starts the screen through third(), expects 0.
        assertEquals(2, qr.get("t").getAsInt());
        // The device reads the code, joins the Wi-Fi and reports the key to the cloud.
        assertEquals("success", TestApp.cloud.bindByUserKey(qr.get("k").getAsString(), "QRUID1"));
        // Only after the cloud accepts the key does the screen finish, with RESULT_OK, and the
        // typed name ends up on the bound device.
        assertTrue(until(third::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(third).getResultCode());
        assertEquals("Front lock", TestApp.cloud.device("QRUID1").getName());
        // The flag is a static field, so it stays set for other code running in the same process.
        assertTrue(DeviceFragment.isDeviceDataChanged);
    }

    @Test
    public void wifiOfAnAddedDeviceIsChangedFromItsSettings() throws Exception {
        TestApp.seedLogin("qr2", "pw123456");
        // QRUID2 already belongs to qr2 before the app starts, so binding it again is a re-bind to
        // the same account.
        TestApp.cloud.addDevice("qr2", "QRUID2", "8", "Back door");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Position 0 in the Intent indexes App.devices, so the list must hold the seeded device
        // before SettingActivity is built.
        assertTrue(TestApp.waitFor(() -> App.devices.size() == 1, 5000));
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class,
                new Intent(main, SettingActivity.class).putExtra("position", 0)).setup().get();
        settings.findViewById(R.id.lt_wifi_config).performClick();
        QrConfigThirdActivity third = toCode(settings, "");
        JsonObject qr = JsonParser.parseString(readCode(third)).getAsJsonObject();
        // A re-bind answers "added to myself"; the screen then shows ConfigViewLanguage13 and
        // closes.
        assertEquals("added to myself", TestApp.cloud.bindByUserKey(qr.get("k").getAsString(), "QRUID2"));
        assertTrue(until(() -> TestApp.describe(third).contains(third.getString(R.string.ConfigViewLanguage13)), 10000));
        assertTrue(until(third::isFinishing, 5000));
        // The name is unchanged even though the name field was left empty on this path.
        assertEquals("Back door", TestApp.cloud.device("QRUID2").getName());
    }

    @Test
    public void lostConnectionIsRetriedUntilTheDeviceReportsIn() throws Exception {
        TestApp.seedLogin("qr3", "pw123456");
        // The working host is kept so it can be put back after each outage.
        String host = NetApi.getNetApi().getNetHost();
        // Requests to this address fail, which makes the screen show tips21 in tv_info.
        NetApi.getNetApi().setNetHost("http://127.0.0.1:1/");
        QrConfigThirdActivity third = third();
        TextView info = third.findViewById(R.id.tv_info);
        assertTrue(until(() -> third.getString(R.string.tips21).equals(info.getText().toString()), 5000));
        // Back online, a tap on the retry panel asks for a key again; the connection drops again
        // before the first status poll, which is retried.
        NetApi.getNetApi().setNetHost(host);
        third.findViewById(R.id.ll_load).performClick();
        // Thread.sleep gives real time to work done outside the main looper, while idleFor only
        // advances the main looper's scheduled tasks.
        Thread.sleep(1000);
        NetApi.getNetApi().setNetHost("http://127.0.0.1:1/");
        String k = JsonParser.parseString(readCode(third)).getAsJsonObject().get("k").getAsString();
        Thread.sleep(500);
        // Advancing the main looper by 100 ms runs the retry that is due while the host is still
        // unreachable. The host is restored only afterwards, so a later retry can succeed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        NetApi.getNetApi().setNetHost(host);
        assertEquals("success", TestApp.cloud.bindByUserKey(k, "QRUID3"));
        assertTrue(until(third::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(third).getResultCode());
    }

    @Test
    public void deviceOfAnotherAccountIsRefused() throws Exception {
        TestApp.seedLogin("qr4", "pw123456");
        TestApp.cloud.addUser("qr4b", "pw123456");
        // QRUID4 belongs to qr4b, not to the logged-in qr4.
        TestApp.cloud.addDevice("qr4b", "QRUID4", "8", "Theirs");
        QrConfigThirdActivity third = third();
        JsonObject qr = JsonParser.parseString(readCode(third)).getAsJsonObject();
        assertEquals(0, qr.get("t").getAsInt());
        // Binding another account's device answers "added to others"; the screen then shows
        // ConfigViewLanguage21. The device keeps its owner's name, "Theirs".
        assertEquals("added to others", TestApp.cloud.bindByUserKey(qr.get("k").getAsString(), "QRUID4"));
        assertTrue(until(() -> TestApp.describe(third).contains(third.getString(R.string.ConfigViewLanguage21)), 10000));
        assertEquals("Theirs", TestApp.cloud.device("QRUID4").getName());
    }
}

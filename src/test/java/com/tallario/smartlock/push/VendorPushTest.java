/*
 * Checks under Robolectric how the app handles pushes against the test cloud. One test logs a user
 * in, then checks that PushManager stores the channel token and then each maker's registration id,
 * and that each is bound to that user in the cloud. The other test sends pushes in each maker's
 * format and checks that each one ends as a notification or as a start of MainActivity carrying
 * the push. The maker is chosen through ShadowBuild's manufacturer, which stays set for the rest
 * of a test, so the order of the steps within a test matters.
 */
package com.tallario.smartlock.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.util.Base64;
import android.widget.EditText;

import com.renvovio.libpush.api.PushInfo;
import com.renvovio.libpush.api.SSLPushService;
import com.tallario.libpush.PushManager;
import com.tallario.smartlock.MainActivity;
import com.tallario.smartlock.R;
import com.tallario.smartlock.TestApp;
import com.tallario.smartlock.view.GuideActivity;
import com.tallario.smartlock.view.LoginActivity;
import com.vivo.push.sdk.OpenClientPushMessageReceiver;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Push tokens bound to the account; phone makers' pushes (Xiaomi, vivo, OPPO) as their SDKs hand them to the app's receivers. */
@RunWith(RobolectricTestRunner.class)
public class VendorPushTest {

    /** What the Xiaomi SDK broadcasts to the app: a command result, or a message (arrived or clicked). */
    private static Intent xiaomi(String action) {
        // setPackage limits delivery to receivers in the app's own package, so the app's receiver
        // for the action gets the intent.
        return new Intent(action).setPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    /**
     * Sends a "register" command result the way the Xiaomi SDK reports it, with the id as its only
     * argument.
     */
    private static void xiaomiRegistered(long resultCode, String regId) {
        RuntimeEnvironment.getApplication().sendBroadcast(xiaomi(PushMessageReceiver.ACTION_RECEIVE_MESSAGE)
                .putExtra(PushMessageReceiver.EXTRA_COMMAND, "register").putExtra(PushMessageReceiver.EXTRA_RESULT_CODE, resultCode)
                .putStringArrayListExtra(PushMessageReceiver.EXTRA_ARGUMENTS, new ArrayList<>(Arrays.asList(regId))));
        // A condition that never holds makes waitFor simply let 300 ms pass, so the receiver's
        // work is done before callers read the stored token.
        TestApp.waitFor(() -> false, 300);
    }

    @Test
    public void tokensAreStoredAndBoundToTheAccount() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String user = "bind_" + System.nanoTime();
        TestApp.cloud.addUser(user, "pw123456");
        app.getSharedPreferences("config", 0).edit().putBoolean("has_read_service_and_policy", true).commit();
        PushTest.openChannel();
        // The channel must hold a token before the login, because the login binds whatever token
        // is present at that moment.
        assertTrue(TestApp.waitFor(() -> !SSLPushService.getToken().isEmpty(), 8000));
        // A typed login binds the channel's token at once.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_count)).setText(user);
        TestApp.waitFor(() -> false, 600);
        ((EditText) login.findViewById(R.id.et_pwd)).setText("pw123456");
        login.findViewById(R.id.btn_login).performClick();
        // Passes once the cloud's push token for this user equals the channel's current token.
        assertTrue(TestApp.waitFor(() -> SSLPushService.getToken().equals(TestApp.cloud.callPushToken(user)), 8000));

        ShadowBuild.setManufacturer("Xiaomi");
        xiaomiRegistered(70000001L, "mi-refused");
        // With the nonzero result code 70000001, the stored OS token is expected to stay empty.
        assertEquals("a failed registration keeps no token", "", PushManager.getOsToken(app));

        xiaomiRegistered(0L, "mi-reg-42");
        assertEquals("mi-reg-42", PushManager.getOsToken(app));
        // A result code of 0 stores the id at once, while binding it to the logged-in user in the
        // cloud happens asynchronously, hence the wait.
        assertTrue(TestApp.waitFor(() -> "mi-reg-42".equals(TestApp.cloud.osPushToken(user)), 5000));

        // vivo hands a new id to its receiver: stored and bound in its place.
        ShadowBuild.setManufacturer("vivo");
        // The vivo id is expected to replace the stored one, so the user's OS token in the cloud
        // becomes vivo-reg-7.
        app.sendBroadcast(new Intent(OpenClientPushMessageReceiver.ACTION_RECEIVE).setPackage(app.getPackageName())
                .putExtra(OpenClientPushMessageReceiver.EXTRA_REG_ID, "vivo-reg-7"));
        assertTrue(TestApp.waitFor(() -> "vivo-reg-7".equals(TestApp.cloud.osPushToken(user)), 5000));
    }

    @Test
    public void makersPushesReachTheSameReactions() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestApp.seedLogin("vendor_" + System.nanoTime(), "pw123456");
        PushTest.leaveApp();
        // The list collects the intents of activities the app starts, so later steps can look for
        // MainActivity in it.
        List<Intent> starts = PushTest.watchStarts();
        app.sendBroadcast(xiaomi(PushMessageReceiver.ACTION_MESSAGE_ARRIVED).putExtra(PushMessageReceiver.EXTRA_NOTIFY_ID, 7)
                .putExtra(PushMessageReceiver.EXTRA_CONTENT, PushTest.push("6", "DEV-MI-1", "Porch", "Unlocked", "", "unlock")));
        // An arrived message only posts a notification, titled "Porch" after the push's name.
        assertEquals("Porch", PushTest.awaitNotification(5000).extras.getString(android.app.Notification.EXTRA_TITLE));

        // The same receiver action with EXTRA_CLICKED set opens MainActivity, carrying the push's
        // device id as the "uid" extra.
        app.sendBroadcast(xiaomi(PushMessageReceiver.ACTION_RECEIVE_MESSAGE).putExtra(PushMessageReceiver.EXTRA_CLICKED, true)
                .putExtra(PushMessageReceiver.EXTRA_CONTENT, PushTest.push("0", "DEV-MI-2", "Porch", "Motion", "", "alarm")));
        assertEquals("DEV-MI-2", PushTest.started(starts, MainActivity.class, 3000).getStringExtra("uid"));

        starts.clear();
        String vivo = PushTest.push("10", "DEV-VIVO-1", "Nursery", "Loud noise", "", "noise");
        // The vivo receiver reads the push URL-encoded from its skip-content extra, so the test
        // encodes it the same way.
        app.sendBroadcast(new Intent(OpenClientPushMessageReceiver.ACTION_RECEIVE).setPackage(app.getPackageName())
                .putExtra(OpenClientPushMessageReceiver.EXTRA_SKIP_CONTENT, URLEncoder.encode(vivo, "UTF-8")));
        assertEquals("DEV-VIVO-1", PushTest.started(starts, MainActivity.class, 3000).getStringExtra("uid"));

        // OPPO opens the app's launcher with the push in its "ext" extra.
        ShadowBuild.setManufacturer("OPPO");
        starts.clear();
        // The push reaches the launcher Base64-encoded in one line; swapping '+' for a space
        // checks that the app still decodes the extra when plus signs arrive as spaces.
        String oppo = Base64.encodeToString(PushTest.push("30", "DEV-OPPO-1", "", "Thanks for the feedback", "", "").getBytes(), Base64.NO_WRAP);
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, new Intent(app, GuideActivity.class)
                .putExtra("ext", oppo.replace('+', ' '))).setup().get();
        // Given the extra, GuideActivity finishes and starts MainActivity with the decoded
        // PushInfo of type "30".
        assertTrue(guide.isFinishing());
        Intent main = PushTest.started(starts, MainActivity.class, 3000);
        assertNotNull(main);
        assertEquals("30", ((PushInfo) main.getSerializableExtra("pushInfo")).getType());
        // No LoginActivity start within 500 ms shows that the splash count-down path is skipped.
        assertNull("no splash count-down", PushTest.started(starts, com.tallario.smartlock.view.LoginActivity.class, 500));
    }
}

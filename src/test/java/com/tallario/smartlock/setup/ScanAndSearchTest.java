/*
 * Robolectric tests of two device-facing paths. One opens the scan screen from AddFriendActivity's
 * add button and feeds its camera a built NV21 frame that shows a QR code. It then checks that the
 * decoded text comes back as the "result" extra. The other starts the LANService that MainActivity
 * asks for and checks which devices it finds across timed search rounds. It also checks that the
 * service is stopped when the main screen is destroyed.
 */
package com.tallario.smartlock.setup;

import static com.tallario.smartlock.setup.Flow.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.tallario.libscan.activity.CaptureActivity;
import com.tallario.libscan.encoding.EncodingUtils;
import com.tallario.smartlock.App;
import com.tallario.smartlock.MainActivity;
import com.tallario.smartlock.R;
import com.tallario.smartlock.TestApp;
import com.tallario.smartlock.api.LANService;
import com.tallario.smartlock.broadcast.BroadcastUtil;
import com.tallario.smartlock.view.AddFriendActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScanAndSearchTest {

    @Test
    public void scannedCodeIsHandedBackAsText() throws Exception {
        TestApp.seedLogin("scan1", "pw123456");
        // Camera permission is granted before any screen is built, since the capture screen opens
        // the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        AddFriendActivity friends = Robolectric.buildActivity(AddFriendActivity.class).setup().get();
        friends.findViewById(R.id.bt_add).performClick();
        // The Intent started for a result is checked and then reused to build CaptureActivity, so
        // the screen gets exactly what AddFriendActivity sent.
        Intent scan = shadowOf(friends).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(
                (SurfaceView) capture.findViewById(com.tallario.libscan.R.id.surfaceView))).getFakeSurfaceHolder();
        // Robolectric's fake holder creates no real surface, so surfaceCreated is called by hand
        // to run the capture screen's camera set-up.
        for (SurfaceHolder.Callback c : holder.getCallbacks()) {
            c.surfaceCreated(holder);
        }
        // The camera sees a code with a picture in its middle (as on the "my QR code" screen), in
        // a 640x480 NV21 frame.
        Bitmap logo = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.BLACK);
        Bitmap code = EncodingUtils.createQRCode("friend:4711", 300, 300, 3, logo);
        // An NV21 frame of 640x480 takes 640*480*3/2 = 460800 bytes: a 307200-byte luma plane
        // followed by chroma. Filling every byte with 255 makes the luma plane white around the
        // code.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 255);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                // Only the luma plane is written. The 300x300 code is centred with (640-300)/2 =
                // 170 columns and (480-300)/2 = 90 rows of margin, so pixel (0,0) lands at
                // 90*640+170 = 57770. Any pixel that is not exactly black becomes white.
                frame[(y + 90) * 640 + x + 170] = (byte) (code.getPixel(x, y) == Color.BLACK ? 0 : 255);
            }
        }
        // The private "camera" field is read by reflection so its shadow can deliver the frame as
        // a preview frame.
        Camera camera = ReflectionHelpers.getField(capture, "camera");
        shadowOf(camera).invokePreviewCallback(frame);
        assertTrue(until(capture::isFinishing, 5000));
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        assertEquals("friend:4711", shadowOf(capture).getResultIntent().getStringExtra("result"));
    }

    @Test
    public void doorbellsOnTheLocalNetworkAreFoundInRounds() throws Exception {
        // LANUID1 is registered with TestApp.device before the main screen starts the search.
        TestApp.device.add("LANUID1", "1.0", 0);
        TestApp.seedLogin("lan1", "pw123456");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Intent started;
        // The empty loop drains started services until LANService appears. If it never does,
        // started ends as null and the next assertion fails.
        while ((started = shadowOf(main.get()).getNextStartedService()) != null
                && !LANService.class.getName().equals(started.getComponent().getClassName())) {
        }
        assertNotNull("the main screen starts the LAN search", started);
        // create() runs only the service's onCreate.
        ServiceController<LANService> service = Robolectric.buildService(LANService.class, started).create();
        assertTrue(until(() -> "127.0.0.1".equals(LANService.getIPByUid("LANUID1")), 5000));
        assertTrue(shadowOf(App.getInstance()).getBroadcastIntents().stream()
                .anyMatch(i -> BroadcastUtil.ACTION_DISCOVER_NEW_DEVICE_IN_LAN.equals(i.getAction())));
        // A round searches for 60 s, then waits 30 s: a doorbell that appears in the pause is found
        // by the next round.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        TestApp.device.add("LANUID2", "1.0", 0);
        Thread.sleep(2500);
        // An empty string means LANUID2 has not been found yet, even after 2500 ms of real time.
        assertEquals("", LANService.getIPByUid("LANUID2"));
        // The further 30 s brings the clock to 91 s, when the next round starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(until(() -> "127.0.0.1".equals(LANService.getIPByUid("LANUID2")), 5000));
        main.destroy();
        // Destroying the main screen stops LANService, as the next stopped service shows.
        assertEquals(LANService.class.getName(), shadowOf(main.get()).getNextStoppedService().getComponent().getClassName());
        service.destroy();
    }
}

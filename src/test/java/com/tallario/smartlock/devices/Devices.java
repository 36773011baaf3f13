package com.tallario.smartlock.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.tallario.smartlock.App;
import com.tallario.smartlock.MainActivity;
import com.tallario.smartlock.R;
import com.tallario.smartlock.TestApp;
import com.tallario.smartlock.model.MainDeviceInfo;
import com.tallario.smartlock.view.DeviceFragment;
import com.tallario.smartlock.view.GuideActivity;
import com.tallario.smartlock.view.SettingActivity;
import com.tallario.smartlock.widget.CustomSwitchView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/** Steps the device tests share: a user with devices on the cloud, the app started to its device list, a card's settings. */
final class Devices {
    private static final AtomicInteger SEQ = new AtomicInteger();
    static ActivityController<SettingActivity> settings;

    /** A user name (and device uid prefix) no other test uses. */
    static String unique(String tag) {
        return tag + SEQ.incrementAndGet() + "x" + Long.toString(System.nanoTime() % 100000, 36);
    }

    /** An own device on the cloud, as after its setup; returns its record there. */
    static MainDeviceInfo add(String user, String uid, String type, String name) {
        if (TestApp.cloud.user(user) == null) TestApp.cloud.addUser(user, "pw123456");
        TestApp.cloud.addDevice(user, uid, type, name);
        TestApp.cloud.deviceOnline(uid);
        return TestApp.cloud.device(uid);
    }

    /** The app started with a saved login as a person starts it: the splash, which then closes, then the device list, loaded. */
    static MainActivity openList(String user, int rows) {
        App.devices.clear();
        DeviceFragment.isDeviceDataChanged = false;
        TestApp.seedLogin(user, "pw123456");
        ActivityController<GuideActivity> guide = Robolectric.buildActivity(GuideActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        MainActivity main = next(guide.get(), MainActivity.class);
        guide.pause().stop().destroy();
        assertTrue(loaded(main, rows));
        return main;
    }

    static boolean loaded(Activity main, int rows) {
        RecyclerView rv = main.findViewById(R.id.rv_device);
        SwipeRefreshLayout srl = main.findViewById(R.id.srl_device);
        return TestApp.waitFor(() -> !srl.isRefreshing() && App.devices.size() == rows
                && (rows > 3 ? rv.getChildCount() > 0 : rv.getChildCount() == rows), 5000);
    }

    static View card(Activity main, int position, int id) {
        RecyclerView rv = main.findViewById(R.id.rv_device);
        return rv.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    /** The settings of the first card of the user's list, opened by its settings icon. */
    static SettingActivity openSettings(String user) {
        MainActivity main = openList(user, 1);
        card(main, 0, R.id.iv_setting).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
        settings = Robolectric.buildActivity(SettingActivity.class, intent).setup();
        TestApp.waitFor(() -> false, 300);
        return settings.get();
    }

    /** Leaves the settings screen (and so its device session) as the back key would. */
    static void closeSettings() {
        if (settings != null) settings.pause().stop().destroy();
        settings = null;
    }

    /** The screen that `from` started, built with the intent it sent. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        assertTrue(TestApp.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null, 8000));
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static boolean toast(String text) {
        return TestApp.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 8000);
    }

    /** A finger flips the switch; it settles while it is drawn. */
    static void flip(CustomSwitchView sv) {
        boolean was = drawn(sv);
        long t = SystemClock.uptimeMillis();
        sv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, 2, 0));
        sv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 2, 2, 0));
        assertTrue(TestApp.waitFor(() -> drawn(sv) != was, 3000));
    }

    /** The switch as it shows once drawn (it settles a change only then). */
    static boolean drawn(CustomSwitchView sv) {
        sv.draw(new Canvas(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)));
        return sv.isChecked();
    }

    /** A request to the cloud as the user's own app sends it, for what this app's screens under test don't do (e.g. a friend sharing). */
    static String call(String method, String path, String user, String json) {
        try {
            return send(method, path, user, json);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String send(String method, String path, String user, String json) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(TestApp.cloud.baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Token", TestApp.cloud.issueToken(user).getToken());
        c.setRequestProperty("Content-Type", "application/json");
        if (json != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            assertNotNull(in);
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
        }
        return new String(body.toByteArray(), StandardCharsets.UTF_8);
    }

    private Devices() {
    }
}

package com.tallario.smartlock.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tallario.smartlock.App;
import com.tallario.smartlock.MainActivity;
import com.tallario.smartlock.R;
import com.tallario.smartlock.TestApp;
import com.tallario.smartlock.api.ApiInterface;
import com.tallario.smartlock.api.RetrofitServiceManager;
import com.tallario.smartlock.view.GuideActivity;
import com.tallario.smartlock.view.LiveViewBaseActivity;
import com.tallario.standin.device.StandInDevice;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;

/** A user's way to the live view: the app's start, the device list, the live screen and its controls. */
final class Live {
    private static final List<ActivityController<?>> screens = new ArrayList<>();
    private static File frames;
    private static ApiInterface rerouted;

    private Live() {
    }

    /** A fresh start of the app for a user with a saved login who owns a device of this type that streams JPEG frames and a tone. */
    static StandInDevice.Dev own(String user, String uid, String type) throws Exception {
        App.devices.clear();
        // frames come only as the test lets time pass: endless animations (the ringing screen's) cannot hold the looper
        ShadowChoreographer.setPaused(true);
        RuntimeEnvironment.setQualifiers("+port");
        TestApp.seedLogin(user, "password1");
        TestApp.cloud.addDevice(user, uid, type, "Door " + uid);
        TestApp.device.setFramesDir(frames());
        keepRequestsHere();
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return TestApp.device.add(uid, "1.0", 0);
    }

    /** A 64x48 JPEG frame and one second of a 440 Hz tone (16-bit, 8 kHz). */
    static File frames() throws Exception {
        if (frames == null) {
            File dir = Files.createTempDirectory("live-frames").toFile();
            BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 64; x++) for (int y = 0; y < 48; y++) img.setRGB(x, y, (x * 4) << 16 | y * 5);
            ImageIO.write(img, "jpg", new File(dir, "a.jpg"));
            byte[] pcm = new byte[16000];
            for (int i = 0; i < 8000; i++) {
                short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000));
                pcm[2 * i] = (byte) s;
                pcm[2 * i + 1] = (byte) (s >> 8);
            }
            Files.write(new File(dir, "b.pcm").toPath(), pcm);
            frames = dir;
        }
        return frames;
    }

    /**
     * The live-view connection log goes to a host fixed in the code (RetrofitServiceManager's
     * "live"); in the tests it goes to the cloud stand-in.
     */
    static void keepRequestsHere() throws Exception {
        RetrofitServiceManager m = RetrofitServiceManager.getInstance();
        if (m.getApi() == rerouted) return;
        Field rf = RetrofitServiceManager.class.getDeclaredField("mRetrofit");
        Field af = RetrofitServiceManager.class.getDeclaredField("apiInterface");
        rf.setAccessible(true);
        af.setAccessible(true);
        Retrofit r = (Retrofit) rf.get(m);
        int port = HttpUrl.get(TestApp.cloud.baseUrl()).port();
        OkHttpClient.Builder b = ((OkHttpClient) r.callFactory()).newBuilder();
        b.interceptors().add(0, ch -> {
            Request q = ch.request();
            return ch.proceed(!"live".equals(q.header(RetrofitServiceManager.HEAD_NAME)) ? q : q.newBuilder().removeHeader(RetrofitServiceManager.HEAD_NAME)
                    .url(q.url().newBuilder().scheme("http").host("127.0.0.1").port(port).build()).build());
        });
        OkHttpClient c = b.build();
        rerouted = r.newBuilder().client(c).build().create(ApiInterface.class);
        af.set(m, rerouted);
    }

    /** The app opened from its icon: the main screen with the device list. */
    static MainActivity main() {
        build(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(App.getInstance(), GuideActivity.class));
        return next(MainActivity.class);
    }

    /** From the main screen, taps the device's picture and waits for its live video. */
    static <T extends LiveViewBaseActivity> T open(String uid) {
        T a = tapDevice(uid);
        assertTrue("no video", until(() -> playing(a)));
        return a;
    }

    /** From the main screen, taps the device's picture: its live screen. */
    @SuppressWarnings("unchecked")
    static <T extends LiveViewBaseActivity> T tapDevice(String uid) {
        MainActivity main = main();
        assertTrue(until(() -> App.isExist(uid) && main.findViewById(R.id.rv_device) != null));
        item(main.findViewById(R.id.rv_device), App.devices.indexOf(App.getDeviceByUid(uid))).findViewById(R.id.rt_preview).performClick();
        return (T) next(null);
    }

    /** The video shows: the spinner, the play button and the status text are gone. */
    static boolean playing(LiveViewBaseActivity a) {
        return a.client != null && a.findViewById(R.id.pb_loading).getVisibility() != View.VISIBLE
                && a.findViewById(R.id.btn_play).getVisibility() != View.VISIBLE
                && a.findViewById(R.id.tv_show_info).getVisibility() != View.VISIBLE;
    }

    /** The screen that the previous one started, built from the intent it sent (null type: any). */
    static <T extends Activity> T next(Class<T> type) {
        Intent i = started();
        assertNotNull("no screen opened", i);
        if (type != null) assertEquals(type.getName(), i.getComponent().getClassName());
        return build(i);
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T build(Intent i) {
        try {
            ActivityController<T> c = Robolectric.buildActivity((Class<T>) Class.forName(i.getComponent().getClassName()), i);
            screens.add(c);
            return c.setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static ActivityController<?> controller(Activity a) {
        for (ActivityController<?> c : screens) if (c.get() == a) return c;
        throw new AssertionError("not opened by the test");
    }

    /** Leaves every screen the test opened, newest first, so that sessions and players end. */
    static void closeAll() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            try {
                screens.get(i).pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already gone
            }
        }
        screens.clear();
    }

    /** Taps item pos of the popup list that the screen shows last. */
    static void popupItem(int pos) {
        View item = item(shadowOf(App.getInstance()).getLatestPopupWindow().getContentView().findViewById(R.id.pop_list), pos);
        View label = item.findViewById(R.id.tv_resolution);
        (label != null ? label : item).performClick();
    }

    static Intent started() {
        until(() -> shadowOf(App.getInstance()).peekNextStartedActivity() != null);
        return shadowOf(App.getInstance()).getNextStartedActivity();
    }

    /** Lets the app run until the condition holds, at most 10 s. */
    static boolean until(BooleanSupplier condition) {
        return until(condition, 10000);
    }

    /** Lets the app run for ms. */
    static void pass(long ms) {
        until(() -> false, ms);
    }

    /** Lets the app run (main looper and clock) while the stand-ins answer, until the condition holds. */
    static boolean until(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** The control button of the live screen's grid with this label (scrolled to, as a user would). */
    static View control(Activity a, int label) {
        RecyclerView rv = a.findViewById(R.id.rv_control);
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            View item = item(rv, i);
            if (a.getString(label).equals(((TextView) item.findViewById(R.id.tv_control)).getText().toString())) return item.findViewById(R.id.btn_control);
        }
        throw new AssertionError("no control " + a.getString(label));
    }

    /** Item pos of a list, scrolled into view. */
    static View item(RecyclerView rv, int pos) {
        assertTrue(until(() -> {
            rv.scrollToPosition(pos);
            return rv.findViewHolderForAdapterPosition(pos) != null;
        }));
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    /** Moves the app's clock on by ms at once (timers of the screens). */
    static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static boolean toast(String text) {
        return until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String str(int res, Object... args) {
        return App.getInstance().getString(res, args);
    }
}

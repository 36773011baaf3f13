package com.tallario.smartlock.friends;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.tallario.smartlock.App;
import com.tallario.smartlock.MainActivity;
import com.tallario.smartlock.TestApp;
import com.tallario.smartlock.view.DeviceFragment;
import com.tallario.smartlock.view.GuideActivity;
import com.tallario.smartlock.view.MyShareActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Shared steps of the friends and sharing tests: the app's start with a saved login, lists, next screens. */
final class Screens {
    private static int n;

    private Screens() {
    }

    /** A user name not used by any other test in this JVM. */
    static String unique(String prefix) {
        return prefix + System.nanoTime() % 100000000 + "_" + (n++);
    }

    /** The main screen last started, to pause and resume it as when a screen on top closes. */
    static ActivityController<MainActivity> main;

    /** Registers the user, saves the login, starts the launcher and returns the main screen it opens. */
    static MainActivity startMain(String user) {
        // A fresh process: the static lists and flags of an earlier test's app are gone.
        App.devices.clear();
        DeviceFragment.isDeviceDataChanged = false;
        MyShareActivity.isDataChanged = false;
        TestApp.seedLogin(user, "pw123456");
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        main = Robolectric.buildActivity(MainActivity.class, next(guide, MainActivity.class)).setup();
        return main.get();
    }

    /** The intent of the next screen the activity started; fails when it is another screen. */
    static Intent next(Activity from, Class<?> expected) {
        TestApp.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null, 5000);
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started from " + from, next);
        org.junit.Assert.assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Builds the next screen the activity started, with the intent it sent. */
    static <T extends Activity> T open(Activity from, Class<T> screen) {
        return Robolectric.buildActivity(screen, next(from, screen)).setup().get();
    }

    /** The finished screen's result, handed to the screen that started it for a result. */
    static void back(Activity from, Activity to) {
        org.junit.Assert.assertTrue(TestApp.waitFor(to::isFinishing, 5000));
        shadowOf(from).receiveResult(to.getIntent(), shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
    }

    /** A request of another app to the cloud (method, path, JSON body or null), with that user's login; returns the HTTP status. */
    static int asUser(String user, String method, String path, String json) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(TestApp.cloud.baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Token", TestApp.cloud.issueToken(user).getToken());
        if (json != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        }
        return c.getResponseCode();
    }

    /** Waits until the list shows count rows and lays them out. */
    static boolean rows(View root, int listId, int count) {
        ListView lv = root.findViewById(listId);
        return TestApp.waitFor(() -> {
            if (lv.getAdapter().getCount() != count) return false;
            lv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
            lv.layout(0, 0, 1080, lv.getMeasuredHeight());
            return lv.getChildCount() == count;
        }, 8000);
    }

    /** The view with this id in row i of the list. */
    static <T extends View> T row(View root, int listId, int i, int id) {
        return ((ListView) root.findViewById(listId)).getChildAt(i).findViewById(id);
    }
}

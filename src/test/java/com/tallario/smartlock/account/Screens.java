package com.tallario.smartlock.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.tallario.smartlock.App;
import com.tallario.smartlock.MainActivity;
import com.tallario.smartlock.TestApp;
import com.tallario.smartlock.view.GuideActivity;
import com.tallario.smartlock.view.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

/** Steps a person takes through the screens: follow the screen that opened, type, tap, wait. */
final class Screens {
    private static final String PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";

    private static final Map<Activity, ActivityController<?>> SHOWN = new WeakHashMap<>();

    private Screens() {
    }

    /** The screen the previous one opened, built from the intent it sent. */
    static <T extends Activity> T next(Class<T> type) {
        Intent intent = started();
        assertNotNull("no screen opened", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return open(type, intent).get();
    }

    /** Shows a screen as Android does: one that closes in onCreate is destroyed at once. */
    static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).create();
        SHOWN.put(c.get(), c);
        return c.get().isFinishing() ? c.destroy() : c.start().postCreate(null).resume().visible();
    }

    /** The next screen any screen started (permission requests aside), once the answers in flight came in. */
    static Intent started() {
        TestApp.waitFor(() -> {
            Intent i = shadowOf(App.getInstance()).peekNextStartedActivity();
            if (i != null && PERMISSIONS.equals(i.getAction())) {
                shadowOf(App.getInstance()).getNextStartedActivity();
            }
            return i != null && !PERMISSIONS.equals(i.getAction());
        }, 5000);
        return shadowOf(App.getInstance()).getNextStartedActivity();
    }

    /** The app opened from its icon. */
    static GuideActivity launch() {
        return open(GuideActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get();
    }

    /** A user with a saved login opens the app: the main screen. */
    static MainActivity main(String user) {
        seed(user);
        launch();
        return next(MainActivity.class);
    }

    /** A screen opened for a result closed: its caller gets the result. */
    static void backWithResult(Activity child, Activity caller) {
        shadowOf(caller).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** The person comes back to this screen from the one on top. */
    static void backTo(Activity a) {
        SHOWN.get(a).pause().stop().restart().start().resume();
    }

    /** A saved login of this user (password "password1"), as after a login with the terms read. */
    static void seed(String user) {
        TestApp.seedLogin(user, "password1");
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /** The view of the fragment of this type that the screen shows (fragments may sit on top of each other). */
    static View view(FragmentActivity a, Class<? extends Fragment> type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f.getView();
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    static void type(View v, int id, String text) {
        ((TextView) v.findViewById(id)).setText(text);
    }

    static void tap(View v, int id) {
        v.findViewById(id).performClick();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String str(int id, Object... args) {
        return App.getInstance().getString(id, args);
    }

    /** Taps a button of the dialog on top. */
    static void tapDialog(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        dialog.findViewById(id).performClick();
    }

    private static Toast seen;

    /** Waits for a new toast with this text (often the server's answer put in words). */
    static boolean toast(int stringId) {
        return toast(str(stringId));
    }

    static boolean toast(String expected) {
        boolean shown = waitFor(() -> ShadowToast.getLatestToast() != seen && expected.equals(ShadowToast.getTextOfLatestToast()));
        seen = ShadowToast.getLatestToast();
        return shown;
    }

    static boolean waitFor(BooleanSupplier condition) {
        return TestApp.waitFor(condition, 5000);
    }

    /** Lets the screens' clock run on. */
    static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}

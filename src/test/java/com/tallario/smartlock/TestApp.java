package com.tallario.smartlock;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.tallario.smartlock.api.NetApi;
import com.tallario.smartlock.model.UserLoginResponseVo;
import com.tallario.smartlock.view.LoginActivity;
import com.tallario.standin.cloud.CloudStandIn;
import com.tallario.standin.device.StandInDevice;
import com.tallario.standin.push.PushServer;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/**
 * The app as the tests run it: before App starts, the stand-ins (cloud, push server, device) run on
 * 127.0.0.1 and the app's server setting points at them, as a person would set it.
 */
public class TestApp extends App {
    public static CloudStandIn cloud;
    public static PushServer push;
    public static StandInDevice device;

    @Override
    public void onCreate() {
        // A fresh process: the app's static state that Robolectric keeps between tests starts empty.
        devices.clear();
        com.tallario.smartlock.view.DeviceFragment.isDeviceDataChanged = false;
        com.tallario.smartlock.view.MyShareActivity.isDataChanged = false;
        try {
            java.lang.reflect.Field prefs = LoginActivity.class.getDeclaredField("preferences");
            prefs.setAccessible(true);
            prefs.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        startStandIns();
        NetApi.saveCurrentNetApi(this, new NetApi(cloud.baseUrl(), push.host(), "127.0.0.1:" + device.port(), 0));
        getSharedPreferences("config", MODE_PRIVATE).edit()
                .putString("config_ap_post_url", "http://127.0.0.1:" + device.port() + "/No_content")
                .putString("config_net_check_address", "127.0.0.1:" + cloud.port()).commit();
        super.onCreate();
    }

    private static synchronized void startStandIns() {
        try {
            if (cloud == null) {
                cloud = CloudStandIn.start(0);
                push = new PushServer().start();
                device = new StandInDevice().start(0);
                device.cloud = cloud::deviceOnline;
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A user registered on the cloud with a saved login, as after a login with the terms read. */
    public static UserLoginResponseVo seedLogin(String username, String password) {
        if (cloud.user(username) == null) {
            cloud.addUser(username, password);
        }
        UserLoginResponseVo login = cloud.issueToken(username);
        SharedPreferences.Editor e = getInstance().getSharedPreferences("config", MODE_PRIVATE).edit();
        e.putString(LoginActivity.USER_NAME, username).putString(LoginActivity.HTTP_ACCESS_TOKEN, login.getToken())
                .putString(LoginActivity.HTTP_TOKEN_REFRESH_KEY, login.getRefresh_key())
                .putLong(LoginActivity.HTTP_TOKEN_ID, login.getId()).putLong(LoginActivity.HTTP_TOKEN_TIME, login.getTime())
                .putBoolean("has_read_service_and_policy", true).commit();
        LoginActivity.getLoginResponseVo();
        return login;
    }

    /** Runs the main looper until the condition holds (answers from the stand-ins come on other threads). */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** What a person sees: the visible texts and buttons of the activity and of its dialog on top. */
    public static String describe(Activity activity) {
        StringBuilder sb = new StringBuilder("== " + activity.getClass().getSimpleName() + "\n");
        describe(activity.getWindow().getDecorView(), sb);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            sb.append("-- dialog\n");
            describe(dialog.getWindow().getDecorView(), sb);
        }
        return sb.toString();
    }

    private static void describe(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text.length() > 0 || hint != null) {
                CharSequence shown = text.length() > 0 ? text : "(" + hint + ")";
                sb.append(view instanceof Button || view.isClickable() ? "[" + shown + "]" : shown).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }
}

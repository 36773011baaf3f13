/*
 * Sets up process-wide state when the process starts: the AAC encoder, the network API, the push
 * channel with a listener that routes pushes to PushInfoManager, and a connectivity watcher. It
 * also holds the in-memory device list and cached user, and keeps login tokens, user JSON and
 * per-device settings in the private "config" preferences. Push tokens reach the account through
 * bindPush, whose bound flags clearLoginInfo resets with the stored login, so the next login binds
 * again; logout chains clearLoginInfo, a toast and a fresh LoginActivity task.
 */
package com.tallario.smartlock;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.Gson;
import com.renvovio.libpush.api.PushInfo;
import com.renvovio.libpush.api.SSLPushService;
import com.tallario.libpush.PushManager;
import com.tallario.smartlock.api.NetApi;
import com.tallario.smartlock.api.PushInfoManager;
import com.tallario.smartlock.api.WXDoorbellAPI;
import com.tallario.smartlock.broadcast.BroadcastUtil;
import com.tallario.smartlock.model.BaseDevice;
import com.tallario.smartlock.model.LockUserVo;
import com.tallario.smartlock.model.UserInfo;
import com.tallario.smartlock.view.LoginActivity;
import com.tallario.standin.media.AacEncoder;

import java.util.ArrayList;
import java.util.List;

/**
 * The application: shared device list, login state, settings and the start-up that nothing else does.
 */
public class App extends Application {

    /**
     * Set in onCreate; static helpers such as getLocalHttpTokenAndKey read it and so need onCreate
     * to have run.
     */
    private static App instance;
    /** Own and shared devices; DeviceFragment replaces it with the lists from the server. */
    public static List<BaseDevice> devices = new ArrayList<>();
    /** PCM to AAC encoder for recordings (Mp4Coder). */
    public static AacEncoder vo;

    /**
     * The same file name PushManager uses, so both write into one preferences store.
     */
    private static final String CONFIG = "config";
    private static final String USER_INFO = "user_info";
    private UserInfo userInfo;
    /**
     * Assumed connected until trackNetwork reads the real state.
     */
    private boolean netConnected = true;
    /**
     * Set from outside through the setters; bindPush without force skips a channel whose flag is
     * already true.
     */
    private boolean bindCall, bindNotify;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        vo = new AacEncoder(8000, 1);
        NetApi.init(this);
        // PushManager.init stores this listener before it registers, so the first events of the
        // channel already reach it.
        PushManager.init(this, new PushManager.PushEventListener() {
            @Override
            public void onConnectionStatusChanged(boolean connected) {
            }

            @Override
            public void onRegistered(String token, boolean isOsToken) {
                // Any new token, own or phone maker's, rebinds both channels with force.
                bindPush(true);
            }

            @Override
            public void onReceivePush(PushInfo pushInfo) {
                PushInfoManager.handlerPushInfo(App.this, pushInfo, PushInfoManager.TYPE_PUSH_RECEIVED);
            }

            @Override
            public void onNotificationClick(PushInfo pushInfo) {
                PushInfoManager.handlerPushInfo(App.this, pushInfo, PushInfoManager.TYPE_PUSH_CLICKED);
            }

            @Override
            public void onNotificationArrived(PushInfo pushInfo) {
                // An arrived notification is handled the same way as a received push.
                PushInfoManager.handlerPushInfo(App.this, pushInfo, PushInfoManager.TYPE_PUSH_RECEIVED);
            }
        });
        trackNetwork();
    }

    public static void showToast(final String text) {
        // Before onCreate or with empty text nothing is shown.
        if (instance == null || TextUtils.isEmpty(text)) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(instance, text, Toast.LENGTH_SHORT).show();
        } else {
            // Off the main thread the call reposts itself to the main looper, where the branch
            // above shows the toast.
            new Handler(Looper.getMainLooper()).post(() -> showToast(text));
        }
    }

    public static BaseDevice getDeviceByUid(String uid) {
        // Loops over a copy of the list; the first match wins, and a null uid matches nothing.
        for (BaseDevice device : new ArrayList<>(devices)) {
            if (device != null && device.getUid() != null && device.getUid().equals(uid)) {
                return device;
            }
        }
        return null;
    }

    public static boolean isExist(String uid) {
        return getDeviceByUid(uid) != null;
    }

    public static String getNameByUid(String uid) {
        BaseDevice device = getDeviceByUid(uid);
        // An unknown uid gives "" rather than null.
        return device == null ? "" : device.getName();
    }

    /** {token, refresh key} of the saved login; an empty token means nobody is logged in. */
    public static String[] getLocalHttpTokenAndKey() {
        SharedPreferences sp = instance.getSharedPreferences(CONFIG, MODE_PRIVATE);
        return new String[]{sp.getString(LoginActivity.HTTP_ACCESS_TOKEN, ""),
                sp.getString(LoginActivity.HTTP_TOKEN_REFRESH_KEY, "")};
    }

    private SharedPreferences prefs() {
        return getSharedPreferences(CONFIG, MODE_PRIVATE);
    }

    public void saveString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public String getString(String key, String def) {
        return prefs().getString(key, def);
    }

    public void saveBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public boolean getBoolean(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }

    public UserInfo getUserInfo() {
        if (userInfo == null) {
            // Read once and cached; when nothing is saved, userInfo stays null and the preferences
            // are read again on the next call.
            String json = prefs().getString(USER_INFO, "");
            if (!TextUtils.isEmpty(json)) {
                userInfo = new Gson().fromJson(json, UserInfo.class);
            }
        }
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
        // null is stored as "", which getUserInfo treats as no saved user.
        saveString(USER_INFO, userInfo == null ? "" : new Gson().toJson(userInfo));
    }

    public void setBindCall(boolean bindCall) {
        this.bindCall = bindCall;
    }

    public void setBindNotify(boolean bindNotify) {
        this.bindNotify = bindNotify;
    }

    /** Binds the push tokens (own channel's and phone maker's) to the account; without force only the ones not bound yet. */
    public void bindPush(boolean force) {
        String token = SSLPushService.getToken(), osToken = PushManager.getOsToken(this);
        // && binds tighter than ||: it returns when both tokens are empty, or when nobody is
        // logged in, whatever the tokens are.
        if (TextUtils.isEmpty(token) && TextUtils.isEmpty(osToken) || TextUtils.isEmpty(LoginActivity.getLoginToken())) {
            return;
        }
        if (force || !bindCall) {
            // Both tokens go to each bind call, and either may be "".
            WXDoorbellAPI.getAPIInstance().bindCallPushToken(token, osToken);
        }
        if (force || !bindNotify) {
            WXDoorbellAPI.getAPIInstance().bindNotifyPushToken(token, osToken);
        }
    }

    public void clearLoginInfo() {
        // Removes only the login keys and the user JSON; lock user names, record modes and
        // versions stay.
        prefs().edit().remove(LoginActivity.HTTP_ACCESS_TOKEN).remove(LoginActivity.HTTP_TOKEN_REFRESH_KEY)
                .remove(LoginActivity.HTTP_TOKEN_ID).remove(LoginActivity.HTTP_TOKEN_TIME).remove(USER_INFO).apply();
        userInfo = null;
        bindCall = false;
        bindNotify = false;
        // Clears the shared list in place, so every holder of that list sees it empty.
        devices.clear();
    }

    public void logout() {
        logout(null, "");
    }

    public void logout(String message) {
        logout(null, message);
    }

    public void logout(Activity activity, String message) {
        clearLoginInfo();
        showToast(message);
        Context context = activity == null ? this : activity;
        Intent intent = new Intent(context, LoginActivity.class);
        // NEW_TASK is needed when the context is the application; CLEAR_TASK drops the back stack,
        // so back cannot return to logged-in screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    public boolean getNetConnectStatus() {
        return netConnected;
    }

    public void setNetStatus(boolean connected) {
        netConnected = connected;
    }

    /** Follows the connectivity state and tells the screens that wait for it. */
    private void trackNetwork() {
        final ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm == null) {
            return;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Read once here; the callback is registered only on API 24 and up, so below that the
        // value changes only through setNetStatus.
        netConnected = info != null && info.isConnected();
        ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                changed(true);
            }

            @Override
            public void onLost(Network network) {
                // Losing one network does not mean no network, so the active one is checked again
                // instead of passing false.
                NetworkInfo active = cm.getActiveNetworkInfo();
                changed(active != null && active.isConnected());
            }
        };
        if (android.os.Build.VERSION.SDK_INT >= 24) {
            cm.registerDefaultNetworkCallback(callback);
        }
    }

    private void changed(boolean connected) {
        // Broadcasts only on a real change, so repeated onAvailable calls send nothing.
        if (connected != netConnected) {
            netConnected = connected;
            sendBroadcast(new Intent(BroadcastUtil.ACTION_NET_STATE_CHANGE));
        }
    }

    public String getLockUserName(String uid, int id) {
        // One key per device and user, e.g. uid "A1" with id 3 gives "lock_user_A1_3"; an unsaved
        // name gives DEFAULT_NAME.
        return prefs().getString("lock_user_" + uid + "_" + id, LockUserVo.DEFAULT_NAME);
    }

    public void saveLockUserName(String uid, int id, String name) {
        saveString("lock_user_" + uid + "_" + id, name);
    }

    public void saveRecordMode(String uid, byte mode) {
        // The byte is stored widened to an int.
        prefs().edit().putInt("record_mode_" + uid, mode).apply();
    }

    public String getDeviceVersion(String uid) {
        return prefs().getString("device_version_" + uid, "");
    }

    public void saveVersion(String uid, String version) {
        saveString("device_version_" + uid, version);
    }
}

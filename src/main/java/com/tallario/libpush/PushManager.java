package com.tallario.libpush;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.renvovio.libpush.api.PushInfo;
import com.renvovio.libpush.api.SSLPushService;
import com.tallario.libpush.oppo.OppoPushManager;
import com.tallario.libpush.utils.MiitHelper;
import com.tallario.libpush.vivo.VivoPushManager;
import com.tallario.libpush.xiaomi.XiaomiPushManager;

import org.json.JSONObject;

/**
 * Entry of the push library. Xiaomi, OPPO and vivo phones use their maker's push; every other
 * phone uses the app's own SSLPushService. Every channel reports to {@link #eventListener}.
 */
public class PushManager {

    public static final String PLATFORM_XIAOMI = "XIAOMI";
    public static final String PLATFORM_OPPO = "OPPO";
    public static final String PLATFORM_VIVO = "VIVO";
    public static final String PLATFORM_SSL = "SSL";

    private static final String PREFS = "config";
    private static final String KEY_OS_TOKEN = "push_os_token";

    /** What every push channel reports to; the app sets it once at start. */
    public interface PushEventListener {
        void onConnectionStatusChanged(boolean connected);

        /** isOsToken: true for a phone maker's token, false for the SSLPushService token. */
        void onRegistered(String token, boolean isOsToken);

        void onReceivePush(PushInfo pushInfo);

        void onNotificationClick(PushInfo pushInfo);

        void onNotificationArrived(PushInfo pushInfo);
    }

    public static PushEventListener eventListener;

    /** Called once from Application.onCreate: keeps the listener and starts the push channel. */
    public static void init(Context context, PushEventListener listener) {
        eventListener = listener;
        registerPush(context);
    }

    public static String getPushPlatform() {
        String maker = Build.MANUFACTURER;
        if ("Xiaomi".equalsIgnoreCase(maker)) return PLATFORM_XIAOMI;
        if ("OPPO".equalsIgnoreCase(maker)) return PLATFORM_OPPO;
        if ("vivo".equalsIgnoreCase(maker)) return PLATFORM_VIVO;
        return PLATFORM_SSL;
    }

    public static void registerPush(Context context) {
        final Context app = context.getApplicationContext();
        switch (getPushPlatform()) {
            case PLATFORM_XIAOMI:
                XiaomiPushManager.registerPush(app);
                break;
            case PLATFORM_OPPO:
                OppoPushManager.registerPush(app);
                break;
            case PLATFORM_VIVO:
                VivoPushManager.registerPush(app);
                break;
            default:
                // The register packet carries the advertising ids when the phone has them.
                new MiitHelper(new MiitHelper.AppIdsUpdater() {
                    @Override
                    public void OnIdsAvalid(boolean support, String oaid, String vaid, String aaid) {
                        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("api_support", support)
                                .putString("api_oaid", oaid == null ? "" : oaid).putString("api_aaid", aaid == null ? "" : aaid).apply();
                    }
                }).getDeviceIds(app);
                ContextCompat.startForegroundService(app, new Intent(app, SSLPushService.class));
                break;
        }
    }

    /** Handles a launch from a phone maker's notification; true when the push was taken. */
    public static boolean checkNotificationClick(Activity activity) {
        return PLATFORM_OPPO.equals(getPushPlatform()) && OppoPushManager.oppoClickExtraData(activity);
    }

    public static void setOsToken(String token, Context context) {
        prefs(context).edit().putString(KEY_OS_TOKEN, token).apply();
    }

    public static String getOsToken(Context context) {
        return prefs(context).getString(KEY_OS_TOKEN, "");
    }

    /** Push JSON (keys as in SSLPushService; alert and sound may sit in "aps") to PushInfo; null when it is no JSON object. */
    public static PushInfo parsePushInfo(String json) {
        try {
            JSONObject o = new JSONObject(json);
            JSONObject aps = o.optJSONObject(SSLPushService.FLAG_PUSH_CLIENT_PUSH_APS);
            if (aps == null) aps = o;
            return new PushInfo(o.optString(SSLPushService.FLAG_PUSH_CLIENT_PUSH_UID),
                    o.optString(SSLPushService.FLAG_PUSH_CLIENT_PUSH_DEVICE),
                    o.optString(SSLPushService.FLAG_PUSH_CLIENT_PUSH_TYPE),
                    o.optString(SSLPushService.FLAG_PUSH_CLIENT_PUSH_ACTION),
                    o.optString(SSLPushService.FLAG_PUSH_CLIENT_PUSH_ALERT, aps.optString(SSLPushService.FLAG_PUSH_CLIENT_PUSH_ALERT)),
                    o.optString(SSLPushService.FLAG_PUSH_CLIENT_PUSH_SOUND, aps.optString(SSLPushService.FLAG_PUSH_CLIENT_PUSH_SOUND)),
                    o.optString(SSLPushService.FLAG_PUSH_CLIENT_PUSH_GUID),
                    o.optString(SSLPushService.FLAG_PUSH_CLIENT_PUSH_OTHER),
                    o.optString(SSLPushService.FLAG_PUSH_CLIENT_PUSH_MESSAGE),
                    o.optString(SSLPushService.FLAG_PUSH_CLIENT_PUSH_NAME),
                    o.optString(SSLPushService.FLAG_PUSH_CLIENT_PUSH_INFO_2));
        } catch (Exception e) {
            return null;
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}

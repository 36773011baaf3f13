// Stand-in for the vivo push SDK's PushClient: supported on vivo phones; turning push on makes a local reg id, or fails without the app's vivo meta-data.
package com.vivo.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import java.util.UUID;

public class PushClient {

    /** Application meta-data names that identify the app to vivo push. */
    public static final String META_APP_ID = "com.vivo.push.app_id", META_API_KEY = "com.vivo.push.api_key";
    /** State of turnOnPush without app id or api key. */
    public static final int STATE_NO_APP = 101;
    private final Context context;
    private final SharedPreferences prefs;

    private PushClient(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences("vivopush_standin", Context.MODE_PRIVATE);
    }

    /** The client keeps its state in preferences, so each call may hand out a new one. */
    public static PushClient getInstance(Context context) {
        return new PushClient(context);
    }

    public boolean isSupport() {
        return "vivo".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public void initialize() {
    }

    public void turnOnPush(IPushActionListener listener) {
        Bundle meta = null;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            meta = info.metaData;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        if (!has(meta, META_APP_ID) || !has(meta, META_API_KEY)) {
            listener.onStateChanged(STATE_NO_APP);
            return;
        }
        if (getRegId() == null) prefs.edit().putString("reg_id", UUID.randomUUID().toString().replace("-", "")).apply();
        listener.onStateChanged(0);
    }

    private static boolean has(Bundle meta, String key) {
        return meta != null && meta.get(key) != null && meta.get(key).toString().length() > 0;
    }

    public String getRegId() {
        return prefs.getString("reg_id", null);
    }
}

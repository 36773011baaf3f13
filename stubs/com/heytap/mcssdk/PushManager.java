// Stand-in for the OPPO (HeyTap) push SDK's PushManager: supported on OPPO phones; registration gives a local id, or fails without app key/secret.
package com.heytap.mcssdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.heytap.mcssdk.callback.PushCallback;

import java.util.UUID;

public class PushManager {

    /** Code of a register call without a usable app key or secret. */
    public static final int ERROR_INVALID_APP = -2;
    private static final PushManager INSTANCE = new PushManager();

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public static boolean isSupportPush(Context context) {
        return "OPPO".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public void register(Context context, String appKey, String appSecret, PushCallback callback) {
        if (TextUtils.isEmpty(appKey) || "null".equals(appKey) || TextUtils.isEmpty(appSecret) || "null".equals(appSecret)) {
            callback.onRegister(ERROR_INVALID_APP, null);
            return;
        }
        SharedPreferences sp = context.getSharedPreferences("mcssdk_standin", Context.MODE_PRIVATE);
        String id = sp.getString(appKey, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            sp.edit().putString(appKey, id).apply();
        }
        callback.onRegister(0, id);
    }
}

// Stand-in for the Xiaomi push SDK's MiPushClient: registration makes a local id (or fails without app id/key) and reports it to the app's receiver.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.UUID;

public class MiPushClient {

    public static final String COMMAND_REGISTER = "register";
    /** Result code of a register call without a usable app id or key. */
    public static final long ERROR_INVALID_PAYLOAD = 70000001L;

    public static void registerPush(Context context, String appId, String appKey) {
        Intent intent = new Intent(PushMessageReceiver.ACTION_ERROR).setPackage(context.getPackageName());
        intent.putExtra(PushMessageReceiver.EXTRA_COMMAND, COMMAND_REGISTER);
        ArrayList<String> args = new ArrayList<>();
        if (TextUtils.isEmpty(appId) || "null".equals(appId) || TextUtils.isEmpty(appKey) || "null".equals(appKey)) {
            intent.putExtra(PushMessageReceiver.EXTRA_RESULT_CODE, ERROR_INVALID_PAYLOAD);
        } else {
            SharedPreferences sp = context.getSharedPreferences("mipush_standin", Context.MODE_PRIVATE);
            String regId = sp.getString(appId, null);
            if (regId == null) {
                regId = UUID.randomUUID().toString();
                sp.edit().putString(appId, regId).apply();
            }
            args.add(regId);
            intent.setAction(PushMessageReceiver.ACTION_RECEIVE_MESSAGE).putExtra(PushMessageReceiver.EXTRA_RESULT_CODE, 0L);
        }
        intent.putStringArrayListExtra(PushMessageReceiver.EXTRA_ARGUMENTS, args);
        context.sendBroadcast(intent);
    }
}

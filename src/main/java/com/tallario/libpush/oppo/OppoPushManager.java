/*
 * Registers the app with the heytap mcssdk push service and turns notification-click intents into
 * PushInfo events for the shared PushManager. registerPush checks device support, stores the
 * application context, and passes the app key and secret read from the meta-data of the
 * OppoPushMessageService manifest entry. The SDK answers through mPushCallback, whose onRegister
 * stores the token with PushManager.setOsToken and notifies eventListener. oppoClickExtraData is
 * called separately with an activity opened from a notification: it Base64-decodes the "ext" extra
 * and forwards the parsed info. registerPush sets appContext before registering, so the callback
 * can use it.
 */
package com.tallario.libpush.oppo;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.heytap.mcssdk.callback.PushAdapter;
import com.heytap.mcssdk.callback.PushCallback;
import com.heytap.mcssdk.mode.SubscribeResult;
import com.renvovio.libpush.api.PushInfo;
import com.tallario.libpush.PushManager;
import com.tallario.libpush.utils.Utils;

import java.util.List;

public class OppoPushManager {

    private static String TAG = "OppoPushManager>>";

    /**
     * Meta-data names looked up on the OppoPushMessageService manifest entry; registerPush reads
     * only the key and secret entries.
     */
    private static String TAG_APP_ID = "com.renvovio.libpush.oppo.OppoPushManager.appid";
    private static String TAG_APP_KEY = "com.renvovio.libpush.oppo.OppoPushManager.appkey";
    private static String TAG_APP_SECRET = "com.renvovio.libpush.oppo.OppoPushManager.appsecret";

    /**
     * Application context kept by registerPush so the static callback can hand it to
     * PushManager.setOsToken later.
     */
    private static Context appContext;


    /****************************************************************
     ** oppo 推送注册
     ***************************************************************/

    public static void registerPush(Context context) {
        // On unsupported devices nothing is registered and appContext is left unchanged; only an
        // error is logged.
        if (com.heytap.mcssdk.PushManager.isSupportPush(context)) {
            appContext = context.getApplicationContext();
            // Meta-data values go to the SDK as returned, so a missing entry arrives as null or as
            // the literal string "null" from getServiceMetaData.
            com.heytap.mcssdk.PushManager.getInstance()
                    .register(context.getApplicationContext(), getMetaData(context, TAG_APP_KEY),
                            getMetaData(context, TAG_APP_SECRET), mPushCallback);
        } else {
            Log.e(TAG, "registerPush: unSupport");
        }

    }

    /**
     * 获取配置数据
     */
    private static String getMetaData(Context context, String keyName) {
        String value = Utils.getServiceMetaData(context, "com.tallario.libpush.oppo.OppoPushMessageService", keyName);
        return value;
    }

    /**
     * Only onRegister acts; every other override is empty.
     */
    private static PushCallback mPushCallback = new PushAdapter() {
        @Override
        public void onRegister(int i, String s) {
            // Result code 0 is the only case handled; any other code is dropped without notifying
            // eventListener.
            if (i == 0) {
                PushManager.setOsToken(s, appContext);
                if (PushManager.eventListener != null) {
                    PushManager.eventListener.onRegistered(s, true);
                }
            }
        }

        @Override
        public void onUnRegister(int i) {

        }

        @Override
        public void onGetPushStatus(int i, int i1) {

        }

        @Override
        public void onGetNotificationStatus(int i, int i1) {

        }

        @Override
        public void onSetPushTime(int i, String s) {

        }

        @Override
        public void onGetAliases(int i, List<SubscribeResult> list) {

        }

        @Override
        public void onSetAliases(int i, List<SubscribeResult> list) {

        }

        @Override
        public void onUnsetAliases(int i, List<SubscribeResult> list) {

        }

        @Override
        public void onSetTags(int i, List<SubscribeResult> list) {

        }

        @Override
        public void onGetTags(int i, List<SubscribeResult> list) {

        }

        @Override
        public void onUnsetTags(int i, List<SubscribeResult> list) {

        }
    };

    /**
     * Intent extra that carries the Base64-encoded push payload on notification clicks.
     */
    private static final String EXTAR_KEY = "ext";

    /****************************************************************
     ** oppo 点击消息回调
     ***************************************************************/
    public static boolean oppoClickExtraData(Activity activity) {
        // A null activity returns false without logging anything.
        if (activity != null) {
            try {
                Bundle bundle1 = activity.getIntent().getExtras();
                if (bundle1 != null) {
                    String extraStr = bundle1.getString(EXTAR_KEY);
                    Log.d(TAG, "oppoClickExtraData: " + extraStr);
                    if (extraStr != null) {
                        // Spaces are turned back into '+' before decoding, so a payload whose '+'
                        // characters were changed to spaces still decodes.
                        extraStr = extraStr.replaceAll(" ", "+");
                        // Flag 0 is Base64.DEFAULT; malformed input throws
                        // IllegalArgumentException, which the catch below logs before returning
                        // false.
                        byte[] dat = Base64.decode(extraStr, 0);
                        // Decoded with the platform default charset, which is UTF-8 on Android.
                        String value = new String(dat);
                        Log.d(TAG, "oppoClickExtraData: " + value);
                        PushInfo info = PushManager.parsePushInfo(value);
                        // Returns true only when the payload parses and a listener exists; a
                        // parsed payload with no listener falls through to false without a log
                        // line.
                        if (info != null) {
                            if (PushManager.eventListener != null) {
                                PushManager.eventListener.onNotificationClick(info);
                                return true;
                            }
                        } else {
                            Log.e(TAG, "oppoClickExtraData: parsePushInfo error:" + value);
                        }
                    } else {
                        Log.e(TAG, "oppoClickExtraData: data==null ");
                    }
                } else {
                    Log.e(TAG, "oppoClickExtraData: extras==null");
                }
            } catch (Exception e) {
                Log.e(TAG, "oppoClickExtraData: " + e);
            }
        }

        return false;
    }
}

/*
 * Registers the device with the PushClient SDK and keeps PushManager's stored OS token in step
 * with it. On a supported device the client is initialized and push is turned on. The listener
 * then reads the registration id on state 0, stores it through PushManager.setOsToken and notifies
 * PushManager.eventListener. An unsupported device only gets an error log, with no retry or
 * fallback.
 */
package com.tallario.libpush.vivo;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.tallario.libpush.PushManager;
import com.tallario.libpush.utils.Utils;
import com.vivo.push.IPushActionListener;
import com.vivo.push.PushClient;

public class VivoPushManager {
    private static String TAG = "VivoPushManager>>";

    private static String TAG_APP_ID = "com.renvovio.libpush.vivo.VivoPushManager.appid";
    private static String TAG_APP_KEY = "com.renvovio.libpush.vivo.VivoPushManager.appkey";
    private static String TAG_APP_SECRET = "com.renvovio.libpush.vivo.VivoPushManager.appsecret";
    //初始化
    public static void registerPush(final Context context) {
        //判断当前设备SDK是否支持走推送
        if(PushClient.getInstance(context.getApplicationContext()).isSupport()){
            //SDK初始化
            PushClient.getInstance(context.getApplicationContext()).initialize();
            //开启推送
            PushClient.getInstance(context.getApplicationContext()).turnOnPush(new IPushActionListener() {
                @Override
                public void onStateChanged(int state) {
                    //返回码为0代表注册成功。
                    if (state == 0) {
                        // The stored token is replaced only when it is empty, the literal "null",
                        // longer than 64 characters or different from regId, and only if regId is
                        // non-empty; e.g. old "abc" and regId "abc" does nothing, old "" and regId
                        // "xyz" stores "xyz" and fires onRegistered.
                        String old = PushManager.getOsToken(context);
                        String regId = PushClient.getInstance(context).getRegId();
                        if (
                                (TextUtils.isEmpty(old) ||  "null".equals(old) || old.length()>64 || !old.equals(regId)) && !TextUtils.isEmpty(regId)
                        ){
                            PushManager.setOsToken(regId,context);
                            if (PushManager.eventListener!=null){
                                PushManager.eventListener.onRegistered(regId,true);
                            }
                        }
                    }
                }
            });
        }else{
            Log.e(TAG, "registerPush: unSupport " );
        }

    }

    /**
     * Reads a meta-data value by key from the VivoPushReceiver component's manifest entry through
     * Utils.getReceiverMetaData.
     */
    private static String getMetaData(Context context,String data){
        return Utils.getReceiverMetaData(context,"com.tallario.libpush.vivo.VivoPushReceiver",data);
    }

}

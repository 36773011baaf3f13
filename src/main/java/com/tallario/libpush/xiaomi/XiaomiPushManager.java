/*
 * Registers with MiPushClient using the app id and key read from the XiaomiPushReceiver
 * component's manifest meta-data, but only from the app's main process. shouldInit decides this by
 * finding the running process whose pid matches the current one and checking that its name equals
 * the package name. Any other process only logs an error.
 */
package com.tallario.libpush.xiaomi;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import com.tallario.libpush.utils.Utils;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.List;

public class XiaomiPushManager {
    private static String TAG = "XiaomiPushManager>>";
    private static String TAG_APP_ID = "com.renvovio.libpush.xiaomi.xiaomiPushManager.appid";
    private static String TAG_APP_KEY = "com.renvovio.libpush.xiaomi.xiaomiPushManager.appkey";
        public static void registerPush(Context context) {
            //仅在主进程中注册
            if(shouldInit(context)) {
                MiPushClient.registerPush(context.getApplicationContext(), getMetaData(context,TAG_APP_ID), getMetaData(context,TAG_APP_KEY));
            }else{
                Log.e(TAG, "registerPush: shouldn't init" );
            }
        }
    /**
     *  判断当前进程是否为应用主进程
     */
    private static boolean shouldInit(Context context) {


        ActivityManager am = ((ActivityManager)context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE));
        // If this list is null, the for loop throws a NullPointerException inside the try, which
        // the catch turns into false.
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = context.getApplicationContext().getPackageName();
        int myPid = android.os.Process.myPid();
        try{
            for (ActivityManager.RunningAppProcessInfo info : processInfos) {
                // A secondary process such as "com.example:push" fails the equality check against
                // "com.example", so only the main process registers.
                if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                    return true;
                }
            }
        }catch (Exception e){
            Log.e(TAG, "shouldInit: error"+e );
        }
        // Also reached when no running process matches this pid.
        return false;
    }

    private static String getMetaData(Context context,String data){
        return Utils.getReceiverMetaData(context,"com.tallario.libpush.xiaomi.XiaomiPushReceiver",data);
    }
}

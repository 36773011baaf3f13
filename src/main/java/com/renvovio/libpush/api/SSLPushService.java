/*
 * Runs a background push connection as a foreground Android service. onCreate starts one worker
 * thread, guarded by the static isStart flag. Its run loop connects through IVIEWSPUSH to pushHost
 * and sends a registration JSON. It then reads frames made of an 8-byte little-endian header
 * (command, then payload length) followed by the payload. handlerPush acknowledges each frame and
 * dispatches it: a registration reply stores the token, and a push message becomes a PushInfo;
 * both, along with connection changes, are reported to PushManager.eventListener. A delayed
 * handler message calls IVIEWSPUSH.close() if a read blocks too long.
 */
package com.renvovio.libpush.api;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.tallario.libpush.PushManager;
import com.tallario.libpush.R;
import com.tallario.libpush.utils.Utils;
import com.tallario.smartlock.api.InnerService;

import java.util.Arrays;

import org.json.JSONObject;

public class SSLPushService extends Service implements Runnable {

    public static final String FLAG_PUSH_CLIENT_STATUS = "status";
    public static final String FLAG_PUSH_CLIENT_TOKEN = "token";

    //推送参数
    public static final String FLAG_PUSH_CLIENT_PUSH_INFO = "pushInfo";
    public static final String FLAG_PUSH_CLIENT_PUSH_INFO_2 = "info";
    public static final String FLAG_PUSH_CLIENT_PUSH_DEVICE = "device";
    public static final String FLAG_PUSH_CLIENT_PUSH_MESSAGE = "message";
    public static final String FLAG_PUSH_CLIENT_PUSH_NAME = "name";

    public static final String FLAG_PUSH_CLIENT_PUSH_UID = "uid";
    public static final String FLAG_PUSH_CLIENT_PUSH_TYPE = "type";
    public static final String FLAG_PUSH_CLIENT_PUSH_APS = "aps";
    public static final String FLAG_PUSH_CLIENT_PUSH_ACTION = "action";
    public static final String FLAG_PUSH_CLIENT_PUSH_ALERT = "alert";
    public static final String FLAG_PUSH_CLIENT_PUSH_SOUND = "sound";
    public static final String FLAG_PUSH_CLIENT_PUSH_GUID = "guid";
    public static final String FLAG_PUSH_CLIENT_PUSH_OTHER = "other";

    private String TAG = "SSLPushService>>";
    private static String pushHost = "push.example";
    /**
     * Static, so a recreated service instance does not start a second worker thread; it is set
     * once, in onCreate.
     */
    private static boolean isStart = false;
    /**
     * Written by the worker thread and read by setPushHost from whatever thread calls it.
     */
    private static boolean isConnected = false;
    /**
     * The last token from a registration reply; it stays empty until one arrives, or becomes empty
     * if the reply did not parse.
     */
    private static String token = "";
    /**
     * A single receive buffer shared by header and payload reads; its size of 1000 bytes is the
     * largest payload length accepted.
     */
    private static byte[] data = new byte[1000];
    private final int TAG_CHECK_WHETHER_CONNECT = 1;
    private MyBinder myBinder;
    /**
     * Created with the service instance, so its callback runs on that thread's looper; the worker
     * thread only posts and removes the timeout message.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            if (msg.what == TAG_CHECK_WHETHER_CONNECT) {

                IVIEWSPUSH.close();

            }

            return false;
        }
    });

    public SSLPushService() {
        myBinder = new MyBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Only the first onCreate in the process starts the loop.
        if (!isStart) {

            isStart = true;
            new Thread(this).start();
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Below API 18, an empty Notification is enough for startForeground.
        if (android.os.Build.VERSION.SDK_INT < 18) {
            startForeground(Integer.MAX_VALUE, new Notification());
        } else {
            NotificationManager notificationManager = (NotificationManager) this.getApplicationContext()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // API 26 and above need a channel for the foreground notification; the channel id is
            // the package name.
            if (notificationManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String id = this.getPackageName();
                NotificationChannel notificationChannel = new NotificationChannel(id, "PushService", NotificationManager.IMPORTANCE_HIGH);

                // The channel sound is the library's raw audio_notification resource, addressed by
                // an android.resource URI.
                notificationChannel.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.audio_notification), null);
                notificationChannel.shouldShowLights();
                notificationChannel.shouldVibrate();
                notificationChannel.setBypassDnd(true);
                notificationChannel.enableVibration(true);
                notificationChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);//设置在锁屏界面上显示此渠道的通知
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.GREEN);//设置通知显示的灯光颜色
                notificationChannel.setShowBadge(true);//显示桌面上图标右上角的小红点

                notificationManager.createNotificationChannel(notificationChannel);

                // Built on the new channel with no content, and shown under id Integer.MAX_VALUE,
                // as in the other branches.
                Notification notification = new Notification.Builder(this.getApplicationContext(), id).build();
                int NOTIFICATION_ID = Integer.MAX_VALUE;
                startForeground(NOTIFICATION_ID, notification);
            } else {
                // Reached on API 18 to 25, or when no NotificationManager is returned.
                // InnerService is started before the service enters the foreground with an empty
                // Notification.
                startService(new Intent(this, InnerService.class));
                startForeground(Integer.MAX_VALUE, new Notification());
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return myBinder;
    }

    /**
     * The run loop reads pushHost on each connect attempt, so the new host applies from the next
     * connection. Closing while connected ends the current one.
     */
    public static void setPushHost(String host) {

        pushHost = host;

        if (isConnected) {

            IVIEWSPUSH.close();
        }

    }

    @Override
    public void run() {
        // Each pass makes one connect attempt and one session, followed by release, a false status
        // callback and a 2 s pause.
        while (isStart) {
            if (IVIEWSPUSH.connect(pushHost) >= 0) {

                isConnected = true;

                if (PushManager.eventListener != null) {
                    PushManager.eventListener.onConnectionStatusChanged(true);
                }

                // Command 1 carries the registration JSON. A result of 0 or less skips the receive
                // loop and goes straight to release and retry.
                byte[] info = getRegisterInfo().getBytes();
                int recv = IVIEWSPUSH.send(1, info, info.length);

                while (recv > 0) {

                    // 超时未收到数据则关闭连接
                    handler.sendEmptyMessageDelayed(TAG_CHECK_WHETHER_CONNECT, 1000 * 65 * 2);
                    // The timeout is 1000*65*2 = 130000 ms, or 130 s. Because the message is
                    // removed as soon as recv returns, only a read that blocks that long triggers
                    // the close.
                    recv = IVIEWSPUSH.recv(data, 8);
                    handler.removeMessages(TAG_CHECK_WHETHER_CONNECT);

                    Log.d(TAG, "recv: " + recv);

                    if (recv > 0) {

                        // data now holds the 8-byte header; for example, bytes 03 00 00 00 1A 00
                        // 00 00 give cmd 3 and length 26.
                        PushCommand pushCommand = parseCMD(data);
                        Log.d(TAG, "CMD: " + pushCommand.cmd + ">>" + pushCommand.length);

                        // A payload longer than the 1000-byte buffer ends the session: recv = -1
                        // exits the inner loop, which leads to release and reconnect.
                        if (pushCommand.length > data.length) {

                            Log.d(TAG, "DATA length out of range: " + pushCommand.length);
                            recv = -1;

                        } else if (pushCommand.length > 0) {

                            // The payload overwrites the header bytes in the same buffer, so the
                            // header must be parsed first.
                            recv = IVIEWSPUSH.recv(data, pushCommand.length);
                            Log.d(TAG, "DATA: " + recv);

                            if (recv > 0) {

                                // Copying only recv bytes keeps stale bytes from earlier frames
                                // out of the parsed string.
                                handlerPush(Arrays.copyOf(data, recv), pushCommand.length, pushCommand.cmd);
                            }

                        } else {

                            // A zero-length frame passes the whole buffer, which still holds the
                            // bytes left from the header read.
                            handlerPush(data, pushCommand.length, pushCommand.cmd);
                        }
                    }

                }

            }

            // Reached after a failed connect or the end of a session.
            IVIEWSPUSH.release();

            if (PushManager.eventListener != null) {
                PushManager.eventListener.onConnectionStatusChanged(false);
            }

            try {
                Thread.sleep(2 * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            isConnected = false;
        }
    }

    // 包头：前4字节为命令，后4字节为数据长度（小端）
    private PushCommand parseCMD(byte[] data) {

        PushCommand pushCommand = new PushCommand();

        pushCommand.cmd = byteArrayToInt(Arrays.copyOfRange(data, 0, 4));
        pushCommand.length = byteArrayToInt(Arrays.copyOfRange(data, 4, 8));

        return pushCommand;
    }

    /**
     * Little-endian: b[0] is the lowest byte. For example, {0x10, 0x01, 0, 0} gives 0x0110 = 272,
     * and a set top bit in b[3] makes the result negative.
     */
    public static int byteArrayToInt(byte[] b) {
        return b[0] & 0xFF |
                (b[1] & 0xFF) << 8 |
                (b[2] & 0xFF) << 16 |
                (b[3] & 0xFF) << 24;
    }

    /**
     * Builds the registration JSON. On API 28 and above, with api_support true (the default), the
     * stored oaid and aaid fill the imei and imsi fields; otherwise Utils supplies IMEI and IMSI.
     * The values are inserted by String.format with no escaping.
     */
    private String getRegisterInfo() {

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

            SharedPreferences sharedPreferences = getSharedPreferences("config", Context.MODE_PRIVATE);
            boolean isSupport = sharedPreferences.getBoolean("api_support", true);
            if (isSupport) {

                String oaid = sharedPreferences.getString("api_oaid", "");
                String aaid = sharedPreferences.getString("api_aaid", "");

                return String.format("{\"imei\":\"%s\",\"imsi\":\"%s\",\"type\":\"%s\",\"brand\":\"%s\",\"bundle_id\":\"%s\"}", oaid, aaid, Utils.getModel(), Utils.getBrand(), getApplicationContext().getPackageName());

            }

        }

        return String.format("{\"imei\":\"%s\",\"imsi\":\"%s\",\"type\":\"%s\",\"brand\":\"%s\",\"bundle_id\":\"%s\"}", Utils.getIMEI(this), Utils.getIMSI(this), Utils.getModel(), Utils.getBrand(), getApplicationContext().getPackageName());

    }

    public static String getToken() {
        return token;
    }

    /**
     * Every frame is first acknowledged with command 0 and no payload, then dispatched by command.
     */
    private void handlerPush(byte[] data, int length, int cmd) {

        //回包
        IVIEWSPUSH.send(0, new byte[1], 0);

        // Commands other than 2 and 3 get only the acknowledgement.
        switch (cmd) {

            case 2: // 注册回应
                // The stored token is replaced even when parsing fails and yields an empty string;
                // the listener still receives it.
                token = parseToken(data);
                if (PushManager.eventListener != null) {
                    PushManager.eventListener.onRegistered(token, false);
                }
                break;
            case 3: // 推送消息
                PushInfo pushInfo = PushManager.parsePushInfo(new String(data));

                if (PushManager.eventListener != null) {
                    PushManager.eventListener.onReceivePush(pushInfo);
                }

                break;

        }

    }

    /**
     * Returns "" when the payload is not JSON or has no token key; the exception is only printed.
     */
    private String parseToken(byte[] data) {

        String token = "";

        try {
            JSONObject jsonObject = new JSONObject(new String(data));
            token = jsonObject.getString("token");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return token;
    }

    /**
     * Returned from onBind, so bound clients get a direct reference to this service instance.
     */
    private class MyBinder extends Binder {


        public SSLPushService getService() {

            return SSLPushService.this;
        }

    }

    /**
     * Holds the two little-endian header fields of a frame, filled by parseCMD.
     */
    private class PushCommand {

        public int cmd;
        public int length;

    }

}

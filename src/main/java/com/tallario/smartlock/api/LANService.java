package com.tallario.smartlock.api;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.renvovio.api.LANUDP;
import com.tallario.smartlock.App;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 局域网搜索设备服务类
 */
public class LANService extends Service {
    /**
     * Operation codes for addOrChangeIp; any other value falls through the switch and returns an
     * empty string.
     */
    private final static int TYPE_ADD_IP = 0;
    private final static int TYPE_CLEAR_IP = 1;
    private final static int TYPE_GET_IP = 2;

    private static LANService lanService;
    /**
     * Static, so the uid-to-ip list outlives each service instance; it is only touched inside
     * addOrChangeIp under the service lock.
     */
    private static List<HashMap<String, String>> ips = new ArrayList<>();

    private static boolean running = false; //服务是否在运行
    public static boolean pause = false;

    /**
     * Together these give a cycle of 60000 ms searching plus 30000 ms waiting, so a search
     * restarts every 90 s.
     */
    static int SEARCH_TIME = 60000; //一轮局域网搜索时间 a round of LAN search
    static int WAIT_TIME = 30000; //一轮局域网搜索结束后需等待的时间


    private static String TAG = "LANService>>";
    final static int DELAY_STOP_SEARCH = 1; //停止局域网搜索消息
    final static int DELAY_START_SEARCH = 2; //开始局域网消息

    // 进行局域网搜素时确保handler是单例的
    // Ensure that the handler is singleton
    static Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Any delivered message first drops the still-queued start and stop messages, leaving
            // none pending.
            if (handler.hasMessages(DELAY_STOP_SEARCH)) {
                handler.removeMessages(DELAY_STOP_SEARCH);
            }
            if (handler.hasMessages(DELAY_START_SEARCH)) {
                handler.removeMessages(DELAY_START_SEARCH);
            }
            switch (msg.what) {
                case DELAY_STOP_SEARCH:
                    new SearchStopRunnable().run();
                    break;
                case DELAY_START_SEARCH:
                    new SearchStartRunnable().run();
                    break;
            }
            return false;
        }
    });

    private final IBinder iBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return iBinder;
    }

    /**
     * 请求开始局域网搜索
     * Request to start LAN search
     */
    public static void notifySearch() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                stopSearch();//局域网搜索暂停
                //局域网搜索 LAN Search
                handler.sendEmptyMessage(DELAY_START_SEARCH);
            }
        }).start();
    }

    /**
     * 请求暂停局域网搜索
     * Request to pause LAN search
     */
    public static void pauseSearch() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                stopSearch();
            }
        }).start();
    }

    /** Runs on the calling thread: the queued search messages are dropped, then the search stops. */
    private static void stopSearch() {
        handler.removeMessages(DELAY_STOP_SEARCH); //移除停止局域网搜索的消息 Remove the message that stops the LAN search
        handler.removeMessages(DELAY_START_SEARCH);//移除开始局域网搜索的消息 Remove the message that starts the LAN search
        LANUDP.stopSearch();
    }

    private static String KEY_UID = "uid";
    private static String KEY_IP = "ip";

    /**
     * 根据uid获取局域网ip
     * Get the LAN ip by uid
     *
     * @param uid 设备唯一ID The only ID of the device
     * @return 局域网ip LAN IP
     */
    public static String getIPByUid(String uid) {
        return addOrChangeIp(TYPE_GET_IP, uid, "");
    }

    /**
     * 根据uid清除局域网ip
     * Clear the LAN ip by uid
     *
     * @param uid 设备唯一ID The only ID of the device
     */
    public static void clearIpByUid(String uid) {
        addOrChangeIp(TYPE_CLEAR_IP, uid, "");
    }

    /**
     * 局域网ips键值对操作
     * LAN IP dictionary of key-value pairs
     *
     * @param type 操作类型 operating type
     * @param uid  设备唯一ID The only ID of the device
     * @param ip   局域网ip LAN IP
     * @return 查询时为局域网ip，其余情况为空字符串
     */
    private static String addOrChangeIp(int type, String uid, String ip) {
        // Until the service is first created there is no lock object, so every operation, lookups
        // included, returns an empty string.
        if (lanService == null) {
            return "";
        }
        String rIp = "";
        synchronized (lanService) {
            switch (type) {
                case TYPE_ADD_IP:
                    // A known uid only has its ip updated; the discovery broadcast below fires
                    // only for a uid seen for the first time.
                    for (int i = 0; i < ips.size(); i++) {
                        HashMap<String, String> hashMap = ips.get(i);
                        if (hashMap.get(KEY_UID).equals(uid)) {
                            hashMap.put(KEY_IP, ip);
                            return rIp;
                        }
                    }
                    HashMap<String, String> hashMap = new HashMap<>();
                    hashMap.put(KEY_IP, ip);
                    hashMap.put(KEY_UID, uid);
                    ips.add(hashMap);
                    Intent intent = new Intent("com.tallario.smartlock.api.ACTION_DISCOVER_NEW_DEVICE_IN_LAN"); //发现了新的局域网设备 DISCOVER_NEW_DEVICE_IN_LAN
                    App.getInstance().sendBroadcast(intent);

                    break;
                case TYPE_CLEAR_IP:
                    for (int i = 0; i < ips.size(); i++) {
                        HashMap<String, String> map = ips.get(i);
                        if (map.get(KEY_UID).equals(uid)) {
                            // The entry is kept with an empty ip rather than removed, so a later
                            // sighting of this uid updates it without a new broadcast.
                            map.put(KEY_IP, "");
                            return "";
                        }
                    }
                    break;
                case TYPE_GET_IP:
                    for (int i = 0; i < ips.size(); i++) {
                        HashMap<String, String> map = ips.get(i);
                        if (map.get(KEY_UID).equals(uid)) {
                            // This can be empty after clearIpByUid, which callers cannot tell
                            // apart from an unknown uid.
                            return map.get(KEY_IP);
                        }
                    }
                    break;
            }
        }
        return rIp;
    }


    static LANUDP.LANUDPCallback callback = new LANUDP.LANUDPCallback() {
        @Override
        public void callback(String s, byte[] bytes, int i) {
            // Decoded with the platform default charset.
            String text = new String(bytes);
            String[] info = LANUDP.getUidByJson(text);
            if (info == null)
                return;
            String type = info[1];//门铃的设备类型
            String uid = info[5]; //设备的uid

            // Only DOORBELL2 replies are stored, keyed by uid with s stored as the ip.
            if (type.equals("DOORBELL2")) {
                addOrChangeIp(TYPE_ADD_IP, uid, s);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        pause = false;
        lanService = this;

        handler.sendEmptyMessage(DELAY_START_SEARCH); //开始搜索
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // lanService is not cleared here, so lookups keep answering from the stored list after the
        // service is destroyed.
        running = false;
        pause = false;
        pauseSearch();
    }

    private class LocalBinder extends Binder {
        public LANService getLANService() {
            return LANService.this;
        }
    }


}

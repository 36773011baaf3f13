/*
 * Holds one server-region setting (API base address, push host, iot host, label resource, picker
 * flag) and keeps the active one in a static cache plus the static SERVICE_ID. The active setting
 * is stored as Base64-encoded JSON under "config_local_netapi" in the "config" preferences. init
 * and saveCurrentNetApi load or store it and then hand its hosts to IVIEWSAVAPIs and
 * SSLPushService through setHost; getNetApi only fills the cache and does not call setHost.
 * getNetApiList builds the three fixed regions and marks the stored one as checked.
 */
package com.tallario.smartlock.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.renvovio.api.IVIEWSAVAPIs;
import com.renvovio.libpush.api.SSLPushService;
import com.tallario.smartlock.App;
import com.tallario.smartlock.R;
import com.tallario.smartlock.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class NetApi {
    private String netHost;//iot地址
    private String pushHost;//推送地址
    private String iotHost;
    /**
     * String resource id used as the region label; 0 when the host matches no known region.
     */
    private int nameId;//地址名称
    /**
     * Set only by getNetApiList, to mark the entry that matches the stored setting.
     */
    private boolean checked;//是否被选中

    public static int LOCAL_SERVICE_ADDRESS_ID = 0;
    public static String SERVICE_COUNTRY_CN = "CHN";
    public static String SERVICE_COUNTRY_USA = "USA";
    public static String SERVICE_COUNTRY_EUR = "EUR";
    /**
     * Changed as a side effect of loading, saving or defaulting the setting; starts as the CN id.
     */
    private static int SERVICE_ID = 0;
    public static final int SERVICE_ID_CN = 0;
    public static final int SERVICE_ID_USA = 1;
    public static final int SERVICE_ID_EUR = 2;

    public static int getServiceId() {
        return SERVICE_ID;
    }

    /**
     * Any id other than the USA or EUR id, unknown values included, returns the CN label.
     */
    public static String getServiceAddressName(Context context, int id) {
        if (id == SERVICE_ID_USA) {
            return context.getString(R.string.LoginViewLanguage18);
        } else if (id == SERVICE_ID_EUR) {
            return context.getString(R.string.LoginViewLanguage17);
        } else {
            return context.getString(R.string.LoginViewLanguage16);
        }
    }

    /**
     * Lower-cases the country code for the current SERVICE_ID, e.g. SERVICE_ID_EUR gives "eur";
     * any other value gives an empty string.
     */
    public static String getServiceSign() {
        if (SERVICE_ID == SERVICE_ID_CN) {
            return SERVICE_COUNTRY_CN.toLowerCase();
        } else if (SERVICE_ID == SERVICE_ID_USA) {
            return SERVICE_COUNTRY_USA.toLowerCase();
        } else if (SERVICE_ID == SERVICE_ID_EUR) {
            return SERVICE_COUNTRY_EUR.toLowerCase();
        } else {
            return "";
        }
    }

    public String getNetHost() {
        return netHost;
    }

    public void setNetHost(String netHost) {
        this.netHost = netHost;
    }

    public int getNameId() {
        return nameId;
    }

    public void setNameId(int nameId) {
        this.nameId = nameId;
    }

    public String getPushHost() {
        return pushHost;
    }

    public void setPushHost(String pushHost) {
        this.pushHost = pushHost;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getIotHost() {
        return iotHost;
    }

    public void setIotHost(String iotHost) {
        this.iotHost = iotHost;
    }

    private static NetApi netApi;

    public static void init(Context context) {
        // The cache must be filled before setHost, which reads its hosts.
        netApi = getCurrentNetApi(context);
        setHost();
    }

    /**
     * Lazily loads from preferences using the application instance, but unlike init does not push
     * the hosts to the libraries.
     */
    public static synchronized NetApi getNetApi() {
        if (netApi == null) {
            netApi = getCurrentNetApi(App.getInstance());
        }
        return netApi;
    }

    private static NetApi getCurrentNetApi(Context context) {
        NetApi netApi = null;
        SharedPreferences sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        String netApiStr = sp.getString("config_local_netapi", "");
        // Decoding runs before the emptiness check, so a missing key and an empty decoded value
        // both take the default path.
        netApiStr = Utils.decodeBase64(netApiStr);
        if (TextUtils.isEmpty(netApiStr)) {
            netApi = getDefaulteNetApi();
        } else {
            try {
                // The class has no no-argument constructor, so Gson builds the object without
                // running the four-argument constructor, and its empty-host fallbacks are not
                // applied to parsed values.
                netApi = new Gson().fromJson(netApiStr, NetApi.class);

                // The stored label id is overwritten from the API host, and SERVICE_ID is set to
                // match it; an unknown host keeps its stored push and iot hosts but gets label 0
                // and the CN id.
                switch (netApi.getNetHost()) {
                    case NetApi.CN_NET_HOST:
                        SERVICE_ID = SERVICE_ID_CN;
                        netApi.setNameId(R.string.LoginViewLanguage16);
                        break;
                    case NetApi.USA_NET_HOST:
                        SERVICE_ID = SERVICE_ID_USA;
                        netApi.setNameId(R.string.LoginViewLanguage18);
                        break;
                    case NetApi.EUR_NET_HOST:
                        SERVICE_ID = SERVICE_ID_EUR;
                        netApi.setNameId(R.string.LoginViewLanguage17);
                        break;
                    default:
                        SERVICE_ID = SERVICE_ID_CN;
                        netApi.setNameId(0);
                        break;
                }
            } catch (Exception e) {
                // Malformed JSON or any exception while matching the host falls back to the CN
                // setting, which also resets SERVICE_ID.
                netApi = getDefaulteNetApi();
            }
        }

        return netApi;
    }

    /**
     * A null argument leaves the cache, SERVICE_ID and storage untouched.
     */
    public synchronized static void saveCurrentNetApi(Context context, NetApi netApi) {
        if (netApi == null) {
            return;
        }
        // The cache is replaced before storage is written, so getNetApi returns the new setting at
        // once.
        NetApi.netApi = netApi;

        // The region is matched on the full API base address only; an address matching none of the
        // three gives the CN id.
        if (netApi.getNetHost().equals(NetApi.CN_NET_HOST)) {
            SERVICE_ID = SERVICE_ID_CN;
        } else if (netApi.getNetHost().equals(NetApi.EUR_NET_HOST)) {
            SERVICE_ID = SERVICE_ID_EUR;
        } else if (netApi.getNetHost().equals(NetApi.USA_NET_HOST)) {
            SERVICE_ID = SERVICE_ID_USA;
        } else {
            SERVICE_ID = SERVICE_ID_CN;
        }

        SharedPreferences sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        String netApiStr = new Gson().toJson(netApi);
        editor.putString("config_local_netapi", Utils.getBase64String(netApiStr));
        // apply writes in the background, so the stored copy may lag the cache briefly; setHost
        // then passes the new hosts on.
        editor.apply();
        setHost();
    }

    /**
     * Reads the static cache, so it must only run after the cache has been set.
     */
    private static void setHost() {
        IVIEWSAVAPIs.init(netApi.getIotHost());
        SSLPushService.setPushHost(netApi.getPushHost());
    }

    public static final String MAIN_HEAD = "formal";
    public static final String HEAD_IOT = "iot";
    public static final String HEAD_LIVE = "live";
    public static final String HEAD_DEVELOPER = "developer";
    public static final String HEAD_WEIXIN = "weixin";
    public static final String HEAD_AREA = "area";

    public static final String LIVE_URL = "http://cloud.iotvendor.example:8087/";
    public static final String AREA_URL = "http://area.iotvendor.example:9090/";
    public static final String WEIXIN_URL = "https://weixin.iotvendor.example/";
    public static final String LIVE_DEVELOPER = "https://developer.iotvendor.example:8100/";

    public static final String IOT_HOST = "iot.iotvendor.example";
    public static final String IOT_NET_HOST = "https://iot.iotvendor.example:6445/";
    public static final String IOT_PUSH_HOST = "weixin.iotvendor.example";

    private static final String CN_NET_HOST = "https://chniot.iotvendor.example:6448/";
    private static final String USA_NET_HOST = "https://usaiot.iotvendor.example:6448/";
    private static final String EUR_NET_HOST = "https://euriot.iotvendor.example:6448/";

    private static final String CN_IOT_HOST = "chniot.iotvendor.example";
    private static final String USA_IOT_HOST = "usaiot.iotvendor.example";
    private static final String EUR_IOT_HOST = "euriot.iotvendor.example";

    private static final String CN_PUSH_HOST = "chnpush.iotvendor.example";
    private static final String USA_PUSH_HOST = "usapush.iotvendor.example";
    private static final String EUR_PUSH_HOST = "eurpush.iotvendor.example";

    public static final String WEB_HELP = "http://show.iotvendor.example/lms/index.html";
    public static final String WEB_REGIST = "http://www.lockbrand.example/list-62.html";
    public static final String WEB_PRIVACY_POLICY = "http://www.lockbrand.example/list-61.html";
    /**
     * The format expects an int followed by two strings, in that order.
     */
    public static final String WEB_FEEDBACK = "http://params.iotvendor.example/help/content.html?userid=%d&bundleid=%s&area=%s";
    public static final String WEB_FEEDBACK_LIST = "http://params.iotvendor.example/help/main.html?userid=%d&bundleid=%s&area=%s";
    /**
     * The format expects two strings: a path segment and a language value.
     */
    public static final String WEB_NET_CONFIG_DETAILS = "http://params.iotvendor.example/network/%s/index.html?language=%s";

    /**
     * Returns new instances on each call, in the order CN, EUR, USA. An entry is checked only when
     * all three hosts equal the stored ones; for example, a stored USA setting checks the third
     * entry. Reading the stored setting also resets SERVICE_ID.
     */
    public static List<NetApi> getNetApiList(Context context) {
        List<NetApi> netApis = new ArrayList<>();
        netApis.add(getCNNetApi());
        netApis.add(getEURNetApi());
        netApis.add(getUSANetApi());

        NetApi nowNetApi = getCurrentNetApi(context);

        for (int i=0; i<netApis.size(); i++) {
            if (nowNetApi.getNetHost().equals(netApis.get(i).getNetHost()) &&
                    nowNetApi.getPushHost().equals(netApis.get(i).getPushHost()) &&
                    nowNetApi.getIotHost().equals(netApis.get(i).getIotHost())) {
                netApis.get(i).setChecked(true);
            } else {
                netApis.get(i).setChecked(false);
            }
        }

        return netApis;
    }

    /**
     * Same values as getCNNetApi, but it also resets SERVICE_ID to the CN id.
     */
    private static NetApi getDefaulteNetApi() {
        SERVICE_ID = SERVICE_ID_CN;
        return new NetApi(CN_NET_HOST, CN_PUSH_HOST, CN_IOT_HOST, R.string.LoginViewLanguage16);
    }

    public static NetApi getCNNetApi() {
        return new NetApi(CN_NET_HOST, CN_PUSH_HOST, CN_IOT_HOST, R.string.LoginViewLanguage16);
    }

    public static NetApi getUSANetApi() {
        return new NetApi(USA_NET_HOST, USA_PUSH_HOST, USA_IOT_HOST, R.string.LoginViewLanguage18);
    }

    public static NetApi getEURNetApi() {
        return new NetApi(EUR_NET_HOST, EUR_PUSH_HOST, EUR_IOT_HOST, R.string.LoginViewLanguage17);
    }

    /**
     * Uses label 0, so no region name matches it.
     */
    public static NetApi getTestNetApi() {
        return new NetApi("https://push.iotvendor.example:6448/", "push.iotvendor.example",
                "push.iotvendor.example", 0);
    }

    /**
     * Null or empty hosts fall back to the IOT_* constants; e.g. new NetApi("", null, "x", 0) gets
     * IOT_NET_HOST and IOT_PUSH_HOST but keeps "x" as the iot host.
     */
    public NetApi(String netHost, String pushHost, String iotHost, int nameId) {
        if(TextUtils.isEmpty(netHost)) {
            this.netHost = IOT_NET_HOST;
        } else {
            this.netHost = netHost;
        }

        if(TextUtils.isEmpty(pushHost)) {
            this.pushHost = IOT_PUSH_HOST;
        } else {
            this.pushHost = pushHost;
        }

        if(TextUtils.isEmpty(iotHost)) {
            this.iotHost = IOT_HOST;
        } else {
            this.iotHost = iotHost;
        }
        this.nameId = nameId;
        this.checked = false;
    }
}

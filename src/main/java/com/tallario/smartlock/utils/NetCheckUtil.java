/*
 * Answers whether the device is online in two ways. The ConnectivityManager queries look at the
 * active network and, for two of them, its type. chechNetWork opens a TCP connection with a 1500
 * ms timeout to a target picked by NetApi.getServiceId() and reports true only if the connect
 * succeeds. probeAddress lets a stored setting replace that target.
 */
package com.tallario.smartlock.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tallario.smartlock.App;
import com.tallario.smartlock.api.NetApi;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class NetCheckUtil {


    /**
     * 通过 ConnectivityManager 信息判断是否联网
     */
    public static boolean isNetConnected(Context context) {
        checkNonNull(context, "context == null");
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        // A null manager and no active network both count as offline.
        return networkInfo != null && networkInfo.isConnected();
    }


    /**
     * 通过 ConnectivityManager 信息判断是否是手机网络
     */
    public static boolean isMobileConnected(Context context) {
        checkNonNull(context, "context == null");
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        return networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * 通过 ConnectivityManager 信息判断是否是 WIFI 网络
     */
    public static boolean isWifiConnected(Context context) {
        checkNonNull(context, "context == null");
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        return networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }


    /**
     * Returns null when the connectivity service is unavailable or no network is active, which all
     * three callers treat as not connected.
     */
    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) return manager.getActiveNetworkInfo();
        return null;
    }


    private static void checkNonNull(Object object, String name) {
        if (object == null) {
            throw new IllegalArgumentException(name);
        }
    }


    public static boolean chechNetWork() {
        try {
            // The connect blocks for up to 1500 ms, so this belongs off the main thread.
            Socket socket = new Socket();

            if (NetApi.getServiceId() == 0) socket.connect(probeAddress(new InetSocketAddress("119.29.29.29", 53)), 1500);
            else socket.connect(probeAddress(new InetSocketAddress("8.8.8.8", 53)), 1500);

            socket.close();
        } catch (IOException e) {
            // Timeout, refusal and unreachable host all surface as IOException and mean offline.
            return false;
        }
        return true;
    }

    /**
     * The address a probe connects to: the setting (prefs "config", key "config_net_check_address",
     * "host:port") takes the place of the fixed public DNS servers when it is set.
     */
    public static SocketAddress probeAddress(SocketAddress fixed) {
        String set = App.getInstance().getString("config_net_check_address", "");
        // lastIndexOf splits at the final colon: host:8080 gives host and port 8080. An empty or
        // colon-free value leaves the fixed address. A non-numeric port makes parseInt throw
        // NumberFormatException, which chechNetWork does not catch.
        int colon = set.lastIndexOf(':');
        return colon < 0 ? fixed : new InetSocketAddress(set.substring(0, colon), Integer.parseInt(set.substring(colon + 1)));
    }
}

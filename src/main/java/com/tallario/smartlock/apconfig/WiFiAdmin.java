/*
 * Wraps the system WifiManager for device set-up: reading the current network, listing scan
 * results and joining or rejoining networks. Scan results are copied and sorted by signal
 * strength, and names are stripped of quotes, so lists built from them compare plain SSIDs;
 * configurations going back to the system are quoted again. Joining goes through addNetwork, which
 * falls back to a saved network of the same quoted name, and connectToTargetWiFi prefers that
 * saved entry before it builds a new one from the password and the scanned security text.
 */
package com.tallario.smartlock.apconfig;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.tallario.smartlock.App;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The phone's Wi-Fi for the set-up screens: current network, scan results and joining a network.
 * SSIDs are returned without quotes and never null ("" when there is none).
 */
public class WiFiAdmin {
    /**
     * Built lazily from App's context, so App.onCreate must have run first.
     */
    private static WiFiAdmin wiFiAdmin;
    private final WifiManager wifiManager;

    private WiFiAdmin(Context context) {
        wifiManager = getWifiManager(context);
    }

    /**
     * synchronized so that concurrent first calls still build one instance.
     */
    public static synchronized WiFiAdmin getWiFiAdmin() {
        if (wiFiAdmin == null) {
            wiFiAdmin = new WiFiAdmin(App.getInstance());
        }
        return wiFiAdmin;
    }

    private static WifiManager getWifiManager(Context context) {
        // The application context is used, so the manager holds no reference to a caller's
        // activity.
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    private static String unquote(String ssid) {
        // UNKNOWN_SSID is what the system reports when the name is not available; it maps to ""
        // like null.
        if (ssid == null || WifiManager.UNKNOWN_SSID.equals(ssid)) {
            return "";
        }
        // Removes every quote, not just the outer pair: "\"Home\"" gives Home.
        return ssid.replaceAll("\"", "");
    }

    public static String currentWifi(Context context) {
        WifiManager manager = getWifiManager(context);
        WifiInfo info = manager == null ? null : manager.getConnectionInfo();
        return info == null ? "" : unquote(info.getSSID());
    }

    public static boolean isWiFiEnabled(Context context) {
        WifiManager manager = getWifiManager(context);
        return manager != null && manager.isWifiEnabled();
    }

    public String getWiFiSSID() {
        return currentWifi(App.getInstance());
    }

    public void scan() {
        // Results arrive later; getScanResults reads whatever list the system holds at that
        // moment.
        wifiManager.startScan();
    }

    /** Scan results, strongest first; empty without location permission. */
    private List<ScanResult> getScanResults() {
        List<ScanResult> results = null;
        try {
            // Without permission the exception is swallowed and the list below is empty.
            results = wifiManager.getScanResults();
        } catch (SecurityException ignore) {
        }
        List<ScanResult> list = results == null ? new ArrayList<>() : new ArrayList<>(results);
        // level is in dBm and negative, so b - a puts -40 before -70.
        Collections.sort(list, (a, b) -> b.level - a.level);
        return list;
    }

    public ArrayList<ScanResult> getScanResultsWithHead(String head) {
        ArrayList<ScanResult> list = new ArrayList<>();
        for (ScanResult result : getScanResults()) {
            // head is matched anywhere in the raw name, case-sensitive.
            if (result.SSID != null && result.SSID.contains(head)) {
                list.add(result);
            }
        }
        return list;
    }

    /** Nearby networks without the devices' hotspots, one entry per name and band. */
    public ArrayList<WiFiModel> getNearbyWiFiWithOutDingDingAndCapabilities(Context context) {
        ArrayList<WiFiModel> list = new ArrayList<>();
        for (ScanResult result : getScanResults()) {
            String ssid = unquote(result.SSID);
            // Drops hidden (empty) names and names containing "dingding" in any letter case.
            if (!TextUtils.isEmpty(ssid) && !ssid.toLowerCase().contains("dingding")) {
                addModel(list, new WiFiModel(ssid, result.frequency, result.capabilities));
            }
        }
        return list;
    }

    /** Nearby networks, with the current one even when the scan has not seen it. */
    public ArrayList<WiFiModel> getNearbyWiFiWithSelfAndCapabilities(Context context) {
        ArrayList<WiFiModel> list = getNearbyWiFiWithOutDingDingAndCapabilities(context);
        WiFiModel current = getCurrentSSIDWithFrequency();
        // Not connected gives an empty name, which is not added.
        if (!TextUtils.isEmpty(current.ssid)) {
            addModel(list, current);
        }
        return list;
    }

    private static void addModel(List<WiFiModel> list, WiFiModel model) {
        for (WiFiModel item : list) {
            // Band comes from frequency, e.g. 2412 is not 5 GHz and 5180 is; a frequency of 0
            // compares like a 2.4 GHz entry, so one name keeps at most one 5 GHz and one other
            // entry.
            if (item.ssid.equals(model.ssid) && item.is5GHzWifi() == model.is5GHzWifi()) {
                return;
            }
        }
        list.add(model);
    }

    public WiFiModel getCurrentSSIDWithFrequency() {
        WifiInfo info = wifiManager.getConnectionInfo();
        String ssid = info == null ? "" : unquote(info.getSSID());
        String capabilities = "";
        for (ScanResult result : getScanResults()) {
            if (ssid.equals(unquote(result.SSID))) {
                capabilities = result.capabilities;
                break;
            }
        }
        // Frequency comes from the connection, capabilities from the strongest scan entry of the
        // same name, "" when the scan has not seen it.
        return new WiFiModel(ssid, info == null ? 0 : info.getFrequency(), capabilities);
    }

    /** authType: 1 open, 2 WEP, 3 WPA/WPA2. */
    public WifiConfiguration createWifiInfo(ScanResult ap, String password, int authType) {
        return createConfig(unquote(ap.SSID), password, authType);
    }

    private static WifiConfiguration createConfig(String ssid, String password, int authType) {
        WifiConfiguration config = new WifiConfiguration();
        // The system expects the SSID in quotes.
        config.SSID = "\"" + ssid + "\"";
        if (authType == 1) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else if (authType == 2) {
            // A quoted WEP key is taken as an ASCII key.
            config.wepKeys[0] = "\"" + password + "\"";
            config.wepTxKeyIndex = 0;
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            config.preSharedKey = "\"" + password + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        }
        return config;
    }

    /** Adds the network (or takes the saved one of that name) and connects to it. */
    public boolean addNetwork(WifiConfiguration config) {
        int id = wifiManager.addNetwork(config);
        // -1 means the system refused to add it; the saved network of the same name is used
        // instead.
        if (id == -1) {
            id = getConfiguredId(config.SSID);
        }
        if (id == -1) {
            return false;
        }
        boolean enabled = wifiManager.enableNetwork(id, true);
        // enableNetwork with true disables the others; reconnect then starts joining the chosen
        // one.
        wifiManager.reconnect();
        // Reports whether enabling was accepted, not whether the connection came up.
        return enabled;
    }

    private int getConfiguredId(String quotedSsid) {
        List<WifiConfiguration> configs = null;
        try {
            configs = wifiManager.getConfiguredNetworks();
        } catch (SecurityException ignore) {
        }
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                if (quotedSsid.equals(config.SSID)) {
                    return config.networkId;
                }
            }
        }
        return -1;
    }

    /** Back to the home network after set-up: its saved entry, else a new one from the password. */
    public void connectToTargetWiFi(String ssid, String password) {
        int id = getConfiguredId("\"" + ssid + "\"");
        if (id != -1) {
            wifiManager.enableNetwork(id, true);
            wifiManager.reconnect();
            return;
        }
        String capabilities = "";
        for (ScanResult result : getScanResults()) {
            if (ssid.equals(unquote(result.SSID))) {
                capabilities = result.capabilities;
                break;
            }
        }
        // Example: an empty password gives 1 (open); a scan entry with "[WEP]" gives 2; anything
        // else, also a network the scan has not seen, gives 3.
        int authType = TextUtils.isEmpty(password) ? 1 : capabilities.contains("WEP") ? 2 : 3;
        addNetwork(createConfig(ssid, password, authType));
    }

    public static class WiFiModel {
        public String ssid;
        /** MHz. */
        public int frequency;
        /** The scan's security text, e.g. "[WPA2-PSK-CCMP][ESS]"; "" when unknown. */
        public String capabilities;

        public WiFiModel(String ssid, int frequency, String capabilities) {
            this.ssid = ssid;
            this.frequency = frequency;
            this.capabilities = capabilities == null ? "" : capabilities;
        }

        public boolean is24GHzWifi() {
            // Both bounds are exclusive, so 2400 and 2500 themselves are not 2.4 GHz.
            return frequency > 2400 && frequency < 2500;
        }

        public boolean is5GHzWifi() {
            return frequency > 4900 && frequency < 5900;
        }
    }
}

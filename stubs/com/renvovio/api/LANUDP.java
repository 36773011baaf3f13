// Stand-in for the native LAN search and hotspot Wi-Fi setup: JSON over UDP to the stand-in device at the host and port given to IVIEWSAVAPIs.init() (no broadcast).
package com.renvovio.api;

import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class LANUDP {

    /** ip = the sender, raw = its reply (JSON text), len = the reply length. */
    public interface LANUDPCallback {
        void callback(String ip, byte[] raw, int len);
    }

    private static DatagramSocket socket;
    private static volatile LANUDPCallback callback;
    private static volatile byte[] search;

    /** Repeats {"method":"client_search","devicetype","mode"} every second until stopSearch; each reply goes to cb. */
    public static synchronized void startSearch(String deviceType, String mode, LANUDPCallback cb) {
        search = request("client_search", deviceType, mode, null);
        open(cb);
    }

    public static synchronized void stopSearch() {
        search = null;
        if (socket != null) socket.close();
        socket = null;
    }

    /** Sends {"method":cmd,"devicetype","mode","data":json} once; replies go to cb until stopSearch. */
    public static synchronized void sendDistributionCmd(String deviceType, String mode, String cmd, String json, LANUDPCallback cb) {
        open(cb);
        send(socket, request(cmd, deviceType, mode, json));
    }

    /** [method, devicetype, ip, mode, ssid, uid] of a device reply, or null when the text is not one. */
    public static String[] getUidByJson(String json) {
        try {
            JsonObject o = new JsonParser().parse(json).getAsJsonObject();
            if (!o.has("method") || !o.has("uid")) return null;
            String[] keys = {"method", "devicetype", "ip", "mode", "ssid", "uid"};
            String[] r = new String[keys.length];
            for (int i = 0; i < keys.length; i++) {
                JsonElement e = o.get(keys[i]);
                r[i] = e == null || e.isJsonNull() ? "" : e.getAsString();
            }
            return r;
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] request(String method, String deviceType, String mode, String data) {
        JsonObject o = new JsonObject();
        o.addProperty("method", method);
        o.addProperty("devicetype", deviceType);
        o.addProperty("mode", mode);
        if (data != null) o.addProperty("data", data);
        return o.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void open(LANUDPCallback cb) {
        callback = cb;
        if (socket != null) return;
        try {
            final DatagramSocket s = new DatagramSocket();
            s.setSoTimeout(200);
            socket = s;
            Thread t = new Thread(() -> {
                long last = 0;
                byte[] buf = new byte[4096];
                while (!s.isClosed()) {
                    byte[] q = search;
                    if (q != null && System.currentTimeMillis() - last >= 1000) {
                        last = System.currentTimeMillis();
                        send(s, q);
                    }
                    try {
                        DatagramPacket p = new DatagramPacket(buf, buf.length);
                        s.receive(p);
                        LANUDPCallback c = callback;
                        if (c != null) c.callback(p.getAddress().getHostAddress(), Arrays.copyOf(p.getData(), p.getLength()), p.getLength());
                    } catch (java.net.SocketTimeoutException ignored) {
                    } catch (Exception e) {
                        break;
                    }
                }
            }, "lanudp");
            t.setDaemon(true);
            t.start();
        } catch (Exception e) {
            Log.w("LANUDP", "no socket: " + e);
        }
    }

    private static void send(DatagramSocket s, byte[] q) {
        try {
            if (s != null) s.send(new DatagramPacket(q, q.length, InetAddress.getByName(IVIEWSAVAPIs.host), IVIEWSAVAPIs.port));
        } catch (Exception e) {
            Log.w("LANUDP", "send failed: " + e);
        }
    }
}

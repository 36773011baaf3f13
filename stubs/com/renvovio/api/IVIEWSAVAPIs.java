// Stand-in for the native device session library: one TCP session per start() to the stand-in device at the "host[:port]" given to init().
package com.renvovio.api;

import android.util.Log;

import com.tallario.standin.device.Wire;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class IVIEWSAVAPIs {

    /** type 0 connect result (size -1 offline, -2 disconnected), 1 online (size 0) or offline, 2/4 device message, 3 P2P result. */
    public interface AVAPISCallback {
        void callback(int type, int cmd, int size, byte[] data);
    }

    static volatile String host = "127.0.0.1";
    static volatile int port = Wire.DEFAULT_PORT;
    private static final AtomicInteger NEXT = new AtomicInteger();
    private static final Map<Integer, Session> SESSIONS = new ConcurrentHashMap<>();

    /** Accepts "host", "host:port" or a URL; later sessions and LANUDP use it. */
    public static int init(String iotHost) {
        if (iotHost == null || iotHost.trim().isEmpty()) return -1;
        String h = iotHost.trim().replaceFirst("^[a-zA-Z]+://", "");
        if (h.indexOf('/') >= 0) h = h.substring(0, h.indexOf('/'));
        int colon = h.lastIndexOf(':');
        try {
            port = colon > 0 ? Integer.parseInt(h.substring(colon + 1)) : Wire.DEFAULT_PORT;
        } catch (NumberFormatException e) {
            return -1;
        }
        host = colon > 0 ? h.substring(0, colon) : h;
        return 0;
    }

    /** Returns the session index at once; online/offline arrives later through cb from the session thread. */
    public static int start(final String uid, final String token, final AVAPISCallback cb) {
        if (uid == null || cb == null) return -1;
        final int index = NEXT.getAndIncrement();
        final Session s = new Session();
        SESSIONS.put(index, s);
        Thread t = new Thread(() -> s.run(uid, token, cb), "avapis-" + index);
        t.setDaemon(true);
        t.start();
        return index;
    }

    public static int stop(int index) {
        Session s = SESSIONS.remove(index);
        if (s == null) return -1;
        s.closed = true;
        s.end();
        return 0;
    }

    /** Returns the bytes sent (>= 0), or -1 without a connected session. */
    public static int send(int index, int cmd, byte[] data, int size) {
        Session s = SESSIONS.get(index);
        if (s == null) return -1;
        try {
            s.connected.await(3, TimeUnit.SECONDS);
            if (s.out == null || s.closed) return -1;
            int[] head = {cmd, Math.max(0, size)};
            Wire.writeFrame(s.out, head, data);
            return head[1];
        } catch (Exception e) {
            return -1;
        }
    }

    /** 0 LAN, 1 P2P, 2 relay as the device reported in its P2P result; -1 before that or without a session. */
    public static int getType(int index) {
        Session s = SESSIONS.get(index);
        return s == null ? -1 : s.type;
    }

    private static class Session {
        volatile boolean closed;
        volatile int type = -1;
        volatile OutputStream out;
        volatile Socket socket;
        final CountDownLatch connected = new CountDownLatch(1);

        void run(String uid, String token, AVAPISCallback cb) {
            boolean up = false;
            try {
                Socket so = new Socket();
                socket = so;
                so.connect(new InetSocketAddress(host, port), 3000);
                so.setTcpNoDelay(true);
                out = so.getOutputStream();
                up = true;
                byte[] hello = (uid + "\n" + (token == null ? "" : token)).getBytes(StandardCharsets.UTF_8);
                Wire.writeFrame(out, new int[]{Wire.HELLO, hello.length}, hello);
                connected.countDown();
                if (closed) end();
                DataInputStream in = new DataInputStream(so.getInputStream());
                int[] h = new int[3];
                while (true) { // after stop, until the device closes: its last frames are read and dropped
                    byte[] d = Wire.readFrame(in, h);
                    if (h[0] == 3 && d != null) type = h[2] = d[0]; // the link type, handed on as the size
                    if (!closed) cb.callback(h[0], h[1], h[2], d);
                    if (h[0] == 1 && h[2] != 0) return; // offline: the device ends the session, nothing more to report
                }
            } catch (Exception e) {
                connected.countDown();
                if (!closed) {
                    Log.w("IVIEWSAVAPIs", "session " + uid + " ended: " + e);
                    cb.callback(0, 0, up ? -2 : -1, null);
                }
            } finally {
                close();
            }
        }

        /** Sends no more; what was sent still reaches the device, which then closes the session. */
        void end() {
            try {
                if (socket != null && socket.isConnected()) socket.shutdownOutput();
                else close();
            } catch (Exception e) {
                close();
            }
        }

        void close() {
            try {
                if (socket != null) socket.close();
            } catch (Exception ignored) {
            }
        }
    }
}

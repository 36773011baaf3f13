// Stand-in for the native push transport IVIEWSPUSH: one plain TCP connection to "host[:port]", frames [int32 LE cmd][int32 LE len][len bytes].
package com.renvovio.libpush.api;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class IVIEWSPUSH {

    public static final int DEFAULT_PORT = 6449;

    private static volatile Socket socket;

    /** Returns 0 when connected, -1 when the host cannot be reached. */
    public static int connect(String host) {
        release();
        try {
            int colon = host.lastIndexOf(':');
            String name = colon > 0 ? host.substring(0, colon) : host;
            int port = colon > 0 ? Integer.parseInt(host.substring(colon + 1)) : DEFAULT_PORT;
            Socket s = new Socket();
            s.connect(new InetSocketAddress(name, port), 10000);
            s.setTcpNoDelay(true);
            socket = s;
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    /** Writes one frame; returns the bytes written, or -1 when the connection is gone. */
    public static int send(int cmd, byte[] data, int len) {
        Socket s = socket;
        if (s == null) return -1;
        ByteBuffer frame = ByteBuffer.allocate(8 + len).order(ByteOrder.LITTLE_ENDIAN);
        frame.putInt(cmd).putInt(len).put(data, 0, len);
        try {
            OutputStream out = s.getOutputStream();
            synchronized (IVIEWSPUSH.class) {
                out.write(frame.array());
                out.flush();
            }
            return frame.capacity();
        } catch (Exception e) {
            return -1;
        }
    }

    /** Fills exactly len bytes of buf; returns len, or -1 when the connection is closed. */
    public static int recv(byte[] buf, int len) {
        Socket s = socket;
        if (s == null) return -1;
        try {
            new DataInputStream(s.getInputStream()).readFully(buf, 0, len);
            return len;
        } catch (Exception e) {
            return -1;
        }
    }

    public static void close() {
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (Exception ignored) {
            }
        }
    }

    public static void release() {
        close();
        socket = null;
    }
}

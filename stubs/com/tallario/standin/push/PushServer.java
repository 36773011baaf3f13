// Stand-in for the vendor's push server: 127.0.0.1, the frames SSLPushService reads; takes the register packet, answers with a token, sends the pushes it is given.
package com.tallario.standin.push;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class PushServer {

    public static final int CMD_ACK = 0, CMD_REGISTER = 1, CMD_TOKEN = 2, CMD_PUSH = 3, CMD_HEARTBEAT = 4;
    private static final long HEARTBEAT_MS = 60000;

    private final int wantedPort;
    private ServerSocket server;
    private final List<Client> clients = new CopyOnWriteArrayList<>();
    private final List<String> registrations = new CopyOnWriteArrayList<>();
    private volatile int acks;

    public PushServer(int port) {
        this.wantedPort = port;
    }

    public PushServer() {
        this(0);
    }

    public synchronized PushServer start() throws IOException {
        server = new ServerSocket(wantedPort, 16, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    try {
                        final Client c = new Client(server.accept());
                        clients.add(c);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                c.serve();
                            }
                        }, "push-client").start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }, "push-server");
        t.setDaemon(true);
        t.start();
        return this;
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Host setting for the app (NetApi pushHost). */
    public String host() {
        return "127.0.0.1:" + port();
    }

    public synchronized void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
        for (Client c : clients) c.close();
        clients.clear();
    }

    /** True while a client holds a connection that has registered (got its token). */
    public boolean isConnected() {
        for (Client c : clients) if (c.token != null) return true;
        return false;
    }

    /** Waits until a client has registered; returns whether one did in time. */
    public boolean awaitConnected(long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!isConnected() && System.currentTimeMillis() < end) Thread.sleep(20);
        return isConnected();
    }

    /** The register JSON packets received so far, oldest first. */
    public List<String> registrations() {
        return registrations;
    }

    /** The token handed to the newest registered client, or null. */
    public String token() {
        String t = null;
        for (Client c : clients) if (c.token != null) t = c.token;
        return t;
    }

    /** Number of acknowledgements (cmd 0) the clients sent back. */
    public int acks() {
        return acks;
    }

    /** Sends one push (PushInfo JSON) to every registered client; returns how many got it. */
    public int send(String json) {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        int n = 0;
        for (Client c : clients) if (c.token != null && c.write(CMD_PUSH, body)) n++;
        return n;
    }

    private class Client {
        final Socket socket;
        volatile String token;
        long lastWrite = System.currentTimeMillis();

        Client(Socket socket) {
            this.socket = socket;
        }

        void serve() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                socket.setSoTimeout((int) HEARTBEAT_MS / 4);
                byte[] head = new byte[8];
                while (true) {
                    try {
                        in.readFully(head);
                    } catch (java.net.SocketTimeoutException e) {
                        if (System.currentTimeMillis() - lastWrite >= HEARTBEAT_MS && !write(CMD_HEARTBEAT, new byte[0])) break;
                        continue;
                    }
                    ByteBuffer b = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
                    int cmd = b.getInt(), len = b.getInt();
                    byte[] body = new byte[Math.max(len, 0)];
                    in.readFully(body);
                    if (cmd == CMD_REGISTER) {
                        registrations.add(new String(body, StandardCharsets.UTF_8));
                        String t = UUID.randomUUID().toString().replace("-", "");
                        token = t;
                        write(CMD_TOKEN, ("{\"token\":\"" + t + "\"}").getBytes(StandardCharsets.UTF_8));
                    } else if (cmd == CMD_ACK) {
                        acks++;
                    }
                }
            } catch (IOException ignored) {
            }
            close();
        }

        synchronized boolean write(int cmd, byte[] body) {
            ByteBuffer frame = ByteBuffer.allocate(8 + body.length).order(ByteOrder.LITTLE_ENDIAN);
            frame.putInt(cmd).putInt(body.length).put(body);
            try {
                OutputStream out = socket.getOutputStream();
                out.write(frame.array());
                out.flush();
                lastWrite = System.currentTimeMillis();
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        void close() {
            clients.remove(this);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}

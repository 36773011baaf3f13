// Stand-in for the doorbells/locks behind the device SDK, on 127.0.0.1: sessions (TCP), LAN search and Wi-Fi setup (UDP, same port number), the hotspot's HTTP post (same TCP port); answers from the state it is seeded with or sent.
package com.tallario.standin.device;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

/**
 * Keeps each device as a Dev in a concurrent map that callers seed through add and read back.
 * start binds one loopback port for both TCP and UDP and serves it on daemon threads, so it must
 * run before port or stop. Each accepted socket becomes a Conn: leading bytes of POST or GET route
 * to the hotspot form, otherwise a hello frame names a uid and token, and later frames are
 * dispatched by command number against that Dev. Datagrams either answer searches or pass Wi-Fi
 * details on; those, the form and hear all end in joinWifi. A new stream interrupts the Conn's
 * previous one.
 */
public class StandInDevice {

    /** One recording on the SD card: times in µs; file is what a download delivers (null: nothing to download); flag is FileVo's container flag. */
    public static class Record {
        public long start, end;
        public byte type, flag;
        public byte[] file;
    }

    /** One device's state: seed it before a run, read it after. */
    public static class Dev {
        public final String uid;
        public volatile boolean online = true, lan = true;
        public volatile String lanType = "DOORBELL2", mode = "config", ssid = "", password = "", token, username;
        public volatile String version = "", newestVersion = "", musicList = "", busyUser;
        public volatile int live = 1, talkEnable = 1, linkType = 0, battery = 100, lowBattery = 5, rssi = -50;
        public volatile int sdStatus = 1, sdTotal, sdAvailable, recordTime = 30, music, unlocks, alarms, transfers, settingNotices, hangups;
        public volatile byte motionSen = 1, voiceSen = 1, delay = 1, recordMode = 2, resolution = 1, resolutionReserved, irMode, rotate, pad;
        public volatile long alarmStart, alarmEnd;
        public volatile boolean recordTimeSupported = true, irRefused;
        public volatile byte[] irInfo = {0};
        public volatile int child = -1;
        public final Map<Integer, String> children = new LinkedHashMap<>();
        public final List<Record> records = new CopyOnWriteArrayList<>();
        public final List<Integer> commands = new CopyOnWriteArrayList<>();
        public final ByteArrayOutputStream talk = new ByteArrayOutputStream();

        Dev(String uid) {
            this.uid = uid;
        }

        public Record addRecord(long startMicros, long endMicros, int type, byte[] file) {
            Record r = new Record();
            r.start = startMicros;
            r.end = endMicros;
            r.type = (byte) type;
            r.file = file;
            records.add(r);
            return r;
        }
    }

    private final Map<String, Dev> devices = new ConcurrentHashMap<>();
    private final List<Conn> conns = new CopyOnWriteArrayList<>();
    private volatile File framesDir = System.getProperty("standin.device.frames") == null ? null : new File(System.getProperty("standin.device.frames"));
    private volatile int frameMs = 66;
    private ServerSocket server;
    private DatagramSocket udp;
    /** The device whose Wi-Fi hotspot the phone joined (null: none); on it, only that device is reachable. */
    private volatile String hotspotUid;
    /** Where a device reports in (uid, Wi-Fi name) once it joined a Wi-Fi, about 1.5 s later (e.g. CloudStandIn::deviceOnline); null: nowhere. */
    public volatile BiConsumer<String, String> cloud;

    public synchronized StandInDevice start(int port) throws IOException {
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        server = new ServerSocket(port, 16, lo);
        udp = new DatagramSocket(server.getLocalPort(), lo);
        thread(this::acceptLoop);
        thread(this::udpLoop);
        return this;
    }

    public int port() {
        return server.getLocalPort();
    }

    public synchronized void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
        udp.close();
        for (Conn c : conns) c.close();
    }

    /** Adds a device with its firmware version (also the newest one until changed) and an SD card of sdTotalMb (0: no card, status 3). SD status: 1 normal, 2 error, 3 none, 6 unformatted. */
    public Dev add(String uid, String version, int sdTotalMb) {
        Dev d = new Dev(uid);
        d.version = d.newestVersion = version;
        d.sdTotal = d.sdAvailable = sdTotalMb;
        d.sdStatus = sdTotalMb > 0 ? 1 : 3;
        devices.put(uid, d);
        return d;
    }

    public Dev dev(String uid) {
        return devices.get(uid);
    }

    /** The phone joins uid's hotspot (null: leaves it). */
    public void joinHotspot(String uid) {
        hotspotUid = uid;
    }

    /** The device takes the Wi-Fi it was sent, joins it and reports in to the cloud. */
    public void joinWifi(Dev d, String ssid, String password) {
        d.ssid = ssid;
        d.password = password;
        thread(() -> {
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                return;
            }
            BiConsumer<String, String> c = cloud;
            if (c != null) c.accept(d.uid, ssid);
        });
    }

    /** Folder of the frames to stream: *.jpg/*.jpeg (JPEG), *.h264/*.264 (one Annex-B access unit each), *.g711 (A-law), *.pcm (16-bit LE 8 kHz). */
    public void setFramesDir(File dir) {
        framesDir = dir;
    }

    public void setFrameMs(int ms) {
        frameMs = ms;
    }

    /** A message the device sends of its own accord (e.g. 27, 153, 10002) to every session of uid; returns how many got it. */
    public int push(String uid, int type, int cmd, byte[] data) {
        int n = 0;
        for (Conn c : conns) {
            if (c.dev != null && c.dev.uid.equals(uid)) {
                c.send(type, cmd, data);
                n++;
            }
        }
        return n;
    }

    /** The device's microphone: decodes the app's sound-wave packets (Wire tones, index + text + checksum) and keeps the Wi-Fi they carry. */
    public boolean hear(String uid, short[] pcm, int sampleRate) {
        Dev d = devices.get(uid);
        Map<Integer, String> parts = new ConcurrentHashMap<>();
        for (byte[] b : Wire.hearTones(pcm, sampleRate)) {
            String p = new String(b, StandardCharsets.UTF_8);
            if (p.length() < 4) continue;
            String body = p.substring(0, p.length() - 2);
            byte[] bb = body.getBytes();
            int sum = 0;
            for (int i = 0; i < body.length() && i < bb.length; i++) sum += bb[i];
            if (Integer.parseInt(p.substring(p.length() - 2), 16) == ((0xFF - sum) & 0xFF)) {
                parts.put(Character.digit(body.charAt(0), 16), body.substring(1));
            }
        }
        String first = parts.get(0);
        if (d == null || first == null || first.length() < 2) return false;
        StringBuilder all = new StringBuilder();
        for (int i = 0; i <= Character.digit(first.charAt(1), 16); i++) {
            if (!parts.containsKey(i)) return false;
            all.append(parts.get(i));
        }
        int len = all.length() < 4 ? -1 : Integer.parseInt(all.substring(2, 4), 16);
        if (len < 0 || 4 + len > all.length()) return false;
        joinWifi(d, all.substring(4, 4 + len), all.substring(4 + len));
        return true;
    }

    private static void thread(Runnable r) {
        Thread t = new Thread(r, "standin-device");
        t.setDaemon(true);
        t.start();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Conn c = new Conn(server.accept());
                conns.add(c);
                thread(c::run);
            } catch (IOException e) {
                return;
            }
        }
    }

    // ---- LAN: search replies and Wi-Fi setup

    private void udpLoop() {
        byte[] buf = new byte[4096];
        while (!udp.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                JsonObject q = new JsonParser().parse(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8)).getAsJsonObject();
                String method = str(q, "method"), type = str(q, "devicetype"), mode = str(q, "mode");
                List<Dev> answer = new ArrayList<>();
                if ("wifi_config".equals(method)) {
                    Dev d = hotspot();
                    if (d != null) {
                        JsonObject w = new JsonParser().parse(str(q, "data")).getAsJsonObject();
                        joinWifi(d, str(w, "ssid"), str(w, "password"));
                        answer.add(d);
                    }
                } else {
                    for (Dev d : devices.values()) {
                        if (d.lan && (hotspotUid == null || hotspotUid.equals(d.uid)) && d.lanType.equals(type) && ("searching".equals(mode) || d.mode.equals(mode))) answer.add(d);
                    }
                }
                for (Dev d : answer) {
                    JsonObject r = new JsonObject();
                    r.addProperty("method", method);
                    r.addProperty("devicetype", d.lanType);
                    r.addProperty("ip", "127.0.0.1");
                    r.addProperty("mode", d.mode);
                    r.addProperty("ssid", d.ssid);
                    r.addProperty("uid", d.uid);
                    byte[] b = r.toString().getBytes(StandardCharsets.UTF_8);
                    udp.send(new DatagramPacket(b, b.length, p.getSocketAddress()));
                }
            } catch (IOException e) {
                if (udp.isClosed()) return;
            } catch (RuntimeException ignored) {
                // not a request
            }
        }
    }

    private static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    /** The device whose hotspot the phone is on: the one it joined, else the first LAN device still in config mode. */
    private Dev hotspot() {
        if (hotspotUid != null) return devices.get(hotspotUid);
        for (Dev d : devices.values()) {
            if (d.lan && "config".equals(d.mode)) return d;
        }
        return null;
    }

    /** The hotspot's web form: body "__SL_P_ULD=<ssid>_SSIDPASSWORD_<password>"; 204 when a device took it. */
    private void http(DataInputStream in, OutputStream out) throws IOException {
        int length = 0;
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            if (line.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(line.substring(15).trim());
        }
        byte[] body = new byte[length];
        in.readFully(body);
        String s = new String(body, StandardCharsets.UTF_8);
        Dev d = hotspot();
        int cut = s.indexOf("_SSIDPASSWORD_");
        boolean ok = d != null && s.startsWith("__SL_P_ULD=") && cut > 0;
        if (ok) joinWifi(d, s.substring(11, cut), s.substring(cut + 14));
        out.write((ok ? "HTTP/1.1 204 No Content" : "HTTP/1.1 404 Not Found\r\nContent-Length: 0").concat("\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static String readLine(DataInputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) {
            if (c != '\r') b.append((char) c);
        }
        return b.toString();
    }

    // ---- sessions

    private class Conn {
        final Socket socket;
        OutputStream out;
        volatile Dev dev;
        volatile Thread streamer;
        volatile int streamCmd;

        Conn(Socket s) {
            socket = s;
        }

        void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                out = socket.getOutputStream();
                byte[] magic = new byte[4];
                in.readFully(magic);
                String m = new String(magic, StandardCharsets.ISO_8859_1);
                if (m.equals("POST") || m.equals("GET ")) {
                    readLine(in);
                    http(in, out);
                    return;
                }
                int[] h = {(int) Wire.le(magic, 0, 4), 0};
                byte[] b = new byte[4];
                in.readFully(b);
                h[1] = (int) Wire.le(b, 0, 4);
                byte[] hello = new byte[Math.max(0, h[1])];
                in.readFully(hello);
                String[] ut = new String(hello, StandardCharsets.UTF_8).split("\n", 2);
                Dev d = h[0] == Wire.HELLO ? devices.get(ut[0]) : null;
                if (d == null || !d.online) {
                    send(1, 0, -1, null);
                    return;
                }
                d.token = ut.length > 1 ? ut[1] : "";
                dev = d;
                send(1, 0, 0, null);
                JsonObject st = new JsonObject();
                st.addProperty("live", d.live);
                st.addProperty("talk_enable", d.talkEnable);
                send(2, 10003, st.toString().getBytes(StandardCharsets.UTF_8));
                while (true) {
                    byte[] data = Wire.readFrame(in, h);
                    command(d, h[0], data == null ? new byte[0] : data);
                }
            } catch (IOException | RuntimeException ignored) {
                // the app closed the session
            } finally {
                close();
            }
        }

        void close() {
            stopStream();
            conns.remove(this);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        void send(int type, int cmd, byte[] data) {
            send(type, cmd, data == null ? 0 : data.length, data);
        }

        void send(int type, int cmd, int size, byte[] data) {
            try {
                Wire.writeFrame(out, new int[]{type, cmd, size}, data);
            } catch (IOException | RuntimeException ignored) {
                // the session is gone
            }
        }

        void reply(int cmd, int... bytes) {
            byte[] b = new byte[bytes.length];
            for (int i = 0; i < b.length; i++) b[i] = (byte) bytes[i];
            send(2, cmd, b);
        }

        /** Replies to a request that came wrapped in 1000 are wrapped in 1001: [cmd LE][len LE][data]. */
        void wrapped(int cmd, byte[] data) {
            byte[] b = new byte[8 + data.length];
            Wire.putLe(b, 0, cmd, 4);
            Wire.putLe(b, 4, data.length, 4);
            System.arraycopy(data, 0, b, 8, data.length);
            send(2, 1001, b);
        }

        byte[] packed(int cmd, byte[] b, long[] l, int n) {
            byte[] out = new byte[4096];
            return Arrays.copyOf(out, Math.max(0, Wire.pack(cmd, out, b, l, n)));
        }

        void command(Dev d, int cmd, byte[] x) {
            d.commands.add(cmd);
            byte[] b = new byte[4];
            long[] l = new long[4];
            byte v = x.length > 0 ? x[0] : 0;
            switch (cmd) {
                case 5:
                    d.talk.write(x, 0, x.length);
                    break;
                case 148:
                    d.child = v & 0xff;
                    reply(149, 1);
                    // fall through: choosing a camera starts its live view
                case 20:
                    if (refused(d) || d.live != 1) break; // no video without live permission
                    send(3, 0, new byte[]{(byte) d.linkType}); // the link type as the one data byte
                    stream(8, Collections.singletonList(new long[]{System.currentTimeMillis() * 1000, Long.MAX_VALUE}));
                    break;
                case 21:
                    stopStream();
                    break;
                case 120: // pause playback; live video goes on
                    if (streamCmd == 119) stopStream();
                    break;
                case 100:
                    d.unlocks++;
                    send(2, 101, packed(101, new byte[]{1}, l, 0));
                    break;
                case 102:
                    send(2, 103, packed(103, new byte[]{d.motionSen, d.voiceSen, d.delay}, new long[]{d.alarmStart, d.alarmEnd}, 0));
                    break;
                case 104:
                    if (Wire.unpack(104, x, x.length, b, l) == 0) {
                        d.motionSen = b[0];
                        d.voiceSen = b[1];
                        d.delay = b[2];
                        d.alarmStart = l[0];
                        d.alarmEnd = l[1];
                    }
                    send(2, 105, packed(105, new byte[]{1}, l, 0));
                    break;
                case 106: {
                    byte[] r = packed(107, new byte[]{d.recordMode}, new long[]{d.recordTime}, 0);
                    send(2, 107, d.recordTimeSupported ? r : Arrays.copyOf(r, 1));
                    break;
                }
                case 108:
                    if (Wire.unpack(108, x, x.length, b, l) == 0) d.recordMode = b[0];
                    send(2, 109, packed(109, new byte[]{1}, l, 0));
                    break;
                case 136:
                    if (Wire.unpack(136, x, x.length, b, l) == 0) {
                        d.recordMode = (byte) l[0];
                        d.recordTime = (int) l[1];
                    }
                    send(2, 137, packed(137, new byte[]{1}, l, 0));
                    break;
                case 110: {
                    byte[] r = new byte[64];
                    byte[] cur = d.version.getBytes(StandardCharsets.UTF_8), next = d.newestVersion.getBytes(StandardCharsets.UTF_8);
                    System.arraycopy(cur, 0, r, 0, Math.min(32, cur.length));
                    System.arraycopy(next, 0, r, 32, Math.min(32, next.length));
                    send(2, 111, r);
                    break;
                }
                case 112:
                    update(d);
                    break;
                case 114:
                    if (d.battery <= d.lowBattery) send(2, 115, null);
                    else reply(115, d.battery);
                    break;
                case 116:
                    recordList(d, x);
                    break;
                case 118:
                    playback(d, x);
                    break;
                case 126:
                    download(d, x);
                    break;
                case 132:
                    d.hangups++;
                    break;
                case 134:
                    d.resolution = v;
                    d.resolutionReserved = x.length > 1 ? x[1] : 0;
                    reply(135, 1);
                    break;
                case 138:
                    reply(139, d.resolution, d.resolutionReserved);
                    break;
                case 140:
                    send(2, 141, packed(141, b, new long[]{d.sdStatus, d.sdTotal, d.sdAvailable}, 0));
                    break;
                case 142:
                    format(d);
                    break;
                case 144:
                    d.alarms++;
                    break;
                case 146: {
                    JsonArray a = new JsonArray();
                    for (Map.Entry<Integer, String> e : d.children.entrySet()) {
                        JsonObject c = new JsonObject();
                        c.addProperty("name", e.getValue());
                        c.addProperty("id", e.getKey());
                        JsonObject o = new JsonObject();
                        o.addProperty("device", c.toString());
                        a.add(o);
                    }
                    send(2, 147, a.toString().getBytes(StandardCharsets.UTF_8));
                    break;
                }
                case 154:
                    reply(155, d.rssi);
                    break;
                case 1000:
                    if (x.length >= 8) {
                        int n = (int) Math.max(0, Math.min(Wire.le(x, 4, 4), x.length - 8));
                        inner(d, (int) Wire.le(x, 0, 4), Arrays.copyOfRange(x, 8, 8 + n));
                    }
                    break;
                default:
                    break;
            }
        }

        void inner(Dev d, int cmd, byte[] x) {
            d.commands.add(cmd);
            byte v = x.length > 0 ? x[0] : 0;
            switch (cmd) {
                case 204:
                    wrapped(205, new byte[]{d.irMode});
                    break;
                case 206:
                    if (!d.irRefused) d.irMode = v;
                    wrapped(207, new byte[]{(byte) (d.irRefused ? 0 : 1)});
                    break;
                case 208:
                    d.settingNotices++;
                    wrapped(209, new byte[]{1});
                    break;
                case 210:
                    d.transfers++;
                    break;
                case 212:
                    wrapped(213, new byte[]{d.rotate});
                    break;
                case 214:
                    d.rotate = v;
                    wrapped(215, new byte[]{1});
                    break;
                case 216:
                    d.pad = v;
                    break;
                case 218:
                    wrapped(219, d.musicList.getBytes(StandardCharsets.UTF_8));
                    break;
                case 220:
                    d.music = v & 0xff;
                    wrapped(221, new byte[]{1});
                    break;
                case 222:
                    wrapped(223, d.irInfo);
                    break;
                case 224:
                    d.irInfo = x;
                    wrapped(225, new byte[]{1});
                    break;
                case 244:
                    d.username = new String(x, StandardCharsets.UTF_8);
                    break;
                default:
                    break;
            }
        }

        /** Busy with another user (10002) or too low on power (115 without data): no media. */
        boolean refused(Dev d) {
            if (d.busyUser != null) {
                JsonObject o = new JsonObject();
                o.addProperty("username", d.busyUser);
                send(2, 10002, o.toString().getBytes(StandardCharsets.UTF_8));
                return true;
            }
            if (d.battery <= d.lowBattery) {
                send(2, 115, null);
                return true;
            }
            return false;
        }

        List<Record> sorted(Dev d) {
            List<Record> r = new ArrayList<>(d.records);
            Collections.sort(r, (a, c) -> Long.compare(a.start, c.start));
            return r;
        }

        /** One page per request: the records starting in [start, end], at most the requested count; none = empty 117. */
        void recordList(Dev d, byte[] x) {
            long[] l = new long[3];
            Wire.unpack(116, x, x.length, new byte[0], l);
            int max = l[2] > 0 ? (int) Math.min(l[2], 150) : 50;
            List<Record> page = new ArrayList<>();
            for (Record r : sorted(d)) {
                if (r.start >= l[0] && r.start <= l[1] && page.size() < max) page.add(r);
            }
            byte[] types = new byte[page.size()];
            long[] v = new long[page.size() * 3];
            for (int i = 0; i < page.size(); i++) {
                Record r = page.get(i);
                types[i] = r.type;
                v[3 * i] = r.start;
                v[3 * i + 1] = r.end;
                v[3 * i + 2] = r.file == null ? 0 : r.file.length;
            }
            send(2, 117, page.isEmpty() ? null : packed(117, types, v, page.size()));
        }

        void playback(Dev d, byte[] x) {
            long[] l = new long[3];
            Wire.unpack(118, x, x.length, new byte[0], l);
            if (refused(d)) return;
            List<long[]> spans = new ArrayList<>();
            for (Record r : sorted(d)) {
                if (r.end > l[0] && r.start <= l[1]) spans.add(new long[]{Math.max(l[0], r.start), r.end});
            }
            stream(119, spans);
        }

        /** Sends the recording starting at the asked time from the offset the app already holds, in 8 KB chunks. */
        void download(Dev d, byte[] x) {
            long[] l = new long[3];
            Wire.unpack(126, x, x.length, new byte[0], l);
            if (refused(d)) return;
            Record rec = null;
            for (Record r : d.records) {
                if (r.start == l[0] && r.file != null) rec = r;
            }
            if (rec == null) {
                send(2, 127, new byte[36]);
                return;
            }
            int first = (int) Math.min(l[2], rec.file.length), count = (rec.file.length - first + 8191) / 8192;
            for (int off = first, i = 0; off < rec.file.length; i++) {
                int n = Math.min(8192, rec.file.length - off);
                byte[] head = packed(127, new byte[]{rec.type, rec.flag}, new long[]{rec.file.length, off, i, count, n}, 0);
                byte[] m = Arrays.copyOf(head, head.length + n);
                System.arraycopy(rec.file, off, m, head.length, n);
                send(2, 127, m);
                off += n;
            }
        }

        void update(final Dev d) {
            final String target = d.newestVersion;
            if (target.isEmpty() || target.equals(d.version)) {
                reply(113, 255);
                return;
            }
            thread(() -> {
                for (int p = 0; p <= 100; p += 25) {
                    if (p == 100) d.version = target;
                    reply(113, p);
                    sleep(200);
                }
            });
        }

        void format(final Dev d) {
            if (d.sdStatus != 1 && d.sdStatus != 6) {
                reply(143, 4);
                return;
            }
            reply(143, 2);
            thread(() -> {
                sleep(300);
                d.records.clear();
                d.sdStatus = 1;
                d.sdAvailable = d.sdTotal;
                reply(143, 1);
            });
        }

        synchronized void stopStream() {
            Thread t = streamer;
            streamer = null;
            if (t != null) t.interrupt();
        }

        /** Streams the frames folder over each span [start µs, end µs) at frameMs per tick: a video frame and frameMs of G.711 per tick. Playback (119) ends with a bare header. */
        synchronized void stream(final int cmd, final List<long[]> spans) {
            stopStream();
            streamCmd = cmd;
            final List<byte[]> video = new ArrayList<>();
            final List<Integer> types = new ArrayList<>();
            final ByteArrayOutputStream audio = new ByteArrayOutputStream();
            File[] files = framesDir == null ? null : framesDir.listFiles();
            if (files != null) {
                Arrays.sort(files);
                for (File f : files) {
                    try {
                        String n = f.getName().toLowerCase();
                        byte[] b = Files.readAllBytes(f.toPath());
                        if (n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".h264") || n.endsWith(".264")) {
                            video.add(b);
                            types.add(n.endsWith("g") ? 165 : 160);
                        } else if (n.endsWith(".g711")) {
                            audio.write(b, 0, b.length);
                        } else if (n.endsWith(".pcm")) {
                            byte[] a = new byte[b.length / 2];
                            audio.write(a, 0, Wire.encodeAlaw(b, b.length, a));
                        }
                    } catch (IOException ignored) {
                        // unreadable file: skipped
                    }
                }
            }
            final Thread t = new Thread(() -> {
                byte[] au = audio.toByteArray();
                int vi = 0, ai = 0, ms = frameMs;
                for (long[] span : spans) {
                    for (long ts = span[0]; ts < span[1] && streamer == Thread.currentThread(); ts += ms * 1000L) {
                        if (!video.isEmpty()) {
                            frame(cmd, types.get(vi % video.size()), ts, video.get(vi++ % video.size()));
                        }
                        if (au.length > 0) {
                            byte[] a = new byte[Math.min(ms * 8, 720)];
                            for (int i = 0; i < a.length; i++) a[i] = au[ai++ % au.length];
                            frame(cmd, 164, ts, a);
                        }
                        if (!sleep(ms)) return;
                    }
                }
                if (cmd == 119 && streamer == Thread.currentThread()) frame(cmd, 0, 0, new byte[0]);
            }, "standin-stream");
            t.setDaemon(true);
            streamer = t;
            t.start();
        }

        void frame(int cmd, int type, long ts, byte[] payload) {
            byte[] m = new byte[40 + payload.length];
            Wire.pack(Wire.MEDIA_HEADER, m, new byte[]{(byte) type, (byte) (1000 / frameMs)},
                    new long[]{payload.length, ts, 0, 0, 0, payload.length}, 0);
            System.arraycopy(payload, 0, m, 40, payload.length);
            send(2, cmd, m);
        }
    }

    private static boolean sleep(long ms) {
        try {
            Thread.sleep(ms);
            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }
}

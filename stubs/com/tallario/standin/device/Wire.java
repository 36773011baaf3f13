// Shared descriptions for the device-SDK stand-ins and the stand-in device: socket frames, JavaToC struct layouts, G.711 A-law, sound-wave tones.
package com.tallario.standin.device;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Wire {
    /** Port used when the host setting names none. */
    public static final int DEFAULT_PORT = 32100;
    /** First frame of a session: cmd HELLO, data "uid\ntoken" (UTF-8). */
    public static final int HELLO = -1;
    /** Key of the 40-byte media header layout (FrameInfo offsets) in LAYOUTS. */
    public static final int MEDIA_HEADER = 8;

    private Wire() {
    }

    // ---- frames: app -> device [cmd][size][data], device -> app [type][cmd][size][data]; ints little-endian, no data when size <= 0

    public static void writeFrame(OutputStream os, int[] head, byte[] data) throws IOException {
        int size = head[head.length - 1];
        int n = size > 0 && data != null ? Math.min(size, data.length) : 0;
        head[head.length - 1] = size > 0 ? n : size;
        byte[] b = new byte[head.length * 4 + n];
        for (int i = 0; i < head.length; i++) {
            putLe(b, i * 4, head[i], 4);
        }
        if (n > 0) System.arraycopy(data, 0, b, head.length * 4, n);
        synchronized (os) {
            os.write(b);
            os.flush();
        }
    }

    /** Fills head (its last element is the size) and returns the data, or null when size <= 0. */
    public static byte[] readFrame(DataInputStream in, int[] head) throws IOException {
        byte[] b = new byte[4];
        for (int i = 0; i < head.length; i++) {
            in.readFully(b);
            head[i] = (int) le(b, 0, 4);
        }
        int size = head[head.length - 1];
        if (size <= 0) return null;
        if (size > 64 << 20) throw new IOException("frame too large: " + size);
        byte[] d = new byte[size];
        in.readFully(d);
        return d;
    }

    public static long le(byte[] b, int off, int w) {
        long v = 0;
        for (int k = 0; k < w; k++) v |= (b[off + k] & 0xffL) << (8 * k);
        return w == 4 ? (int) v : v;
    }

    public static void putLe(byte[] b, int off, long v, int w) {
        for (int k = 0; k < w; k++) b[off + k] = (byte) (v >> (8 * k));
    }

    // ---- struct layouts, one per command, read the same way by JavaToC (app side) and the device.
    // B: one byte to/from the byte array; 1,2,4,8: that many bytes LE to/from the long array (4 is signed);
    // n: int32 LE from the size argument when packing, into the long array when unpacking; x: a zero byte;
    // a leading * repeats the rest per record (packing: n records; unpacking: as many as the data holds).
    private static final Map<Integer, String> LAYOUTS = new HashMap<>();

    static {
        lay("B", 101, 105, 108, 109, 137);     // status byte / record mode
        lay("BBB88", 103, 104);                // motion sens., voice sens., delay; start, end
        lay("B4", 107);                        // record mode; record time (s), absent when the device has none
        lay("14", 136);                        // record mode; record time (s)
        lay("88n", 116);                       // start µs, end µs; records per page (the caller's time-zone argument)
        lay("*884B", 117);                     // per record: start µs, end µs, size; type
        lay("888", 118, 126);                  // start µs, end µs, size (118) / bytes already held (126)
        lay("B88444Bxxxxxx", 127);             // type; total size, offset, chunk index, chunk count, chunk length; container flag; 36 bytes
        lay("Bx4", 129);                       // learn status; packet size; followed by the packet
        lay("444", 141);                       // SD status, total MB, available MB
        lay("xxxBxxxx48xxxx2244Bxxx", MEDIA_HEADER); // frame type; block len, timestamp µs, width, height, bitrate, frame len; frame rate
    }

    private static void lay(String layout, int... cmds) {
        for (int c : cmds) LAYOUTS.put(c, layout);
    }

    /** Packs into out; returns the length, or -1 for an unknown command or a short array. */
    public static int pack(int cmd, byte[] out, byte[] b, long[] l, int n) {
        String lay = LAYOUTS.get(cmd);
        if (lay == null || out == null) return -1;
        boolean rep = lay.startsWith("*");
        if (rep) lay = lay.substring(1);
        int p = 0, bi = 0, li = 0;
        try {
            for (int r = 0; r < (rep ? n : 1); r++) {
                for (char c : lay.toCharArray()) {
                    if (c == 'B') out[p++] = b[bi++];
                    else if (c == 'x') out[p++] = 0;
                    else {
                        int w = c == 'n' ? 4 : c - '0';
                        putLe(out, p, c == 'n' ? n : l[li++], w);
                        p += w;
                    }
                }
            }
        } catch (ArrayIndexOutOfBoundsException | NullPointerException e) {
            return -1;
        }
        return p;
    }

    /** Unpacks size bytes of data; fields past the end stay as they were. Returns the record count (for * layouts), 0, or -1. */
    public static int unpack(int cmd, byte[] data, int size, byte[] b, long[] l) {
        String lay = LAYOUTS.get(cmd);
        if (lay == null || data == null || size <= 0) return -1;
        boolean rep = lay.startsWith("*");
        if (rep) lay = lay.substring(1);
        size = Math.min(size, data.length);
        int p = 0, bi = 0, li = 0, recs = 0;
        do {
            for (char c : lay.toCharArray()) {
                int w = c == 'B' || c == 'x' ? 1 : c == 'n' ? 4 : c - '0';
                if (p + w > size || (c == 'B' && bi >= b.length) || (c != 'B' && c != 'x' && li >= l.length)) {
                    return rep ? recs : 0;
                }
                if (c == 'B') b[bi++] = data[p];
                else if (c != 'x') l[li++] = le(data, p, w);
                p += w;
            }
            recs++;
        } while (rep && p < size);
        return rep ? recs : 0;
    }

    // ---- G.711 A-law (ITU-T G.711 segment tables), 16-bit PCM little-endian

    private static final int[] SEG_END = {0x1F, 0x3F, 0x7F, 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF};

    public static byte alaw(int pcm) {
        int v = pcm >> 3, mask = 0xD5;
        if (v < 0) {
            mask = 0x55;
            v = -v - 1;
        }
        int seg = 0;
        while (seg < 8 && v > SEG_END[seg]) seg++;
        if (seg >= 8) return (byte) (0x7F ^ mask);
        int a = (seg << 4) | ((seg < 2 ? v >> 1 : v >> seg) & 0xF);
        return (byte) (a ^ mask);
    }

    public static short unalaw(byte b) {
        int a = (b & 0xff) ^ 0x55;
        int t = (a & 0xF) << 4, seg = (a & 0x70) >> 4;
        t += seg == 0 ? 8 : 0x108;
        if (seg > 1) t <<= seg - 1;
        return (short) ((a & 0x80) != 0 ? t : -t);
    }

    /** PCM bytes (16-bit LE) to A-law; returns the count written. */
    public static int encodeAlaw(byte[] pcm, int pcmLen, byte[] out) {
        int n = Math.min(Math.min(pcmLen, pcm.length) / 2, out.length);
        for (int i = 0; i < n; i++) out[i] = alaw((short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8)));
        return n;
    }

    // ---- sound-wave tone code: a start tone, then one tone per 4-bit symbol (high nibble first), then an end tone.
    // Symbol s (0-15 data, 16 start, 17 end) is BASE[band] + s * STEP[band] Hz for SYMBOL_MS ms.

    public static final int SYMBOL_MS = 40, START = 16, END = 17;
    private static final int[] BASE = {1000, 4000, 8000}, STEP = {150, 200, 250};

    public static short[] tones(byte[] text, int sampleRate, int band) {
        band = Math.max(0, Math.min(2, band));
        int n = sampleRate * SYMBOL_MS / 1000, fade = n / 8;
        short[] pcm = new short[(text.length * 2 + 2) * n];
        for (int s = 0; s < text.length * 2 + 2; s++) {
            int sym = s == 0 ? START : s == text.length * 2 + 1 ? END : (text[(s - 1) / 2] >> ((s - 1) % 2 == 0 ? 4 : 0)) & 0xF;
            double w = 2 * Math.PI * (BASE[band] + sym * STEP[band]) / sampleRate;
            for (int i = 0; i < n; i++) {
                double env = Math.min(1, Math.min(i, n - 1 - i) / (double) fade);
                pcm[s * n + i] = (short) (12000 * env * Math.sin(w * i));
            }
        }
        return pcm;
    }

    /** Decodes every start..end run of tones in pcm (any of the three bands); returns the texts' bytes. */
    public static List<byte[]> hearTones(short[] pcm, int sampleRate) {
        for (int band = 0; band < 3; band++) {
            List<byte[]> found = new ArrayList<>();
            int n = sampleRate * SYMBOL_MS / 1000, i = 0, hi = -1;
            ByteArrayOutputStream cur = null;
            while (i + n <= pcm.length) {
                int sym = symbol(pcm, i, n, sampleRate, band);
                if (cur == null) {
                    if (sym == START) {
                        // align on the offset where the start tone fills the window best
                        int best = i;
                        for (int j = i; j <= i + n && j + n <= pcm.length; j += n / 16) {
                            if (power(pcm, j, n, sampleRate, band, START) > power(pcm, best, n, sampleRate, band, START)) best = j;
                        }
                        cur = new ByteArrayOutputStream();
                        hi = -1;
                        i = best + n;
                    } else {
                        i += n / 4;
                    }
                    continue;
                }
                if (sym == END) {
                    if (hi < 0) found.add(cur.toByteArray());
                    cur = null;
                } else if (sym >= 0 && sym < 16) {
                    if (hi < 0) {
                        hi = sym;
                    } else {
                        cur.write(hi << 4 | sym);
                        hi = -1;
                    }
                } else if (sym != START) {
                    cur = null;
                }
                i += n;
            }
            if (!found.isEmpty()) return found;
        }
        return new ArrayList<>();
    }

    /** The strongest of the 18 tones if it holds half the tone energy, else -1. */
    private static int symbol(short[] x, int off, int n, int rate, int band) {
        double best = 0, sum = 0;
        int arg = -1;
        for (int s = 0; s <= END; s++) {
            double p = power(x, off, n, rate, band, s);
            sum += p;
            if (p > best) {
                best = p;
                arg = s;
            }
        }
        return best > 0.5 * sum && best > 1e3 * n ? arg : -1;
    }

    /** Goertzel power of symbol s's tone in x[off, off + n). */
    private static double power(short[] x, int off, int n, int rate, int band, int s) {
        double c = 2 * Math.cos(2 * Math.PI * (BASE[band] + s * STEP[band]) / rate), s1 = 0, s2 = 0;
        for (int i = 0; i < n; i++) {
            double s0 = x[off + i] + c * s1 - s2;
            s2 = s1;
            s1 = s0;
        }
        return s1 * s1 + s2 * s2 - c * s1 * s2;
    }
}

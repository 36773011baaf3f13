// Stand-in for the native struct codec: packs outgoing command bodies and parses incoming ones with the layouts in Wire, which the stand-in device reads the same way.
package com.renvovio.api;

import com.tallario.standin.device.Wire;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class JavaToC {
    /** Commands the app sends: packed from longs/data/size into bytes. All others are parsed from data/size into bytes/longs. */
    private static final Set<Integer> OUTGOING = new HashSet<>(Arrays.asList(104, 108, 116, 118, 126, 136));

    /** Packing returns the length (<0 on error); parsing returns 0, the record count (117), the learn status (129), or -1. */
    public static int ctrlJava2c(int cmd, byte[] bytes, long[] longs, byte[] data, int size) {
        if (OUTGOING.contains(cmd)) {
            return Wire.pack(cmd, bytes, data, longs, size);
        }
        if (cmd == 111) {
            // two NUL-padded 32-byte version strings, read by the caller itself
            return data != null && Math.min(size, data.length) >= 64 ? 0 : -1;
        }
        int r = Wire.unpack(cmd, data, size, bytes, longs);
        return cmd == 129 && r >= 0 ? bytes[0] : r;
    }

    /** The 8-byte little-endian timestamp of the media header. */
    public static long bytes2Long(byte[] eight) {
        return Wire.le(eight, 0, 8);
    }
}

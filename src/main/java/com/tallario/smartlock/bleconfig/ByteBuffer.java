/*
 * Fixed-capacity byte accumulator: add appends whole arrays only while offset plus length stays
 * within max, and data returns a copy of the bytes written so far.
 */
package com.tallario.smartlock.bleconfig;

import java.util.Arrays;

public class ByteBuffer {
    private int max;
    private int offset;
    private byte[] buffer;

    public ByteBuffer(int maxByteSize) {
        max = maxByteSize;
        offset = 0;
        buffer = new byte[max];
    }

    public static ByteBuffer create(int byteSize) {
        return new ByteBuffer(byteSize);
    }

    public boolean add(byte[] data) {
        // With max 20 and 16 bytes held, a 5-byte array returns false and copies nothing; a null
        // array is rejected the same way.
        if (data == null || data.length + offset > max) return false;
        System.arraycopy(data, 0, buffer, offset, data.length);
        offset += data.length;
        return true;
    }

    public int length() {
        return offset;
    }

    public void clear() {
        offset = 0;
        // clear also zeroes the backing array rather than only resetting offset.
        Arrays.fill(buffer, (byte) 0);
    }

    public byte[] data() {
        return Arrays.copyOfRange(buffer, 0, offset);
    }

    public int getMax() {
        return max;
    }
}

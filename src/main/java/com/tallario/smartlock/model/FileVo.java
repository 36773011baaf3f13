package com.tallario.smartlock.model;

/**
 * One chunk of a file downloaded from a device (reply 127) and the progress so far. The header
 * gives the chunk type, the file's total size, the chunk's offset, index, count and length, and
 * the container flag; current holds the chunk bytes.
 */
public class FileVo {
    public static final byte FLAG_MP4 = 0;
    public static final byte FLAG_MKV = 1;
    public static final byte FLAG_MOV = 2;
    public static final byte FLAG_AVI = 3;

    private byte type;
    private long totalSize;
    private long offset;
    private int index;
    private int count;
    private int length;
    private byte flag;
    private byte[] current;

    public FileVo(byte type, long totalSize, long offset, int index, int count, int length, byte flag, byte[] current) {
        this.type = type;
        this.totalSize = totalSize;
        this.offset = offset;
        this.index = index;
        this.count = count;
        this.length = length;
        this.flag = flag;
        this.current = current;
    }

    public byte getFlag() {
        return flag;
    }

    public byte[] getCurrent() {
        return current;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public long getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }
}

/*
 * Carries a video resolution level as a byte (LOW 0, MID 1 or HIGH 2) together with a reserved
 * byte.
 */
package com.tallario.smartlock.model;

import java.io.Serializable;

public class ResolutionVo implements Serializable {
    public final static byte LOW = 0;
    public final static byte MID = 1;
    public final static byte HIGH = 2;

    private byte resolution;
    private byte reserved;

    /**
     * reserved stays 0 here, and any byte is accepted for resolution; nothing checks it against
     * the three levels.
     */
    public ResolutionVo(byte resolution) {
        this.resolution = resolution;
    }

    public ResolutionVo(byte resolution, byte reserved) {
        this.resolution = resolution;
        this.reserved = reserved;
    }

    public byte getResolution() {
        return resolution;
    }

    public void setResolution(byte resolution) {
        this.resolution = resolution;
    }

    public byte getReserved() {
        return reserved;
    }

    public void setReserved(byte reserved) {
        this.reserved = reserved;
    }
}

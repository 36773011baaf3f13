/*
 * Holds a recording setting: a mode byte meant to match one of the three RECORD_MODE constants, a
 * time value, and a flag for whether that time can be set.
 */
package com.tallario.smartlock.model;

import java.io.Serializable;

public class RecordSettingVo implements Serializable {
    public static final byte RECORD_MODE_CLOSE = 0;
    public static final byte RECORD_MODE_BUTTON = 1;
    public static final byte RECORD_MODE_ALARM = 2;
    private boolean needSetTime = false;
    private byte mode;
    private int time;

    public RecordSettingVo() {
    }

    public RecordSettingVo(byte mode, int time, int rhythmL) {
        this.mode = mode;
        this.time = time;
        // True only when rhythmL is greater than 1: 2 gives true, while 1 or 0 gives false. The
        // no-arg constructor leaves the flag false, mode 0 and time 0.
        needSetTime = (rhythmL > 1) ? true: false;
    }

    public boolean isNeedSetTime() {
        return needSetTime;
    }

    public byte getMode() {
        return mode;
    }

    public void setMode(byte mode) {
        this.mode = mode;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }
}

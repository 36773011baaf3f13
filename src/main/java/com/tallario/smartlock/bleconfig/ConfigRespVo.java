package com.tallario.smartlock.bleconfig;

import java.io.Serializable;

/**
 * Reply to a configuration request: the device uid bytes plus a status byte to compare with the
 * STATUS_ constants.
 */
public class ConfigRespVo implements Serializable {
    public final static byte STATUS_SUCCESS = (byte) 0x00;
    public final static byte STATUS_PARMS_ERRIR = (byte) 0xF0;
    public final static byte STATUS_ERROR = (byte) 0x01;
    private byte[] uid;
    private byte status;

    public ConfigRespVo(byte[] uid, byte status) {
        this.uid = uid;
        this.status = status;
    }

    public byte[] getUid() {
        return uid;
    }

    public void setUid(byte[] uid) {
        this.uid = uid;
    }

    public byte getStatus() {
        return status;
    }

    public void setStatus(byte status) {
        this.status = status;
    }

    /**
     * A null uid, or one made only of zero bytes, yields "". Otherwise the bytes are decoded with
     * the platform default charset, without the zero bytes that pad a shorter uid.
     */
    public String getUidString() {
        boolean isValid = false;
        if (uid != null) {
            for (int i = 0; i < uid.length; i++) {
                if (uid[i] != 0) {
                    isValid = true;
                    break;
                }
            }
        }
        return isValid ? new String(uid).trim() : "";
    }
}

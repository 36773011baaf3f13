package com.tallario.smartlock.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * State of a QR-code binding key: the message ("success" once a device has bound with it), the
 * server time and the key's expiry (seconds), and the device's introduction URL.
 */
public class QrCodeConfigVo implements Serializable {

    private String message;
    private String introduction = "";
    private long time;
    @SerializedName("exp_time")
    private long expTime;

    public QrCodeConfigVo(String message, String introduction, long time, long expTime) {
        this.message = message;
        this.introduction = introduction;
        this.time = time;
        this.expTime = expTime;
    }

    public String getMessage() {
        return message;
    }

    public String getIntroduction() {
        return introduction;
    }

    public long getTime() {
        return time;
    }

    public long getExpTime() {
        return expTime;
    }
}

package com.tallario.smartlock.apconfig;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * When a device last came online (seconds) and the server's time of the answer, so that the app
 * can tell whether it came online after setup started.
 */
public class OnlineVo implements Serializable {

    private String uid;
    @SerializedName("online_time")
    private long onlineTime;
    @SerializedName("server_time")
    private long serverTime;

    public OnlineVo(String uid, long onlineTime, long serverTime) {
        this.uid = uid;
        this.onlineTime = onlineTime;
        this.serverTime = serverTime;
    }

    public String getUid() {
        return uid;
    }

    public long getOnlineTime() {
        return onlineTime;
    }

    public long getServerTime() {
        return serverTime;
    }
}

package com.tallario.smartlock.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One share of a device (uid) with one friend: the time window (seconds) and the permission names
 * as a comma list.
 */
public class ShareVo implements Serializable {

    private String uid;
    @SerializedName("friend_id")
    private long friendId;
    @SerializedName("starttime")
    private long startTime;
    @SerializedName("endtime")
    private long endTime;
    @SerializedName("per")
    private String permissions;

    public ShareVo(String uid, long friendId, long startTime, long endTime, String permissions) {
        this.uid = uid;
        this.friendId = friendId;
        this.startTime = startTime;
        this.endTime = endTime;
        this.permissions = permissions;
    }

    public String getUid() {
        return uid;
    }

    public long getFriendId() {
        return friendId;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public String getPermissions() {
        return permissions;
    }
}

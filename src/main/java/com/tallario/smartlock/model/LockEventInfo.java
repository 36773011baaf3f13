/*
 * Holds decoded lock event fields and defines the codes for event types and unlock methods. The
 * constructor works out a display name from app_user: the current user's own name gives "我自己",
 * otherwise the first matching friend's nickname, otherwise app_user as is. getKeyType turns an
 * unlock code into a LockUserVo key type.
 */
package com.tallario.smartlock.model;

import android.text.TextUtils;

import com.tallario.smartlock.App;
import com.tallario.smartlock.api.NetApi;
import com.tallario.smartlock.room.friends.FriendsDB;
import com.tallario.smartlock.room.friends.FriendsEntity;
import com.tallario.smartlock.view.LoginActivity;

import java.io.Serializable;
import java.util.List;

public class LockEventInfo implements Serializable {
    public static final String EVENT_LOCK = "LOCK";
    public static final String EVENT_LOCK_PUSH = "LOCK_PUSH";
    public static final String EVENT_TYPE_UNLOCK = "10";
    public static final String EVENT_TYPE_LOCK = "11";
    public static final String EVENT_TYPE_ADD_USER = "12";
    public static final String EVENT_TYPE_DELETE_USER = "13";
    public static final String EVENT_TYPE_CHANGE_PASSWORD = "14";
    public static final String EVENT_TYPE_ALARM_INFO = "15";
    public static final String EVENT_TYPE_REMIND_INFO = "16";

    public static final String UNLOCK_TYPE_FINGLEPRINT = "00";
    public static final String UNLOCK_TYPE_PASSWORD = "01";
    public static final String UNLOCK_TYPE_CARD = "02";
    public static final String UNLOCK_TYPE_APP = "03";
    public static final String UNLOCK_TYPE_KEY = "04";
    public static final String UNLOCK_TYPE_FACE = "05";

    private int user_id;
    private String app_user;
    private String user_name;
    private String event_type;
    private String event_device;
    private String content;
    private String other;
    private String lockName = "";


    public LockEventInfo(int user_id, String user_name, String event_type, String event_device, String content, String other, String app_user) {
        this.user_id = user_id;
        this.user_name = user_name;
        this.event_type = event_type;
        this.event_device = event_device;
        this.content = content;
        this.other = other;
        this.app_user = app_user;
        initLocalName();
    }

    /**
     * Runs a friends database query during construction whenever app_user is non-empty and differs
     * from the current username, compared without case; it needs App to return a non-null user
     * info.
     */
    private void initLocalName() {
        lockName = "";
        if (!TextUtils.isEmpty(app_user)) {
            lockName = app_user;
            UserInfo info = App.getInstance().getUserInfo();
            if (app_user.equalsIgnoreCase(info.getUsername())) {
                lockName = "我自己";
            } else {
                // Looks friends up by login id, service id, type 0 and the app_user account, and
                // uses only the first result's nickname.
                List<FriendsEntity> fes = FriendsDB.getInstance().friendsDao().getFriendsByAccountAndType(LoginActivity.getLoginId(), NetApi.getServiceId(), 0, app_user);
                if (fes != null && fes.size() > 0) {
                    lockName = fes.get(0).getNickName();
                }
            }
        }
    }


    public int getUser_id() {
        return user_id;
    }

    public String getUser_name() {
        return user_name;
    }

    public String getEvent_type() {
        return event_type;
    }

    public String getEvent_device() {
        return event_device;
    }

    public String getContent() {
        return content;
    }

    /**
     * Maps "00" to 0x01, "01" to 0x02 and "02" to 0x80 (stored as -128); app, key, face and
     * unknown codes give 0, and a null content throws.
     */
    public byte getKeyType() {
        byte type = 0;
        if (content.equals(UNLOCK_TYPE_FINGLEPRINT)) {
            type = LockUserVo.TYPE_FINGERPRINT;
        } else if (content.equals(UNLOCK_TYPE_PASSWORD)) {
            type = LockUserVo.TYPE_PASSWORD;
        } else if (content.equals(UNLOCK_TYPE_CARD)) {
            type = LockUserVo.TYPE_CARD;
        }

        return type;
    }

    public String getOther() {
        return other;
    }

    public String getLockName() {
        return lockName;
    }

}

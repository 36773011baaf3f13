package com.tallario.smartlock.room.friends;

import androidx.room.Entity;

/**
 * A cached friend row of one logged-in user on one server. type: 0 friend, 1 request I sent,
 * 2 request to me; idx is the position in the cloud's list; id is the cloud's record id (used to
 * delete or rename), friendId the other user's id.
 */
@Entity(tableName = "friends", primaryKeys = {"userId", "serviceId", "type", "id"})
public class FriendsEntity {

    private long userId;
    private int serviceId;
    private int type;
    private int idx;
    private long id;
    private long friendId;
    private String account;
    private String nickName;
    private String phone;
    private String mail;
    private String avatar;

    public FriendsEntity(long userId, int serviceId, int type, int idx, long id, long friendId, String account,
                         String nickName, String phone, String mail, String avatar) {
        this.userId = userId;
        this.serviceId = serviceId;
        this.type = type;
        this.idx = idx;
        this.id = id;
        this.friendId = friendId;
        this.account = account;
        this.nickName = nickName;
        this.phone = phone;
        this.mail = mail;
        this.avatar = avatar;
    }

    public long getUserId() {
        return userId;
    }

    public int getServiceId() {
        return serviceId;
    }

    public int getType() {
        return type;
    }

    public int getIdx() {
        return idx;
    }

    public long getId() {
        return id;
    }

    public long getFriendId() {
        return friendId;
    }

    public String getAccount() {
        return account;
    }

    public String getNickName() {
        return nickName;
    }

    public String getPhone() {
        return phone;
    }

    public String getMail() {
        return mail;
    }

    public String getAvatar() {
        return avatar;
    }
}

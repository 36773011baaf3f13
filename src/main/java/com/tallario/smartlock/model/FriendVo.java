package com.tallario.smartlock.model;

import com.tallario.smartlock.api.NetApi;
import com.tallario.smartlock.room.friends.FriendsEntity;
import com.tallario.smartlock.view.LoginActivity;

import java.io.Serializable;

/**
 * One row of a friend list. id is the friendship (or request) record, friendId the other user.
 * type is stamped by the app with the list it asked for (0 friends, 1 requests I sent, 2 requests
 * to me).
 */
public class FriendVo implements Serializable {

    private long id;
    private long friendId;
    private String account = "";
    private String nickName = "";
    private String phone = "";
    private String mail = "";
    private String avatar = "";
    private int type;

    public FriendVo(long id, long friendId, String account, String nickName, String phone, String mail, String avatar) {
        this.id = id;
        this.friendId = friendId;
        this.account = account;
        this.nickName = nickName;
        this.phone = phone;
        this.mail = mail;
        this.avatar = avatar;
    }

    /**
     * The cache row of this friend for the logged-in user and the current server; index is the
     * position in the cloud's list.
     */
    public FriendsEntity getFriendsEntity(int index) {
        return new FriendsEntity(LoginActivity.getLoginId(), NetApi.getServiceId(), type, index, id, friendId,
                account, nickName, phone, mail, avatar);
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

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}

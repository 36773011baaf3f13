/*
 * Holds one user from the name search as values set only by the constructor and read by getters.
 * It is Serializable, so it can go through standard Java serialization.
 */
package com.tallario.smartlock.model;

import java.io.Serializable;

/**
 * A user found by the name search, who can be asked to be a friend.
 */
public class AddUserVo implements Serializable {

    private long suid;
    /**
     * These "" defaults are always overwritten by the constructor, so passing null leaves the
     * field null.
     */
    private String friendname = "";
    private String phone = "";
    private String mail = "";
    private String avatar = "";

    public AddUserVo(long suid, String friendname, String phone, String mail, String avatar) {
        this.suid = suid;
        this.friendname = friendname;
        this.phone = phone;
        this.mail = mail;
        this.avatar = avatar;
    }

    public long getSuid() {
        return suid;
    }

    public String getFriendname() {
        return friendname;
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

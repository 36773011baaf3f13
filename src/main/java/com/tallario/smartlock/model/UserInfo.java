/*
 * The profile of the logged-in user, with plain setters and getters. The setters accept null, but
 * getEmail and getPhone turn null into "". getPhoneWithAsterisk builds its masked text on
 * getPhone, so it never sees null.
 */
package com.tallario.smartlock.model;

import java.io.Serializable;

/**
 * The logged-in user's profile. Email and phone are never null ("" when not bound), so callers can
 * compare them with equals.
 */
public class UserInfo implements Serializable {

    private long id;
    private String username = "";
    private String realm = "";          //昵称
    private String email = "";
    private String phone = "";
    private String avatar = "";
    private int number;                 //已修改用户名的次数
    private int trade_state;
    private int unread;
    private int status;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getRealm() {
        return realm;
    }

    public void setRealm(String realm) {
        this.realm = realm;
    }

    public String getEmail() {
        // A null stored by setEmail or left by deserialization reads as "", which keeps equals
        // comparisons from throwing.
        return email == null ? "" : email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone == null ? "" : phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * The phone with its middle digits hidden, e.g. 13812345678 gives 138****5678. Numbers of up
     * to 7 digits keep their first 3 and hide the rest.
     */
    public String getPhoneWithAsterisk() {
        String p = getPhone();
        // Three characters or fewer, including "", are returned unmasked.
        if (p.length() <= 3) return p;
        // end is where masking stops: the last 4 characters stay visible only when there are more
        // than 7. For example, "1234567" gives end 7 and "123****", while "12345678" gives end 4
        // and "123*5678".
        int end = p.length() > 7 ? p.length() - 4 : p.length();
        StringBuilder sb = new StringBuilder(p.substring(0, 3));
        // For an 11-digit number end is 7, so positions 3 to 6 become four asterisks.
        for (int i = 3; i < end; i++) sb.append('*');
        return sb.append(p.substring(end)).toString();
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public int getTrade_state() {
        return trade_state;
    }

    public void setTrade_state(int trade_state) {
        this.trade_state = trade_state;
    }

    public int getUnread() {
        return unread;
    }

    public void setUnread(int unread) {
        this.unread = unread;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}

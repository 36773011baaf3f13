package com.tallario.smartlock.model;

import java.io.Serializable;

/**
 * Login answer: the user id, the token sent with every later request, the refresh key and the
 * server time of the login (seconds).
 */
public class UserLoginResponseVo implements Serializable {

    private long id;
    private String token;
    private String refresh_key;
    private long time;

    public UserLoginResponseVo(long id, String token, String refreshKey, long time) {
        this.id = id;
        this.token = token;
        this.refresh_key = refreshKey;
        this.time = time;
    }

    public long getId() {
        return id;
    }

    public String getToken() {
        return token;
    }

    public String getRefresh_key() {
        return refresh_key;
    }

    public long getTime() {
        return time;
    }
}

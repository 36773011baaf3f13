/*
 * Gson-mapped holder for live access data stored under the keys "asc", "token", "per" and
 * "device". Each field starts as "", so a key missing from the JSON stays "" rather than null.
 */
package com.tallario.smartlock.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LiveTokenVo implements Serializable {

    //accessToken
    @SerializedName("asc")
    private String asc = "";
    @SerializedName("token")
    private String token = "";
    //使用的权限
    @SerializedName("per")
    private String permission = "";
    @SerializedName("device")
    private String device = "";

    public String getAsc() {
        return asc;
    }

    public void setAsc(String asc) {
        this.asc = asc;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }


    /**
     * Two role labels, "self" and "other"; nothing in this class reads them.
     */
    public interface UserType {
        //代表是自己
        String SELF = "self";
        String OTHER = "other";
    }

}

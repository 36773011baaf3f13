package com.tallario.smartlock.model;

import java.util.Locale;

/**
 * A device owned by this user. push is the alarm push switch, ispush the offline notification,
 * total the number of friends it is shared with, time_zone the offset in minutes east of UTC.
 */
public class MainDeviceInfo extends BaseDevice {

    private String uid;
    private String name;
    private int push;
    private int ispush;
    private String wifi = "";
    private int time_zone;
    private int total;

    @Override
    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int getPush() {
        return push;
    }

    @Override
    public void setPush(int push) {
        this.push = push;
    }

    /**
     * Any nonzero push counts as on.
     */
    @Override
    public boolean push() {
        return push != 0;
    }

    public int getIspush() {
        return ispush;
    }

    public void setIspush(int ispush) {
        this.ispush = ispush;
    }

    public String getWifi() {
        return wifi;
    }

    public void setWifi(String wifi) {
        this.wifi = wifi;
    }

    public int getTime_zone() {
        return time_zone;
    }

    public void setTime_zone(int time_zone) {
        this.time_zone = time_zone;
    }

    /**
     * time_zone as text, e.g. 480 gives "GMT+08:00" and -210 gives "GMT-03:30".
     */
    public String getTimeZoneString() {
        int m = Math.abs(time_zone);
        return String.format(Locale.US, "GMT%s%02d:%02d", time_zone < 0 ? "-" : "+", m / 60, m % 60);
    }

    @Override
    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}

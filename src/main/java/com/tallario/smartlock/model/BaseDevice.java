/*
 * Holds the common state of one device as parsed from JSON: battery, signal, standby mode, image
 * and exposure range. Gson maps the snake_case keys through field names or SerializedName. Static
 * helpers decide which features a device-type code supports by comparing it against the DeviceType
 * string codes. The instance methods after the type constants return fixed defaults here. The
 * class is Serializable, so every field is written whenever an instance is Java-serialized.
 */
package com.tallario.smartlock.model;

import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BaseDevice implements Serializable{

    private int battery;
    private String device;
    private long id;
    private String img;
    private int online_type;
    private int orientation;
    private int rssi;
    private int standby_mode;
    /**
     * Stays 0 unless setImgLoadType changes it.
     */
    private int imgLoadType = 0;
    /**
     * The four EV fields start at -1, and Gson leaves that value when a key is absent, so -1 can
     * signal that no exposure data was received.
     */
    @SerializedName(value = "min_ev")
    private int minEv = -1;
    @SerializedName(value = "max_ev")
    private int maxEv = -1;
    @SerializedName(value = "cur_ev")
    private int curEv = -1;
    @SerializedName(value = "target_ev")
    private int targetEv = -1;

    /**
     * Returns a new array in the fixed order min, max, current, target; callers index it by
     * position, for example {-1,-1,-1,-1} when no EV keys were present.
     */
    public int[] getEvInfo(){
        return new int[]{minEv, maxEv, curEv, targetEv};
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public int getOnline_type() {
        return online_type;
    }

    public void setOnline_type(int online_type) {
        this.online_type = online_type;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public int getStandby_mode() {
        return standby_mode;
    }

    public void setStandby_mode(int standby_mode) {
        this.standby_mode = standby_mode;
    }

    public int getImgLoadType() {
        return imgLoadType;
    }

    public void setImgLoadType(int imgLoadType) {
        this.imgLoadType = imgLoadType;
    }

    /**
     * Treats img as Base64 text and decodes it into a string with the platform default charset.
     * Any exception thrown while decoding is swallowed, and the empty string is returned instead.
     */
    public String getHeadUrl(){
        String url = "";
        try {
            url = new String(Base64.decode(img, Base64.DEFAULT));
        }catch (Exception e){}
        return url;
    }

    public int getMinEv() {
        return minEv;
    }

    public void setMinEv(int minEv) {
        this.minEv = minEv;
    }

    public int getMaxEv() {
        return maxEv;
    }

    public void setMaxEv(int maxEv) {
        this.maxEv = maxEv;
    }

    public int getCurEv() {
        return curEv;
    }

    public void setCurEv(int curEv) {
        this.curEv = curEv;
    }

    public int getTargetEv() {
        return targetEv;
    }

    public void setTargetEv(int targetEv) {
        this.targetEv = targetEv;
    }

    /**
     * Each helper returns false for a null or empty code; otherwise the code must equal one of the
     * listed constants exactly. For example, hasPir("2") is true while hasUnlock("4") is false.
     */
    public static boolean audioHalfDuplex(String type){
        if (TextUtils.isEmpty(type)) return false;
        return type.equals(DeviceType.DEVICE_MCCARDY) || type.equals(DeviceType.DEVICE_MINI_PROGRAM)
                || type.equals(DeviceType.DEVICE_LOCK_WITH_SCREEN) || type.equals(DeviceType.DEVICE_3D_FACE);
    }

    public static boolean hasUnlock(String type){
        if (TextUtils.isEmpty(type)) return false;
        return type.equals(DeviceType.DEVICE_LOCK) || type.equals(DeviceType.DEVICE_MINI_PROGRAM)
                || type.equals(DeviceType.DEVICE_LOCK_WITH_SCREEN);
    }

    public static boolean hasPir(String type){
        if (TextUtils.isEmpty(type)) return false;
        return type.equals(DeviceType.DEVICE_BELL_H264) || type.equals(DeviceType.DEVICE_LOCK)
                || type.equals(DeviceType.DEVICE_XQS_IPC) || type.equals(DeviceType.DEVICE_MCCARDY)
                || type.equals(DeviceType.DEVICE_FIREFLY);
    }

    /**
     * Standby modes as ints; the two negative values sit alongside the 0 and 1 modes.
     */
    public interface StandbyModeType{
        int MODE_DEFAULT = -1;
        int MODE_REST_SCREEN = -2;
        int MODE_NORMAL = 0;
        int MODE_LONG = 1;
    }

    /**
     * Device types are string codes such as "13", not ints, so comparisons use equals.
     */
    public interface DeviceType{
        String DEVICE_BELL_H264 = "1";//门铃h264
        String DEVICE_LOCK = "2";//公版锁
        String DEVICE_IPC = "3";//摄像头
        String DEVICE_XQS_IPC = "4";//摄像头
        String DEVICE_BELL_MP4 = "5";//门铃MP4
        String DEVICE_MCCARDY = "6";//门铃
        String DEVICE_FIREFLY = "7";//流萤
        String DEVICE_MINI_PROGRAM = "8";
        String DEVICE_LOCK_WITH_SCREEN = "9";//带屏锁
        String DEVICE_3D_FACE = "13";//3D人脸识别
    }

    /**
     * Fixed defaults: push count and total are 0, name and uid are empty, push() is true, and both
     * setters store nothing.
     */
    public int getPush(){return 0;}
    public void setPush(int push){}

    public int getTotal(){return 0;}
    public String getName(){return "";}
    public void setName(String name){}
    public String getUid(){return "";}
    public boolean push(){return true;}
}

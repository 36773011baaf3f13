package com.tallario.smartlock.bleconfig;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Wifi类型
 */

public class WiFiVo implements Serializable {

    public static final byte SEC_TYPE_NONE = (byte) 0x00; //加密方式none
    public static final byte SEC_TYPE_WEP = (byte) 0x01;  //加密方式wep
    public static final byte SEC_TYPE_WPA = (byte) 0x02;  //加密方式wpa
    public static final byte SEC_TYPE_WPA2 = (byte) 0x04; //加密方式wpa2
    public static final int GROUP_LENGH = 7 * 8;
    public static final int WIFI_STRUCT_LENGTH = 44;

    private byte[] ssid = new byte[32];
    private byte[] password = new byte[16];

    public WiFiVo(String ssid, String pwd) {
        setSsid(ssid.trim().getBytes());
        if (TextUtils.isEmpty(pwd)) {
            this.sec_type = SEC_TYPE_NONE;
        } else {
            setPassword(pwd.trim().getBytes());
            this.sec_type = SEC_TYPE_WPA2;
        }
    }


    /**
     * 构造方法
     *
     * @param ssid     ssid
     * @param ssid_len ssid长度
     * @param sec_type 加密方式
     * @param bssid    mac地址
     * @param rssi     信号强度
     * @param reserved 保留位
     */
    public WiFiVo(byte[] ssid, byte ssid_len, byte sec_type, byte[] bssid, byte rssi, byte[] reserved) {
        this.ssid = ssid;
        this.ssid_len = ssid_len;
        this.sec_type = sec_type;
        this.bssid = bssid;
        this.rssi = rssi;
        this.reserved = reserved;
    }

    private byte ssid_len;  //wifi姓名的长度
    private byte sec_type; //wifi的加密方式
    private byte[] bssid; //wifi的mac地址
    private byte rssi;    //wifi的强度
    private byte[] reserved;  //wifi的填充位

    /**
     * 获取ssid
     *
     * @return ssid字符
     */
    public byte[] getSsid() {
        if (ssid == null) {
            return new byte[32];
        }
        return ssid;
    }

    /**
     * 设置ssid
     *
     * @param ssid ssid的字节
     */
    public void setSsid(byte[] ssid) {
        if (ssid == null) return;
        Arrays.fill(this.ssid, (byte) 0);  //初始化为0
        int len = (ssid.length > 32) ? 32 : ssid.length;
        System.arraycopy(ssid, 0, this.ssid, 0, len);
    }

    public String getName() {
        if (ssid != null) {
            return new String(ssid).trim();
        }
        return "";
    }


    /**
     * 获取字节类型的密码
     *
     * @return 密码
     */
    public byte[] getPassword() {
        if (password == null) {
            return new byte[16];
        }
        return password;
    }

    /**
     * 获取字符类型的密码
     *
     * @return 密码
     */
    public String getPwdString() {
        if (password == null) {
            return "";
        }
        return new String(password).trim();
    }

    /**
     * 设置密码
     *
     * @param password 以字节类型传输的密码
     */
    public void setPassword(byte[] password) {
        if (password == null) return;
        Arrays.fill(this.password, (byte) 0);  //初始化为0
        int len = (password.length > 16) ? 16 : password.length;
        System.arraycopy(password, 0, this.password, 0, len);
    }


    /**
     * 设置密码
     *
     * @param password 以字符串类型传输的密码
     */
    public WiFiVo setPassword(String password) {
        if (password == null) return this;
        setPassword(password.getBytes());
        return this;
    }

    /**
     * 获取安全级别
     *
     * @return 安全等级
     */
    public byte getSec_type() {
        return sec_type;
    }

    /**
     * 设置安全等级
     *
     * @param sec_type 安全等级
     */
    public void setSec_type(byte sec_type) {
        this.sec_type = sec_type;
    }

    /**
     * 获取wifimac地址
     *
     * @return mac地址
     */
    public byte[] getBssid() {
        return bssid;
    }

    /**
     * 设置wifimac地址
     *
     * @param bssid mac地址
     */
    public void setBssid(byte[] bssid) {
        this.bssid = bssid;
    }

    /**
     * 获取wifi信号强度
     *
     * @return 强度
     */
    public byte getRssi() {
        return rssi;
    }

    /**
     * 设置wifi信号强度
     *
     * @param rssi 强度
     */
    public void setRssi(byte rssi) {
        this.rssi = rssi;
    }

    /**
     * 获取wifi填充位
     *
     * @return wifi填充位
     */
    public byte[] getReserved() {
        return reserved;
    }

    /**
     * 设置wifi填充位
     *
     * @param reserved wifi填充位
     */
    public void setReserved(byte[] reserved) {
        this.reserved = reserved;
    }

    /**
     * 获取wifi的byte字节的姓名长度
     *
     * @return wifi姓名长度
     */
    public byte getSsid_len() {
        return ssid_len;
    }

    /**
     * 设置wifi姓名长度
     *
     * @param ssid_len 姓名长度
     */
    public void setSsid_len(byte ssid_len) {
        this.ssid_len = ssid_len;
    }

}

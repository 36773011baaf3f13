/*
 * Holds one push notification's fields as a Serializable value and derives some of them at
 * construction. Each constructor copies the raw strings. It then calls getImgUrlByType, which
 * splits other into a transfer token and an image address. The constructor that takes info first
 * decodes it from Base64 JSON to read the device orientation. Derived values are set only in the
 * constructors; the setters overwrite them without re-deriving anything.
 */
package com.renvovio.libpush.api;

import android.text.TextUtils;
import android.util.Base64;

import java.io.Serializable;

import org.json.JSONObject;

public class PushInfo implements Serializable {

    /**
     * Type codes are strings that are compared with equals against the type field; for example,
     * TYPE_TRANSFER selects the token-and-image split in getImgUrlByType.
     */
    public static final String TYPE_PIR = "0"; //红外告警
    public static final String TYPE_CALL = "1"; //呼叫
    public static final String TYPE_FINGERPRINT_UNLOCK = "2"; //指纹开门
    public static final String TYPE_PASSWORD_UNLUCK = "3"; //密码开门
    public static final String TYPE_LOW_POWER = "4"; //低电量
    public static final String TYPE_UART = "5"; //串口数据通知
    public static final String TYPE_LOCK = "6"; //开锁通知
    public static final String TYPE_LOW_TEMP_ALARM = "8"; //低温告警
    public static final String TYPE_HIGHT_TEMP_ALARM = "9"; //高温告警
    public static final String TYPE_NOISE_ALARM = "10"; //噪音告警

    public static final String TYPE_TRANSFER = "100"; //转发通知
    public static final String TYPE_ADD = "200"; //设备添加邀请
    public static final String TYPE_REFUSE = "201"; //设备添加拒绝

    public static final String TYPE_OFFLINE = "20"; //设备离线
    public static final String TYPE_ONLINE = "21"; //设备在线

    public static final String TYPE_FEEDBACK = "30"; //意见反馈

    private String uid;
    private String type;
    private String action; //推送类型
    private String alert; //推送提示
    private String sound; //推送提示音效
    private String guid; //推送消息的server guid信息
    private String other; //透传信息，type为100转发通知时格式为"token,图片地址"

    /**
     * Filled only for transfer pushes whose other value splits into exactly two parts; otherwise
     * it keeps its empty default.
     */
    private String transfer_token = "";
    private String device = "";
    private String message = "";
    private String name = "";
    private String imgUrl;
    private String info = ""; //base64编码的json字符串，含orientation字段
    /**
     * Stays 0 unless info decodes to JSON that holds an integer orientation.
     */
    private int orientation = 0; //设备的方向

    /**
     * Leaves info empty and orientation at 0; only the image address and the transfer token are
     * derived.
     */
    public PushInfo(String uid, String device, String type, String action, String alert, String sound, String guid, String other, String message, String name) {

        this.uid = uid;
        this.device = device;
        this.type = type;
        this.action = action;
        this.alert = alert;
        this.sound = sound;
        this.guid = guid;
        this.other = other;
        this.message = message;
        this.name = name;
        getImgUrlByType(type, other);

    }

    public PushInfo(String uid, String device, String type, String action, String alert, String sound, String guid, String other, String message, String name, String info) {

        this.uid = uid;
        this.device = device;
        this.type = type;
        this.action = action;
        this.alert = alert;
        this.sound = sound;
        this.guid = guid;
        this.other = other;
        this.message = message;
        this.name = name;
        this.info = info;
        // Orientation is read before the image split, but the two steps write separate fields, so
        // their order does not change the result.
        getDeviceOrientation(info);
        getImgUrlByType(type, other);

    }

    /**
     * Resets imgUrl, then fills it from other; the constructors use only this side effect. For
     * type "100" with other "t1,pic.jpg", transfer_token becomes "t1" and imgUrl becomes
     * "pic.jpg". For any other type, imgUrl is the whole other string.
     */
    private String getImgUrlByType(String type, String other) {

        imgUrl = "";

        if (type.equals(TYPE_TRANSFER)) {

            String[] split = other.split(",");
            // A comma inside the address gives more than two parts, so "t1,a,b" leaves imgUrl
            // empty and transfer_token unchanged.
            if (split.length ==2){
                transfer_token = split[0];
                imgUrl = split[1];
            }

        }else {
            imgUrl = other;
        }

        return imgUrl;

    }

    /**
     * Any failure, such as JSON that does not parse or a missing or non-integer orientation key,
     * sets orientation to 0. An empty or undecodable info leaves the field untouched.
     */
    private void getDeviceOrientation(String info) {

        String jsonString = decodeBase64(info);
        if (!TextUtils.isEmpty(jsonString)){

            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                orientation = jsonObject.getInt("orientation");
            } catch (Exception e) {
                orientation = 0;
            }

        }

    }

    /**
     * Null or empty input is returned as it is; input that does not decode yields an empty string.
     * The bytes become a String in the platform default charset.
     */
    public String decodeBase64(String base64) {

        if (TextUtils.isEmpty(base64)){
            return base64;
        }

        String data = "";
        try {

            // Base64.decode throws IllegalArgumentException on malformed input; the catch below
            // turns that into an empty result.
            byte[] decode = Base64.decode(base64, Base64.DEFAULT);
            data = new String(decode);

        } catch (Exception e) {
            data = "";
        }

        return data;

    }

    public String getUid() {
        return uid;
    }

    public String getType() {
        return type;
    }

    public String getAction() {
        return action;
    }

    public String getAlert() {
        return alert;
    }

    public String getSound() {
        return sound;
    }

    public String getGuid() {
        return guid;
    }

    public String getOther() {
        return other;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getTransfer_token() {
        return transfer_token;
    }

    public void setTransfer_token(String transfer_token) {
        this.transfer_token = transfer_token;
    }

    public String getDevice() {
        return device;
    }

    public String getMessage() {
        return message;
    }

    public String getName() {
        return name;
    }

    public String getInfo() {
        return info;
    }

    /**
     * Stores the string only; orientation keeps the value derived in the constructor.
     */
    public void setInfo(String info) {
        this.info = info;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }
}

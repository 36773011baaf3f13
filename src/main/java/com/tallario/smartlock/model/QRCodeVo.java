/*
 * Packs a typed payload into QR-code text and reads it back. encode() puts type and data in a JSON
 * object under the keys "1" and "2" and Base64-encodes its bytes, and decode() reverses both steps
 * into a QRCodeVo. UserData() builds a user payload from an id and a username for use as that
 * data.
 */
package com.tallario.smartlock.model;

import android.util.Base64;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class QRCodeVo {
    private static String TAG = "QRCodeVo>>";
    public static final int TYPE_ADD_USER = 1000;
    public static final String TAG_TYPE = "1";
    public static final String TAG_DATA = "2";
    public static final String USER_ID = "i";
    public static final String USER_ACCOUNT = "a";
    private int type;
    private Object data;

    public QRCodeVo(int type, Object data) {
        this.type = type;
        this.data = data;
    }

    public static String encode(int type, Object data) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(TAG_TYPE, type);
            jsonObject.put(TAG_DATA, data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "encode: " + jsonObject.toString() + "<<");
        // The bytes use the platform default charset, which decode() also uses when rebuilding the
        // string; Base64.DEFAULT wraps long output across lines.
        return Base64.encodeToString(jsonObject.toString().getBytes(), Base64.DEFAULT);
    }
    /**
     * Returns a JSONObject with "i" for the id and "a" for the username, or an empty string for
     * null input, so encode() would then store a string under "2".
     */
    public static Object UserData(UserInfo userInfo) {
        if (userInfo == null) {
            return "";
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(USER_ID, userInfo.getId());
            jsonObject.put(USER_ACCOUNT, userInfo.getUsername());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "UserData: " + jsonObject.toString() + "<<");
        return jsonObject;
    }

    /**
     * Returns null when the text is not valid Base64 or the JSON lacks an int "1" or any "2". The
     * data comes back as whatever JSON type was stored, such as the JSONObject from UserData().
     */
    public static QRCodeVo decode(String data) {
        byte[] b = null;
        try {
            b = Base64.decode(data, Base64.DEFAULT);
        } catch (Exception e) {
            Log.e("QRCode>>", "decode:error ");
        }
        if (b != null) {
            String str = new String(b);
            Log.d("QRCode>>", "decode: " + str);
            try {
                JSONObject job = new JSONObject(str);
                int type = job.getInt(TAG_TYPE);
                Object o = job.get(TAG_DATA);
                QRCodeVo qrCodeVo = new QRCodeVo(type, o);
                return qrCodeVo;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}

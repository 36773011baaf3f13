/*
 * Carries one registration request. type decides which of getPhone and getEmail returns the
 * account while the other returns "". The static isEmail lets a caller pick the type from the
 * typed text.
 */
package com.tallario.smartlock.model;

import android.text.TextUtils;
import android.util.Patterns;

/**
 * Registration data. The account is a phone number (type 1) or an email address (type 2) and
 * becomes the user name.
 */
public class RegisterVo {
    public static final int TYPE_PHONE = 1;
    public static final int TYPE_EMAIL = 2;

    private String account;
    private String password;
    private String code;
    private int type;
    private String apikey = "YOUR_API_KEY";

    public RegisterVo(String account, String password, String code, int type) {
        this.account = account;
        this.password = password;
        this.code = code;
        this.type = type;
    }

    public static boolean isEmail(String account) {
        return !TextUtils.isEmpty(account) && Patterns.EMAIL_ADDRESS.matcher(account).matches();
    }

    public String getUsername() {
        return account;
    }

    public String getPhone() {
        // Any type other than TYPE_PHONE, including TYPE_EMAIL or an unknown value, gives "".
        // getEmail mirrors this for TYPE_EMAIL.
        return type == TYPE_PHONE ? account : "";
    }

    public String getEmail() {
        return type == TYPE_EMAIL ? account : "";
    }

    public String getPassword() {
        return password;
    }

    public String getCode() {
        return code;
    }

    public int getType() {
        return type;
    }

    public String getApikey() {
        return apikey;
    }
}

/*
 * Hashes the UTF-8 bytes of a string with the JCA digest named "SHA" and returns lowercase hex. It
 * returns "" if that digest is unavailable, and a null input throws NullPointerException.
 */
package com.tallario.smartlock.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * SHA加密
 */
public class EncryptUtils {

    public static String shaEncode(String inStr) {
        MessageDigest sha = null;
        try {
            sha = MessageDigest.getInstance("SHA");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

        byte[] byteArray = inStr.getBytes(StandardCharsets.UTF_8);
        byte[] md5Bytes = sha.digest(byteArray);
        StringBuffer hexValue = new StringBuffer();
        for (byte b : md5Bytes) {
            // Masking with 0xff turns a signed byte such as -1 into 255, and values below 16 get a
            // leading zero, so 10 becomes "0a".
            int val = ((int) b) & 0xff;
            if (val < 16) {
                hexValue.append("0");
            }
            hexValue.append(Integer.toHexString(val));
        }
        return hexValue.toString();
    }
}

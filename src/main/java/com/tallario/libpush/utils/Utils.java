/*
 * Static helpers for the push library: hex formatting, device identifiers, manifest meta-data
 * lookup, random strings and MD5 hashing. getIMEI and getIMSI fall back to
 * getRandomStringWithCache, which creates a value once and stores it in the "config"
 * SharedPreferences, so later calls return the same string. When asked, that value is replaced by
 * an MD5 hex digest from hashKey, which formats it with hashKeyBytesToHexString.
 * getServiceMetaData is how OppoPushManager reads its app key and secret.
 */
package com.tallario.libpush.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;
import java.util.UUID;

public class Utils {

    /**
     * Writes each byte as two lowercase hex digits followed by a space, e.g. {0x0A, 0xFF} gives
     * "0a ff " with a trailing space; null or empty input returns null.
     */
    public static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            // Masking turns a negative byte such as -1 into 255, so toHexString gives "ff" rather
            // than "ffffffff".
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
            stringBuilder.append(" ");
        }
        return stringBuilder.toString();
    }

    public static final String getIMEI(Context context) {
        // From API level 29 the telephony lookup is skipped. Below it, READ_PHONE_STATE must be
        // granted, and a null result or any exception also falls back to the cached random value
        // stored under "app_created_imei".
        if (Build.VERSION.SDK_INT <= 28) {
            try {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                        == PackageManager.PERMISSION_GRANTED) {
                    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    String imei = tm.getDeviceId();
                    if (imei == null) {
                        imei = getRandomStringWithCache(12, "imei", false, context);
                    }
                    return imei;
                } else {
                    return getRandomStringWithCache(12, "imei", false, context);
                }
            } catch (Exception e) {
                return getRandomStringWithCache(12, "imei", false, context);
            }
        } else {
            return getRandomStringWithCache(12, "imei", false, context);
        }
    }

    @SuppressLint("HardwareIds")
    public static String getIMSI(Context context) {
        // Same flow as getIMEI, but the value is cached under the separate tag "imsi", so the two
        // fallbacks never share a value.
        if (Build.VERSION.SDK_INT <= 28) {
            try {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                        == PackageManager.PERMISSION_GRANTED) {
                    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    String imsi = tm.getSubscriberId();
                    if (imsi == null) {
                        imsi = getRandomStringWithCache(12, "imsi", false, context);
                    }
                    return imsi;
                } else {
                    return getRandomStringWithCache(12, "imsi", false, context);
                }
            } catch (Exception e) {
                return getRandomStringWithCache(12, "imsi", false, context);
            }
        } else {
            return getRandomStringWithCache(12, "imsi", false, context);
        }
    }

    public static String getBrand() {
        String brand = Build.BRAND;
        return brand;
    }

    public static String getModel() {
        String model = Build.MODEL;
        return model;
    }


    /**
     * Looks up a receiver in this app's own package. An unknown component logs a stack trace and
     * returns the literal string "null", while a component with no meta-data returns real null.
     * Callers must handle both.
     */
    public static String getReceiverMetaData(Context context, String clsName, String keyName) {
        Context applicationContext = context.getApplicationContext();
        ActivityInfo receInfo = null;
        try {
            ComponentName receiverService = new ComponentName(applicationContext.getPackageName(), clsName);
            receInfo = applicationContext.getPackageManager().getReceiverInfo(receiverService, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (receInfo == null) {
            return "null";
        }
        // Bundle.getString returns null when the key is absent or its value is not a String.
        return receInfo.metaData == null ? null : receInfo.metaData.getString(keyName);
    }

    /**
     * Same lookup as getReceiverMetaData but for a service entry, with the same "null"-string
     * versus null results.
     */
    public static String getServiceMetaData(Context context, String clsName, String keyName) {
        Context applicationContext = context.getApplicationContext();
        ServiceInfo receInfo = null;
        try {
            ComponentName receiverService = new ComponentName(applicationContext.getPackageName(), clsName);
            receInfo = applicationContext.getPackageManager().getServiceInfo(receiverService, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (receInfo == null) {
            return "null";
        }
        return receInfo.metaData == null ? null : receInfo.metaData.getString(keyName);
    }

    /**
     * 获取随机字符串
     */
    public static String getRandomString(int len) {
        // The alphabet holds 62 characters (26 lowercase, 26 uppercase, 10 digits), so nextInt(62)
        // can reach every index; a len of 0 or less gives an empty string.
        String chars = "zxcvbnmlkjhgfdsaqwertyuiopQWERTYUIOPASDFGHJKLZXCVBNM1234567890";
        Random random = new Random();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < len; ++i) {
            sb.append(chars.charAt(random.nextInt(62)));
        }
        return sb.toString();
    }

    /**
     * 获取随机数字字符串
     */
    public static String getRandomNumberString(int len) {
        String chars = "1234567890";
        Random random = new Random();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < len; ++i) {
            sb.append(chars.charAt(random.nextInt(10)));
        }
        return sb.toString();
    }

    /**
     * 获取随机字符串并缓存
     */
    public static String getRandomStringWithCache(int len, String tag, boolean md5, Context context) {
        // A value is generated only when the stored entry is absent or empty. Afterwards every
        // call returns the cached string, whatever len or md5 is passed.
        SharedPreferences localPreferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        String key = "app_created_"+tag;
        String gen = localPreferences.getString(key, "");
        if (TextUtils.isEmpty(gen)) {
            String chars = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
            Random random = new Random();
            StringBuffer sb = new StringBuffer();
            sb.append(Build.BRAND);
            sb.append("_");
            sb.append(Build.MODEL);
            sb.append("_");
            // With len 12 the raw value looks like "BRAND_MODEL_<millis>_<uuid>_" followed by 12
            // random characters.
            sb.append(System.currentTimeMillis());
            sb.append("_");
            sb.append(UUID.randomUUID());
            sb.append("_");
            for (int i = 0; i < len; ++i) {
                sb.append(chars.charAt(random.nextInt(62)));
            }
            gen = sb.toString();

            if (md5) {
                // When md5 is true, the 32-character hex digest is stored instead of the raw
                // string.
                gen = hashKey(gen);
            }

            SharedPreferences.Editor editPreValues = localPreferences.edit();
            editPreValues.putString(key, gen);
            // apply writes to disk asynchronously, but the new value is visible in memory to the
            // next call right away.
            editPreValues.apply();
        }

        return gen;
    }

    /**
     * 对字符串进行md5哈希
     */
    public static String hashKey(String key) {
        String cacheKey;
        try {
            // Hashes the bytes in the platform default charset. If MD5 is unavailable, the result
            // is the decimal String.hashCode, a different format that can be negative.
            final MessageDigest mDigest = MessageDigest.getInstance("MD5");
            mDigest.update(key.getBytes());
            cacheKey = hashKeyBytesToHexString(mDigest.digest());
        } catch (NoSuchAlgorithmException e) {
            cacheKey = String.valueOf(key.hashCode());
        }
        return cacheKey;
    }

    private static String hashKeyBytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // Masking avoids sign extension, and single digits are zero-padded, so a 16-byte
            // digest always yields 32 characters.
            String hex = Integer.toHexString(0xFF & bytes[i]);
            if (hex.length() == 1) {
                sb.append('0');
            }
            sb.append(hex);
        }
        return sb.toString();
    }

}

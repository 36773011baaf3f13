package com.tallario.smartlock.utils;

/**
 * 日志工具类（日志输出已关闭，所有方法均为空操作）
 */
public class LogUtils {
    /**
     * 等级Verbose
     */
    public static void v(String TAG, String msg) {
    }

    /**
     * 等级debug
     */
    public static void d(String TAG, String msg) {
    }

    /**
     * 等级infomation
     */
    public static void i(String TAG, String msg) {
    }

    /**
     * 等级warning
     */
    public static void w(String TAG, String msg) {
    }

    /**
     * 等级error
     */
    public static void e(String TAG, String msg) {
    }

}

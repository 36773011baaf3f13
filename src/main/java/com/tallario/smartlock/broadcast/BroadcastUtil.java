/*
 * Collects action-name string constants in one class, so that any code sending an action and any
 * code matching on it use the identical string; a difference of even one character means the two
 * never match.
 */
package com.tallario.smartlock.broadcast;

public class BroadcastUtil {
    public final static String BROADCAST_USER_PAY_RESULT = "com.tallario.smartlock.api.BROADCAST_USER_PAY_RESULT";
    public final static String ACTION_NEED_TO_REFRESH = "com.tallario.smartlock.api.ACTION_NEED_TO_REFRESH";
    /**
     * These two scan actions use a bleconfig segment in their prefix rather than api, so they must
     * be copied exactly where they are matched.
     */
    public final static String ACTION_ON_LE_SCANED = "com.tallario.smartlock.bleconfig.ACTION_ON_LE_SCANED";
    public final static String ACTION_ON_SCAN_STOP = "com.tallario.smartlock.bleconfig.ACTION_ON_SCAN_STOP";
    public final static String ACTION_NET_CHECK_STATE = "com.tallario.smartlock.api.ACTION_NET_CHECK_STATE";
    public final static String ACTION_NET_STATE_CHANGE = "com.tallario.smartlock.api.ACTION_NET_STATE_CHANGE";
    public final static String ACTION_NEED_CHANGE_PAGE = "com.tallario.smartlock.api.ACTION_NEED_CHANGE_PAGE";
    public final static String ACTION_REGISTER_PHONE_CODE_BACK = "com.tallario.smartlock.api.ACTION_REGISTER_PHONE_CODE_BACK";
    public final static String ACTION_FRIENDS_LIST_CHANGED = "com.tallario.smartlock.api.ACTION_FRIENDS_LIST_CHANGED";
    public static final String ACTION_DISCOVER_NEW_DEVICE_IN_LAN = "com.tallario.smartlock.api.ACTION_DISCOVER_NEW_DEVICE_IN_LAN";
    public static final String ACTION_DIALOG_ACCEPT = "com.tallario.smartlock.api.ACTION_DIALOG_ACCEPT";
    public final static String ACTION_DEVICE_OFFLINE = "com.tallario.smartlock.api.ACTION_DEVICE_OFFLINE";
    public static final String ACTION_ON_RESET_USERINFO_SUCCESS = "com.tallario.smartlock.api.ACTION_ON_RESET_USERINFO_SUCCESS";
    /**
     * ACTION_ANSWER and ACTION_HAND_UP use a view segment in their prefix rather than api.
     */
    public static final String ACTION_ANSWER = "com.tallario.smartlock.view.ACTION_ANSWER";

    public static final String ACTION_HAND_UP = "com.tallario.smartlock.view.ACTION_HAND_UP";
    public static final String ACTION_FINISH_RINGING_ACCEPT = "com.tallario.smartlock.api.ACTION_FINISH_RINGING_ACCEPT";


}

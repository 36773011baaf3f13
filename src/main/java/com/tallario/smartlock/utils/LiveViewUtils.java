/*
 * Builds the ordered list of control buttons for a live-view screen from the device type, the
 * share state and a live flag, then reorders that list by an order saved for the user. Both public
 * overloads use addSpeakControl and addToneControl, which add a button only when the view is not
 * shared or the share string contains "Video_intercom". Both overloads end with the same
 * reordering pass. That pass uses a LiveControlOrder record looked up by login id, a layout flag
 * of 0 or 1, the share flag and the device type. getIntentFilter supplies the broadcast actions a
 * live-view screen listens for.
 */
package com.tallario.smartlock.utils;

import android.content.IntentFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.tallario.smartlock.R;
import com.tallario.smartlock.model.BaseDevice;
import com.tallario.smartlock.model.ControlButtonVo;
import com.tallario.smartlock.room.liveorder.LiveControlOrder;
import com.tallario.smartlock.room.liveorder.LiveControlOrderDB;
import com.tallario.smartlock.view.LoginActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static helpers with no state, and every call builds a fresh list.
 */
public class LiveViewUtils {
    /**
     * In this variant the local-record button (type 4) and the photograph button (type 5) always
     * come first, and device-specific buttons follow them. isClassLive gates the speak and tone
     * buttons. deviceType must be non-null, because a switch on a null String throws
     * NullPointerException. isShare may be null or empty, and both mean not shared. Example: type
     * "2", not shared, isClassLive true gives types [4, 5, 2, 3, 1, 6] before reordering.
     */
    public static List<ControlButtonVo> getDefaultControlButton(String deviceType, String isShare, Button speakButton, boolean isClassLive) {
        List<ControlButtonVo> list = new ArrayList<>();
        list.clear();
        list.add(new ControlButtonVo(R.mipmap.ic_local_record_normal, R.mipmap.ic_local_record_checked, R.string.LiveViewLanguage26, 4, false));
        list.add(new ControlButtonVo(R.drawable.bg_button_photograph, R.drawable.bg_button_photograph, R.string.LiveViewLanguage27, 5, false));
        // The button passed in is hidden in every case, and speaking is offered instead as a list
        // entry of type 3 when allowed.
        if (speakButton != null)
            speakButton.setVisibility(View.GONE);

        switch (deviceType) {
            case "2":
                // When not shared, unlock (type 2) and transfer (type 1) are always added, with
                // speak between them and tone after them when isClassLive is set. The break keeps
                // the shared checks below from running.
                if (TextUtils.isEmpty(isShare)) {
                    list.add(new ControlButtonVo(R.drawable.bg_button_unlock, R.drawable.bg_button_unlock, R.string.LiveViewLanguage22, 2, false));
                    if (isClassLive) {
                        addSpeakControl(list, deviceType, isShare);
                    }
                    list.add(new ControlButtonVo(R.drawable.bg_button_transfer, R.drawable.bg_button_transfer, R.string.LiveViewLanguage21, 1, false));
                    if (isClassLive) {
                        addToneControl(list, isShare);
                    }
                    break;
                }
                // isShare is non-empty here, so contains runs on a real string. Unlock is offered
                // only to a share that includes "Video_intercom".
                if (isShare.contains("Video_intercom")) {
                    list.add(new ControlButtonVo(R.drawable.bg_button_unlock, R.drawable.bg_button_unlock, R.string.LiveViewLanguage22, 2, false));
                }
                if (isClassLive) {
                    addSpeakControl(list, deviceType, isShare);
                    addToneControl(list, isShare);
                }
                break;
            // Types "3" and "4" get neither unlock nor transfer, and here tone comes before speak.
            case "3":
            case "4":
                if (isClassLive) {
                    addToneControl(list, isShare);
                    addSpeakControl(list, deviceType, isShare);
                }
                break;
            case "8":
            case "9":
            case "13":
                // A share without "Video_intercom" ends with only the record and photograph
                // buttons, because both helpers reject that share too.
                if (TextUtils.isEmpty(isShare)) {
                    list.add(new ControlButtonVo(R.drawable.bg_button_unlock, R.drawable.bg_button_unlock, R.string.LiveViewLanguage22, 2, false));
                } else if (isShare.contains("Video_intercom")) {
                    list.add(new ControlButtonVo(R.drawable.bg_button_unlock, R.drawable.bg_button_unlock, R.string.LiveViewLanguage22, 2, false));
                }
                if (isClassLive) {
                    addSpeakControl(list, deviceType, isShare);
                    addToneControl(list, isShare);
                }
                break;
            case "1":
            case "5":
            case "6":
            case "7":
                // Speak and tone swap sides around the transfer slot depending on the share. Not
                // shared with isClassLive gives [4, 5, 3, 1, 6]. Shared with "Video_intercom"
                // gives [4, 5, 6, 3], since transfer is skipped. Shared without it gives [4, 5].
                if (isClassLive) {
                    if (!TextUtils.isEmpty(isShare) && isShare.contains("Video_intercom")) {
                        addToneControl(list, isShare);
                    } else {
                        addSpeakControl(list, deviceType, isShare);
                    }
                }
                if (TextUtils.isEmpty(isShare)) {
                    list.add(new ControlButtonVo(R.drawable.bg_button_transfer, R.drawable.bg_button_transfer, R.string.LiveViewLanguage21, 1, false));
                }
                if (isClassLive) {
                    if (!TextUtils.isEmpty(isShare) && isShare.contains("Video_intercom")) {
                        addSpeakControl(list, deviceType, isShare);
                    } else {
                        addToneControl(list, isShare);
                    }
                }
                break;
            // Any other type string gets speak and then tone after the two fixed buttons.
            default:
                if (isClassLive) {
                    addSpeakControl(list, deviceType, isShare);
                    addToneControl(list, isShare);
                }
                break;
        }

        // The second argument, 0, keys this overload's layout apart from the 1 used by the other
        // overload. The third argument is 1 for shared views, so each layout, share state and
        // device type keeps its own saved order. Only the first record returned is used.
        List<LiveControlOrder> liveControlOrders = LiveControlOrderDB.getInstance().liveControlOrderDao().getOrderbyUserId2(LoginActivity.getLoginId(), 0, TextUtils.isEmpty(isShare) ? 0 : 1, deviceType);
        // With no record, or an empty saved order, the default order built above is returned
        // unchanged.
        if (liveControlOrders != null && liveControlOrders.size() != 0) {
            if (liveControlOrders.get(0).getOrder().size() != 0) {
                List<Integer> orders = liveControlOrders.get(0).getOrder();
                // i is the next front slot to fill. For each saved type in turn, every matching
                // button is pulled out and inserted at i. Matched buttons therefore end up at the
                // front in saved order, and unmatched ones keep their relative order behind them.
                // Example: list [4, 5, 2, 1] with saved order [1, 2] first gives [1, 4, 5, 2],
                // then [1, 2, 4, 5]. Saved types with no matching button are passed over.
                int i = 0;
                for (int j = 0; j < orders.size(); j++) {
                    for (int k = 0; k < list.size(); k++) {
                        if (orders.get(j).equals(list.get(k).getType())) {
                            list.add(i, list.remove(k));
                            i++;
                        }
                    }
                }
            }
        }

        return list;
    }

    /**
     * Adds the speak button (type 3) only when the view is not shared or the share includes
     * "Video_intercom", and otherwise adds nothing. Half-duplex devices, as reported by
     * BaseDevice.audioHalfDuplex, get the same drawable in both icon slots. Other devices get the
     * ic_mute and ic_speak pair, so their two states look different.
     */
    private static void addSpeakControl(List<ControlButtonVo> list, String deviceType, String isShare) {
        if (TextUtils.isEmpty(isShare)) {
            if (BaseDevice.audioHalfDuplex(deviceType)) {
                list.add(new ControlButtonVo(R.drawable.bg_button_speaker, R.drawable.bg_button_speaker, R.string.LiveViewLanguage23, 3, false));
            } else {
                list.add(new ControlButtonVo(R.mipmap.ic_mute, R.mipmap.ic_speak, R.string.LiveViewLanguage23, 3, false));
            }
        } else if (isShare.contains("Video_intercom")) {
            if (BaseDevice.audioHalfDuplex(deviceType)) {
                list.add(new ControlButtonVo(R.drawable.bg_button_speaker, R.drawable.bg_button_speaker, R.string.LiveViewLanguage23, 3, false));
            } else {
                list.add(new ControlButtonVo(R.mipmap.ic_mute, R.mipmap.ic_speak, R.string.LiveViewLanguage23, 3, false));
            }
        }
    }

    /**
     * Adds the tone button (type 6) under the same share rule as addSpeakControl, whatever the
     * device type.
     */
    private static void addToneControl(List<ControlButtonVo> list, String isShare) {
        if (TextUtils.isEmpty(isShare)) {
            list.add(new ControlButtonVo(R.drawable.bg_button_soundchange, R.drawable.bg_button_soundchange, R.string.LiveViewLanguage55, 6, false));
        } else if (isShare.contains("Video_intercom")) {
            list.add(new ControlButtonVo(R.drawable.bg_button_soundchange, R.drawable.bg_button_soundchange, R.string.LiveViewLanguage55, 6, false));
        }
    }

    /**
     * In this variant device-specific buttons come first, and record (4) and photograph (5) come
     * near the end. isLive gates speak and tone. isQuality adds the type 8 button for types "6",
     * "8" and "9", and isHD becomes that button's boolean argument. Example: type "6", not shared,
     * isLive and isQuality true gives [1, 3, 6, 8, 4, 5].
     */
    public static List<ControlButtonVo> getDefaultControlButton(String deviceType, String isShare, boolean isLive, boolean isQuality, boolean isHD) {
        List<ControlButtonVo> list = new ArrayList<>();

        // When not shared, transfer is offered for types "2", "1", "5" and "6", and unlock for
        // "2", "8", "9" and "13".
        if (TextUtils.isEmpty(isShare)) {
            switch (deviceType) {
                case "2":
                    list.add(new ControlButtonVo(R.drawable.bg_button_transfer, R.drawable.bg_button_transfer, R.string.LiveViewLanguage21, 1, false));
                    if (isLive) {
                        addSpeakControl(list, deviceType, isShare);
                    }
                    list.add(new ControlButtonVo(R.drawable.bg_button_unlock, R.drawable.bg_button_unlock, R.string.LiveViewLanguage22, 2, false));
                    if (isLive) {
                        addToneControl(list, isShare);
                    }
                    list.add(new ControlButtonVo(R.mipmap.ic_local_record_normal, R.mipmap.ic_local_record_checked, R.string.LiveViewLanguage26, 4, false));
                    list.add(new ControlButtonVo(R.drawable.bg_button_photograph, R.drawable.bg_button_photograph, R.string.LiveViewLanguage27, 5, false));
                    // The rotate button (type 7) is offered only for type "2", shared or not.
                    list.add(new ControlButtonVo(R.mipmap.ic_rotate_180, R.mipmap.ic_rotate_180_1, R.string.NewLanguage66, 7, false));
                    break;
                case "1":
                case "5":
                    list.add(new ControlButtonVo(R.drawable.bg_button_transfer, R.drawable.bg_button_transfer, R.string.LiveViewLanguage21, 1, false));
                    if (isLive) {
                        addSpeakControl(list, deviceType, isShare);
                    }
                    if (isLive) {
                        addToneControl(list, isShare);
                    }
                    list.add(new ControlButtonVo(R.mipmap.ic_local_record_normal, R.mipmap.ic_local_record_checked, R.string.LiveViewLanguage26, 4, false));
                    list.add(new ControlButtonVo(R.drawable.bg_button_photograph, R.drawable.bg_button_photograph, R.string.LiveViewLanguage27, 5, false));
                    break;
                case "6":
                    list.add(new ControlButtonVo(R.drawable.bg_button_transfer, R.drawable.bg_button_transfer, R.string.LiveViewLanguage21, 1, false));
                    if (isLive) {
                        addSpeakControl(list, deviceType, isShare);
                    }
                    if (isLive) {
                        addToneControl(list, isShare);
                    }
                    // isQuality decides whether the type 8 button exists at all, while isHD only
                    // sets its boolean.
                    if (isQuality) {
                        list.add(new ControlButtonVo(R.drawable.bg_button_hd, R.drawable.bg_button_uhd, R.string.LiveViewLanguage32, 8, isHD));
                    }
                    list.add(new ControlButtonVo(R.mipmap.ic_local_record_normal, R.mipmap.ic_local_record_checked, R.string.LiveViewLanguage26, 4, false));
                    list.add(new ControlButtonVo(R.drawable.bg_button_photograph, R.drawable.bg_button_photograph, R.string.LiveViewLanguage27, 5, false));
                    break;
                case "8":
                case "9":
                    if (isLive) {
                        addSpeakControl(list, deviceType, isShare);
                    }
                    list.add(new ControlButtonVo(R.drawable.bg_button_unlock, R.drawable.bg_button_unlock, R.string.LiveViewLanguage22, 2, false));
                    if (isLive) {
                        addToneControl(list, isShare);
                    }
                    if (isQuality) {
                        list.add(new ControlButtonVo(R.drawable.bg_button_hd, R.drawable.bg_button_uhd, R.string.LiveViewLanguage32, 8, isHD));
                    }
                    list.add(new ControlButtonVo(R.mipmap.ic_local_record_normal, R.mipmap.ic_local_record_checked, R.string.LiveViewLanguage26, 4, false));
                    list.add(new ControlButtonVo(R.drawable.bg_button_photograph, R.drawable.bg_button_photograph, R.string.LiveViewLanguage27, 5, false));
                    break;
                // Type "13" matches "8" and "9" except that it never gets the type 8 button.
                case "13":
                    if (isLive) {
                        addSpeakControl(list, deviceType, isShare);
                    }
                    list.add(new ControlButtonVo(R.drawable.bg_button_unlock, R.drawable.bg_button_unlock, R.string.LiveViewLanguage22, 2, false));
                    if (isLive) {
                        addToneControl(list, isShare);
                    }
                    list.add(new ControlButtonVo(R.mipmap.ic_local_record_normal, R.mipmap.ic_local_record_checked, R.string.LiveViewLanguage26, 4, false));
                    list.add(new ControlButtonVo(R.drawable.bg_button_photograph, R.drawable.bg_button_photograph, R.string.LiveViewLanguage27, 5, false));
                    break;
                default:
                    if (isLive) {
                        addSpeakControl(list, deviceType, isShare);
                        addToneControl(list, isShare);
                    }
                    list.add(new ControlButtonVo(R.mipmap.ic_local_record_normal, R.mipmap.ic_local_record_checked, R.string.LiveViewLanguage26, 4, false));
                    list.add(new ControlButtonVo(R.drawable.bg_button_photograph, R.drawable.bg_button_photograph, R.string.LiveViewLanguage27, 5, false));
                    break;
            }
        } else {
            // Shared views get no transfer button, and unlock requires "Video_intercom". Types
            // such as "1" and "5" fall to default.
            switch (deviceType) {
                case "2":
                    if (isLive) {
                        addSpeakControl(list, deviceType, isShare);
                    }
                    if (isShare.contains("Video_intercom")) {
                        list.add(new ControlButtonVo(R.drawable.bg_button_unlock, R.drawable.bg_button_unlock, R.string.LiveViewLanguage22, 2, false));
                    }
                    if (isLive) {
                        addToneControl(list, isShare);
                    }
                    list.add(new ControlButtonVo(R.mipmap.ic_local_record_normal, R.mipmap.ic_local_record_checked, R.string.LiveViewLanguage26, 4, false));
                    list.add(new ControlButtonVo(R.drawable.bg_button_photograph, R.drawable.bg_button_photograph, R.string.LiveViewLanguage27, 5, false));
                    list.add(new ControlButtonVo(R.mipmap.ic_rotate_180, R.mipmap.ic_rotate_180_1, R.string.NewLanguage66, 7, false));
                    break;
                // Speak and tone still depend on the share string inside the helpers, so a share
                // without "Video_intercom" keeps only the quality, record and photograph buttons.
                case "6":
                    if (isLive) {
                        addSpeakControl(list, deviceType, isShare);
                        addToneControl(list, isShare);
                    }
                    if (isQuality) {
                        list.add(new ControlButtonVo(R.drawable.bg_button_hd, R.drawable.bg_button_uhd, R.string.LiveViewLanguage32, 8, isHD));
                    }
                    list.add(new ControlButtonVo(R.mipmap.ic_local_record_normal, R.mipmap.ic_local_record_checked, R.string.LiveViewLanguage26, 4, false));
                    list.add(new ControlButtonVo(R.drawable.bg_button_photograph, R.drawable.bg_button_photograph, R.string.LiveViewLanguage27, 5, false));
                    break;
                case "8":
                case "9":
                    if (isLive) {
                        addSpeakControl(list, deviceType, isShare);
                    }
                    if (isShare.contains("Video_intercom")) {
                        list.add(new ControlButtonVo(R.drawable.bg_button_unlock, R.drawable.bg_button_unlock, R.string.LiveViewLanguage22, 2, false));
                    }
                    if (isLive) {
                        addToneControl(list, isShare);
                    }
                    if (isQuality) {
                        list.add(new ControlButtonVo(R.drawable.bg_button_hd, R.drawable.bg_button_uhd, R.string.LiveViewLanguage32, 8, isHD));
                    }
                    list.add(new ControlButtonVo(R.mipmap.ic_local_record_normal, R.mipmap.ic_local_record_checked, R.string.LiveViewLanguage26, 4, false));
                    list.add(new ControlButtonVo(R.drawable.bg_button_photograph, R.drawable.bg_button_photograph, R.string.LiveViewLanguage27, 5, false));
                    break;
                case "13":
                    if (isLive) {
                        addSpeakControl(list, deviceType, isShare);
                    }
                    if (isShare.contains("Video_intercom")) {
                        list.add(new ControlButtonVo(R.drawable.bg_button_unlock, R.drawable.bg_button_unlock, R.string.LiveViewLanguage22, 2, false));
                    }
                    if (isLive) {
                        addToneControl(list, isShare);
                    }
                    list.add(new ControlButtonVo(R.mipmap.ic_local_record_normal, R.mipmap.ic_local_record_checked, R.string.LiveViewLanguage26, 4, false));
                    list.add(new ControlButtonVo(R.drawable.bg_button_photograph, R.drawable.bg_button_photograph, R.string.LiveViewLanguage27, 5, false));
                    break;
                default:
                    if (isLive) {
                        addSpeakControl(list, deviceType, isShare);
                        addToneControl(list, isShare);
                    }
                    list.add(new ControlButtonVo(R.mipmap.ic_local_record_normal, R.mipmap.ic_local_record_checked, R.string.LiveViewLanguage26, 4, false));
                    list.add(new ControlButtonVo(R.drawable.bg_button_photograph, R.drawable.bg_button_photograph, R.string.LiveViewLanguage27, 5, false));
                    break;
            }
        }
        // Same lookup and reordering as the first overload, keyed with layout flag 1.
        List<LiveControlOrder> liveControlOrders = LiveControlOrderDB.getInstance().liveControlOrderDao().getOrderbyUserId2(LoginActivity.getLoginId(), 1, TextUtils.isEmpty(isShare) ? 0 : 1, deviceType);
        if (liveControlOrders != null && liveControlOrders.size() != 0) {
            if (liveControlOrders.get(0).getOrder().size() != 0) {
                List<Integer> orders = liveControlOrders.get(0).getOrder();
                int i = 0;
                for (int j = 0; j < orders.size(); j++) {
                    for (int k = 0; k < list.size(); k++) {
                        if (orders.get(j).equals(list.get(k).getType())) {
                            list.add(i, list.remove(k));
                            i++;
                        }
                    }
                }
            }
        }
        return list;
    }

    /**
     * Returns a new filter on each call with five actions: a video-encode-complete action, two app
     * actions, and the system phone-state and connectivity-change broadcasts.
     */
    public static IntentFilter getIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.renvovio.cu80.Mp4Coder.ACTION_ON_VIDEO_ENCODE_COMPLETE");//视频合成完成事件
        intentFilter.addAction("com.tallario.smartlock.api.ACTION_FINISH_RINGING_ACCEPT");
        intentFilter.addAction("com.tallario.smartlock.api.ACTION_DIALOG_ACCEPT");
        intentFilter.addAction("android.intent.action.PHONE_STATE");//来电状态通知
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");//网络状态通知
        return intentFilter;
    }
}

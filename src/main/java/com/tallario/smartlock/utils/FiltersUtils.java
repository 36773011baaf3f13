/*
 * Builds the filter lists for the history view and applies the chosen filters to records.
 * getEventType and getDeviceFilterList each start with an entry that has both flags true, the
 * HistoryViewLanguage94 label and a single empty filter value. That entry is followed by fixed
 * event codes or by one entry per device in App.devices. getNameFromFilterList turns a selection
 * into display text, and meetCondition tests one record against the selected devices and types.
 */
package com.tallario.smartlock.utils;

import android.content.Context;
import android.text.TextUtils;

import com.tallario.smartlock.App;
import com.tallario.smartlock.R;
import com.tallario.smartlock.model.FilterItemVo;

import java.util.ArrayList;
import java.util.List;

public class FiltersUtils {

    public static List<FilterItemVo> getEventType(Context context){
        List<FilterItemVo> filters = new ArrayList<>();
        // Event entries pass 2 as the last argument, while device entries pass 1. The
        // HistoryViewLanguage92 entry matches two codes.
        filters.add(new FilterItemVo(true,true,context.getString(R.string.HistoryViewLanguage94)
                ,new String[]{""},
                2));
        filters.add(new FilterItemVo(false,false,context.getString(R.string.HistoryViewLanguage95)
                ,new String[]{"4"},
                2));
        filters.add(new FilterItemVo(false,false,context.getString(R.string.HistoryViewLanguage83)
                ,new String[]{"20"},
                2));
        filters.add(new FilterItemVo(false,false,context.getString(R.string.HistoryViewLanguage92)
                ,new String[]{"5","6"},
                2));
        filters.add(new FilterItemVo(false,false,context.getString(R.string.HistoryViewLanguage5)
                ,new String[]{"1"},
                2));
        filters.add(new FilterItemVo(false,false,context.getString(R.string.HistoryViewLanguage96)
                ,new String[]{"0"},
                2));
        return filters;
    }

    public static List<FilterItemVo> getDeviceFilterList(Context context) {
        List<FilterItemVo> devices = new ArrayList<>();
        devices.add(new FilterItemVo(true, true, context.getString(R.string.HistoryViewLanguage94), new String[]{""}, 1));
        devices.addAll(getFilterFromDeviceList(false));
        return devices;
    }

    private static List<FilterItemVo> getFilterFromDeviceList(boolean enable) {
        List<FilterItemVo> devices = new ArrayList<>();
        // With no devices loaded the list is empty, so getDeviceFilterList returns only its first
        // entry. Each device supplies its name as the label and its uid as the only filter value.
        if (App.devices == null || App.devices.isEmpty()) {
            return devices;
        }
        for (int i = 0; i < App.devices.size(); i++) {
            devices.add(new FilterItemVo(enable, enable, App.devices.get(i).getName(), new String[]{App.devices.get(i).getUid()}, 1));
        }
        return devices;
    }

    public static String getNameFromFilterList(List<FilterItemVo> list, String title) {
        StringBuilder builder = new StringBuilder();
        if (list == null || list.isEmpty()) {
            return title;
        }
        // A selection holding only an entry whose single filter value is empty also shows the
        // title. Otherwise the item names are joined, each followed by a space: names A and B give
        // "A B ".
        if (list.size() ==1 && list.get(0).getFilter().length == 1 && "".equals(list.get(0).getFilter()[0])) {
            return title;
        }
        for (int i = 0; i < list.size(); i++) {
            builder.append(list.get(i).getItemName()).append(" ");
        }
        if (TextUtils.isEmpty(builder.toString())) {
            builder = new StringBuilder(title);
        }
        return builder.toString();
    }

    /**
     * Devices are checked before types, and an empty list places no restriction on its side, so
     * empty devices and empty types pass every record. When devices is non-empty, a record needs
     * some device entry that accepts deviceId and then, unless types is empty, some type entry
     * that accepts key. Null lists throw NullPointerException.
     */
    public static boolean meetCondition(String deviceId, String key, List<FilterItemVo> devices, List<FilterItemVo> types) {
        //满足优先级 device->类型 device为空，判断类型
        boolean vaild = false;
        if (devices.isEmpty()) {
            if (types.isEmpty()) {
                return true;
            } else {
                for (int i = 0; i < types.size(); i++) {
                    if (types.get(i).accordFilter(key)) {
                        vaild = true;
                        break;
                    }
                }
                return vaild;
            }
        } else {
            vaild = false;
            for (int j = 0; j < devices.size(); j++) {
                if (devices.get(j).accordFilter(deviceId)) {
                    vaild = true;
                    break;
                }
            }
            if (vaild) {
                if (types.isEmpty()) {
                    return true;
                } else {
                    for (int i = 0; i < types.size(); i++) {
                        if (types.get(i).accordFilter(key)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
}

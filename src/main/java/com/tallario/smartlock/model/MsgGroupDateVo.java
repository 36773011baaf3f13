/*
 * Groups one day's event records for a paged list. Gson fills time and total, and callers append
 * loaded EventInfo items while tracking page, isLoad and canLoad through the setters. total comes
 * from JSON and is adjusted by addTotal() and removeEventInfo(), while getLoadedSize() counts only
 * the items held here, so the two can differ. time is read as a yyyy-MM-dd string whose fixed
 * character offsets give the year, month and day, and the month number is mapped to a localized
 * name from string resources.
 */
package com.tallario.smartlock.model;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.tallario.smartlock.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MsgGroupDateVo implements Serializable {
    @SerializedName("time")
    private String time;
    @SerializedName("total")
    private int total;
    /**
     * Page counter, changed only through setPage(), setPagePlusOne() and setPageMinusOne();
     * nothing here bounds it.
     */
    private int page = 0;
    private boolean isLoad = false;
    private boolean canLoad = false;
    /**
     * Starts as an empty, non-null list. setEventInfos() can replace it with null, which
     * getLoadedSize() allows for but getEventInfosSize(), getEventInfoByPosition() and
     * removeEventInfo() do not.
     */
    private List<EventInfo> eventInfos = new ArrayList<>();

    public MsgGroupDateVo() {
    }

    public MsgGroupDateVo(String time, int total) {
        this.time = time;
        this.total = total;
    }

    public int getPage() {
        return page;
    }

    public boolean isLoad() {
        return isLoad;
    }

    public void setLoad(boolean load) {
        isLoad = load;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public List<EventInfo> getEventInfos() {
        return eventInfos;
    }

    public void setEventInfos(List<EventInfo> eventInfos) {
        this.eventInfos = eventInfos;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    /**
     * addNum may be negative to lower the count.
     */
    public void addTotal(int addNum) {
        this.total += addNum;
    }

    /**
     * Null-safe count of the loaded items, independent of total.
     */
    public int getLoadedSize() {
        return (eventInfos == null) ? 0 : eventInfos.size();
    }

    public boolean isCanLoad() {
        return canLoad;
    }

    public void setCanLoad(boolean canLoad) {
        this.canLoad = canLoad;
    }

    /**
     * The index must lie within eventInfos; a null element there gives null.
     */
    public EventInfo getEventInfoByPosition(int positionMinus) {
        if(eventInfos.get(positionMinus) != null) {
            return eventInfos.get(positionMinus);
        }
        return null;
    }

    public void setPagePlusOne() {
        page ++;
    }

    public void setPageMinusOne() {
        page --;
    }

    @Override
    public String toString() {
        return "MsgGroupDateVo{" +
                "time='" + time + '\'' +
                ", total=" + total +
                '}';
    }

    public int getEventInfosSize() {
        return eventInfos.size();
    }

    public String getDay() {
        // time must have at least 10 characters in yyyy-MM-dd form; characters 8 and 9 are the
        // day.
        if(!TextUtils.isEmpty(time)) {
            return time.substring(8, 10);
        }else{
            return "";
        }
    }

    public String getMonth() {
        // Characters 5 and 6 of yyyy-MM-dd are the month, for example "03".
        if(!TextUtils.isEmpty(time)) {
            return time.substring(5, 7);
        }else{
            return "";
        }
    }

    public String getYear() {
        // The first four characters are the year.
        if(!TextUtils.isEmpty(time)) {
            return time.substring(0, 4);
        }else{
            return "";
        }
    }

    /**
     * Removes the first item with that id and decrements total, and does nothing for an unknown
     * id. The break right after remove() ends the loop before the iterator is used again, which
     * would otherwise throw ConcurrentModificationException.
     */
    public void removeEventInfo(long id) {
        for(EventInfo eventInfo: eventInfos) {
            if(eventInfo.getId() == id) {
                eventInfos.remove(eventInfo);
                total--;
                break;
            }
        }
    }

    public String getMonthWithLanguage(Context context) {
        String result = "";
        if(TextUtils.isEmpty(getMonth())) {
            return result;
        }
        // Integer.valueOf turns "03" into 3, which selects tv_mar. A number outside 1 to 12 leaves
        // the result empty, and a non-numeric month throws NumberFormatException.
        switch (Integer.valueOf(getMonth())) {
            case 1:
                result = context.getString(R.string.tv_jan);
                break;
            case 2:
                result = context.getString(R.string.tv_feb);
                break;
            case 3:
                result = context.getString(R.string.tv_mar);
                break;
            case 4:
                result = context.getString(R.string.tv_apr);
                break;
            case 5:
                result = context.getString(R.string.tv_may);
                break;
            case 6:
                result = context.getString(R.string.tv_jun);
                break;
            case 7:
                result = context.getString(R.string.tv_jul);
                break;
            case 8:
                result = context.getString(R.string.tv_aug);
                break;
            case 9:
                result = context.getString(R.string.tv_sept);
                break;
            case 10:
                result = context.getString(R.string.tv_oct);
                break;
            case 11:
                result = context.getString(R.string.tv_nov);
                break;
            case 12:
                result = context.getString(R.string.tv_dec);
                break;
        }
        return result;
    }

    public String getMonthAndYearWithLanguage(Context context) {
        String result = "";
        if(TextUtils.isEmpty(getMonth())) {
            return result;
        }
        // Same month lookup as getMonthWithLanguage(); the year is then placed according to the
        // default locale.
        switch (Integer.valueOf(getMonth())) {
            case 1:
                result = context.getString(R.string.tv_jan);
                break;
            case 2:
                result = context.getString(R.string.tv_feb);
                break;
            case 3:
                result = context.getString(R.string.tv_mar);
                break;
            case 4:
                result = context.getString(R.string.tv_apr);
                break;
            case 5:
                result = context.getString(R.string.tv_may);
                break;
            case 6:
                result = context.getString(R.string.tv_jun);
                break;
            case 7:
                result = context.getString(R.string.tv_jul);
                break;
            case 8:
                result = context.getString(R.string.tv_aug);
                break;
            case 9:
                result = context.getString(R.string.tv_sept);
                break;
            case 10:
                result = context.getString(R.string.tv_oct);
                break;
            case 11:
                result = context.getString(R.string.tv_nov);
                break;
            case 12:
                result = context.getString(R.string.tv_dec);
                break;
        }
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage() + "_" + locale.getCountry();
        // Only zh_CN puts the year first, followed by 年 and then the month name. Every other
        // locale, zh_TW included, gives the month name, a space and the year.
        switch (language) {
            case "zh_CN":
                result = getYear() + "年" + result;
                break;
            default:
                result = result + " " +getYear();
        }
        return result;
    }
}

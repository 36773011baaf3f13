package com.tallario.smartlock.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date helpers. Dates travel as "yyyy-MM-dd" text, server times as UTC "yyyy-MM-dd HH:mm:ss",
 * event time stamps as epoch seconds and the device's record times as epoch microseconds.
 */
public class TimeUtils {
    private static final String DAY = "yyyy-MM-dd";
    private static final String TIME = "yyyy-MM-dd HH:mm:ss";

    private static SimpleDateFormat format(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US);
    }

    public static String getToday() {
        return format(DAY).format(new Date());
    }

    public static String getDateString(Date date) {
        return format(DAY).format(date);
    }

    /** Parses "yyyy-MM-dd"; today for text that does not parse. */
    public static Date stringToDate(String day) {
        try {
            return format(DAY).parse(day);
        } catch (Exception e) {
            return new Date();
        }
    }

    /** "yyyy-MM-dd" shown in the user's locale, e.g. "Mar 5, 2021"; the text itself if it does not parse. */
    public static String getDate(String day) {
        try {
            return DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(format(DAY).parse(day));
        } catch (Exception e) {
            return day;
        }
    }

    /** A server UTC time "yyyy-MM-dd HH:mm:ss" in the local zone; the text itself if it does not parse. */
    public static String getLocalTime(String utcTime) {
        try {
            SimpleDateFormat utc = format(TIME);
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format(TIME).format(utc.parse(utcTime));
        } catch (Exception e) {
            return utcTime;
        }
    }

    /** The local time zone's id, e.g. "Asia/Shanghai". */
    public static String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    /** Minutes east of UTC now (480 for UTC+8). */
    public static int getTimeZoneOffset() {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
    }

    private static Calendar startOfDay(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /** First second of the local day "yyyy-MM-dd", in epoch seconds. */
    public static long getDayStartTime(String day) {
        return startOfDay(stringToDate(day)).getTimeInMillis() / 1000;
    }

    /** Last second of the local day "yyyy-MM-dd", in epoch seconds. */
    public static long getDayEndTime(String day) {
        Calendar c = startOfDay(stringToDate(day));
        c.add(Calendar.DAY_OF_MONTH, 1);
        return c.getTimeInMillis() / 1000 - 1;
    }

    public static long getMinMicrosInDay(Date date) {
        return startOfDay(date).getTimeInMillis() * 1000;
    }

    public static long getMaxMicrosInDay(Date date) {
        Calendar c = startOfDay(date);
        c.add(Calendar.DAY_OF_MONTH, 1);
        return c.getTimeInMillis() * 1000 - 1;
    }

    public static Date getLastDay(Date date) {
        return addDays(date, -1);
    }

    public static Date getNextDay(Date date) {
        return addDays(date, 1);
    }

    private static Date addDays(Date date, int days) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    public static boolean isToday(Date date) {
        return getToday().equals(getDateString(date));
    }

    /** True when the text, read with the pattern, falls on today. */
    public static boolean isToday(String time, String pattern) {
        try {
            return isToday(format(pattern).parse(time));
        } catch (Exception e) {
            return false;
        }
    }

    /** Calendar days from the first date to the second (negative if the second is earlier). */
    public static int spacedWithTwoDate(Date first, Date second) throws ParseException {
        SimpleDateFormat f = format(DAY);
        long a = f.parse(f.format(first)).getTime(), b = f.parse(f.format(second)).getTime();
        return (int) Math.round((b - a) / 86400000.0);
    }

    /** Start of the local day `days` days ago as "yyyy-MM-dd"; -1 gives tomorrow, so everything is before it. */
    public static String getStringStartTimestampOfDaysAgo(int days) {
        return getDateString(addDays(new Date(), -days));
    }

    /** Start of the local day `days` days ago in epoch seconds (the unit of the events' time_stamp). */
    public static long getStartTimestampOfDaysAgo(int days) {
        return startOfDay(addDays(new Date(), -days)).getTimeInMillis() / 1000;
    }
}

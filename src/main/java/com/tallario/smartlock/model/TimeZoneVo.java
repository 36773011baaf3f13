/*
 * Describes one time-zone choice by id, label and raw offset, and asks java.util.TimeZone for the
 * zone's long and short display names in the default locale.
 */
package com.tallario.smartlock.model;

import java.io.Serializable;
import java.util.TimeZone;

public class TimeZoneVo implements Serializable {
    private String timZoneId;
    private String name;
    private int rawOffset;

    public TimeZoneVo(String timZoneId, String name, int rawOffset) {
        this.timZoneId = timZoneId;
        this.name = name;
        this.rawOffset = rawOffset;
    }

    public String getTimZoneId() {
        return timZoneId;
    }

    public String getName() {
        return name;
    }

    public int getRawOffset() {
        return rawOffset;
    }

    public String getDisplayName(){
        // TimeZone.getTimeZone() falls back to GMT for an unrecognized id, so both display names
        // then describe GMT.
        TimeZone timeZone = TimeZone.getTimeZone(timZoneId);
        return timeZone.getDisplayName();
    }

    public String getTimeZone(){
        TimeZone timeZone = TimeZone.getTimeZone(timZoneId);
        // Asks for the standard-time abbreviation even while daylight saving is in effect.
        return timeZone.getDisplayName(false, TimeZone.SHORT);
    }
}

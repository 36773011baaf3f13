package com.tallario.smartlock.model;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One file of the local album. Its name is "<uid>_yyyy-MM-dd_HH_mm_ss.<ext>", from which the
 * device uid and the time (seconds) are read; a name that does not match gives uid "" and time 0.
 */
public class Local {
    private static final Pattern NAME = Pattern.compile("^(.*)_([0-9]{4}-[0-9]{2}-[0-9]{2}_[0-9]{2}_[0-9]{2}_[0-9]{2})");

    private String address;
    private String name;
    private String uid = "";
    private String file_format = "";
    private long time_stamp;

    public Local(File file) {
        address = file.getAbsolutePath();
        name = file.getName();
        int dot = name.lastIndexOf('.');
        if (dot >= 0) file_format = name.substring(dot + 1);
        Matcher m = NAME.matcher(name);
        if (m.find()) {
            uid = m.group(1);
            try {
                time_stamp = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss", Locale.US).parse(m.group(2)).getTime() / 1000;
            } catch (ParseException e) {
                time_stamp = 0;
            }
        }
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    public String getUid() {
        return uid;
    }

    public String getFile_format() {
        return file_format;
    }

    public long getTime_stamp() {
        return time_stamp;
    }
}

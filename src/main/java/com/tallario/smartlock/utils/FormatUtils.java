/*
 * Formats byte counts as text with units from B to PB, in a long form and a short form that uses
 * fewer decimals.
 */
package com.tallario.smartlock.utils;

public class FormatUtils {

    public static String formatFileSize(long size) {
        return formatFileSize(size, false);
    }

    public static String formatShortFileSize(long size) {
        return formatFileSize(size, true);
    }

    private static String formatFileSize(long size, boolean shortText) {
        float value = size;
        String suffix = "B";
        // Each step divides by 1024 only while the value exceeds 900. For example, 1,000,000 bytes
        // becomes 976.56 KB, then 0.95 MB, and prints as "0.95 MB".
        if (size > 900) {
            value /= 1024;
            suffix = "KB";
        }
        if (value > 900) {
            value /= 1024;
            suffix = "MB";
        }
        if (value > 900) {
            value /= 1024;
            suffix = "GB";
        }
        if (value > 900) {
            value /= 1024;
            suffix = "TB";
        }
        if (value > 900) {
            value /= 1024;
            suffix = "PB";
        }

        // Below 1, both forms show two decimals. Below 10 the short form shows one decimal, so
        // 5000 bytes gives "4.9 KB" against "4.88 KB". Below 100 the short form shows none, and
        // from 100 up both forms show none.
        String format = "%.0f";
        if (value < 1) {
            format = "%.2f";
        } else if (value < 10) {
            if (shortText) {
                format = "%.1f";
            } else {
                format = "%.2f";
            }
        } else if (value < 100) {
            if (shortText) {
                format = "%.0f";
            } else {
                format = "%.2f";
            }
        }
        return String.format(format, value) + " " + suffix;
    }

}

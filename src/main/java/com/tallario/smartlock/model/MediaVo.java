/*
 * Describes one recorded media file in the album folder: its path, and the date, time and
 * timestamp read from a file name laid out as uid_yyyy-MM-dd_HH_mm_ss plus an extension, along
 * with its size and video duration. create() checks a path's name pattern and extension before
 * building an instance and reading the duration. The path-based constructor parses the name and
 * then looks for a partial .cache file. isExist() can rewrite path from .mp4 to an existing .mkv,
 * .mov or .avi sibling, so hasCache(), getScale(), isVideo() and getPath() may see a different
 * path after any call to it.
 */
package com.tallario.smartlock.model;

import android.media.MediaPlayer;
import android.text.TextUtils;

import com.tallario.smartlock.utils.FileManager;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaVo implements Serializable {
    private String TAG = "MediaVo>>";

    private String path = "";
    private long size = 0;
    /**
     * Divisor for getScale(); it stays Integer.MAX_VALUE until setMaxSize() is called, so a
     * 1048576-byte cache then scales to only about 0.0005.
     */
    private long maxSize = Integer.MAX_VALUE;
    private String uid = "";
    private String date = "";
    private String time = "";
    /**
     * Path of the .cache file derived by hasCache(); it stays empty while the media file exists or
     * when the extension is none of the four video types.
     */
    private String cache = "";
    /**
     * Milliseconds since the epoch parsed from the file name; 0 when the name lacks the full
     * date-time block or when the uid/date/time constructor is used.
     */
    private long timestamp;
    /**
     * Duration in milliseconds set by initMp4TimeLength(); 0 until then, and -1 when the path is
     * not a video or the player could not open it.
     */
    private long mp4TimeLength = 0L;
    public static final String MP4 = ".mp4";
    public static final String PNG = ".png";
    public static final String H264 = ".h264";
    public static final String AAC = ".aac";
    public static final String CACHE = ".cache";
    public static final String MKV = ".mkv";
    public static final String MOV = ".mov";
    public static final String AVI = ".avi";


    public MediaVo(String path) {
        this.path = path;
        this.date = parseDate(path);
        this.time = parseTime(path);
        this.timestamp = parseTimestamp(path);
        // Sets size from the .cache file when the media file itself is not on disk.
        hasCache();
    }

    public MediaVo(String uid, String date, String time) {
        this.uid = uid;
        this.date = date;
        this.time = time;
        // Unlike nameFormat(), the pieces are joined unchanged, so any colons or spaces in time
        // stay in the path.
        this.path = folder() + uid + "_" + date + "_" + time + MP4;
        hasCache();
    }

    /**
     * Opens the file with MediaPlayer, so this does disk I/O; create() calls it right after
     * construction.
     */
    public void initMp4TimeLength() {
        mp4TimeLength = getMp4TimeLength();
    }

    public long getMp4TimeLengthValue() {
        return mp4TimeLength;
    }

    private long getMp4TimeLength() {
        if (!isVideo()) {
            return -1L;
        }
        // The player is released in finally, so a failed prepare still frees it; an IOException
        // leaves duration at -1.
        MediaPlayer mediaPlayer = new MediaPlayer();
        long duration = -1;
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();
            // MediaPlayer reports the duration in milliseconds.
            duration = mediaPlayer.getDuration();
        } catch (IOException e) {
        } finally {
            mediaPlayer.release();
        }
        return duration;
    }

    /**
     * Turns milliseconds into clock text: 3725000 gives 3725 s, so 1 h 2 min 5 s and "1:02:05";
     * 65000 gives "01:05" because hours is 0. The -1 sentinel from getMp4TimeLength() yields an
     * empty string.
     */
    public static String getMp4Time(long duration) {
        if (duration == -1L) {
            return "";
        }
        long totalSeconds = duration / 1000;
        StringBuilder builder = new StringBuilder();
        Formatter formatter = new Formatter(builder, Locale.getDefault());
        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = totalSeconds / 3600;
        builder.setLength(0);
        return hours > 0 ? formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
                : formatter.format("%02d:%02d", minutes, seconds).toString();
    }

    private long parseTimestamp(String path) {
        // Needs the whole date-time block; SimpleDateFormat reads it in the device's default time
        // zone.
        Pattern p = Pattern.compile("[0-9]{4}-[0-9]{2}-[0-9]{2}_[0-9]{2}_[0-9]{2}_[0-9]{2}");
        Matcher m = p.matcher(path);
        if (m.find()) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss");
            try {
                Date d = simpleDateFormat.parse(m.group());
                return d.getTime();
            } catch (ParseException e) {
                e.printStackTrace();
                return 0;
            }
        }
        return 0;
    }

    public boolean hasCache() {
        // isExist() runs first and may switch path to an existing .mkv, .mov or .avi file, in
        // which case no cache is looked up and false is returned.
        if (!isExist() && path != null) {
            if (path.endsWith(MP4)) {
                // The cache name swaps the extension, so clip.mp4 becomes clip.cache.
                cache = this.path.replaceAll(MP4, CACHE);
            } else if (path.endsWith(MKV)) {
                cache = this.path.replaceAll(MKV, CACHE);
            } else if (path.endsWith(MOV)) {
                cache = this.path.replaceAll(MOV, CACHE);
            } else if (path.endsWith(AVI)) {
                cache = this.path.replaceAll(AVI, CACHE);
            }
            File caches = new File(cache);
            if (caches.exists() && caches.isFile()) {
                // size records the cache file's current length, which getScale() divides by
                // maxSize.
                size = caches.length();
                return true;
            }
        }
        return false;
    }

    public String getCache() {
        return cache;
    }

    /**
     * Progress from 0 to 1: 1 when the media file exists, otherwise size/maxSize capped at 1. For
     * example, size 50 and maxSize 200 give 0.25, and maxSize 0 gives 0.
     */
    public float getScale() {
        if (isExist()) {
            return 1.0f;
        }
        float scale = 0.0f;
        if (maxSize != 0) {
            scale = size / (float) maxSize;
            if (scale > 1) {
                scale = 1;
            }
        }
        return scale;
    }

    private static String parseTime(String path) {
        Pattern p = Pattern.compile("[0-9]{2}_[0-9]{2}_[0-9]{2}\\.");
        Matcher m = p.matcher(path);
        // The loop returns on its first match, so only the first hit counts: "12_30_45." becomes
        // "12:30:45". The trailing dot ties the match to the part just before the extension.
        while (m.find()) {
            return m.group().replaceAll("\\.", "").replaceAll("_", ":");
        }
        return "";
    }

    private static String parseDate(String path) {
        Pattern p = Pattern.compile("[0-9]{4}-[0-9]{2}-[0-9]{2}");
        Matcher m = p.matcher(path);
        // Returns the first yyyy-MM-dd run in the path, or an empty string when there is none.
        while (m.find()) {
            return m.group();
        }
        return "";
    }

    /**
     * Checks path, then path with .mp4 swapped for .mkv, .mov and .avi in that order; the first
     * hit is written back into path.
     */
    public boolean isExist() {
        File file = new File(path);
        if (file.exists() && file.isFile()) {
            return true;
        } else {
            File file1 = new File(path.replace(MP4, MKV));
            if (file1.exists() && file1.isFile()) {
                path = path.replace(MP4, MKV);
                return true;
            }
            File file2 = new File(path.replace(MP4, MOV));
            if (file2.exists() && file2.isFile()) {
                path = path.replace(MP4, MOV);
                return true;
            }
            File file3 = new File(path.replace(MP4, AVI));
            if (file3.exists() && file3.isFile()) {
                path = path.replace(MP4, AVI);
                return true;
            }
        }
        return false;
    }

    public static String nameFormat(String uid, String datestr, String time, String fix) {
        // Colons and spaces become underscores: uid "A", time "12:30:45" and fix ".mp4" give "A_"
        // + datestr + "_12_30_45.mp4".
        String name = new String(uid + "_" + datestr + "_" + time + fix);
        name = name.replaceAll(":", "_").replaceAll(" ", "_");
        return name;
    }

    public static MediaVo create(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        File f = new File(path);
        if (f.exists() && f.isFile()) {
            // Accepts only names made of 20 letters or digits, an underscore, the date-time block
            // and a 3 to 5 character extension.
            if (f.getName().matches("^[A-Za-z0-9]{20}_[0-9]{4}-[0-9]{2}-[0-9]{2}_[0-9]{2}_[0-9]{2}_[0-9]{2}.[A-Za-z0-9]{3,5}$")) {
                if (isMediaFile(f)) {
                    MediaVo mediaVo = new MediaVo(path);
                    // Reads the duration here, so each successful create() opens the file with
                    // MediaPlayer.
                    mediaVo.initMp4TimeLength();
                    return mediaVo;
                }
            }
        }
        return null;
    }

    public static boolean isMediaFile(File file) {
        boolean is = false;
        if (file != null) {
            // The name is lower-cased, so this extension check ignores case, while isVideo() and
            // isImage() compare the path as written.
            String name = file.getName().toLowerCase();
            if (name.endsWith(MP4)
                    || name.endsWith(PNG)
                    || name.endsWith(MKV)
                    || name.endsWith(MOV)
                    || name.endsWith(AVI)
                    || name.endsWith(".jpg")
                    || name.endsWith(".jpeg")
            ) {
                is = true;
            }
        }
        return is;
    }

    public static String folder() {
        return FileManager.getAlbumPath();
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getMaxSize() {
        return maxSize;
    }

    public String getPath() {
        return path;
    }

    public void setMaxSize(long maxSize) {
        this.maxSize = maxSize;
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }

    public String getUid() {
        return uid;
    }

    /**
     * Builds suffix + "_" + the current local time as yyyy-MM-dd_HH_mm_ss + format, the layout
     * that parseTimestamp() and create() expect.
     */
    public static String formatFileName(String suffix, String format) {
        Date myDate = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss");
        String result = sdf.format(myDate);
        return new String(suffix + "_" + result + format);
    }

    public boolean isVideo(){
        return path.endsWith(".mp4") || path.endsWith(".mkv") || path.endsWith(".mov") || path.endsWith(".avi");
    }

    public boolean isImage(){
        return path.endsWith(".png");
    }

    public long getTimestamp() {
        return timestamp;
    }
}

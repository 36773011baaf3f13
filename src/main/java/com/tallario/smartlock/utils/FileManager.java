/*
 * Builds the storage paths the app uses for cached images, head pictures, albums, shared files and
 * jpeg2mp4 output, plus a timestamped camera file and a free-space check. On API levels above 29
 * without legacy external storage, most paths lie under the app's own external files directory,
 * reached through App.getInstance(). Otherwise they sit in a folder named after the app_name
 * string at the root of shared external storage.
 */
package com.tallario.smartlock.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.tallario.smartlock.App;
import com.tallario.smartlock.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileManager {

    /**
     * These are relative folder names joined under either root; the image, head-picture and
     * jpeg2mp4 folders nest inside .Cache.
     */
    public static final String FILE_ROOT_CACHE = ".Cache";
    public static final String FILE_IMAGE_CACHE = FILE_ROOT_CACHE + File.separator + "Image";
    public static final String FILE_HEAD_PICTURE_CACHE = FILE_ROOT_CACHE + File.separator + "Head";
    public static final String FILE_ROOT_ALBUM = "Album";
    public static final String FILE_ROOT_BUSINESS = "Business";
    public static final String FILE_ROOT_SHARE = "Share";
    public static final String FILE_JPEG_TO_MP4 = FILE_ROOT_CACHE + File.separator + "jpeg2mp4";

    private static String getExternalStoragePath(Context app) {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + app.getString(R.string.app_name) + File.separator;
    }

    public static String getAppExternalFilesDir(String name) {
        return App.getInstance().getExternalFilesDir(name).getAbsolutePath();
    }

    public static String getHeadPicturePath() {
        // The && stops isExternalStorageLegacy, which exists only from API 29, from running on
        // older versions. The head, album and business paths end with a separator, while the
        // share, image-cache and jpeg2mp4 paths do not, so callers must add one before a file
        // name.
        if (Build.VERSION.SDK_INT > 29 && !Environment.isExternalStorageLegacy()) {
            return getAppExternalFilesDir(FILE_HEAD_PICTURE_CACHE) + File.separator;
        } else {
            return getExternalStoragePath(App.getInstance()) + FILE_HEAD_PICTURE_CACHE + File.separator;
        }
    }

    public static String getAlbumPath() {
        if (Build.VERSION.SDK_INT > 29 && !Environment.isExternalStorageLegacy()) {
            return getAppExternalFilesDir(FILE_ROOT_ALBUM) + File.separator;
        } else {
            return getExternalStoragePath(App.getInstance()) + FILE_ROOT_ALBUM + File.separator;
        }
    }

    /**
     * Always under the app-specific directory, whatever the API level.
     */
    public static String getBusinessPath() {
        return getAppExternalFilesDir(FILE_ROOT_BUSINESS) + File.separator;
    }

    public static String getShareImagePath() {
        if (Build.VERSION.SDK_INT > 29 && !Environment.isExternalStorageLegacy()) {
            return getAppExternalFilesDir(FILE_ROOT_SHARE);
        } else {
            return getExternalStoragePath(App.getInstance()) + FILE_ROOT_SHARE;
        }
    }

    public static String getImageCacheDirPath() {
        if (Build.VERSION.SDK_INT > 29 && !Environment.isExternalStorageLegacy()) {
            return getAppExternalFilesDir(FILE_IMAGE_CACHE);
        } else {
            return getExternalStoragePath(App.getInstance()) + FILE_IMAGE_CACHE;
        }
    }

    public static File getCameraImgFile() {
        File folder = new File(getImageCacheDirPath());
        if (!folder.exists()) {
            folder.mkdirs();
        }
        // Names follow IMG_yyyyMMdd_HHmmss.jpg at one-second resolution, so two calls within the
        // same second return the same file.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String timeStamp = dateFormat.format(new Date());
        return new File(folder.getAbsolutePath() + File.separator + "IMG_" + timeStamp + ".jpg");
    }

    public static String getJpeg2Mp4RootFile() {
        if (Build.VERSION.SDK_INT > 29 && !Environment.isExternalStorageLegacy()) {
            return getAppExternalFilesDir(FILE_JPEG_TO_MP4);
        } else {
            return getExternalStoragePath(App.getInstance()) + FILE_JPEG_TO_MP4;
        }
    }

    public static boolean checkFreeSpace(int needM) {
        // The cast comes before the multiplication so large requests stay in long range: 4096 MB
        // is 4,294,967,296 bytes, past the int maximum. A null external files directory counts as
        // not enough space.
        long needSpace = (long) needM * 1024 * 1024;
        File file = App.getInstance().getExternalFilesDir(null);
        return file != null && App.getInstance().getExternalFilesDir(null).getFreeSpace() >= needSpace;
    }


}

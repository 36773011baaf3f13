/*
 * Static helpers shared across the app that hold no state beyond compiled patterns: Base64 text as
 * UTF-8, JSON array joining, locale keys, device, Wi-Fi and screen queries, input checks by
 * regular expression, string filters, bitmap decoding and saving, and the share sheet. Both name
 * filters run their pattern first and then the emoji pass in stripEmoji. Every bitmap save goes
 * through the private saveBitmap(Bitmap, File), which creates the folder and picks PNG or JPEG
 * from the extension. Both share methods go through the private share, which falls back to a
 * text-only share when the file is missing.
 */
package com.tallario.smartlock.utils;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.FileProvider;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * General static helpers of the app: Base64 text, locale keys, device and screen facts, input
 * checks, string filters, bitmap files and sharing.
 */
public class Utils {

    /** Characters not allowed in device names (ASCII and full-width punctuation). */
    private static final Pattern NAME_FILTER = Pattern.compile("[`~!@#$%^&*()+=|{}':;\",\\\\\\[\\].<>/?～！＠＃￥％…＆＊（）—＋｜｛｝【】‘’；：“”。，、？]");
    /** Characters not allowed in remarks and group names: quotes, backslash and control characters. */
    private static final Pattern REMARK_FILTER = Pattern.compile("[\"'\\\\\\p{Cntrl}]");
    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");
    /**
     * Digits only, 5 to 15 of them, so a leading plus sign, spaces or dashes fail: "12345" passes,
     * "+4912345" and "1234" fail.
     */
    private static final Pattern PHONE = Pattern.compile("^[0-9]{5,15}$");

    /** Decodes Base64 text to UTF-8; "" for null, empty or bad input, never null. */
    public static String decodeBase64(String str) {
        // Null and empty text return early, so Base64.decode never sees them.
        if (TextUtils.isEmpty(str)) return "";
        try {
            // Base64.decode throws IllegalArgumentException on malformed input, which the catch
            // turns into ""; the bytes are read as UTF-8 to mirror getBase64String.
            return new String(Base64.decode(str, Base64.DEFAULT), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Encodes the UTF-8 bytes with NO_WRAP, so long text gives one line with no line breaks; null
     * gives "", and decodeBase64 of the result gives back the original text.
     */
    public static String getBase64String(String str) {
        if (str == null) return "";
        return Base64.encodeToString(str.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /** JSON array text made of the elements' own toString() (which the models write as JSON). */
    public static String getListJsonString(List<?> list) {
        // A null list gives "[]"; StringBuilder.append(Object) writes a null element as the text
        // null, and elements are neither quoted nor escaped here.
        StringBuilder sb = new StringBuilder("[");
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                if (i > 0) sb.append(',');
                sb.append(list.get(i));
            }
        }
        return sb.append(']').toString();
    }

    /** Deletes a file or a folder with all it holds. */
    public static boolean deleteDir(File dir) {
        // Null or missing paths return false; children are deleted first because File.delete fails
        // on a folder that is not empty.
        if (dir == null || !dir.exists()) return false;
        // listFiles returns null for a plain file or on an I/O error, so a plain file skips the
        // loop and is deleted directly.
        File[] children = dir.listFiles();
        if (children != null) {
            // The children's results are ignored; the return value reports only the top path,
            // which stays on disk if any child could not be removed.
            for (File child : children) deleteDir(child);
        }
        return dir.delete();
    }

    public static String getBrand() {
        // Delegates to the push library's Utils.getBrand.
        return com.tallario.libpush.utils.Utils.getBrand();
    }

    public static String getPhoneModel(Context context) {
        // The context is not used; the model comes from Build.
        return Build.MODEL;
    }

    /** The app's locale as "language_COUNTRY", e.g. "en_US". */
    public static String getLocalLanguage(Context context) {
        Configuration config = context.getResources().getConfiguration();
        // API 24 added the locale list, whose first entry is the primary locale; older versions
        // only have the deprecated single locale field.
        Locale locale = Build.VERSION.SDK_INT >= 24 ? config.getLocales().get(0) : config.locale;
        // A locale with no country gives a trailing underscore, e.g. "de_".
        return locale.getLanguage() + "_" + locale.getCountry();
    }

    /** The default locale as "language_COUNTRY", the form of the cached-list keys ("device_list_all_en_US"). */
    public static String getSystemLanguage() {
        Locale locale = Locale.getDefault();
        // Reads the JVM default locale, which can differ from the locale getLocalLanguage reads
        // from the resources configuration.
        return locale.getLanguage() + "_" + locale.getCountry();
    }

    public static boolean isChinaMainland() {
        Locale locale = Locale.getDefault();
        // Only language zh with region CN counts, so zh_TW or a bare zh gives false.
        return "zh".equals(locale.getLanguage()) && "CN".equals(locale.getCountry());
    }

    /** True when no activity of the app is started (the process lifecycle is below STARTED). */
    public static boolean isAppInBackground(Context context) {
        // ProcessLifecycleOwner follows every activity of the process, so the context argument is
        // not needed.
        return !ProcessLifecycleOwner.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
    }

    public static boolean isRunningTv(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // The television UI mode is checked first; otherwise the two leanback feature flags
        // decide.
        if (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
            return true;
        PackageManager pm = context.getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) || pm.hasSystemFeature("android.software.leanback_only");
    }

    /** True when the phone is on a device's hotspot (SSID containing "DingDing", any case). */
    public static boolean isConnectDingding(Context context) {
        // Uses the application context for the Wi-Fi service; a missing service or connection info
        // gives false.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null || wifiManager.getConnectionInfo() == null) return false;
        // A contains test still matches when the platform wraps the SSID in double quotes, e.g.
        // "\"DingDing_01\"".
        String ssid = wifiManager.getConnectionInfo().getSSID();
        return ssid != null && ssid.toLowerCase(Locale.ROOT).contains("dingding");
    }

    public static String getAppVersionName(Context context) {
        try {
            // versionName can itself be null when the manifest sets none; "" only covers a failed
            // lookup.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static boolean isEmail(String str) {
        // The text is trimmed first, so surrounding spaces do not fail the check.
        return str != null && EMAIL.matcher(str.trim()).matches();
    }

    public static boolean isEmailRight(String email) {
        return isEmail(email);
    }

    /** A phone number without area code: 5 to 15 digits. */
    public static boolean isPhone(String str) {
        return str != null && PHONE.matcher(str.trim()).matches();
    }

    public static boolean isPhoneRight(String phone) {
        return isPhone(phone);
    }

    /** Device names: strips punctuation, emoji and control characters. */
    public static String stringFilter(String str) {
        if (str == null) return "";
        return stripEmoji(NAME_FILTER.matcher(str).replaceAll("")).replaceAll("\\p{Cntrl}", "");
    }

    /** Remarks and group names: strips quotes, backslashes, emoji and control characters. */
    public static String stringFilter2(String str) {
        if (str == null) return "";
        // REMARK_FILTER already matches control characters, so no third pass is needed: "Mom's
        // \"key\"" becomes "Moms key".
        return stripEmoji(REMARK_FILTER.matcher(str).replaceAll(""));
    }

    /**
     * Walks the text by code point, so a surrogate pair is judged as one character; it drops
     * OTHER_SYMBOL characters (many emoji, but also signs like ©), all of U+1F000 to U+1FFFF, the
     * zero-width joiner and the variation selectors that join emoji sequences.
     */
    private static String stripEmoji(String str) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < str.length(); ) {
            int cp = str.codePointAt(i);
            i += Character.charCount(cp);
            int type = Character.getType(cp);
            // The SURROGATE test catches lone halves of broken pairs, which codePointAt returns
            // unchanged.
            boolean emoji = type == Character.OTHER_SYMBOL || type == Character.SURROGATE
                    || (cp >= 0x1F000 && cp <= 0x1FFFF) || cp == 0x200D || (cp >= 0xFE00 && cp <= 0xFE0F);
            if (!emoji) sb.appendCodePoint(cp);
        }
        return sb.toString();
    }

    public static String getStringRandom(int length) {
        // Delegates to the push library's Utils.getRandomString with the same length.
        return com.tallario.libpush.utils.Utils.getRandomString(length);
    }

    public static String bytesToHexString(byte[] src) {
        return com.tallario.libpush.utils.Utils.bytesToHexString(src);
    }

    public static String byteToHex(byte b) {
        // Masking with 0xFF keeps negative bytes positive: (byte) -1 prints "ff", not "ffffffff".
        return String.format("%02x", b & 0xFF);
    }

    public static byte intToByte(int value) {
        // Keeps only the low 8 bits: 200 becomes -56 and 256 becomes 0.
        return (byte) value;
    }

    public static float dip2px(Context context, float dp) {
        // Unrounded pixels for APIs that take floats; dip2px2 rounds instead.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static int dip2px2(Context context, float dp) {
        // Adding 0.5 before the cast rounds positive values to nearest: 10dp at density 2.75 gives
        // 27.5 + 0.5, cast to 28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getScreenWidth(Context context) {
        // Display metrics of the current configuration, so width and height swap when the screen
        // rotates.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /** {width, height} in pixels. */
    public static int[] getScreenWidthAndHeight(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new int[]{dm.widthPixels, dm.heightPixels};
    }

    public static int getStatusBarHeight(Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        // The platform dimen is looked up by name; if it is absent, 24dp is used, e.g. 72px at
        // density 3.
        return id > 0 ? res.getDimensionPixelSize(id) : dip2px2(context, 24);
    }

    /** Rotation of the default display in degrees (0, 90, 180 or 270). */
    public static int getDisplayRotation(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // No window service counts as 0 degrees, and the default branch maps any other value to 0
        // as well.
        int rotation = wm == null ? Surface.ROTATION_0 : wm.getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /** Lays the content out under a transparent status bar. */
    public static void setImmersiveStatusBar(Activity activity) {
        Window window = activity.getWindow();
        // Clearing the translucent flag and adding FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS lets
        // setStatusBarColor take effect; with the layout flags, content starts under the bar, so
        // views must add getStatusBarHeight themselves to stay clear of it.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // ORs onto the current visibility, so flags set earlier, such as light status bar icons,
        // are kept.
        window.getDecorView().setSystemUiVisibility(window.getDecorView().getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    /** Maximum of the system's screen-brightness setting (255 unless the platform says otherwise). */
    public static float getSystemMaxBrightness() {
        Resources res = Resources.getSystem();
        // The framework's config integer is found by name; an id of 0 means this platform has no
        // such entry.
        int id = res.getIdentifier("config_screenBrightnessSettingMaximum", "integer", "android");
        if (id > 0) {
            try {
                int max = res.getInteger(id);
                // A value that is not positive is ignored and the 255 default applies.
                if (max > 0) return max;
            } catch (Resources.NotFoundException ignored) {
            }
        }
        return 255f;
    }

    public static void hideSoftInput(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Does nothing when either is missing; a view not attached to a window has a null token.
        if (imm != null && view != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** Player for a raw sound, or null if it cannot be created. */
    public static MediaPlayer getMediaPlayer(Context context, int rawId) {
        try {
            // Any exception from create also becomes null, so callers must check for null and
            // release the player when done.
            return MediaPlayer.create(context, rawId);
        } catch (Exception e) {
            return null;
        }
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        return ImageUtils.drawableToBitmap(drawable);
    }

    /** Decodes an image and turns it by the device's orientation; null if it cannot be decoded. */
    public static Bitmap getBitmapFromBytes(byte[] data, BitmapFactory.Options options, int orientation) {
        return data == null ? null : getBitmapFromBytes(data, data.length, options, orientation);
    }

    public static Bitmap getBitmapFromBytes(byte[] data, int length, BitmapFactory.Options options, int orientation) {
        if (data == null || length <= 0) return null;
        // Math.min keeps decodeByteArray from reading past the array when length is too large; a
        // failed decode returns null and skips the rotation.
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, Math.min(length, data.length), options);
        return bitmap == null ? null : ImageUtils.getRotateBitmap(bitmap, orientation);
    }

    /** Writes the bitmap (PNG for ".png", else JPEG) and returns its path. */
    public static String saveImage(Bitmap bitmap, String folder, String fileName) throws IOException {
        // The folder is created by saveBitmap if it does not exist yet.
        File file = new File(folder, fileName);
        saveBitmap(bitmap, file);
        return file.getAbsolutePath();
    }

    /** Like saveImage, but returns "" instead of throwing. */
    public static String saveImageAndReturnPath(Bitmap bitmap, String folder, String fileName) {
        try {
            return saveImage(bitmap, folder, fileName);
        } catch (IOException e) {
            // Failures to create the folder, encode or write all give "", so the caller cannot
            // tell them apart.
            return "";
        }
    }

    public static void saveBitmap(Bitmap bitmap, String path) {
        try {
            saveBitmap(bitmap, new File(path));
        } catch (IOException e) {
            // Failures are only printed; callers of this overload get no signal.
            e.printStackTrace();
        }
    }

    private static void saveBitmap(Bitmap bitmap, File file) throws IOException {
        File parent = file.getParentFile();
        // mkdirs is only tried for a missing folder, and its failure becomes an IOException here
        // rather than a later error from the stream.
        if (parent != null && !parent.exists() && !parent.mkdirs()) throw new IOException("cannot create " + parent);
        try (OutputStream out = new FileOutputStream(file)) {
            // The extension test ignores case, so "A.PNG" is saved as PNG; quality 100 only
            // matters for JPEG, since PNG ignores it.
            boolean png = file.getName().toLowerCase(Locale.ROOT).endsWith(".png");
            // A false return from compress becomes an IOException; try-with-resources closes the
            // stream either way.
            if (!bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out))
                throw new IOException("cannot encode " + file);
        }
    }

    public static void shareMsg(Activity activity, String title, String subject, String text, String filePath) {
        share(activity, "image/*", title, subject, text, filePath);
    }

    public static void shareVideo(Activity activity, String title, String subject, String text, String filePath) {
        share(activity, "video/*", title, subject, text, filePath);
    }

    /** Opens the system share sheet with the text and, if it exists, the file (through the app's FileProvider). */
    private static void share(Activity activity, String mime, String title, String subject, String text, String filePath) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        File file = TextUtils.isEmpty(filePath) ? null : new File(filePath);
        if (file != null && file.exists()) {
            Uri uri;
            try {
                // The authority must equal a provider declared as the package name plus
                // ".fileprovider"; getUriForFile throws IllegalArgumentException for files outside
                // its configured paths, and then a file URI is used.
                uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
            } catch (IllegalArgumentException e) {
                uri = Uri.fromFile(file);
            }
            intent.setType(mime);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // Read permission on the URI lets the receiving app open the shared content.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            // An empty path or a missing file falls back to a text-only share.
            intent.setType("text/plain");
        }
        if (!TextUtils.isEmpty(subject)) intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (!TextUtils.isEmpty(text)) intent.putExtra(Intent.EXTRA_TEXT, text);
        // title becomes the chooser's heading; the subject and text extras were added only when
        // not empty.
        activity.startActivity(Intent.createChooser(intent, title));
    }
}

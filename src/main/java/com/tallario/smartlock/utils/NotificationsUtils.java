/*
 * Checks whether the app may post notifications, and whether any of its notification channels is
 * switched off. From API 24 the check uses the platform call, from API 19 a reflective
 * AppOpsManager query, and below that it assumes yes. The show methods build non-cancelable
 * dialogs that lead to the app's settings screens. The last dialog shown is kept in the static
 * notificationDialog so closeEnableNotificationDialog can dismiss it later.
 * getNotificationChannals lists the app's own blocked channels.
 */
package com.tallario.smartlock.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.tallario.smartlock.App;
import com.tallario.smartlock.R;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class NotificationsUtils {
    public static AlertDialog notificationDialog;

    /**
     * 检测通知是否开启
     */
    public static boolean isNotificationEnabled(Context context) {
        boolean enable = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//API24 或更高
            NotificationManager manager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            enable = manager.areNotificationsEnabled();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // API 19 to 23 lack areNotificationsEnabled, so the hidden method checkOpNoThrow
                // and constant OP_POST_NOTIFICATION are looked up by name.
                AppOpsManager mAppOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                ApplicationInfo appInfo = context.getApplicationInfo();
                String pkg = context.getApplicationContext().getPackageName();
                int uid = appInfo.uid;

                Class appOpsClass = null;
                try {
                    appOpsClass = Class.forName(AppOpsManager.class.getName());
                    Method checkOpNoThrowMethod = appOpsClass.getMethod(CHECK_OP_NO_THROW, Integer.TYPE, Integer.TYPE, String.class);
                    Field opPostNotificationValue = appOpsClass.getDeclaredField(OP_POST_NOTIFICATION);

                    // The field is static, so the argument to get is ignored; the value is the op
                    // code checked for this app's uid and package.
                    int value = (Integer) opPostNotificationValue.get(Integer.class);
                    enable = ((Integer) checkOpNoThrowMethod.invoke(mAppOps, value, uid, pkg) == AppOpsManager.MODE_ALLOWED);

                } catch (ClassNotFoundException | NoSuchMethodException | NoSuchFieldException | InvocationTargetException | IllegalAccessException | RuntimeException ignored) {
                    // Any failure of the reflective lookup or call counts as enabled, as do
                    // versions below API 19.
                    enable = true;
                }
            } else {
                enable = true;
            }
        }
        return enable;
    }

    private static final String CHECK_OP_NO_THROW = "checkOpNoThrow";
    private static final String OP_POST_NOTIFICATION = "OP_POST_NOTIFICATION";

    /**
     * 检测 8.0 以上版本上所有通知渠道是否都开启
     */
    public static boolean isNotificationChannelEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//api 26 上某些渠道通知渠道开启，某些渠道不开启
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            boolean isOpen = true;
            List<NotificationChannel> channels = manager.getNotificationChannels();
            for (NotificationChannel channel : channels) {
                // Each channel set to IMPORTANCE_NONE clears the flag; an app with no channels
                // reports true.
                isOpen &= channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
            }
            return isOpen;
        } else {
            // Before API 26 there are no channels, so this always reports true.
            return true;
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void showEnableNotificationDialog(final Activity activity, DialogInterface.OnCancelListener listener) {
        // Overwrites notificationDialog, dropping any reference to an overlay dialog shown
        // earlier.
        notificationDialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.DeviceViewLanguage41)
                .setMessage(R.string.tv_tip_enable_notification)
                .setNegativeButton(R.string.ConfigViewLanguage12, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both buttons cancel rather than dismiss, so the OnCancelListener runs
                        // after either choice even though setCancelable(false) blocks the back key
                        // and outside touches.
                        dialog.cancel();
                    }
                })
                .setPositiveButton(R.string.ActionTitleSettings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        gotoNotificationSettings(activity);
                        dialog.cancel();
                    }
                })
                .setCancelable(false)
                .setOnCancelListener(listener)
                .show();
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void showOverlayPermissionDialog(final Activity activity) {
        // Shares notificationDialog with the notification prompt and sets no cancel listener.
        notificationDialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.tv_permission_requested)
                .setMessage(R.string.tv_permission_requested_info)
                .setNegativeButton(R.string.ConfigViewLanguage12, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setPositiveButton(R.string.ActionTitleSettings, new DialogInterface.OnClickListener() {
                    @TargetApi(Build.VERSION_CODES.M)
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the draw-over-other-apps permission screen for this package;
                        // request code 0 comes back through the activity's onActivityResult.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                        intent.setData(Uri.parse("package:" + activity.getPackageName()));
                        activity.startActivityForResult(intent, 0);
                        dialog.cancel();
                    }
                })
                .setCancelable(false)
                .show();
    }

    public static void closeEnableNotificationDialog() {
        // Dismisses only a showing dialog but clears the field in every case, so it may be called
        // when nothing is shown.
        if (notificationDialog != null && notificationDialog.isShowing()) {
            notificationDialog.dismiss();
        }
        notificationDialog = null;
    }

    @TargetApi(Build.VERSION_CODES.ECLAIR)
    public static void gotoNotificationSettings(Activity activity) {
        Intent localIntent = new Intent();
        localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The two branches cover every SDK level: 9 and up use the standard app-details screen, 8
        // and below the legacy InstalledAppDetails activity with the package passed as an extra.
        if (Build.VERSION.SDK_INT >= 9) {
            localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            localIntent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        } else if (Build.VERSION.SDK_INT <= 8) {
            localIntent.setAction(Intent.ACTION_VIEW);
            localIntent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            localIntent.putExtra("com.android.settings.ApplicationPkgName", activity.getPackageName());
        }
        activity.startActivity(localIntent);
    }

    public static List<NotificationChannel> getNotificationChannals() {
        // Uses the application instance, so no context parameter is needed.
        NotificationManager manager = (NotificationManager) App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        String packageName = App.getInstance().getPackageName();
        List<NotificationChannel> channelList = new ArrayList<NotificationChannel>();
        if (manager != null) {
            List<NotificationChannel> channels = manager.getNotificationChannels();
            if (channels != null) {
                for (NotificationChannel channel : channels) {
                    // Only channels whose id is the package name or the package name plus _call
                    // are checked, e.g. package p gives p and p_call. Each is listed only when
                    // blocked, and the list is empty if the manager is null or none match.
                    if (packageName.equals(channel.getId())&&channel.getImportance()== NotificationManager.IMPORTANCE_NONE) {
                        channelList.add(channel);
                    }
                    if ((packageName+"_call").equals(channel.getId())&&channel.getImportance()== NotificationManager.IMPORTANCE_NONE) {
                        channelList.add(channel);
                    }
                }
            }
        }
        return channelList;
    }
}

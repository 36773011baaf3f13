/*
 * Static helpers that a screen runs before it uses location, plus the welcome and terms dialog.
 * checkPermissionAndLocation combines the fine-location grant with isLocationEnabled.
 * checkLocationPermission also asks for the grant, and showLocationDialog sends the user to system
 * settings when location is off. showServiceAndPolicyDialog reports the chosen button through
 * DialogCallback. getSpannableStringBuilder and getClickTxt turn ￥-delimited phrases in the
 * dialog's text into tappable links that open WebActivity.
 */
package com.tallario.smartlock.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.tallario.smartlock.R;
import com.tallario.smartlock.view.FeedBackActivity;
import com.tallario.smartlock.view.WebActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PermissionUtils {
    private static String TAG = "PermissionUtils>>";


    /**
     * 检查定位权限和定位开启
     */
    public static boolean checkPermissionAndLocation(Context context) {

        // Returns false as soon as fine location is missing, so the location settings are read
        // only when the permission is held.
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        } else {
            return isLocationEnabled(context);
        }
    }

    /**
     * Returns true only if fine location is already granted. Otherwise it starts the system
     * request with request code 0 and returns false, so the caller learns the answer later in the
     * activity's onRequestPermissionsResult and must check again there.
     */
    public static boolean checkLocationPermission(Activity activity) {

        List<String> arrayList = new ArrayList<>();

        boolean isGrantedFineLocation;
        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            arrayList.add(Manifest.permission.ACCESS_FINE_LOCATION);//添加到需要询问权限的集合
            isGrantedFineLocation = false;
        } else {
            isGrantedFineLocation = true;
        }

        if (!isGrantedFineLocation) {
            ActivityCompat.requestPermissions(activity,
                    arrayList.toArray(new String[arrayList.size()]),     //转换成数组
                    0);
        }
        return isGrantedFineLocation;
    }

    /**
     * The dialog is not cancelable, so Back and outside taps do nothing and the user must pick one
     * of the two buttons.
     */
    public static void showLocationDialog(Context context) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.tv_tip_unopened_location)
                .setMessage(String
                        .format(context.getString(R.string.tv_tip_open_location_service), context.getString(R.string.ActionTitleSettings)))
                .setNegativeButton(R.string.ConfigViewLanguage12, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setPositiveButton(R.string.ActionTitleSettings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent locationIntent = new Intent();
                        // NEW_TASK lets a non-activity context, such as the application, start the
                        // settings screen.
                        locationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            locationIntent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            context.startActivity(locationIntent);
                        } catch (Exception e) {
                            LogUtils.e(TAG, "gotoLocationSettings: ");
                            // If no activity handles the location-settings action, startActivity
                            // throws and the same intent is retried with the general settings
                            // action.
                            locationIntent.setAction(Settings.ACTION_SETTINGS);
                            context.startActivity(locationIntent);
                        }
                        dialog.cancel();
                    }
                })
                .setCancelable(false).show();
    }

    /**
     * 检测定位是否开启
     */
    public static boolean isLocationEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= 19) {      //分版本，19是android4.4(kitkat)
            int locationMode = 0;
            try {
                //获取系统的定位模式
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);

            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                // A missing setting counts as location off.
                return false;
            }
            LocationManager locationManager = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
            boolean isEnabled = true;
            //android P 及以上还需判断 LocationManager 是否开启定位
            if (locationManager != null && Build.VERSION.SDK_INT >= 28) {
                isEnabled = locationManager.isLocationEnabled();
            }
            // LOCATION_MODE 0 is off and 1 is sensors only, so only the battery-saving and
            // high-accuracy modes pass. On API 28 and above the LocationManager switch must also
            // be on.
            return locationMode > 1 && isEnabled;      //定位模式需大于1
        }
        // Before API 19 there is no location mode, so any non-empty list of allowed providers
        // counts as enabled.
        return !TextUtils.isEmpty(Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.LOCATION_PROVIDERS_ALLOWED));
    }

    /**
     * Tells the caller which button was pressed in showServiceAndPolicyDialog; the dialog is
     * already dismissed when either method runs.
     */
    public interface DialogCallback {
        void onConfirm();

        void onCancel();
    }

    /**
     * 显示用户协议和隐私条款弹出窗
     */
    public static void showServiceAndPolicyDialog(final Context context, final DialogCallback callback) {
        final AlertDialog alertDialog = new AlertDialog.Builder(context, R.style.StyleDimDialog).create();
        View root = LayoutInflater.from(context).inflate(R.layout.dialog_service_and_policy, null);
        TextView tvTitle = root.findViewById(R.id.tv_title);
        TextView tvContent = root.findViewById(R.id.tv_content);
        TextView tvContent2 = root.findViewById(R.id.tv_content2);
        Button btnCancel = root.findViewById(R.id.btn_cancel);
        Button btnConfirm = root.findViewById(R.id.btn_confirm);

        //欢迎,标题
        String title = String.format(context.getString(R.string.tv_welcome), context.getString(R.string.app_name));
        tvTitle.setText(title);
        //资源
        String content = String.format(context.getString(R.string.tv_policy_service), context.getString(R.string.app_name), context.getString(R.string.app_name));
        // Links are made only when this text carries at least two ￥-wrapped phrases;
        // getSpannableStringBuilder turns them into links.
        String signatureString = String.format(context.getString(R.string.tv_policy_service2), context.getString(R.string.FriendManagerViewLanguage16));
        tvContent.setText(content);
        tvContent2.setText(getSpannableStringBuilder(signatureString, context));
        // An alpha of 00 makes the tap highlight transparent, so pressing a link paints no colored
        // block.
        tvContent2.setHighlightColor(Color.parseColor("#00FFFFFF"));
        // LinkMovementMethod delivers taps to the ClickableSpans; without it the links are drawn
        // but do not respond.
        tvContent2.setMovementMethod(LinkMovementMethod.getInstance());

        //取消按钮
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                if (callback != null) {
                    callback.onCancel();
                }
            }
        });
        //确认按钮
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                if (callback != null) {
                    callback.onConfirm();
                }
            }
        });
        // show runs before setContentView because AlertDialog installs its own layout when first
        // shown, which would replace a view set earlier. The dialog is not cancelable, so only the
        // two buttons close it.
        alertDialog.show();
        alertDialog.setCancelable(false);
        alertDialog.setContentView(root);
    }

    /**
     * 建立超链接
     */
    public static SpannableStringBuilder getSpannableStringBuilder(String value, final Context context) {
        // Collects the wrapped phrases first, then strips every ￥, so span offsets are measured on
        // the displayed text. Example: "Read ￥Terms￥ and ￥Privacy￥" gives the phrases Terms and
        // Privacy and the text "Read Terms and Privacy". Terms is then linked over 5..10 and
        // Privacy over 15..22.
        final List<String> spansurl = getClickTxt(value);
        value = value.replaceAll("￥", "");
        final SpannableStringBuilder contentstr = new SpannableStringBuilder(value);
        // With fewer than two phrases no link is made and the stripped text is returned. Phrases
        // after the second are stripped but never linked.
        if (spansurl.size() < 2) {
            return contentstr;
        }
        int index = 0;
        // Links every occurrence of the first phrase in the text, not only the wrapped one. index
        // moves past each match so the search always goes forward, and it ends when indexOf
        // returns -1.
        while (index > -1) {
            index = value.indexOf(spansurl.get(0), index);
            if (index > -1) {
                final int position = index;
                index = index + spansurl.get(0).length();
                // The first phrase opens WebActivity titled by LoginViewLanguage15_2; the "title"
                // extra is the int resource id, not resolved text.
                contentstr.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        Intent intent = new Intent(context, WebActivity.class);
                        intent.putExtra("webUrl", "http://www.lockvendor.example/list-62.html");
                        intent.putExtra("title", R.string.LoginViewLanguage15_2);
                        intent.putExtra("type", FeedBackActivity.TYPE_FEEDBACK_OTHER);
                        context.startActivity(intent);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        // Draws the link in the theme color with an underline instead of the
                        // default link style.
                        ds.setColor(context.getResources().getColor(R.color.ColorTheme));
                        ds.setUnderlineText(true);
                    }
                }, position, index, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }

        // The same scan for the second phrase, whose link opens the other page, titled by
        // LoginViewLanguage15_1.
        index = 0;
        while (index > -1) {
            index = value.indexOf(spansurl.get(1), index);
            if (index > -1) {
                final int position = index;
                index = index + spansurl.get(1).length();
                contentstr.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        Intent intent = new Intent(context, WebActivity.class);
                        intent.putExtra("webUrl", "http://www.lockvendor.example/list-61.html");
                        intent.putExtra("title", R.string.LoginViewLanguage15_1);
                        intent.putExtra("type", FeedBackActivity.TYPE_FEEDBACK_OTHER);
                        context.startActivity(intent);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setColor(context.getResources().getColor(R.color.ColorTheme));
                        ds.setUnderlineText(true);
                    }
                }, position, index, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }
        return contentstr;
    }

    /**
     * 获取包在￥指定符号中的目标字符串
     */
    private static List<String> getClickTxt(String value) {
        //提取字符串中指定字符内的字符串
        Pattern pattern = Pattern.compile("￥(.*?)￥");
        // The reluctant group pairs delimiters in order, so "￥a￥ b ￥c￥" gives [a, c]. An unpaired
        // trailing ￥ is ignored, and the list is empty when there is no pair.
        Matcher matcher = pattern.matcher(value);
        List<String> lst = new ArrayList<String>();
        while (matcher.find()) {
            lst.add(matcher.group(1));
        }
        return lst;
    }


}

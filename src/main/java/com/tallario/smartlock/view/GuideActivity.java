/*
 * Shows a splash page with a cached guide image and a countdown, then sends the user to
 * MainActivity when a local HTTP token exists, or to LoginActivity when it does not. onCreate can
 * finish early or skip the page entirely. initData decodes the guide list from preferences. The
 * main-looper handler ticks the countdown once per second until it navigates. Tapping the image
 * opens its URL in an external viewer and sets isAdClick, so that onStart posts a short delayed
 * GOTOLOGIN when the user returns. goToLoginActivity clears both message kinds before it navigates
 * and finishes.
 */
package com.tallario.smartlock.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renvovio.libpush.api.SSLPushService;
import com.tallario.libpush.PushManager;
import com.tallario.smartlock.App;
import com.tallario.smartlock.MainActivity;
import com.tallario.smartlock.R;
import com.tallario.smartlock.api.WXDoorbellAPI;
import com.tallario.smartlock.model.GuideVo;
import com.tallario.smartlock.utils.Utils;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Locale;

public class GuideActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "GuideActivity >>";
    /**
     * Seconds left on the countdown, lowered by one for each COUNTDOWN message. Starting at 2, the
     * label reads "… 2", then "… 1" after one second, then "… 0", and navigation happens after two
     * seconds.
     */
    private int countDownTime = 2;
    private TextView tvCountdown;
    private ImageView ivAd;
    /**
     * Set once the guide image is tapped. From then on, onStart skips the countdown and schedules
     * GOTOLOGIN instead.
     */
    private boolean isAdClick = false;
    private SharedPreferences preferences;
    /**
     * Guide entries parsed from the "business" preference. Only the first entry's image and URL
     * are used, and the list stays null when the data is empty or fails to parse.
     */
    private List<GuideVo> vos;
    private final int COUNTDOWN = 1;
    private final int GOTOLOGIN = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A launch flagged BROUGHT_TO_FRONT only brings an existing task forward, so the splash
        // finishes without showing anything.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }
        // When PushManager reports a notification click, the splash finishes here and does not
        // navigate on its own.
        if (PushManager.checkNotificationClick(this)) {
            finish();
            return;
        }

        // The flag defaults to true. When it is off, guide info is still requested, but the page
        // goes straight on without inflating any layout.
        if (!App.getInstance().getBoolean("has_ad_page", true)) {
            refreshAdData();
            goToLoginActivity();
            return;
        }

        // The window setup must run before setContentView, because the pre-Lollipop Huawei branch
        // calls requestWindowFeature, which is only allowed before content is set.
        setImmersiveStatusBar(this);
        if (Utils.isRunningTv(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP &&
                Build.MANUFACTURER.toUpperCase().equals("HUAWEI")) {
            setContentView(R.layout.activity_guide_for_huawei);
        } else {
            setContentView(R.layout.activity_guide);
        }

        initView();
        initData();
    }

    private void initData() {
        refreshAdData();
        preferences = getSharedPreferences("PageDataConfig", Context.MODE_PRIVATE);
        // The stored value is Base64-decoded before use. A missing key gives an empty string,
        // which goes straight to navigation.
        String data = Utils.decodeBase64(preferences.getString("business", ""));
        if (TextUtils.isEmpty(data)) {
            goToLoginActivity();
        } else {
            Gson gson = new Gson();
            Type type = new TypeToken<List<GuideVo>>() {
            }.getType();
            // A parse failure is treated the same as having no guide data.
            try {
                vos = gson.fromJson(data, type);
            } catch (Exception e) {
                vos = null;
            }
            // The image loads only when the first entry has a non-empty guide page. Otherwise the
            // countdown is skipped and navigation happens now.
            if (vos != null && !vos.isEmpty()
                    && !TextUtils.isEmpty(vos.get(0).getGuidePage())) {
                Glide.with(this).load(vos.get(0).getGuidePage()).into(ivAd);
            } else {
                goToLoginActivity();
            }
        }
    }

    private void refreshAdData() {
        String uid = App.getInstance().getString("last_config_uid", "");
        // Guide info is fetched only when both a local token (element 0) and the last configured
        // uid are present.
        if (!TextUtils.isEmpty(App.getLocalHttpTokenAndKey()[0])
                && !TextUtils.isEmpty(uid)) {
            WXDoorbellAPI.getAPIInstance().getGuideInfo(uid, false);
        }
    }

    private void initView() {
        tvCountdown = findViewById(R.id.tv_countdown);
        ivAd = findViewById(R.id.iv_ad);
        // The label is the localized prefix plus the remaining seconds, matching the text the
        // handler writes on each tick.
        String cd = getString(R.string.ConfigViewLanguage34) + " " + countDownTime;
        tvCountdown.setText(cd);
        tvCountdown.setOnClickListener(this);
        ivAd.setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The countdown is posted in onStart, so it resumes from the current countDownTime after
        // onPause has removed the pending tick.
        if (!isAdClick) {
            handler.sendEmptyMessageDelayed(COUNTDOWN, 1000);
        } else {
            handler.sendEmptyMessageDelayed(GOTOLOGIN, 300);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (handler != null) {
            // Only the tick is removed here. A GOTOLOGIN that is already queued still fires.
            handler.removeMessages(COUNTDOWN);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            handler.removeMessages(COUNTDOWN);
            handler.removeMessages(GOTOLOGIN);
        }
    }

    /**
     * Bound to the main looper, so handleMessage runs on the UI thread and can update tvCountdown
     * directly.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case COUNTDOWN:
                    countDownTime--;
                    String cd = getString(R.string.ConfigViewLanguage34) + " " + countDownTime;
                    tvCountdown.setText(cd);
                    // At zero or below it navigates; otherwise it re-posts itself one second
                    // later.
                    if (countDownTime <= 0) {
                        goToLoginActivity();
                    } else {
                        sendEmptyMessageDelayed(COUNTDOWN, 1000);
                    }
                    break;
                case GOTOLOGIN:
                    goToLoginActivity();
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_ad:
                isAdClick = true;
                goToWebView();
                break;
            case R.id.tv_countdown:
                goToLoginActivity();
                break;
        }
    }

    private void goToWebView() {
        // With no usable URL the tap does nothing, and the countdown keeps running.
        if (vos == null || vos.isEmpty()
                || TextUtils.isEmpty(vos.get(0).getGuideUrl())) {
            return;
        }

        // The countdown is stopped before the external viewer opens. If no activity can handle the
        // intent, the catch navigates onward instead.
        handler.removeMessages(COUNTDOWN);
        try {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            //创建Uri
            Uri content_url = Uri.parse(vos.get(0).getGuideUrl());
            //设置intent的数据
            intent.setData(content_url);
            startActivity(intent);
        } catch (Exception e) {
            goToLoginActivity();
        }
    }

    private void goToLoginActivity() {
        // Dropping any pending tick or queued navigation prevents a second navigation after this one.
        handler.removeMessages(COUNTDOWN);
        handler.removeMessages(GOTOLOGIN);

        // Element 0 of the local token pair decides the target screen: non-empty goes to
        // MainActivity, empty goes to LoginActivity. Both paths finish the splash.
        if (!TextUtils.isEmpty(App.getLocalHttpTokenAndKey()[0])) {
            LoginActivity.getLoginResponseVo();
            startActivity(new Intent(this, MainActivity.class));

            SharedPreferences sp = getSharedPreferences("config", Context.MODE_PRIVATE);
            String language = sp.getString("local_language", "");
            Locale locale = Locale.getDefault();
            // Builds a tag such as "en-US" from the default locale. When it differs from the
            // stored one, the tag is saved and push is re-bound, but only if the push service
            // already has a token.
            String newLocal = (locale.getLanguage() + "-" + locale.getCountry());
            if (!newLocal.equals(language)) {
                SharedPreferences.Editor edit = sp.edit();
                edit.putString("local_language", newLocal);
                edit.apply();

                if (!TextUtils.isEmpty(SSLPushService.getToken())) {
                    App.getInstance().bindPush(true);
                }
            }
            finish();
        } else {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }
    }

    /**
     * Applies one of three window styles by API level and manufacturer; below KitKat it changes
     * nothing. On Lollipop and later, navigation becomes translucent and the status bar
     * transparent. On pre-Lollipop Huawei the title is dropped and the window goes fullscreen. On
     * plain KitKat the status bar becomes translucent. The Huawei branch calls
     * requestWindowFeature, so this must run before setContentView.
     */
    public static void setImmersiveStatusBar(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {// 5.0及以上
                Window window = activity.getWindow();
                WindowManager.LayoutParams localLayoutParams = window.getAttributes();
                localLayoutParams.flags = (WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION | localLayoutParams.flags);
                window.setAttributes(localLayoutParams);
                activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
            } else if (Build.MANUFACTURER.toUpperCase().equals("HUAWEI")) { //华为手机
                activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {    //4.4到5.0
                Window window = activity.getWindow();
                WindowManager.LayoutParams localLayoutParams = window.getAttributes();
                localLayoutParams.flags = (WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | localLayoutParams.flags);
                window.setAttributes(localLayoutParams);
            }
        }
    }
}

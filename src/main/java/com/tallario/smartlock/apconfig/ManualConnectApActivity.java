/*
 * Waits for the user to join the device hotspot through the system Wi-Fi settings, then opens
 * ConfigWiFiActivity and finishes with RESULT_OK. The connectivity receiver stays registered for
 * the whole life of the screen but acts only while resumed. Both the receiver and onResume post
 * TAG_DELAY_CHECK_AP to handler, and the handler's checkAP tests the current Wi-Fi name against
 * AP_HEAD.
 */
package com.tallario.smartlock.apconfig;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tallario.smartlock.R;
import com.tallario.smartlock.utils.LogUtils;
import com.zackratos.ultimatebarx.ultimatebarx.UltimateBarX;
import com.zackratos.ultimatebarx.ultimatebarx.bean.BarConfig;

public class ManualConnectApActivity extends BaseActivity implements View.OnClickListener {
    private boolean isDestroy = false;
    private TextView tvTitle;
    private Button btnSetting;
    private boolean isResume = false;
    private String TAG = "ManualConnectApActivity>>";
    public final int TAG_DELAY_CHECK_AP = 1;
    /**
     * A Handler built without a Looper binds to the thread that creates the activity, the main
     * thread, so checkAP runs there.
     */
    public Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case TAG_DELAY_CHECK_AP:
                    checkAP();
                    break;
            }
            return false;
        }
    });

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                String curWifi = WiFiAdmin.currentWifi(ManualConnectApActivity.this);
                // 页面不在前台时不自动检查
                if (!isResume) {
                    return;
                }
                // Removing the pending check before posting a new one debounces bursts: broadcasts
                // at 0 s and 0.5 s give a single check at 1.5 s.
                if (curWifi.contains(AP_HEAD)) {
                    handler.removeMessages(TAG_DELAY_CHECK_AP);
                    handler.sendEmptyMessageDelayed(TAG_DELAY_CHECK_AP, 1 * 1000);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual_connect_ap);

        UltimateBarX.with(this)
                .config(BarConfig.Companion.newInstance()
                        .color(Color.WHITE))
                .light(true)
                .applyStatusBar();
        isDestroy = false;
        // Registered once here and unregistered in onDestroy, so broadcasts arrive even while
        // paused and are filtered out by isResume.
        registerReceiver(receiver, getFilter());
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeMessages(TAG_DELAY_CHECK_AP);
        // The isDestroy flag keeps the receiver from being unregistered a second time.
        if (!isDestroy) {
            unregisterReceiver(receiver);
        }
        isDestroy = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResume = true;
        // Checks at once on every return, e.g. when coming back from settings already connected to
        // the hotspot.
        handler.sendEmptyMessage(TAG_DELAY_CHECK_AP);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isResume = false;
        // Drops a pending check so that the screen does not finish while it is in the background.
        handler.removeMessages(TAG_DELAY_CHECK_AP);
    }


    private void initView() {
        tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(R.string.ConfigViewLanguage3);
        tvTitle.setMaxEms(15);
        btnSetting = findViewById(R.id.btn_setting);
        btnSetting.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_setting) {
            goToWifiSetting();
        }
    }

    private void checkAP() {
        String wifi = WiFiAdmin.currentWifi(this);
        LogUtils.d(TAG, "checkAP: " + wifi);
        // Otherwise nothing happens, and the screen keeps waiting for the next broadcast or
        // resume.
        if (wifi.contains(AP_HEAD)) {
            startActivity(new Intent(this, ConfigWiFiActivity.class));
            setResult(RESULT_OK);
            finish();
        }
    }

    private IntentFilter getFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        return filter;
    }
}

/*
 * First screen of the access-point configuration flow: the Next button runs permission,
 * location-service and Wi-Fi checks before opening the next step. Above Android 9 it goes straight
 * to ConfigWiFiActivity; otherwise it shows a cancellable wait dialog and polls scan results
 * through the handler, opening ApListActivity when getScanResultsWithHead("DingDing") returns any
 * and ManualConnectApActivity after maxSearchTimes empty scans. The inherited isCancelDialog flag
 * stops the polling once the dialog is cancelled. A RESULT_OK from any launched step is passed
 * back to this screen's caller and the screen closes.
 */
package com.tallario.smartlock.apconfig;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.tallario.smartlock.App;
import com.tallario.smartlock.R;
import com.tallario.smartlock.utils.PermissionUtils;
import com.tallario.smartlock.widget.LollipopFixedWebView;
import com.zackratos.ultimatebarx.ultimatebarx.UltimateBarX;
import com.zackratos.ultimatebarx.ultimatebarx.bean.BarConfig;

import java.util.ArrayList;

public class WiFiConfigFirstActivity extends BaseActivity implements View.OnClickListener {
    private Button btnBack;
    private Button btnNext;
    /**
     * Used for both launches; onActivityResult forwards results without checking it.
     */
    private final int REQUEST_CODE_AP_LIST = 1;
    private String TAG = "WiFiConfigFirstActivity>>";
    /**
     * Limits the permission explanation dialog to once per activity instance; later taps go
     * straight to handlerNext.
     */
    private boolean hasShowTipDialog = false;
    //延时扫描网络
    private final int TAG_DELAY_SCAN_APS = 1;
    //搜索次数
    private int searchTimes = 0;
    /**
     * The first scan runs 2000 ms after Next and retries come every 1000 ms, so the manual screen
     * opens after 20 empty scans, about 21 s.
     */
    private final int maxSearchTimes = 20;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout chosen depends on LollipopFixedWebView.needUseLollipopFixedWebView.
        if (LollipopFixedWebView.needUseLollipopFixedWebView()) {
            setContentView(R.layout.activity_wi_fi_config_first);
        } else {
            setContentView(R.layout.activity_wi_fi_config_first2);
        }
        UltimateBarX.with(this)
                .config(BarConfig.Companion.newInstance().color(Color.WHITE))
                .light(true).applyStatusBar();

        // initView must come before initEvent, which attaches listeners to the buttons initView
        // finds.
        initView();
        initEvent();
    }


    public void initView() {
        TextView tvTitle = findViewById(R.id.tv_title);
        btnNext = findViewById(R.id.btn_next);
        btnBack = findViewById(R.id.btn_back);
        tvTitle.setText(R.string.ConfigViewLanguage3);
        tvTitle.setMaxEms(15);
    }

    private void initEvent() {
        btnBack.setOnClickListener(this);
        btnNext.setOnClickListener(this);
    }

    private void scanNearByAp() {
        Intent intent = new Intent();
        WiFiAdmin wiFiAdmin = WiFiAdmin.getWiFiAdmin();
        // A null or empty list counts as one failed attempt.
        ArrayList<ScanResult> list = wiFiAdmin.getScanResultsWithHead("DingDing");
        if (list == null || list.size() == 0) {
            searchTimes++;
            if (searchTimes < maxSearchTimes) {
                // Returns without resetting the counter, so the count carries on across the
                // delayed retries.
                handler.sendEmptyMessageDelayed(TAG_DELAY_SCAN_APS, 1000);
                return;
            } else {
                intent.setClass(WiFiConfigFirstActivity.this, ManualConnectApActivity.class);
            }
        } else {
            intent.setClass(this, ApListActivity.class);
        }
        // Reset so the next Next tap starts counting from zero.
        searchTimes = 0;
        cancelTimeout();
        // If the wait dialog was cancelled meanwhile, no screen is opened.
        if (!isCancelDialog) {
            startActivityForResult(intent, REQUEST_CODE_AP_LIST);
            handler.removeMessages(TAG_DELAY_SCAN_APS);
        }

    }

    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case TAG_DELAY_SCAN_APS:
                    // A cancelled dialog ends the loop: no scan runs and nothing is rescheduled.
                    if (isCancelDialog) {
                        return false;
                    }
                    scanNearByAp();
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_back) {
            finish();
        } else if (id == R.id.btn_next) {
            // Cleared so polling works again after an earlier cancel.
            isCancelDialog = false;
            checkPhoneStatus();
        }
    }

    private void checkPhoneStatus() {
        // The dialog only explains; handlerNext still returns early if location permission is
        // missing.
        if (!PermissionUtils.checkPermissionAndLocation(WiFiConfigFirstActivity.this) && !hasShowTipDialog) {
            hasShowTipDialog = true;
            new AlertDialog.Builder(WiFiConfigFirstActivity.this)
                    .setTitle(R.string.AndroidLanguage1)
                    .setMessage(String.format(getString(R.string.AndroidLanguage2), getString(R.string.app_name)))
                    .setPositiveButton(R.string.ConfigViewLanguage1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            handlerNext();
                        }
                    }).setCancelable(false)
                    .show();
        } else {
            handlerNext();
        }

    }

    private void handlerNext() {
        if (!PermissionUtils.checkLocationPermission(this)) {
            return;
        }
        //检查位置服务是否开启
        if (!PermissionUtils.isLocationEnabled(getApplicationContext())) {
            PermissionUtils.showLocationDialog(this);
            return;
        }
        if (!WiFiAdmin.isWiFiEnabled(WiFiConfigFirstActivity.this)) {
            App.showToast(getString(R.string.tv_tip_open_wifi));
            return;
        }

        // On Android 10 and later the scan loop is skipped entirely.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            startActivityForResult(new Intent(WiFiConfigFirstActivity.this, com.tallario.smartlock.apconfig.ConfigWiFiActivity.class), REQUEST_CODE_AP_LIST);
        } else {
            showWaitDialogCouldCancel(getString(R.string.tv_tip_searching), false);
            // First scan after 2000 ms; scanNearByAp schedules later retries at 1000 ms.
            handler.sendEmptyMessageDelayed(TAG_DELAY_SCAN_APS, 2000);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any RESULT_OK is forwarded whatever the request code, closing this screen so the caller
        // receives the data.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Drops pending scan messages so scanNearByAp cannot run after the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Checked after every permission result regardless of request code; a toast appears while
        // fine location is still denied.
        if (ContextCompat.checkSelfPermission(WiFiConfigFirstActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            App.showToast(getString(R.string.tv_no_permission));
        }
    }
}

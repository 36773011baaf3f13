/*
 * Entry screen of BLE setup. Pressing Next checks permissions and location, shows a cancellable
 * searching dialog, arms a 20-second timeout, and starts BleScanService. The registered receiver
 * then reacts to scan broadcasts: the first device-found broadcast opens BleNearbyActivity for a
 * result, while a scan-stop broadcast or the timeout shows a no-device tip instead. The flags
 * isScaned and isCancel are shared by the receiver, the handler and the dialog hook, and
 * handlerNext resets both before each search. An OK result from BleNearbyActivity is forwarded to
 * this activity's caller, which then finishes.
 */
package com.tallario.smartlock.bleconfig;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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

public class BleConfigFirstActivity extends BaseActivity implements View.OnClickListener {

    private final int REQUEST_CODE_BLE_LIST = 1;

    private Button btnNext;
    private Button btnBack;

    /**
     * Set in onDestroy. It ensures the receiver is unregistered once and makes the handler ignore
     * timeouts that arrive afterwards.
     */
    private boolean isDestroy = false;
    /**
     * Becomes true once a device broadcast has been handled. After that the receiver ignores all
     * broadcasts until the next search.
     */
    private boolean isScaned = false;
    /**
     * Becomes true when the searching dialog is cancelled, which suppresses both the no-device tip
     * and the device-list launch.
     */
    private boolean isCancel = false;

    /**
     * Limits the permission explanation dialog to once per activity instance.
     */
    private boolean hasShowTipDialog = false;

    private BroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (LollipopFixedWebView.needUseLollipopFixedWebView()) {
            setContentView(R.layout.activity_ble_config_first);
        } else {
            setContentView(R.layout.activity_ble_config_first2);
        }

        UltimateBarX.with(this)
                .config(BarConfig.Companion.newInstance().color(Color.WHITE))
                .light(true)
                .applyStatusBar();

        // receiver is already non-null here because the instance initializer block below runs
        // during construction, before onCreate. It stays registered until onDestroy, including
        // while BleNearbyActivity is on top.
        registerReceiver(receiver, getFilter());
        initView();
        initEvent();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!isDestroy) {
            unregisterReceiver(receiver);
        }
        isDestroy = true;
    }

    public void initView(){
        TextView tv_title;
        tv_title = findViewById(R.id.tv_title);
        btnNext = findViewById(R.id.btn_next);
        btnBack = findViewById(R.id.btn_back);
        tv_title.setText(R.string.ConfigViewLanguage3);
    }

    private void initEvent() {
        btnBack.setOnClickListener(this);
        btnNext.setOnClickListener(this);
    }

    // 定义 Handler 对象
    private final int TAG_TIME_OUT = -1;
    /**
     * Bound to the main looper, so the timeout handling runs on the UI thread alongside the
     * receiver and dialog callbacks.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isDestroy) return;
            switch (msg.what) {
                case TAG_TIME_OUT:
                    handlerNoBleDeviceScaned();
                    break;
            }
        }
    };

    /**
     * Reached both from the 20-second timeout and from a scan-stop broadcast. Removing the pending
     * timeout keeps a scan-stop from being followed by a second tip.
     */
    private void handlerNoBleDeviceScaned() {
        if (isCancel) return;
        handler.removeMessages(TAG_TIME_OUT);
        cancelTimeout();
        showTextViewDialog(getString(R.string.tv_tip_undiscovered_ble_device));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_next:
                checkPhoneStatus();
                break;
        }

    }

    private void checkPhoneStatus() {
        // The first tap without permission or location shows the explanation, and its button
        // continues to handlerNext. Later taps skip it. setCancelable(false) means only that
        // button closes it.
        if (!PermissionUtils.checkPermissionAndLocation(BleConfigFirstActivity.this)&&!hasShowTipDialog){
            hasShowTipDialog = true;
            new AlertDialog.Builder(BleConfigFirstActivity.this)
                .setTitle(R.string.tv_scan_prompt)
                .setMessage(String.format(getString(R.string.AndroidLanguage6), getString(R.string.app_name)))
                .setPositiveButton(R.string.ConfigViewLanguage1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        handlerNext();
                    }
                })
                .setCancelable(false).show();
        } else {
            handlerNext();
        }
    }

    private void handlerNext() {
        // Returns silently when location permission is missing. onRequestPermissionsResult only
        // shows a toast, so the user must tap Next again to search.
        if (!PermissionUtils.checkLocationPermission(this)) return;
        if (!PermissionUtils.isLocationEnabled(getApplicationContext())){
            PermissionUtils.showLocationDialog(this);
            return;
        }
        // Both flags are reset so that a cancel or result from an earlier search does not block
        // this one. This matters because cancelTimeout on the searching dialog also sets isCancel
        // through doOnDialogCancel.
        isCancel = false;
        isScaned = false;
        showWaitDialog2(getString(R.string.tv_tip_searching));
        // Timeout of 20 × 1000 = 20000 ms. It is removed when a device is found, when the scan
        // stops, or when the user cancels.
        handler.sendEmptyMessageDelayed(TAG_TIME_OUT, 20 * 1000);
        Intent i = new Intent(BleConfigFirstActivity.this, BleScanService.class);
        i.putExtra("EXTRA_COMMAND", 0);
        startService(i);
    }

    @Override
    public void doOnDialogCancel() {
        super.doOnDialogCancel();
        // Marks the search as abandoned and drops the pending timeout, so no late tip or device
        // list appears.
        isCancel = true;
        handler.removeMessages(TAG_TIME_OUT);
    }

    /**
     * 构建广播过滤器
     */
    private IntentFilter getFilter() {
        IntentFilter filter = new IntentFilter();
        //扫描到蓝牙设备的广播
        filter.addAction("com.tallario.smartlock.bleconfig.ACTION_ON_LE_SCANED");
        //扫描停止
        filter.addAction("com.tallario.smartlock.bleconfig.ACTION_ON_SCAN_STOP");
        return filter;
    }

    {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, final Intent intent) {
                // Locks on the class object so that concurrent calls handle one broadcast at a
                // time.
                synchronized (BleConfigFirstActivity.class) {
                    String action = intent.getAction();
                    // The isScaned check lets only the first device broadcast open the list. A
                    // scan-stop arriving after a device was found is ignored.
                    if (null == action || isScaned) return;
                    switch (action) {
                        case "com.tallario.smartlock.bleconfig.ACTION_ON_LE_SCANED"://搜索到蓝牙设备
                            handlerDeviceScaned(intent);
                            break;
                        case "com.tallario.smartlock.bleconfig.ACTION_ON_SCAN_STOP"://扫描停止
                            handlerNoBleDeviceScaned();
                            break;
                    }
                }
            }
        };
    }

    private void handlerDeviceScaned(Intent intent) {
        if (isCancel) return;
        isScaned = true;
        handler.removeMessages(TAG_TIME_OUT);
        // The searching dialog is closed before the device list opens on top of this activity.
        cancelTimeout();
        Intent i = new Intent(BleConfigFirstActivity.this, BleNearbyActivity.class);
        startActivityForResult(i, REQUEST_CODE_BLE_LIST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any request code is accepted. Only RESULT_OK passes its data back to this activity's
        // caller and finishes; other results leave this screen open for another try.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only reports a still-missing fine-location permission. The search is not restarted here.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            App.showToast(getString(R.string.tv_no_permission));
        }
    }

}

/*
 * Shows a lock device's firmware versions and runs a firmware update through the shared client
 * held by SettingActivity. On start it reads the device from the intent, sends command 110, and
 * waits up to 15 seconds for a 111 reply that carries both version strings. If the newest version
 * is higher, it fetches release notes from the web API and shows the confirm button. Confirming
 * sends command 112, after which 113 replies report progress until 100 (done) or 255 (failed). A
 * main-thread handler times out the version request and auto-dismisses tip dialogs, and
 * isMyCloseClient separates closes made here from other disconnects.
 */
package com.tallario.smartlock.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.tallario.smartlock.App;
import com.tallario.smartlock.R;
import com.tallario.smartlock.api.AvClient;
import com.tallario.smartlock.api.WXDoorbellAPI;
import com.tallario.smartlock.model.MainDeviceInfo;
import com.tallario.smartlock.widget.LoadingView;
import com.trello.rxlifecycle3.android.ActivityEvent;
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity;
import com.zackratos.ultimatebarx.ultimatebarx.UltimateBarX;
import com.zackratos.ultimatebarx.ultimatebarx.bean.BarConfig;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateActivity extends RxAppCompatActivity implements View.OnClickListener{
    private Button btnBack;
    private Button btnConfirm;
    private ScrollView slUpdateInfo;
    private TextView tvTitle;
    private LoadingView loading;
    private TextView tvName;
    private TextView tvTip;
    private TextView tvUpdateInfo;
    private TextView tvNewVer;
    private TextView tvCurrentVer;
    private LinearLayout ltNewVer;
    private ProgressBar pbUpdating;
    private MainDeviceInfo deviceInfo;

    private AlertDialog dialog;
    private AlertDialog waitDialog;

    /**
     * Set when an update starts and cleared only in displayUpdateFailed, so repeated taps on
     * confirm during an update are ignored.
     */
    private boolean isUpdating;
    /**
     * Checked by showTipDialog and the handler so that no dialog is shown and no message acts
     * after onDestroy.
     */
    private boolean isDestroy;
    private static final int TAG_DISMISS_DIALOG = 1;
    private static final int TAG_TIMEOUT = 2;

    private String TAG = "UpdateActivity>>";

    /**
     * Kept from the 111 reply so that reaching 100% progress can show and save the version the
     * device was updated to.
     */
    private String newestVer = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
        UltimateBarX.with(this).config(BarConfig.Companion.newInstance()
                .color(Color.WHITE)).light(true).applyStatusBar();//状态栏
        initView();
        // initView finishes and returns before any findViewById when the intent has no device, so
        // click listeners are attached only when the views were actually looked up.
        if (deviceInfo != null) initEvent();
    }

    private boolean isPause = false;
    /**
     * Set just before this activity closes the client itself; command 27 then skips the failure
     * dialog, which is shown only when the connection ends without this flag.
     */
    private boolean isMyCloseClient=false;
    @Override
    protected void onResume() {
        super.onResume();
        isPause = false;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPause = true;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Leaving the screen ends the session: the client is closed (marked as self-closed) and
        // the activity finishes. An update cannot continue in the background from here.
        if (SettingActivity.client != null) {
            isMyCloseClient=true;
            SettingActivity.closeClient();
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isDestroy = true;
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();

        cancelWatiDialog();
        // Unregisters the callback added in requestVersion so later client commands no longer
        // touch this destroyed activity's views.
        SettingActivity.removeAvClientCallBack(avClientCallback);
        // Only the auto-dismiss message is removed here. A pending timeout is removed by
        // cancelWatiDialog just above.
        handler.removeMessages(TAG_DISMISS_DIALOG);
    }

    private void initView() {
        isMyCloseClient=false;
        // A missing "device" extra leaves deviceInfo null, which onCreate uses to skip initEvent.
        deviceInfo = (MainDeviceInfo) getIntent().getSerializableExtra("device");
        if (deviceInfo == null) {
            App.showToast(getString(R.string.SetgingViewLanguage24));
            finish();
            return;
        }

        tvTitle = findViewById(R.id.tv_title);
        tvUpdateInfo = findViewById(R.id.tv_update_info);
        loading = findViewById(R.id.loading);
        slUpdateInfo = findViewById(R.id.sl_update_info);
        tvName = findViewById(R.id.tv_device_name);
        btnBack = findViewById(R.id.btn_back);
        tvCurrentVer = findViewById(R.id.tv_current_version);
        btnConfirm = findViewById(R.id.btn_confirm_update);
        tvNewVer = findViewById(R.id.tv_new_version);
        ltNewVer = findViewById(R.id.lt_new_version);
        pbUpdating = findViewById(R.id.pb_updating);
        tvTip = findViewById(R.id.tv_tip);

        // Shows the last saved version at once, before the device's 111 reply replaces it.
        tvCurrentVer.setText(App.getInstance().getDeviceVersion(deviceInfo.getUid()));

        tvTitle.setText(R.string.DeviceVersionLanguage1);
        tvName.setText(deviceInfo.getName());

        requestVersion();

    }

    private void requestVersion() {
        showWaitDialog();
        // If no 111 reply arrives within 15 seconds, the TAG_TIMEOUT message shows a toast and
        // finishes. handlerGetFirmware cancels it via cancelWatiDialog.
        handler.sendEmptyMessageDelayed(TAG_TIMEOUT, 15 * 1000);
        // The send runs off the main thread. The callback is registered before sending so the 111
        // reply cannot arrive unheard.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (SettingActivity.client != null) {
                    SettingActivity.addAvClientCallBack(avClientCallback);
                    // request the current and newest firmware versions
                    SettingActivity.client.send(110, new byte[1], 0);
                }
            }
        }).start();
    }

    private void initEvent() {
        btnBack.setOnClickListener(this);
        btnConfirm.setOnClickListener(this);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_confirm_update:
                // Guards against sending 112 again while an update is running.
                if (isUpdating) return;
                requestUpdate();
                break;
        }
    }

    private AvClient.AvClientCallback avClientCallback = new AvClient.AvClientCallback() {
        @Override
        public void commandCallback(String s, int command, byte[] data, Object o) {
            switch (command) {
                // Any connection end this activity did not start itself shows the failure dialog
                // and closes the client.
                case 27:
                    if (!isMyCloseClient) {
                        displayUpdateFailed(getString(R.string.LiveViewLanguage43));
                    }
                    break;
                case 113:
                    // A byte is masked to 0..255, so a raw 0xFF becomes 255, which
                    // displayUpdateProgress treats as failure. An empty payload gives -1.
                    int currentState = data != null && data.length > 0 ? (data[0] & 0xff) : -1;
                    displayUpdateProgress(currentState);
                    break;
                case 153:
                    // Only a first byte of 0x02 is acted on. Other values of command 153 are
                    // ignored.
                    if (data != null && data.length > 0 && (data[0] & 0xff) == 0x02) {
                        tvTip.setText(R.string.LiveViewLanguage54);
                        pbUpdating.setVisibility(View.INVISIBLE);

                        displayUpdateFailed(getString(R.string.LiveViewLanguage54));
                        if (SettingActivity.client != null) {
                            isMyCloseClient=true;
                            SettingActivity.closeClient();
                        }
                    }
                    break;
                case 111:
                    // first 32 bytes: current version, next 32 bytes: newest version
                    if (data == null || data.length < 64) {
                        break;
                    }
                    byte[] data1 = new byte[32];
                    byte[] data2 = new byte[32];
                    System.arraycopy(data, 0, data1, 0, 32);
                    System.arraycopy(data, 32, data2, 0, 32);
                    // String.trim strips characters up to U+0020, including NUL, so zero padding
                    // after the version text is removed.
                    String currentVer = new String(data1).trim();
                    String newevrVer = new String(data2).trim();
                    handlerGetFirmware(currentVer, newevrVer);
                    break;
            }
        }

        @Override
        public void clientResultCallBack(String s, int i) {

        }
    };

    private void requestUpdate() {
        // Hiding the release-notes loader and showing progress 0 happens before the send, so the
        // screen is already in update mode when the first 113 reply arrives.
        isUpdating = true;
        initProgress();
        loading.setVisibility(View.GONE);
        displayUpdateProgress(0);
        //open thread  to update
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (SettingActivity.client != null) {
                    SettingActivity.client.send(112, new byte[1], 0);
                }
            }
        }).start();
    }

    private void handlerGetFirmware(String currentVer, String newestVersion) {
        // Closes the wait dialog and also removes the pending timeout, so the activity is not
        // finished after the reply.
        cancelWatiDialog();
        tvCurrentVer.setText(currentVer);
        tvNewVer.setText(newestVersion);
        this.newestVer = newestVersion;
        //只可能存在 有版本升级和版本不需要更新 两种情况
        if (isUpdateAble(currentVer, newestVersion)) {
            ltNewVer.setVisibility(View.VISIBLE);
            btnConfirm.setVisibility(View.VISIBLE);
            loading.setVisibility(View.VISIBLE);//准备刷新

            // Release notes are fetched only when an update is offered. The else branch shows the
            // tip text with no confirm button.
            getUpdateInfo();
        } else {
            loading.setVisibility(View.GONE);
            slUpdateInfo.setVisibility(View.GONE);
            loading.setVisibility(View.GONE);
            ltNewVer.setVisibility(View.VISIBLE);
            tvTip.setVisibility(View.VISIBLE);
        }

        // Stores the reported current version under the client's uid for the next time the screen
        // opens.
        App.getInstance().saveVersion(SettingActivity.client.getUid(),currentVer);
    }

    private void getUpdateInfo() {
        // bindUntilEvent(DESTROY) ties the request to this activity's lifecycle.
        WXDoorbellAPI.getAPIInstance().getDeviceFirmware(deviceInfo.getUid(), bindUntilEvent(ActivityEvent.DESTROY), new WXDoorbellAPI.NetWorkCallBack<String, String>() {
            @Override
            public void onSuccess(String s) {
                loading.setVisibility(View.GONE);
                tvUpdateInfo.setText(s);
                slUpdateInfo.setVisibility(View.VISIBLE);
                tvTip.setVisibility(View.GONE);
                pbUpdating.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onFailed(String s) {
                loading.setVisibility(View.GONE);
                slUpdateInfo.setVisibility(View.GONE);
                tvTip.setText(R.string.DeviceVersionLanguage5);//获取更新失败
                tvTip.setVisibility(View.VISIBLE);
                pbUpdating.setVisibility(View.INVISIBLE);
            }
        });
    }


    public static boolean isUpdateAble(String currentVer, String newestVe) {
        float[] current = getFloatVersion(currentVer);
        float[] newest = getFloatVersion(newestVe);
        return current[0] < newest[0] || (current[0] == newest[0] && current[1] > 0 && current[1] < newest[1]);
    }

    private static float[] getFloatVersion(String currentVer) {
        float[] array = new float[2];
        Pattern pattern = Pattern.compile("[0-9]+\\.[0-9]+");
        Matcher matcher = pattern.matcher(currentVer);
        int index = 0;
        while (matcher.find()) {
            array[index] = Float.parseFloat(matcher.group());
            index++;
            if (index == 2) break;
        }
        return array;
    }

    /**
     * Progress value that means the update finished. It is also the ProgressBar maximum.
     */
    private final int MAX = 100;

    private void initProgress() {
        pbUpdating.setProgress(0);
        pbUpdating.setMax(MAX);
    }


    private void displayUpdateFailed(String msg) {
        // When paused, the activity is already finishing (onPause calls finish), so no dialog or
        // close is attempted here.
        if (isPause) return;
        isMyCloseClient =true;
        SettingActivity.closeClient();
        isUpdating = false;
        showTipDialog(msg);
    }

    private void showTipDialog(String msg) {
        if (isDestroy) return;
        // Each call replaces the dialog field, so onDestroy and the handler only see the latest
        // tip dialog.
        dialog = new AlertDialog.Builder(this, R.style.StyleDimDialog).create();
        View mView = LayoutInflater.from(this).inflate(R.layout.dialog_text_view_tip, null);
        TextView tvContent = mView.findViewById(R.id.tv_content);
        tvContent.setText(msg);

        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        // The inflated layout replaces the dialog's content after show().
        dialog.setContentView(mView);

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // A tip dismissed by touch removes its pending auto-dismiss, so that message
                // cannot close a later dialog.
                handler.removeMessages(TAG_DISMISS_DIALOG);
            }
        });
        // Auto-dismisses the tip after 5 seconds through TAG_DISMISS_DIALOG.
        handler.sendEmptyMessageDelayed(TAG_DISMISS_DIALOG, 5 * 1000);
    }

    /**
     * Switches the screen into progress mode and shows currentState, where 0..99 means in
     * progress, 100 (MAX) means done, and 255 means failed. It is called with 0 locally and with
     * each 113 value.
     */
    private void displayUpdateProgress(int currentState) {
        if (slUpdateInfo.getVisibility() == View.VISIBLE) {
            slUpdateInfo.setVisibility(View.GONE);
        }
        if (tvTip.getVisibility() != View.VISIBLE) {
            tvTip.setVisibility(View.VISIBLE);
        }
        tvTip.setText(R.string.DeviceVersionLanguage6);

        if (btnConfirm.getVisibility() != View.INVISIBLE) {
            btnConfirm.setVisibility(View.INVISIBLE);
        }

        if (pbUpdating.getVisibility() != View.VISIBLE) {
            pbUpdating.setVisibility(View.VISIBLE);
        }
        pbUpdating.setProgress(currentState);
        // On success, the new version is shown and saved, the done tip is shown, and the client is
        // closed with the self-close flag set so command 27 stays silent.
        if (currentState == MAX) {
            tvCurrentVer.setText(newestVer);
            App.getInstance().saveVersion(SettingActivity.client.getUid(),newestVer);
            showTipDialog(getString(R.string.DeviceVersionLanguage8));
            tvTip.setText(R.string.DeviceVersionLanguage8);
            pbUpdating.setVisibility(View.INVISIBLE);
            if (SettingActivity.client != null) {
                isMyCloseClient=true;
                SettingActivity.closeClient();
            }
        } else if (currentState == 255) {
            displayUpdateFailed(getString(R.string.DeviceVersionLanguage7));
            tvTip.setText(R.string.DeviceVersionLanguage7);
            pbUpdating.setVisibility(View.INVISIBLE);
            if (SettingActivity.client != null) {
                isMyCloseClient=true;
                SettingActivity.closeClient();
            }

        }
    }

    /**
     * Bound to the main looper, so delayed messages touch views on the UI thread. Returning false
     * leaves no other handling in play.
     */
    private Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            if (isDestroy) return false;
            switch (msg.what) {
                case TAG_DISMISS_DIALOG:
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    break;
                case TAG_TIMEOUT://获取更新信息超时
                    cancelWatiDialog();
                    App.showToast(getString(R.string.AlarmSettingViewLanguage16));
                    finish();
                    break;
            }
            return false;
        }
    });

    private void showWaitDialog() {
        // Not cancelable by an outside touch, so only the 111 reply or the timeout closes it.
        waitDialog = new AlertDialog.Builder(this, R.style.StyleUnDimDialog).create();
        View mView = LayoutInflater.from(this).inflate(R.layout.dialog_login_normal, null);
        waitDialog.setCanceledOnTouchOutside(false);
        waitDialog.show();
        waitDialog.setContentView(mView);
    }

    private void cancelWatiDialog() {
        // Also removes TAG_TIMEOUT, so every path that closes the wait dialog also stops the
        // 15-second finish.
        if (waitDialog != null) waitDialog.cancel();
        handler.removeMessages(TAG_TIMEOUT);
    }


}

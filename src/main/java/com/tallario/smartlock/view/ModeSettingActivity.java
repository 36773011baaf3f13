/*
 * Lets the user change a device's standby mode and screen-on timeout, then pushes the changes to
 * the device. initData reads the device uid, id and standby value from the intent and decides
 * which rows to show. A standby value of -2 also fetches the current screen time. saveStatus
 * counts the settings that differ from what the device reported and fires one API request per
 * change, and doAfterSetResult counts the replies down. When a standby change succeeds, a device
 * token is fetched and an AvClient is opened to send the device an update command before
 * closeActivity finishes the screen.
 */
package com.tallario.smartlock.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.tallario.smartlock.App;
import com.tallario.smartlock.R;
import com.tallario.smartlock.api.AvClient;
import com.tallario.smartlock.api.WXDoorbellAPI;
import com.tallario.smartlock.model.Command;
import com.tallario.smartlock.widget.CustomSwitchView;
import com.tallario.smartlock.widget.SingleLineTextView;
import com.trello.rxlifecycle3.android.ActivityEvent;
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity;
import com.zackratos.ultimatebarx.ultimatebarx.UltimateBarX;
import com.zackratos.ultimatebarx.ultimatebarx.bean.BarConfig;

public class ModeSettingActivity extends RxAppCompatActivity implements View.OnClickListener{
    /**
     * llLoad is the loading and retry row for the screen-time fetch. llScreenTimeSet holds the
     * seek bar and stays hidden until that fetch succeeds.
     */
    private LinearLayout llStandByMode, llLoad, llScreenTimeSet;
    private ConstraintLayout clGeneral, clLong;
    /**
     * Only one of ivGeneral and ivLong is visible at a time (see setCheckStatus). saveStatus reads
     * that visibility as the chosen mode: general means 0 and long means 1.
     */
    private ImageView ivGeneral, ivLong;
    private CustomSwitchView cvLock;
    private String uid, deviceType;
    private long id;
    /**
     * Standby value from the intent. A negative value hides the standby row, 0 preselects general,
     * and any other non-negative value preselects long.
     */
    private int standbyMode;
    private Button btnBack;
    private TextView tvTitle;
    private SingleLineTextView tvConfirm;
    private SeekBar sbTime;
    /**
     * Seek bar progress is offset by this minimum: progress 0 means 5 seconds, and a device value
     * of 30 is shown as progress 25.
     */
    private final int MINI_TIME = 5;
    /**
     * sendNetWorkNum counts the save requests still awaiting a reply. screenonTimeout is the value
     * last read from the device and stays 0 until a fetch succeeds.
     */
    private int sendNetWorkNum = 0, screenonTimeout = 0;
    private TextView tvInfoTime, tvInfo;
    private AvClient client;
    /**
     * Set when a standby-mode request was sent, so that once every reply succeeds the device is
     * also notified through an AvClient.
     */
    private boolean sendCmd = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mode_setting);
        UltimateBarX
                .with(this)
                .config(BarConfig.Companion.newInstance().color(Color.WHITE))
                .light(true)
                .applyStatusBar();
        // Views must be bound before listeners are attached and before initData changes their
        // visibility.
        initView();
        initEvent();
        initData();
    }

    private void initData() {
        Intent intent = getIntent();
        uid = intent.getStringExtra("uid");
        id = intent.getLongExtra("id", -1);
        // Without a uid or an id the screen cannot address the device, so it closes at once.
        if (TextUtils.isEmpty(uid) || id == -1) {
            finish();
            return;
        }
        standbyMode = intent.getIntExtra("standby", 0);
        deviceType = intent.getStringExtra("deviceType");
        if (standbyMode < 0) {
            llStandByMode.setVisibility(View.GONE);
        } else {
            llStandByMode.setVisibility(View.VISIBLE);
            if(standbyMode==0){
                setCheckStatus(true);
            }else{
                setCheckStatus(false);
            }
        }
        // Only -2 loads the screen timeout. For every other value the loading row is hidden and
        // the screen-time row never appears, so saveStatus never sends a timeout.
        if (standbyMode == -2) {
            getDeviceScreenTime();
        } else {
            llLoad.setVisibility(View.GONE);
        }
    }

    private void getDeviceScreenTime() {
        // Removes the retry listener while the request runs, so taps cannot start a second fetch;
        // onFailed puts the listener back.
        llLoad.setOnClickListener(null);
        tvInfo.setText(R.string.LiveViewLanguage44);
        // bindUntilEvent ties the request to the activity lifecycle up to DESTROY.
        WXDoorbellAPI.getAPIInstance().getDeviceScreenTime(uid, bindUntilEvent(ActivityEvent.DESTROY), new WXDoorbellAPI.NetWorkCallBack<Integer, String>() {
            @Override
            public void onSuccess(Integer data) {
                llScreenTimeSet.setVisibility(View.VISIBLE);
                // Converts seconds back to progress, so 20 seconds gives progress 15. setProgress
                // also fires onProgressChanged, which redraws the label.
                sbTime.setProgress(data - MINI_TIME);
                llLoad.setVisibility(View.GONE);
                llLoad.setOnClickListener(null);
                setTimeText(data);
                screenonTimeout = data;
            }

            @Override
            public void onFailed(String reason) {
                tvInfo.setText(R.string.tips11);
                // The loading row becomes a retry button: the next tap reaches the ll_load case in
                // onClick and calls this method again.
                llLoad.setOnClickListener(ModeSettingActivity.this);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Dismisses the wait dialog before the activity's window goes away.
        cancelWaitDialog();
        super.onDestroy();
    }

    private void initEvent() {
        btnBack.setOnClickListener(this);
        tvConfirm.setOnClickListener(this);
        clGeneral.setOnClickListener(this);
        clLong.setOnClickListener(this);
        sbTime.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 shows as 5 seconds and progress 10 as 15 seconds.
                setTimeText(progress + MINI_TIME);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Builds "<label>: <time><unit>" and colours the time part with the theme colour. The span
     * starts at the first occurrence of the time text in the string.
     */
    private void setTimeText(int time) {
        String sourceString = getString(R.string.NewLanguage89) + ": %s";
        String timeTip = time + getString(R.string.second);
        String tip = String.format(sourceString, timeTip);
        SpannableStringBuilder style = new SpannableStringBuilder(tip);
        style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.ColorTheme)), tip.indexOf(timeTip), tip.indexOf(timeTip) + timeTip.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvInfoTime.setText(style);
    }

    private void initView() {
        btnBack = findViewById(R.id.btn_back);
        tvTitle = findViewById(R.id.tv_title);
        tvInfoTime = findViewById(R.id.tv_info_time);
        tvInfo = findViewById(R.id.tv_info);
        tvConfirm = findViewById(R.id.tv_confirm);
        cvLock = findViewById(R.id.cv_lock);
        ivGeneral = findViewById(R.id.iv_general);
        clGeneral = findViewById(R.id.cl_general);
        ivLong = findViewById(R.id.iv_long);
        clLong = findViewById(R.id.cl_long);
        llStandByMode = findViewById(R.id.ll_standby_mode);
        llLoad = findViewById(R.id.ll_load);
        llScreenTimeSet = findViewById(R.id.ll_screen_time_set);
        sbTime = findViewById(R.id.sb_time);

        tvTitle.setText(R.string.NewLanguage95);
        tvConfirm.setText(R.string.ModifyDevNameLanguage5);
        setCheckStatus(true);
        llLoad.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.tv_confirm:
                saveStatus();
                break;
            case R.id.cl_general:
                setCheckStatus(true);
                break;
            case R.id.cl_long:
                setCheckStatus(false);
                break;
            case R.id.ll_load:
                getDeviceScreenTime();
                break;
            default:
        }
    }

    /**
     * Counts every changed setting before sending anything, so the countdown in doAfterSetResult
     * starts at its full value before any reply can arrive. With nothing changed, it closes
     * without a toast.
     */
    private void saveStatus() {
        sendNetWorkNum = 0;
        sendCmd = false;
        if (llScreenTimeSet.getVisibility() == View.VISIBLE && sbTime.getProgress() + MINI_TIME != screenonTimeout) {
            sendNetWorkNum++;
        }
        // Example: standbyMode 1 with general selected gives 0 != 1, so one request. A standbyMode
        // of 2 counts as changed for either choice.
        if (llStandByMode.getVisibility() == View.VISIBLE && (ivGeneral.getVisibility() == View.VISIBLE ? 0 : 1) != standbyMode) {
            sendNetWorkNum++;
        }
        if (sendNetWorkNum == 0) {
            closeActivity("");
            return;
        }
        showWaitDialog("");
        // The standby request is sent first and sets sendCmd. The screen-time request below
        // repeats the same condition used when counting.
        if (llStandByMode.getVisibility() == View.VISIBLE) {
            int waitMode = ivGeneral.getVisibility() == View.VISIBLE ? 0 : 1;
            if (waitMode != standbyMode) {
                sendCmd = true;
                WXDoorbellAPI.getAPIInstance().setDeviceStandbyMode(uid, waitMode, bindUntilEvent(ActivityEvent.DESTROY), new WXDoorbellAPI.NetWorkAResultCallback<String>() {
                    @Override
                    public void callback(String result) {
                        doAfterSetResult(result);
                    }
                });
            }
        }
        if (llScreenTimeSet.getVisibility() == View.VISIBLE && sbTime.getProgress() + MINI_TIME != screenonTimeout) {
            WXDoorbellAPI.getAPIInstance().setDeviceScreenTime(uid, sbTime.getProgress() + MINI_TIME, bindUntilEvent(ActivityEvent.DESTROY), new WXDoorbellAPI.NetWorkAResultCallback<String>() {
                @Override
                public void callback(String result) {
                    doAfterSetResult(result);
                }
            });
        }
    }

    /**
     * Each "success" reply decrements the counter. The last one either starts the device-notify
     * path or closes with the success toast. Any other reply dismisses the dialog, shows an error
     * toast and leaves the screen open; the counter is reset on the next save.
     */
    private void doAfterSetResult(String result) {
        if ("success".equals(result)) {
            sendNetWorkNum--;
            if (sendNetWorkNum == 0) {
                if (sendCmd) {
                    getDeviceToken();
                } else {
                    closeActivity(getString(R.string.ShareSettingViewLanguage17));
                }
            }
        } else {
            cancelWaitDialog();
            App.showToast(getString(R.string.ModifyDevNameLanguage6));
        }
    }

    private void getDeviceToken() {
        // The token is looked up by the numeric id, not the uid. An empty token or a failed lookup
        // still closes with the success toast, since the settings were already saved.
        WXDoorbellAPI.getAPIInstance().getDeviceToken(id, bindUntilEvent(ActivityEvent.DESTROY), new WXDoorbellAPI.NetWorkCallBack<String, String>() {
            @Override
            public void onSuccess(String aesToken) {
                if (!TextUtils.isEmpty(aesToken)) {
                    createClient(aesToken);
                } else {
                    closeActivity(getString(R.string.ShareSettingViewLanguage17));
                }
            }

            @Override
            public void onFailed(String reason) {
                closeActivity(getString(R.string.ShareSettingViewLanguage17));
            }
        });
    }

    private void createClient(String aesToken) {
        // The client reports its connection result through clientResultCallBack. A negative code
        // closes the screen, and any other code sends the update command.
        client = new AvClient(uid, aesToken, new AvClient.AvClientCallback() {
            @Override
            public void commandCallback(String type, int errorCode, byte[] data, Object extra) {
                // Error code 209 in a command reply also closes the screen with the success toast.
                if (errorCode == 209) {
                    closeActivity(getString(R.string.ShareSettingViewLanguage17));
                }
            }

            @Override
            public void clientResultCallBack(String type, int errorCode) {
                if (errorCode < 0) {
                    closeActivity(getString(R.string.ShareSettingViewLanguage17));
                } else {
                    notifyDeviceUpdateSetting();
                }
            }
        });
    }


    /**
     * Sends command 208 through the client when one exists, then closes at once without waiting
     * for a reply.
     */
    private void notifyDeviceUpdateSetting() {
        if (client != null) {
            Command updateCome = new Command(208);
            byte[] updateData = updateCome.getSendData();
            client.send(1000, updateData, updateData.length);
        }
        closeActivity(getString(R.string.ShareSettingViewLanguage17));
    }

    /**
     * An empty tip suppresses the toast. The client is closed here, so every path through this
     * method releases it.
     */
    private void closeActivity(String tip) {
        if (!TextUtils.isEmpty(tip)) {
            App.showToast(tip);
        }
        if (client != null) {
            client.closeClient();
        }
        cancelWaitDialog();
        finish();
    }

    /**
     * Shows the general or long choice by toggling the two check marks. INVISIBLE keeps each
     * mark's space in the layout.
     */
    public void setCheckStatus(boolean isGeneral) {
        if (isGeneral) {
            ivGeneral.setVisibility(View.VISIBLE);
            ivLong.setVisibility(View.INVISIBLE);
        } else {
            ivGeneral.setVisibility(View.INVISIBLE);
            ivLong.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Keeps at most one wait dialog on screen by returning when one is already showing. A
     * non-empty msg reveals the text line.
     */
    public void showWaitDialog(String msg) {
        if (null != waitDialog && waitDialog.isShowing())
            return;
        waitDialog = new AlertDialog.Builder(this, R.style.StyleDimDialog).create();
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_login_normal, null);
        tvContent = view.findViewById(R.id.tv_content);
        if (!TextUtils.isEmpty(msg)) {
            tvContent.setVisibility(View.VISIBLE);
            tvContent.setText(msg);
        }
        waitDialog.setCanceledOnTouchOutside(false);
        // Returning false leaves every key, back included, to the dialog's default handling.
        waitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return false;
            }
        });
        waitDialog.show();
        // The custom layout is set after show() so it replaces the content the AlertDialog
        // installs when first shown.
        waitDialog.setContentView(view);
    }

    private void cancelWaitDialog() {
        if (waitDialog != null) {
            waitDialog.dismiss();
        }
    }

    public AlertDialog waitDialog;
    private TextView tvContent;
}

/*
 * Shared base for the hotspot configuration screens: it locks orientation, keeps the screen on
 * while resumed, and owns the wait dialog and the connection-failure dialog used by subclasses.
 * waitDialog and tvContent hold whichever wait dialog was built last. cancelTimeout closes that
 * dialog from code and sets isAutoCancel, so the cancel listener of showWaitDialog2 does not treat
 * it as a user cancel. showWaitDialogCouldCancel records a back-key dismissal in isCancelDialog
 * for subclasses to check. showConnectApFailedDialog closes the wait dialog before offering the
 * system Wi-Fi settings, and goToConfigWifi moves on to ConfigWiFiActivity and finishes this
 * screen with RESULT_OK.
 */
package com.tallario.smartlock.apconfig;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tallario.smartlock.R;
import com.tallario.smartlock.utils.LogUtils;
import com.tallario.smartlock.utils.Utils;
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity;

/**
 * 充当所有子页面的基类
 */
public class BaseActivity extends RxAppCompatActivity {
    private String TAG = "BaseActivity>>";
    /**
     * 正在搜索网络或者连接网络的dialog
     */
    public AlertDialog waitDialog;
    /**
     * 正在搜索网络或者连接网络的dialog中间文字
     */
    public TextView tvContent;
    /**
     * 用户是否取消了dialog
     */
    protected boolean isCancelDialog = false;
    /**
     * 提示信息的弹窗是否显示dialog_tip_with_confirm_cancel的title
     */
    protected boolean isShowDialogTitle = false;
    /**
     * dialog_tip_with_confirm_cancel弹窗的标题
     */
    protected String title = "";
    /**
     * 当前dialog是否可以取消
     */
    public boolean canCancelDialog = true;

    /**
     * Substring that subclasses look for, with contains, in the current Wi-Fi name and in scan
     * results to recognize the device hotspot.
     */
    public static final String AP_HEAD = "DingDing";

    public boolean isAutoCancel = false;// 标识是否是通过调用cancel()来取消的dialog

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Landscape when Utils reports a TV, portrait otherwise.
        if (Utils.isRunningTv(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen is kept on only while resumed; onPause clears the flag again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing before dropping the reference keeps a dialog from staying attached to the
        // window of a destroyed activity.
        if (waitDialog != null) {
            waitDialog.dismiss();
        }
        waitDialog = null;
    }


    public void onBack(View view) {
        finish();
    }

    /**
     * 跳转至wifi列表界面
     */
    public void goToWifiSetting() {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        startActivity(intent);
    }

    /**
     * 进入到配置wifi的界面
     */
    public void goToConfigWifi() {
        startActivity(new Intent(BaseActivity.this, ConfigWiFiActivity.class));
        // RESULT_OK is set before finish so that a caller waiting for this screen's result sees
        // success.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * 取消超时的dialog，在连接wifi成功或失败后，都需要取消，不能再去显示dialog
     */
    public void cancelTimeout() {
        // Set before cancel so that the cancel listener installed by showWaitDialog2 skips
        // doOnCancelDialog; any exception from cancelling is logged and swallowed.
        isAutoCancel = true;
        try {
            if (waitDialog != null) {
                if (waitDialog.isShowing()) {
                    waitDialog.cancel();
                }
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "cancelTimeout: ");
        }

    }

    /**
     * 显示正在等待搜索网络或者连接网络的dialog_login_normal2
     *
     * @param tipContent 上面显示的文字
     */
    public void showWaitDialog2(String tipContent) {
        // Replaces waitDialog and tvContent, so later calls to cancelTimeout and
        // changeDialogContent act on this dialog.
        waitDialog = new AlertDialog.Builder((this), R.style.StyleDimDialog).create();
        LayoutInflater factory = LayoutInflater.from(this);
        final View textEntryView = factory.inflate(R.layout.dialog_login_normal2, null);
        tvContent = textEntryView.findViewById(R.id.tv_content);
        // The text view is made visible only for non-empty text; otherwise it keeps the visibility
        // set in the layout.
        if (!TextUtils.isEmpty(tipContent)) {
            tvContent.setVisibility(View.VISIBLE);
            tvContent.setText(tipContent);
        }
        waitDialog.setCanceledOnTouchOutside(false);
        waitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // While canCancelDialog is true, every key passes through with isAutoCancel
                // cleared, so a back-key cancel reaches doOnCancelDialog; otherwise returning true
                // consumes all keys and keys cannot close the dialog.
                if (canCancelDialog) {
                    isAutoCancel = false;
                    return false;
                }
                return true;
            }
        });
        waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (!isAutoCancel) {
                    doOnCancelDialog();
                }
            }
        });

        // Content is set after show because AlertDialog installs its own layout when first shown,
        // which would replace a view set earlier.
        waitDialog.show();
        waitDialog.setContentView(textEntryView);
    }

    /**
     * 点击取消，可以做些额外的操作
     */
    public void doOnCancelDialog() {
    }

    /**
     * 显示正在等待搜索网络或者连接网络的dialog_login_normal
     *
     * @param tipContent     上面显示的文字
     * @param isCancelDialog 用户是否已取消dialog的初始值
     */
    public void showWaitDialogCouldCancel(String tipContent, boolean isCancelDialog) {
        // Resets isCancelDialog to the given starting value; ApListActivity passes false so that
        // each attempt starts uncancelled.
        this.isCancelDialog = isCancelDialog;
        waitDialog = new AlertDialog.Builder((this), R.style.StyleDimDialog).create();
        LayoutInflater factory = LayoutInflater.from(this);
        final View textEntryView = factory.inflate(R.layout.dialog_login_normal, null);
        tvContent = textEntryView.findViewById(R.id.tv_content);
        if (!TextUtils.isEmpty(tipContent)) {
            tvContent.setVisibility(View.VISIBLE);
            tvContent.setText(tipContent);
        }
        waitDialog.setCanceledOnTouchOutside(false);
        // This dialog has no cancel listener: a back key dismisses it and marks isCancelDialog,
        // and since dismiss does not run cancel listeners, doOnCancelDialog is not reached from
        // here.
        waitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (waitDialog.isShowing()) {
                        waitDialog.dismiss();
                        BaseActivity.this.isCancelDialog = true;
                    }
                }
                return false;
            }
        });
        waitDialog.show();
        waitDialog.setContentView(textEntryView);
    }

    /**
     * 改变dialog中显示的内容
     *
     * @param content 内容
     */
    public void changeDialogContent(String content) {
        // Calling show again redisplays a dialog that was hidden; nothing happens before any wait
        // dialog exists.
        if (tvContent != null && waitDialog != null) {
            tvContent.setText(content);
            waitDialog.show();
        }
    }

    /**
     * 连接wifi失败或者获取ip失败弹出提示信息
     *
     * @param tip 提示信息
     */
    public void showConnectApFailedDialog(String tip) {
        // Closes any wait dialog first through cancelTimeout, so the failure tip does not sit
        // beneath it.
        cancelTimeout();
        AlertDialog dialog = new AlertDialog.Builder((this), R.style.StyleDimDialog).create();
        LayoutInflater factory = LayoutInflater.from(this);
        final View textEntryView = factory.inflate(R.layout.dialog_tip_with_confirm_cancel, null);
        TextView tvContent = textEntryView.findViewById(R.id.tv_content);
        tvContent.setText(tip);
        Button btnCancel = textEntryView.findViewById(R.id.btn_cancel);
        Button btnConfirm = textEntryView.findViewById(R.id.btn_confirm);
        // Each button carries the dialog in its tag, and its click handler cancels that dialog.
        btnCancel.setTag(dialog);
        btnConfirm.setTag(dialog);
        // isShowDialogTitle is cleared again once a titled call has built its dialog, so later
        // untitled tips show neither the title nor the settings label.
        if (isShowDialogTitle) {
            TextView tvTitle = textEntryView.findViewById(R.id.tv_title);
            LinearLayout llTitle = textEntryView.findViewById(R.id.ll_title);
            llTitle.setVisibility(View.VISIBLE);
            tvTitle.setText(title);
            btnConfirm.setText(R.string.ActionTitleSettings);
        }
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog dialog = (AlertDialog) v.getTag();
                if (dialog != null) {
                    dialog.cancel();
                }
            }
        });
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog dialog = (AlertDialog) v.getTag();
                // Opens the system Wi-Fi settings so the user can join the hotspot by hand, then
                // closes the tip.
                goToWifiSetting();
                if (dialog != null) {
                    dialog.cancel();
                }
            }
        });

        // Repeats the earlier setText and makes the text visible only when tip is non-empty.
        if (!TextUtils.isEmpty(tip)) {
            tvContent.setVisibility(View.VISIBLE);
            tvContent.setText(tip);
        }
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consuming every key, together with no cancel on outside touch, leaves the two
                // buttons as the only way to close this dialog.
                return true;
            }
        });
        dialog.show();
        dialog.setContentView(textEntryView);
    }

    /**
     * 连接wifi失败或者获取ip失败弹出提示信息，只是多传一个dialog_tip_with_confirm_cancel中的标题
     *
     * @param tip   提示信息
     * @param title dialog_tip_with_confirm_cancel中的标题
     */
    public void showConnectApFailedDialogWithTitle(String tip, String title) {
        // Title and flag must be set before the call, because showConnectApFailedDialog reads them
        // while building the dialog.
        isShowDialogTitle = true;
        this.title = title;

        showConnectApFailedDialog(tip);
        isShowDialogTitle = false;
    }
}

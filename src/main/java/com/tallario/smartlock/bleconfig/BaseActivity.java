/*
 * Base activity for the BLE setup screens. It sets the orientation (landscape when Utils reports a
 * TV, portrait otherwise), applies a white status bar with light styling, and keeps the screen on
 * only while the activity is resumed. It also manages one shared wait dialog: each showWaitDialog
 * variant cancels any showing dialog and then builds a new one into waitDialog and tvContent.
 * After that, changeDialogContent can retitle it and cancelTimeout can close it. Only
 * showWaitDialog2 routes cancellation to the doOnDialogCancel hook, which subclasses override.
 */
package com.tallario.smartlock.bleconfig;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.tallario.smartlock.R;
import com.tallario.smartlock.utils.LogUtils;
import com.tallario.smartlock.utils.Utils;
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity;
import com.zackratos.ultimatebarx.ultimatebarx.UltimateBarX;
import com.zackratos.ultimatebarx.ultimatebarx.bean.BarConfig;

public class BaseActivity extends RxAppCompatActivity {

    private String TAG = "BaseActivity>>";
    public static final String AP_HEAD = "DingDing";

    /**
     * The one wait dialog currently referenced. Each show call replaces it, so older dialogs are
     * no longer tracked once a new one is built.
     */
    public AlertDialog waitDialog;

    /**
     * Text view inside the latest wait dialog. It is not cleared when that dialog closes.
     */
    private TextView tvContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Utils.isRunningTv(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        UltimateBarX.with(this)
                .config(BarConfig.Companion.newInstance().color(Color.WHITE))
                .light(true)
                .applyStatusBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The keep-screen-on flag is added here and cleared in onPause, so it only applies while
        // the activity is in the foreground.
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
        // The dialog is dismissed rather than cancelled, so no OnCancelListener hook runs during
        // teardown. The field is then nulled so later calls see no dialog.
        if (null != waitDialog) {
            waitDialog.dismiss();
        }
        waitDialog = null;

    }

    public void onBack(View view) {
        finish();
    }

    public void goToWifiSetting() {
        // This action string is the one behind Settings.ACTION_WIFI_SETTINGS.
        startActivity(new Intent("android.settings.WIFI_SETTINGS"));
    }

    public void cancelTimeout() {
        try {
            // The dialog is cancelled only when it is showing, and any exception is logged and
            // swallowed. For a dialog from showWaitDialog2, cancel() also fires its
            // OnCancelListener and so reaches doOnDialogCancel.
            if (null != waitDialog && waitDialog.isShowing()) {
                waitDialog.cancel();
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "cancelTimeout: " + e);
        }
    }

    public void showWaitDialog(String str) {
        if (null != waitDialog && waitDialog.isShowing()) {
            try {
                waitDialog.cancel();
            } catch (Exception e) {
                LogUtils.e(TAG, "showWaitDialog: " + e);
            }
        }

        waitDialog = new AlertDialog.Builder(this, R.style.StyleDimDialog).create();
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_login_normal, null);
        tvContent = view.findViewById(R.id.tv_content);
        // An empty or null str leaves the text view with whatever visibility and text the layout
        // gives it.
        if (!TextUtils.isEmpty(str)) {
            tvContent.setVisibility(View.VISIBLE);
            tvContent.setText(str);
        }
        waitDialog.setCanceledOnTouchOutside(false);
        // Returning true consumes every key, including Back, so only code can close this dialog.
        waitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return true;
            }
        });
        try {
            // setContentView must follow show(): AlertDialog installs its own layout when first
            // shown, and that layout would replace a view set before.
            waitDialog.show();
            waitDialog.setContentView(view);
        } catch (Exception e) {
            LogUtils.e(TAG, "showWaitDialog: " + e);
        }
    }

    public void showWaitDialog3(String str) {
        if (null != waitDialog && waitDialog.isShowing()) {
            // If the same message is already on screen, the dialog is left as it is instead of
            // being rebuilt. For example, calling this twice with "Connecting" keeps the first
            // dialog. A null str never matches, so it always rebuilds.
            if (null != tvContent && tvContent.getText().toString().equals(str)){
                return;
            }
            try {
                waitDialog.cancel();
            } catch (Exception e) {
                LogUtils.e(TAG, "showWaitDialog: " + e);
            }
        }

        waitDialog = new AlertDialog.Builder(this, R.style.StyleDimDialog).create();
        // Same as showWaitDialog, but with the dialog_login_normal2 layout.
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_login_normal2, null);
        tvContent = view.findViewById(R.id.tv_content);
        if (!TextUtils.isEmpty(str)) {
            tvContent.setVisibility(View.VISIBLE);
            tvContent.setText(str);
        }
        waitDialog.setCanceledOnTouchOutside(false);
        waitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return true;
            }
        });
        try {
            waitDialog.show();
            waitDialog.setContentView(view);
        } catch (Exception e) {
            LogUtils.e(TAG, "showWaitDialog: " + e);
        }
    }

    public void showWaitDialog2(String str) {
        if (null != waitDialog && waitDialog.isShowing()) {
            try {
                waitDialog.cancel();
            } catch (Exception e) {
                LogUtils.e(TAG, "showWaitDialog: " + e);
            }
        }

        waitDialog = new AlertDialog.Builder(this, R.style.StyleDimDialog).create();
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_login_normal, null);
        tvContent = view.findViewById(R.id.tv_content);
        if (!TextUtils.isEmpty(str)) {
            tvContent.setVisibility(View.VISIBLE);
            tvContent.setText(str);
        }
        waitDialog.setCanceledOnTouchOutside(false);
        // Unlike the other variants there is no key listener here, so Back can cancel this dialog.
        // That cancel, or a cancelTimeout call, invokes doOnDialogCancel.
        waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                doOnDialogCancel();
            }
        });
        try {
            waitDialog.show();
            waitDialog.setContentView(view);
        } catch (Exception e) {
            LogUtils.e(TAG, "showWaitDialog: " + e);
        }
    }

    /**
     * Empty hook, overridden by subclasses that need to react when a showWaitDialog2 dialog is
     * cancelled.
     */
    public void doOnDialogCancel() {
    }

    public boolean changeDialogContent(String str) {
        // tvContent is never reset to null in this class, so once any wait dialog has been built
        // this returns true, even if that dialog has since closed.
        if (null != tvContent) {
            tvContent.setText(str);
            return true;
        }
        return false;
    }

    public void showTextViewDialog(String str) {
        // Any wait dialog is closed first so the tip is not stacked over it.
        cancelTimeout();

        // This dialog is kept local, not in waitDialog, so cancelTimeout and onDestroy do not
        // touch it.
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.StyleDimDialog).create();
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_text_view_tip, null);
        TextView tvContent = view.findViewById(R.id.tv_content);
        tvContent.setText(str);
        // The dialog travels with the view as its tag, so a tap anywhere on the content view
        // cancels it. Touching outside also closes it.
        view.setTag(dialog);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog dialog = (AlertDialog) v.getTag();
                if (null != dialog) {
                    dialog.cancel();
                }
            }
        });

        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        dialog.setContentView(view);
    }


}

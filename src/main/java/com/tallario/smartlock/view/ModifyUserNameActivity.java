/*
 * Renames the current account. The user record comes from App, and its name is shown as the input
 * hint. A text watcher enables confirm only for input of 8 to 32 characters that differs from the
 * current name. Confirm then rejects all-digit names and names with any character other than
 * letters, digits and underscore, asks again in a dialog, and only then calls the rename API in
 * handlerNext. A "success" reply hands the new name back to the caller as the "account" extra with
 * RESULT_OK.
 */
package com.tallario.smartlock.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.tallario.smartlock.App;
import com.tallario.smartlock.R;
import com.tallario.smartlock.api.WXDoorbellAPI;
import com.tallario.smartlock.model.UserInfo;
import com.tallario.smartlock.utils.Utils;
import com.trello.rxlifecycle3.android.ActivityEvent;
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity;
import com.zackratos.ultimatebarx.ultimatebarx.UltimateBarX;
import com.zackratos.ultimatebarx.ultimatebarx.bean.BarConfig;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * 修改用户名
 */
public class ModifyUserNameActivity extends RxAppCompatActivity implements View.OnClickListener {

    private static final String TAG = "ModifyUserName>>";
    private Button btnBack;
    private TextView tvTitle, tvConfirm;
    private EditText etAccount;
    /**
     * The name actually sent in handlerNext, kept in a field so the success callback puts that
     * same value in the result intent.
     */
    private String account;
    /**
     * Current user record, read once in initView; its username is the hint and the value the new
     * input must differ from.
     */
    private UserInfo vo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // TV devices are locked to landscape, every other device to portrait.
        if (Utils.isRunningTv(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_modify_user_name);
        UltimateBarX.with(this)
                .config(BarConfig.Companion.newInstance().color(Color.WHITE))
                .light(true)
                .applyStatusBar();
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initView() {
        vo = App.getInstance().getUserInfo();
        // With no user record nothing is looked up or wired, so neither the back view nor the
        // confirm view gets a listener.
        if (vo == null) {
            return;
        }
        btnBack = findViewById(R.id.btn_back);
        tvTitle = findViewById(R.id.tv_title);
        tvConfirm = findViewById(R.id.tv_confirm);
        etAccount = findViewById(R.id.et_account);

        tvTitle.setText(R.string.ModifyDevNameLanguage3);
        tvConfirm.setText(R.string.ModifyDevNameLanguage5);
        btnBack.setOnClickListener(this);
        tvConfirm.setOnClickListener(this);
        etAccount.setHint(vo.getUsername());
        // Starts disabled because the field starts empty.
        setConfirmClick(false);
        etAccount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Length counts raw characters, spaces included, and input equal to the current
                // name keeps confirm disabled. Example: "user_01" (7 chars) stays disabled, while
                // "user_0001" (9 chars) enables confirm unless it is already the name.
                if (s.length() >= 8 && s.length() <= 32 && !s.toString().equals(vo.getUsername())) {
                    setConfirmClick(true);
                } else {
                    setConfirmClick(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Deletes every character outside 0-9, A-Z, a-z and underscore; onClick treats any difference
     * between the input and this result as invalid. Example: "john.doe1" becomes "johndoe1", so it
     * is rejected.
     */
    public String stringFilter(String str) throws PatternSyntaxException {
        String regEx = "[^0-9A-Za-z_]";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(str);
        return m.replaceAll("");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back: {
                finish();
                break;
            }

            case R.id.tv_confirm: {
                // Re-read from the field; this local shadows the account field, which handlerNext
                // sets.
                String account = etAccount.getText().toString();
                // Digit-only names are refused here because they would pass the character filter
                // below.
                if (isDigit(account)) {
                    App.showToast(getString(R.string.NewLanguage119));
                    return;
                }

                if (!account.equals(stringFilter(account))) {
                    App.showToast(getString(R.string.RegisterViewLanguage45));
                    return;
                }
                showConfirmDialog();
                break;
            }
        }
    }

    /**
     * True only when the whole string is one or more digits; an empty string gives false.
     */
    public static boolean isDigit(String str) {
        return str.matches("[0-9]{1,}");
    }

    private void showConfirmDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.StyleDimDialog).create();
        View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_my_share_activity_rename_and_delete_group, null);
        Button btnConfirm = contentView.findViewById(R.id.btn_confirm);
        Button btnCancel = contentView.findViewById(R.id.btn_cancel);
        TextView tvContent = contentView.findViewById(R.id.tv_dialog_content);

        btnCancel.setText(R.string.ConfigViewLanguage12);
        btnConfirm.setText(R.string.ConfigViewLanguage1);
        tvContent.setText(R.string.RegisterViewLanguage46);

        // Each button carries the dialog as its tag, and its listener reaches the dialog through
        // the clicked view.
        btnCancel.setTag(dialog);
        btnConfirm.setTag(dialog);

        //取消
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((AlertDialog) view.getTag()).cancel();
            }
        });

        //确定
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((AlertDialog) view.getTag()).cancel();
                handlerNext();
            }
        });

        dialog.show();
        // Clearing FLAG_ALT_FOCUSABLE_IM after show() lets this dialog window work with the soft
        // keyboard; the content view is set afterwards so it replaces AlertDialog's own layout.
        if (dialog.getWindow() != null) {
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
        dialog.setContentView(contentView);
    }

    private void handlerNext() {
        // Blocks repeat taps while the request is out; the callback makes it clickable again after
        // every reply.
        tvConfirm.setClickable(false);
        account = etAccount.getText().toString();
        WXDoorbellAPI.getAPIInstance()
                .renameUserName(account, bindUntilEvent(ActivityEvent.DESTROY), new WXDoorbellAPI.NetWorkAResultCallback<String>() {
                    @Override
                    public void callback(String resultInfo) {
                        if ("success".equals(resultInfo)) {
                            App.showToast(getString(R.string.ShareSettingViewLanguage17));
                            //把账号传到父界面
                            Intent intent = new Intent();
                            intent.putExtra("account", account);
                            setResult(RESULT_OK, intent);
                            finish();
                        } else if ("error".equals(resultInfo)) {
                            App.showToast(getString(R.string.ModifyDevNameLanguage6));
                        } else if ("username exist".equals(resultInfo)) {
                            App.showToast(getString(R.string.RegisterViewLanguage41));
                        } else if ("upper limit".equals(resultInfo)) {
                            App.showToast(getString(R.string.ModifyDevNameLanguage6));
                            finish();
                        } else if ("invalid token".equals(resultInfo)) {
                            App.showToast(getString(R.string.LoginViewLanguage9));
                            finish();
                        } else {
                            App.showToast(getString(R.string.ModifyDevNameLanguage6));
                        }
                        // Reached after every branch, including the ones that have already called
                        // finish().
                        tvConfirm.setClickable(true);
                    }
                });
    }

    /**
     * 控制确认按钮是否能点击
     */
    private void setConfirmClick(boolean enable) {
        // The text colour follows the clickable state, so the user can see whether confirm will
        // react.
        if (enable) {
            tvConfirm.setTextColor(getResources().getColor(R.color.black));
            tvConfirm.setClickable(true);
        } else {
            tvConfirm.setTextColor(getResources().getColor(R.color.help_button_view));
            tvConfirm.setClickable(false);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            if (this.getCurrentFocus() != null && this.getCurrentFocus().getWindowToken() != null) {
                imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return super.onTouchEvent(motionEvent);
    }
}

/*
 * Sends the old and new password to the modifyPassword API. The two new-password fields are
 * masked, and each shows its clear button only while it holds text. Confirm runs doNext, which
 * checks the fields in a fixed order and stops at the first failure with a toast. A passing form
 * goes to requestModifyPassword, which opens a modal wait dialog and arms a 30-second timeout
 * message before calling the API. Either the reply or the timeout runs cancelTimeout, which clears
 * the pending message and dismisses the dialog; only a "success" reply closes the screen.
 */
package com.tallario.smartlock.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.tallario.smartlock.App;
import com.tallario.smartlock.R;
import com.tallario.smartlock.api.WXDoorbellAPI;
import com.trello.rxlifecycle3.android.ActivityEvent;
import com.zackratos.ultimatebarx.ultimatebarx.UltimateBarX;
import com.zackratos.ultimatebarx.ultimatebarx.bean.BarConfig;

/**
 * 修改密码界面
 */
public class ModifyPasswordActivity extends BaseActivity implements View.OnClickListener {
    private EditText etOldpsd;
    private Button btnBack;
    private EditText etNewpsd, etNewpsdConfirm;
    private Button btnClear, btnAgainClear;
    private TextView tvModify;

    private AlertDialog waitDialog;
    /**
     * Used both to post and to remove the delayed timeout message, so both calls must use this
     * same code.
     */
    private final int TAG_RESP_TIMEOUT = -1;
    /**
     * Time before the wait dialog is dropped without a reply: 30 * 1000 = 30000 ms.
     */
    private int timeoutMs = 30 * 1000;
    /**
     * Created with the activity, so it runs on the main thread and can touch the dialog. On
     * timeout it only dismisses the dialog; the API request keeps running, and its callback may
     * still show a toast or close the screen later.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == TAG_RESP_TIMEOUT) {
                cancelTimeout();
            }
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_psd_new);
        UltimateBarX.with(this)
                .config(BarConfig.Companion.newInstance().color(Color.WHITE))
                .light(true)
                .applyStatusBar();
        initView();
        initEvent();
    }

    @Override
    protected void onDestroy() {
        // Drops a still-pending timeout message and dismisses the dialog so neither outlives the
        // activity.
        cancelTimeout();
        super.onDestroy();
    }

    private void initEvent() {
        tvModify.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        btnAgainClear.setOnClickListener(this);
        btnClear.setOnClickListener(this);
        // The clear button tracks the field: it is shown for any text and set to GONE when the
        // field is empty, so it takes no space.
        etNewpsdConfirm.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!s.toString().equals("")) {
                    btnAgainClear.setVisibility(View.VISIBLE);
                } else {
                    btnAgainClear.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        etNewpsd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (!charSequence.toString().equals("")) {
                    btnClear.setVisibility(View.VISIBLE);
                } else {
                    btnClear.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * tv_confirm is the layout's generic header action, relabelled here as the submit button;
     * onClick dispatches on that id.
     */
    private void initView() {
        btnBack = findViewById(R.id.btn_back);
        TextView tvTitle = findViewById(R.id.tv_title);
        tvModify = findViewById(R.id.tv_confirm);
        tvTitle.setText(R.string.ModifyPWDViewLanguage1);
        tvModify.setText(getString(R.string.ModifyPWDViewLanguage3));

        etOldpsd = findViewById(R.id.et_oldpsd);
        etNewpsd = findViewById(R.id.et_newpsd);
        etNewpsd.setTypeface(Typeface.DEFAULT);
        etNewpsd.setTransformationMethod(new PasswordTransformationMethod());
        etNewpsdConfirm = findViewById(R.id.et_newpsd_confirm);
        etNewpsdConfirm.setTypeface(Typeface.DEFAULT);
        etNewpsdConfirm.setTransformationMethod(new PasswordTransformationMethod());
        btnClear = findViewById(R.id.btn_clear);
        btnAgainClear = findViewById(R.id.btn_again_clear);
    }

    /**
     * Runs before the API call so the dialog already blocks further taps and the timeout is armed
     * when the request starts.
     */
    private void initTimeout() {
        showWaitDialog();
        handler.sendEmptyMessageDelayed(TAG_RESP_TIMEOUT, timeoutMs);
    }

    private void cancelTimeout() {
        handler.removeMessages(TAG_RESP_TIMEOUT);
        if (waitDialog != null) {
            waitDialog.cancel();
        }
    }

    private void showWaitDialog() {
        // Each call builds a new dialog and overwrites the reference, so cancelTimeout only
        // reaches the most recent one.
        waitDialog = new AlertDialog.Builder(this, R.style.StyleUnDimDialog).create();
        View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_login_normal, null);
        // Touching outside can't close it, and the key listener below consumes the back key, so
        // the dialog only goes away through cancelTimeout.
        waitDialog.setCanceledOnTouchOutside(false);
        waitDialog.show();
        waitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // 等待期间屏蔽返回键
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
        // Set after show() so the inflated layout replaces the content that AlertDialog installs
        // when it is first shown.
        waitDialog.setContentView(contentView);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back: {
                finish();
                break;
            }

            case R.id.tv_confirm: {
                doNext();
                break;
            }

            case R.id.btn_again_clear: {
                etNewpsdConfirm.setText("");
                break;
            }

            case R.id.btn_clear: {
                etNewpsd.setText("");
                break;
            }
        }
    }

    /**
     * Inputs are trimmed first, so surrounding spaces neither count toward the length nor reach
     * the server. The checks run in this order: old password empty, new password empty, new length
     * outside 8..16, confirmation empty, then new and confirmation different. Example: a new
     * password of "abc1234" (7 chars) fails the length check even when the confirmation matches,
     * while "  abcd1234 " trims to 8 and passes.
     */
    private void doNext() {
        String oldpsd = etOldpsd.getText().toString().trim();
        String newpsd = etNewpsd.getText().toString().trim();
        String newpsdConfirm = etNewpsdConfirm.getText().toString().trim();
        if (oldpsd.equals("")) {
            App.showToast(getString(R.string.RegisterViewLanguage8));
            etOldpsd.setFocusable(true);
            return;
        } else if (newpsd.equals("")) {
            App.showToast(getString(R.string.ModifyPWDViewLanguage7));
            etNewpsd.setFocusable(true);
            return;
        } else if (newpsd.length() < 8 || newpsd.length() > 16) {
            App.showToast(getString(R.string.RegisterViewLanguage27));
            etNewpsd.setFocusable(true);
            return;
        } else if (newpsdConfirm.equals("")) {
            App.showToast(getString(R.string.ModifyPWDViewLanguage9));
            etNewpsdConfirm.setFocusable(true);
            return;
        } else if (!newpsd.equals(newpsdConfirm)) {
            App.showToast(getString(R.string.ForgetViewLanguage14));
            etNewpsdConfirm.setFocusable(true);
            return;
        }

        requestModifyPassword(oldpsd, newpsd);
    }

    /**
     * The transformer from bindUntilEvent(DESTROY) is handed to the API so the call can be tied to
     * the end of this activity. The callback first clears the timeout and dialog. It then either
     * shows the success toast and finishes, or maps the server text through messageToWord and
     * stays open for another try.
     */
    private void requestModifyPassword(String oldpsd, String newpsd) {
        initTimeout();
        WXDoorbellAPI.getAPIInstance().modifyPassword(oldpsd, newpsd, bindUntilEvent(ActivityEvent.DESTROY), new WXDoorbellAPI.NetWorkAResultCallback<String>() {
            @Override
            public void callback(String result) {
                cancelTimeout();
                if ("success".equals(result)) {
                    App.showToast(getString(R.string.ModifyPWDViewLanguage12));
                    finish();
                } else {
                    App.showToast(messageToWord(result));
                }
            }
        });
    }

    /**
     * Matches the server's exact reply text: the two old-password replies give the old-password
     * message, and any other text gives a generic failure message.
     */
    private String messageToWord(String message) {
        switch (message) {
            case "oldpassword error":
            case "oldpassword length(8-16)":
                return getString(R.string.ModifyPWDViewLanguage6);
            default:
                return getString(R.string.ModifyPWDViewLanguage11);
        }
    }

    /**
     * Called only for touches no child view consumed, so a tap on empty space hides the soft
     * keyboard for the focused field; the event still goes on to the default handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            if (this.getCurrentFocus() != null && this.getCurrentFocus().getWindowToken() != null) {
                imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return super.onTouchEvent(motionEvent);
    }
}

/*
 * Lets the user rename a shared device that arrives as the serializable "device" extra, then sends
 * the new name to WXDoorbellAPI. initView reads the extra and fills the form. When the extra is
 * missing, the activity finishes and onCreate skips initEvent. initEvent wires a clipboard copy on
 * the UID, the back and confirm buttons, and a text watcher that strips characters rejected by
 * Utils.stringFilter and trims input beyond 32 characters. Confirm shows a wait dialog and arms a
 * timeout on handler before sending the request. The reply cancels both, and on "success" it
 * returns the new name as RESULT_OK.
 */
package com.tallario.smartlock.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import com.tallario.smartlock.model.ShareDeviceVo;
import com.tallario.smartlock.utils.Utils;
import com.trello.rxlifecycle3.android.ActivityEvent;
import com.zackratos.ultimatebarx.ultimatebarx.UltimateBarX;
import com.zackratos.ultimatebarx.ultimatebarx.bean.BarConfig;

/**
 * 重命名共享设备
 */
public class RenameShareDeviceActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Checked by handler so that a timeout message delivered after destruction does nothing.
     */
    private boolean isDestroy = false;
    private ShareDeviceVo deviceInfo;
    private TextView tvTitle;
    private TextView tvConfirm;
    private Button btnBack;
    private EditText etName;
    private TextView etUid;
    private String TAG = "RenameShareDevice>>";
    private static final int TAG_RESP_TIMEOUT = -1;
    /**
     * Delay before the timeout message fires: 8 * 1000 = 8000 ms.
     */
    private int timeoutMs = 8 * 1000;
    private AlertDialog waitDialog;
    /**
     * Returning false from this callback lets Handler.handleMessage run as well; the plain Handler
     * does nothing there.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (isDestroy) return false;
            if (msg.what == TAG_RESP_TIMEOUT) {
                // The toast appears only when a wait dialog exists. The rename request is left
                // running, so its reply can still arrive and finish the screen later.
                if (waitDialog != null) {
                    waitDialog.cancel();
                    App.showToast(getString(R.string.AlarmSettingViewLanguage16));
                }
            }
            return false;
        }
    });
    private TextView tvShowLimit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_name);
        UltimateBarX.with(this).config(BarConfig.Companion.newInstance().color(Color.WHITE)).light(true).applyStatusBar();
        initView();
        // initView has already called finish here. Returning skips initEvent, whose listeners
        // would use the null deviceInfo and unassigned views.
        if (deviceInfo == null) {
            return;
        }
        initEvent();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Removes any pending timeout and closes the wait dialog before the window goes away.
        cancelTimeout();
        super.onDestroy();
        isDestroy = true;

    }

    private void initView() {
        deviceInfo = (ShareDeviceVo) getIntent().getSerializableExtra("device");
        if (deviceInfo == null) {
            finish();
            return;
        }
        tvTitle = findViewById(R.id.tv_title);
        tvConfirm = findViewById(R.id.tv_confirm);
        btnBack = findViewById(R.id.btn_back);
        etName = findViewById(R.id.et_name);
        etUid = findViewById(R.id.et_uid);
        tvTitle.setText(R.string.ModifyDevNameLanguage3);
        tvConfirm.setText(R.string.ModifyDevNameLanguage5);
        etName.setText(deviceInfo.getName());
        // Places the cursor after the existing name.
        etName.setSelection(deviceInfo.getName().length());
        etUid.setText(deviceInfo.getUid());

        tvShowLimit = findViewById(R.id.tv_show_limit);
        tvShowLimit.setText(getString(R.string.ModifyDevNameLanguage4));
    }

    private void initEvent() {
        etUid.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press copies the UID as plain text. Returning false leaves the long click
                // unconsumed.
                ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText(null, etUid.getText().toString());
                clipboardManager.setPrimaryClip(clipData);
                App.showToast(getString(R.string.tv_copied) + ":" + etUid.getText().toString());
                return false;
            }
        });

        btnBack.setOnClickListener(this);
        tvConfirm.setOnClickListener(this);

        etName.addTextChangedListener(new TextWatcher() {
            // State carried into afterTextChanged: the text length before the edit and the offset
            // where the edit started.
            int beforeLength;
            int cursor = 0;
            String str;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                beforeLength = s.length();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                cursor = start;
                // When the filter removes anything, the field is reset to the filtered text. That
                // setText re-enters this watcher with text that already passes the filter, which
                // ends the loop. The cursor returns to where the edit began.
                str = Utils.stringFilter(s.toString());
                String string = s.toString();
                if (!string.equals(str)) {
                    App.showToast(getString(R.string.ModifyDevNameLanguage9));
                    etName.setText(str);
                    etName.setSelection(start);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
                int afterLength = s.length();
                // Example: 30 characters with 5 pasted at offset 30 gives afterLength 35,
                // newOffset 3 and difLength 5. Characters 32 to 35, the last 3 pasted, are deleted
                // and the cursor lands at 32, leaving exactly 32 characters.
                int maxLength = 32;
                if (afterLength > maxLength) {
                    App.showToast(String.format(getString(R.string.ModifyDevNameLanguage8), maxLength));
                    int newOffset = s.length() - maxLength;
                    int difLength = afterLength - beforeLength;
                    int selectStartIndex = difLength - newOffset + cursor;
                    int endIndex = difLength + cursor;
                    // The range check keeps delete from receiving a negative or reversed range.
                    if (selectStartIndex <= endIndex && selectStartIndex >= 0) {
                        s = s.delete(selectStartIndex, endIndex);
                    }
                    etName.setText(s.toString());
                    etName.setSelection(selectStartIndex);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.tv_confirm:
                // An unchanged name closes the screen without a request or a result.
                if (etName.getText().toString().equals(deviceInfo.getName())) {
                    finish();
                    return;
                }
                // TextUtils.isEmpty only tests for null or zero length, so whitespace-only names
                // pass this check.
                if (TextUtils.isEmpty(etName.getText().toString())) {
                    App.showToast(getString(R.string.TextFieldRegexErrorMsg5));
                    return;
                }
                String finalName = etName.getText().toString();
                // The timeout is armed before the request so the wait dialog covers the whole
                // round trip.
                initTimeout();
                WXDoorbellAPI.getAPIInstance().renameShareDevice(deviceInfo.getUid(), finalName,
                        bindUntilEvent(ActivityEvent.DESTROY),
                        new WXDoorbellAPI.NetWorkAResultCallback<String>() {
                            @Override
                            public void callback(String s) {
                                cancelTimeout();
                                // The flag is set for both outcomes, even when the rename fails.
                                DeviceFragment.isDeviceDataChanged = true;
                                if ("success".equals(s)) {
                                    // The result carries the name currently in the field under the
                                    // "name" extra.
                                    String name = etName.getText().toString();
                                    Intent resultIntent = new Intent();
                                    resultIntent.putExtra("name", name);
                                    setResult(RESULT_OK, resultIntent);
                                    finish();
                                } else {
                                    // Any reply other than "success" finishes without setResult,
                                    // so the caller receives RESULT_CANCELED.
                                    App.showToast(getString(R.string.ModifyDevNameLanguage6));
                                    finish();
                                }
                            }
                        });
                break;
        }
    }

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
        // Each call builds a new dialog and overwrites waitDialog.
        waitDialog = new AlertDialog.Builder(this, R.style.StyleUnDimDialog).create();
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_login_normal, null);
        // Touches outside the dialog don't dismiss it.
        waitDialog.setCanceledOnTouchOutside(false);
        // show comes before setContentView because AlertDialog installs its own layout when first
        // shown, which would replace a view set earlier.
        waitDialog.show();
        waitDialog.setContentView(view);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        InputMethodManager manager = ((InputMethodManager) this.getSystemService(Activity.INPUT_METHOD_SERVICE));
        // A touch that reaches the activity without being consumed by a view hides the soft
        // keyboard, if a focused view has a window token.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null)
                manager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        return super.onTouchEvent(event);
    }
}

/*
 * Renames a device passed in as a serialized MainDeviceInfo and hands the new name back to the
 * caller. As the user types, the name field is filtered and capped at 32 characters. The device
 * uid is shown read-only and can be copied with a long press. On confirm, the new name is written
 * into the device object, a wait dialog and an 8-second timeout message are started, and
 * updateDevice sends the object. Success returns the name as the activity result and flags device
 * data as changed; failure or timeout puts the previous name back.
 */
package com.tallario.smartlock.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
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
import com.tallario.smartlock.model.MainDeviceInfo;
import com.tallario.smartlock.model.NormalNetResultVo;
import com.tallario.smartlock.utils.Utils;
import com.trello.rxlifecycle3.android.ActivityEvent;
import com.zackratos.ultimatebarx.ultimatebarx.UltimateBarX;
import com.zackratos.ultimatebarx.ultimatebarx.bean.BarConfig;

public class ModifyNameActivity extends BaseActivity implements View.OnClickListener {
    private String TAG = "ModifyNameActivity>>";

    private TextView tvTitle, tvConfirm;
    private Button btnBack;
    private EditText etName;
    private TextView etUid;
    private MainDeviceInfo deviceInfo;
    /**
     * Name held before the pending update. It is restored on failure or timeout because the device
     * object is changed before the request is sent.
     */
    private String previousName;
    private AlertDialog waitDialog;
    private TextView tvShowLimit;

    /**
     * Message code posted to handler when the update reply takes too long.
     */
    private static final int TAG_RESP_TIMEOUT = -1;
    /**
     * Delay in milliseconds before the timeout message fires.
     */
    private int timeoutMs = 8000;
    /**
     * Handles the timeout by restoring the old name, closing the dialog and showing a toast. A
     * reply that arrives first removes the message through cancelTimeout.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case TAG_RESP_TIMEOUT:
                    deviceInfo.setName(previousName);
                    if (waitDialog != null) {
                        waitDialog.cancel();
                        App.showToast(getString(R.string.AlarmSettingViewLanguage16));
                    }
                    break;
            }
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_name);
        UltimateBarX
                .with(this)
                .config(BarConfig.Companion.newInstance().color(Color.WHITE))
                .light(true)
                .applyStatusBar();
        initView();
        // initView finishes without binding views when no device was passed
        if (deviceInfo != null) {
            initEvent();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Removes the pending timeout and closes the dialog so neither outlives the activity. The
        // call after super then clears any other queued message.
        cancelTimeout();
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }

    private void initView() {
        // The "device" extra must hold a MainDeviceInfo; its name and uid fill the two fields.
        deviceInfo = (MainDeviceInfo) getIntent().getSerializableExtra("device");
        if (deviceInfo == null) {
            App.showToast(getString(R.string.SetgingViewLanguage24));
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
        // Places the cursor at the end of the existing name.
        etName.setSelection(deviceInfo.getName().length());
        etUid.setText(deviceInfo.getUid());
        tvShowLimit = (TextView) findViewById(R.id.tv_show_limit);
        tvShowLimit.setText(getString(R.string.ModifyDevNameLanguage4));
    }

    private void initEvent() {
        // A long press copies the uid to the clipboard. Returning false lets the view's own
        // long-click handling run as well.
        etUid.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);//获取剪贴板管理器
                if (clip != null) {
                    ClipData mClipData = ClipData.newPlainText(null, etUid.getText().toString());
                    clip.setPrimaryClip(mClipData);
                    App.showToast(getString(R.string.tv_copied) + ":" + etUid.getText().toString());
                }
                return false;
            }
        });
        btnBack.setOnClickListener(this);
        tvConfirm.setOnClickListener(this);
        // beforeLength and cursor carry state from one callback to the next within a single edit.
        etName.addTextChangedListener(new TextWatcher() {
            String str;
            int beforeLength, cursor = 0;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //s 输入框中原来的内容；
                //start 光标开始的位置;
                //count 光标后的文字的长度 before在光标前文字的长度 end=start+count
                beforeLength = s.length();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //s 输入框中变化后的内容 start 光标开始的位置 before被改变的文字的长度 count新增的文字的长度 end=start+count
                cursor = start;
                String data = s.toString();
                // Utils.stringFilter decides which characters stay. When it changes the text, the
                // field is rewritten and a toast is shown, and the setText call re-enters this
                // watcher with the filtered text.
                str = Utils.stringFilter(data.toString());
                if (!data.equals(str)) {
                    App.showToast(getString(R.string.ModifyDevNameLanguage9));
                    etName.setText(str);
                    // Puts the cursor back where the change began. If that index is past the end
                    // of the shorter filtered text, the cursor goes to the end.
                    try {
                        etName.setSelection(cursor);
                    } catch (IndexOutOfBoundsException e) {
                        etName.setSelection(str.length());
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                //s 输入框中变化后的内容，s 输入框中文字发生改变
                int afterLength = s.length();
                // Deletes only the newly entered characters beyond 32. Example: with 30
                // characters, pasting 5 at cursor 10 gives afterLength 35, over 3, editEnd 15 and
                // editStart 12. Characters 12 to 15 are removed, keeping the first two pasted, and
                // the cursor lands at 12.
                if (afterLength > 32) {
                    App.showToast(String.format(getString(R.string.ModifyDevNameLanguage8), 32));
                    //输入太长，删除超出长度的新输入字符
                    int over = s.length() - 32; //此时输入框的内容大于规定长度，大的长度为over
                    int editEnd = afterLength - beforeLength + cursor;
                    int editStart = editEnd - over;
                    if (editStart <= editEnd && editStart >= 0) {
                        s = s.delete(editStart, editEnd);
                    }
                    etName.setText(s.toString());
                    etName.setSelection(editStart);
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
                // An unchanged name closes without a request. An empty name keeps the screen open
                // and shows a toast.
                if (etName.getText().toString().equals(deviceInfo.getName())) {
                    finish();
                    return;
                }
                if (TextUtils.isEmpty(etName.getText().toString())) {
                    App.showToast(getString(R.string.TextFieldRegexErrorMsg5));
                    return;
                }
                String name = etName.getText().toString();
                previousName = deviceInfo.getName();
                // The name goes into the shared object before the request because updateDevice
                // sends that object.
                deviceInfo.setName(name);
                initTimeout();
                WXDoorbellAPI.getAPIInstance().updateDevice(deviceInfo, bindUntilEvent(ActivityEvent.DESTROY), new WXDoorbellAPI.NetWorkCallBack<NormalNetResultVo, String>() {
                    @Override
                    public void onSuccess(NormalNetResultVo data) {
                        cancelTimeout();
                        // The flag tells DeviceFragment its data changed, and the result intent
                        // carries the new name under "name".
                        DeviceFragment.isDeviceDataChanged = true;
                        Intent intent = new Intent();
                        intent.putExtra("name", etName.getText().toString());
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }

                    @Override
                    public void onFailed(String errorr) {
                        // Any reply stops the timeout and restores the old name. "invalid token"
                        // closes the screen and "name length error" shows a toast; any other
                        // reason leaves the screen open without a message.
                        cancelTimeout();
                        deviceInfo.setName(previousName);
                        if ("invalid token".equals(errorr)) {
                            finish();
                        } else if ("name length error".equals(errorr)) {
                            App.showToast(getString(R.string.ModifyDevNameLanguage6));
                        }
                    }
                });
                break;
        }
    }

    private void initTimeout() {
        showWaitDialog();
        // The timeout fires after timeoutMs unless cancelTimeout runs first.
        handler.sendEmptyMessageDelayed(TAG_RESP_TIMEOUT, timeoutMs);
    }

    private void cancelTimeout() {
        handler.removeMessages(TAG_RESP_TIMEOUT);
        if (waitDialog != null) {
            waitDialog.cancel();
        }
    }

    private void showWaitDialog() {
        // Builds a new dialog on each call and sets its layout after show().
        waitDialog = new AlertDialog.Builder(this, R.style.StyleUnDimDialog).create();
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_login_normal, null);
        waitDialog.setCanceledOnTouchOutside(false);
        waitDialog.show();
        waitDialog.setContentView(view);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // On a touch-down that no child view consumed, hides the keyboard belonging to the focused
        // view.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return super.onTouchEvent(event);
    }
}

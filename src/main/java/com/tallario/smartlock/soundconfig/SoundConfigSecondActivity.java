/*
 * Collects the Wi-Fi name, password and device name for sound-wave setup and passes them to
 * SoundConfigThirdActivity. resetWiFi fills in the SSID, and the password saved for it, on every
 * resume and every connectivity broadcast; the passwords live in a private preferences file keyed
 * by SSID. Text watchers limit the device name to 32 characters, the SSID to 31 and the password
 * to 64, and mark spaces in the password. Tapping next validates the SSID, may warn about 5 GHz,
 * checks the password (asking for confirmation if it is empty), saves it and starts the next
 * screen. A RESULT_OK from that screen is passed upward and this screen closes.
 */
package com.tallario.smartlock.soundconfig;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.tallario.smartlock.App;
import com.tallario.smartlock.R;
import com.tallario.smartlock.apconfig.WiFiAdmin;
import com.tallario.smartlock.utils.ImageUtils;
import com.tallario.smartlock.utils.Utils;
import com.tallario.smartlock.view.ConfiguringDeviceActivity;
import com.tallario.smartlock.widget.LoadingView;
import com.zackratos.ultimatebarx.ultimatebarx.UltimateBarX;
import com.zackratos.ultimatebarx.ultimatebarx.bean.BarConfig;

/**
 * 声波配网：输入Wi-Fi界面
 */
public class SoundConfigSecondActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView tvTitle;
    private EditText etDevName;
    private Button btnNext;
    private EditText etSSid;
    private EditText etPwd;
    private ImageView ivMoreWifi;
    private LinearLayout llSpace;
    private SharedPreferences sharedPreferences;
    private static final String TAG = "SoundSecondActivity";
    /**
     * Both limits are used by the text watchers and again by the checks in onClick and
     * checkPassword. Changing a value here moves the trimming limit and the submit check together.
     */
    private int ssidMaxLength = 31;//ssid的最大长度
    private int psdMaxLength = 64;//密码最大长度
    /**
     * resetWiFi refreshes this field, and onClick reads it to decide whether the 5 GHz warning
     * appears.
     */
    private WiFiAdmin.WiFiModel wiFiModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with unregisterReceiver in onDestroy. Because it stays registered while the
        // activity is paused, SSID updates keep arriving while another screen, such as Wi-Fi
        // settings, is on top.
        registerReceiver(receiver, getFilter());
        if (Utils.isRunningTv(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_sound_config_second);
        UltimateBarX.with(this)
                .config(BarConfig.Companion.newInstance().color(Color.WHITE))
                .light(true)
                .applyStatusBar();
        initView();
        initEvent();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    public void onBack(View view) {
        finish();
    }

    private void initView() {
        sharedPreferences = getSharedPreferences("WiFi", Context.MODE_PRIVATE);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        btnNext = (Button) findViewById(R.id.btn_next);
        etDevName = (EditText) findViewById(R.id.et_device_name);
        etSSid = (EditText) findViewById(R.id.et_wifi_name);
        etPwd = (EditText) findViewById(R.id.et_wifi_pwd);
        ivMoreWifi = (ImageView) findViewById(R.id.iv_more_wifi);

        tvTitle.setText(R.string.ConfigViewLanguage3);
        // The hint also serves as the default device name: handlerNext sends it when the field is
        // left empty.
        etDevName.setHint(ConfiguringDeviceActivity.DEVICE_NAME);

        // This only shows a toast; the screen still opens with Wi-Fi turned off.
        if (!WiFiAdmin.isWiFiEnabled(this)) {
            App.showToast(getString(R.string.tv_tip_open_wifi));
        }

        llSpace = findViewById(R.id.ll_space);
        View v = findViewById(R.id.iv_color);
        // Paints the 20dp by 20dp swatch with bg_space_green, the same color the password watcher
        // puts behind spaces, so the ll_space legend matches the highlight.
        v.setBackground(ImageUtils.createDrawableWithSize(getResources(), LoadingView.dp2px(this, 20), LoadingView.dp2px(this, 20), LoadingView.dp2px(this, 4), ContextCompat.getColor(this, R.color.bg_space_green)));
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing on resume picks up a network change made in the Wi-Fi settings screen that
        // this activity can open.
        resetWiFi();
    }

    /**
     * Every connectivity change reruns resetWiFi, which overwrites whatever the user has typed in
     * the SSID and password fields.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                resetWiFi();
            }
        }
    };

    private void resetWiFi() {
        wiFiModel = WiFiAdmin.getWiFiAdmin().getCurrentSSIDWithFrequency();
        etSSid.setText(wiFiModel.ssid);
        // Fills in the password that saveWiFiPwd stored under this SSID, or clears the field when
        // nothing is stored.
        etPwd.setText(sharedPreferences.getString(wiFiModel.ssid, ""));
        // The Wi-Fi settings shortcut icon is shown only while the phone is on a 5 GHz network.
        if (wiFiModel != null && wiFiModel.is5GHzWifi()) {
            ivMoreWifi.setVisibility(View.VISIBLE);
        } else {
            ivMoreWifi.setVisibility(View.GONE);
        }
    }

    private IntentFilter getFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        return intentFilter;
    }


    private void initEvent() {
        btnNext.setOnClickListener(this);
        ivMoreWifi.setOnClickListener(this);
        // As the user types, this watcher removes characters that Utils.stringFilter rejects, then
        // trims the text back to 32 characters.
        etDevName.addTextChangedListener(new TextWatcher() {
            private int cursor = 0;
            private String str;
            private int beforeLength;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                beforeLength = s.length();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                cursor = start;
                str = s.toString();
                str = Utils.stringFilter(str.toString());
                // If filtering changed the text, the field is replaced with the filtered text.
                // setText fires this watcher again, but the filtered text then passes the filter
                // unchanged, so the replacement happens only once.
                if (!s.toString().equals(str)) {
                    App.showToast(getString(R.string.ModifyDevNameLanguage9));
                    etDevName.setText(str);
                    // Puts the cursor back where the edit started.
                    etDevName.setSelection(start);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimming removes the end of the text that was just inserted. For example, with
                // 30 characters and 5 pasted at position 10: beforeLength is 30, cursor is 10 and
                // the length becomes 35. Then len is 3, selEndIndex is 10 + 5 = 15 and
                // selStartIndex is 12, so positions 12 to 15 are deleted and 32 characters remain.
                if (s.length() > 32) {
                    App.showToast(String.format(getString(R.string.ModifyDevNameLanguage8), 32));
                    Editable editable = s;
                    int len = editable.length() - 32;
                    int selEndIndex = cursor + (s.length() - beforeLength);
                    int selStartIndex = selEndIndex - len;
                    // The deletion is skipped when the computed start would fall before the
                    // beginning of the text.
                    if (selStartIndex <= selEndIndex && selStartIndex >= 0) {
                        editable = editable.delete(selStartIndex, selEndIndex);
                    }
                    // setText reruns the watchers on the trimmed text, which is now within the
                    // limit, so the trimming does not repeat.
                    etDevName.setText(editable.toString());
                    etDevName.setSelection(selStartIndex);
                }
            }
        });

        etPwd.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only a real Enter key event hides the keyboard. IME action callbacks arrive with
                // a null event and return false, which leaves the default editor handling in
                // place.
                if (event == null || event.getKeyCode() != KeyEvent.KEYCODE_ENTER) {
                    return false;
                } else {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                return true;
            }
        });


        etSSid.addTextChangedListener(new TextWatcher() {
            private int cursor = 0;
            private int beforeLength;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                beforeLength = s.length();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                cursor = start;
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Uses the same end-of-insert trimming as the device-name watcher but with
                // ssidMaxLength, and places the cursor at the end of the text instead of at the
                // cut point.
                if (s.length() > ssidMaxLength) {
                    App.showToast(String.format(getString(R.string.ConfigViewLanguage41), ssidMaxLength));
                    Editable editable = s;
                    int len = editable.length() - ssidMaxLength;
                    int selEndIndex = cursor + (s.length() - beforeLength);
                    int selStartIndex = selEndIndex - len;
                    if (selStartIndex <= selEndIndex && selStartIndex >= 0) {
                        editable = editable.delete(selStartIndex, selEndIndex);
                    }
                    etSSid.setText(editable.toString());
                    etSSid.setSelection(editable.length());
                }
            }

        });
        etPwd.addTextChangedListener(textWatcher);
    }


    /**
     * The password watcher is stored in a field so it can remove and re-add itself. It trims the
     * text to psdMaxLength, replaces each space with a space that has a green background, and
     * shows the ll_space legend whenever at least one space exists.
     */
    private TextWatcher textWatcher = new TextWatcher() {

        private int cursor = 0;
        private int beforeLength;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            beforeLength = s.length();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            cursor = start;
        }

        @Override
        public void afterTextChanged(Editable s) {
            int l = s.length();
            if (l > psdMaxLength) {
                App.showToast(String.format(getString(R.string.ConfigViewLanguage42), psdMaxLength));
                Editable editable = s;
                // For example, with 62 characters and 4 pasted at position 20: len is 2,
                // selEndIndex is 24 and selStartIndex is 22, so the last two pasted characters are
                // removed and 64 remain.
                int len = editable.length() - psdMaxLength;
                int selEndIndex = cursor + (s.length() - beforeLength);
                int selStartIndex = selEndIndex - len;
                if (selStartIndex <= selEndIndex && selStartIndex >= 0) {
                    editable = editable.delete(selStartIndex, selEndIndex);
                }
                etPwd.setText(editable.toString());
                etPwd.setSelection(editable.length());
            }
            int len = s.length();
            boolean hasSpace = false;
            for (int i = 0; i < len; i++) {
                if (s.charAt(i) == ' ') {
                    // The watcher detaches itself around replace so the edit does not re-enter
                    // afterTextChanged. Each replacement swaps one character for one, so the loop
                    // index and len stay valid.
                    etPwd.removeTextChangedListener(this);
                    SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(" ");
                    spannableStringBuilder.setSpan(new BackgroundColorSpan(SoundConfigSecondActivity.this.getResources().getColor(R.color.bg_space_green)), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    s.replace(i, i + 1, spannableStringBuilder);//用带背景色的空格标出空格
                    etPwd.addTextChangedListener(this);
                    hasSpace = true;
                }
            }
            if (hasSpace) {
                llSpace.setVisibility(View.VISIBLE);
            } else {
                llSpace.setVisibility(View.GONE);
            }
        }
    };

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_next) {// 点击下一步
            String wifiName = etSSid.getText().toString();
            // An empty SSID is caught only here on submit, because the watcher only shortens text
            // and never flags an empty field.
            if ("".equals(wifiName)) {
                App.showToast(getString(R.string.ConfigViewLanguage20));
                return;
            } else if (wifiName.length() > ssidMaxLength) {
                App.showToast(String.format(getString(R.string.ConfigViewLanguage41), ssidMaxLength));
                return;
            } else {
                // On a 5 GHz network the warning dialog comes first; its cancel button still
                // continues to checkPassword.
                if (wiFiModel != null && wiFiModel.is5GHzWifi()) {
                    show5GNetCheckDialog();
                } else {
                    checkPassword();
                }
            }
        } else if (id == R.id.iv_more_wifi) {

            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            startActivity(intent);
        }
    }

    /**
     * 提示当前为5G网络,并引导去设置
     */
    private void show5GNetCheckDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(this, R.style.StyleDimDialog)
                .create();
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_my_share_activity_rename_and_delete_group, null);

        Button btnConfirm = (Button) view.findViewById(R.id.btn_confirm);
        Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);
        TextView tvContent = (TextView) view.findViewById(R.id.tv_dialog_content);
        btnCancel.setText(R.string.ConfigViewLanguage61);
        btnConfirm.setText(R.string.ActionTitleSettings);
        tvContent.setText(R.string.ConfigViewLanguage60);

        btnCancel.setTag(dialog);
        // The dialog travels in the button's tag. Cancel closes it and goes ahead with the current
        // network anyway.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AlertDialog) v.getTag()).cancel();
                checkPassword();

            }
        });

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening Wi-Fi settings leaves this screen; onResume then refreshes the fields
                // for whatever network the user picks.
                dialog.cancel();
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                startActivity(intent);
            }
        });

        // The content view is set after show. Clearing FLAG_ALT_FOCUSABLE_IM lets the dialog
        // window work with the soft keyboard.
        dialog.show();
        if (dialog.getWindow() != null) {
            //允许弹窗与输入法交互
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
        dialog.setContentView(view);

    }

    private void checkPassword() {
        // 检查密码
        String wifiPwd = etPwd.getText().toString();
        // An empty password goes ahead only after the user confirms it in showConfirmDialog. A
        // password longer than psdMaxLength is refused with a toast.
        if ("".equals(wifiPwd)) {
            showConfirmDialog();
        } else if (wifiPwd.length() > psdMaxLength) {
            App.showToast(String.format(getString(R.string.ConfigViewLanguage42), psdMaxLength));
            return;
        } else {
            handlerNext();
        }
    }

    /**
     * 显示密码确认弹窗
     */
    private void showConfirmDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(this, R.style.StyleDimDialog)
                .create();
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_my_share_activity_rename_and_delete_group, null);

        Button btnConfirm = (Button) view.findViewById(R.id.btn_confirm);
        Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);
        TextView tvContent = (TextView) view.findViewById(R.id.tv_dialog_content);
        btnCancel.setText(R.string.ConfigViewLanguage12);
        btnConfirm.setText(R.string.ConfigViewLanguage1);
        tvContent.setText(R.string.ConfigViewLanguage16);

        btnCancel.setTag(dialog);
        // Cancel only closes the dialog, so the user stays on this screen to type a password.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AlertDialog) v.getTag()).cancel();
            }
        });

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                handlerNext();
            }
        });

        dialog.show();
        if (dialog.getWindow() != null) {
            //允许弹窗与输入法交互
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
        dialog.setContentView(view);
    }

    private void handlerNext() {
        Intent intent3 = new Intent(SoundConfigSecondActivity.this,
                SoundConfigThirdActivity.class);
        // An empty device name falls back to the hint set in initView.
        if (TextUtils.isEmpty(etDevName.getText().toString())) {
            intent3.putExtra("deviceName", etDevName.getHint().toString());
        } else {
            intent3.putExtra("deviceName", etDevName.getText().toString());
        }

        String ssid = etSSid.getText().toString();
        String pwd = etPwd.getText().toString();
        intent3.putExtra("pwd", pwd);
        intent3.putExtra("ssid", ssid);
        // The password is saved before the next screen starts. saveWiFiPwd skips empty values, so
        // an empty password for an open network is never stored.
        saveWiFiPwd(ssid, pwd);
        startActivityForResult(intent3, 0);
    }

    /**
     * Shows a message dialog with a single button; the button dismisses the dialog and continues
     * to handlerNext.
     */
    private void showSoundDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(this, R.style.StyleDimDialog)
                .create();
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_connect_net_failed, null);
        Button button = (Button) view.findViewById(R.id.btn_confirm);
        TextView txt = (TextView) view.findViewById(R.id.txt_msg);
        txt.setText(getString(R.string.tv_msg_sound_config_dialog));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                handlerNext();
            }
        });
        dialog.show();
        if (dialog.getWindow() != null) {
            //允许弹窗与输入法交互
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
        dialog.setContentView(view);
    }


    private void saveWiFiPwd(String ssid, String pwd) {
        // Nothing is written unless the preferences object exists and both the SSID and the
        // password are non-empty.
        if (sharedPreferences != null && !TextUtils.isEmpty(ssid) && !TextUtils.isEmpty(pwd)) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            // The entry keyed by SSID is what resetWiFi reads back. wifi_ssid and wifi_password
            // hold only the most recent pair and are overwritten on every save.
            edit.putString(ssid, pwd);
            edit.putString("wifi_ssid", ssid);
            edit.putString("wifi_password", pwd);
            // commit writes synchronously and returns whether the write succeeded; the result is
            // only logged.
            boolean commit = edit.commit();
            Log.d(TAG, "saveWiFiPwd: " + commit);
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // A touch that reaches the activity itself, meaning no child view consumed it, hides the
        // keyboard when the finger goes down.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return super.onTouchEvent(event);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK from SoundConfigThirdActivity is passed upward with its data and this screen
        // closes, which in turn lets SoundConfigFirstActivity pass it on and close.
        if (resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }
}

/*
 * Guides the user through putting a BLE-connected device on Wi-Fi and registering it with the
 * server. The user types or picks an SSID and password, and the device's own scan list is fetched
 * through the static client. The network is then sent to the device, and its replies come back as
 * broadcasts that the receiver turns into messages for the main-thread handler. A reply carrying a
 * uid starts polling the server until the device's last-online time is newer than the send time;
 * addDevice then binds it, and the outcome decides whether a guide opens before finishing. The
 * step field, a single stage-timeout message and a one-second countdown timer tie the stages
 * together, and the client must already be connected (status 1) or the activity finishes at once.
 */
package com.tallario.smartlock.bleconfig;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.tallario.smartlock.App;
import com.tallario.smartlock.R;
import com.tallario.smartlock.apconfig.OnlineVo;
import com.tallario.smartlock.apconfig.WiFiAdmin;
import com.tallario.smartlock.api.WXDoorbellAPI;
import com.tallario.smartlock.model.AddDeviceResult;
import com.tallario.smartlock.utils.ImageUtils;
import com.tallario.smartlock.utils.LocationUtils;
import com.tallario.smartlock.utils.LogUtils;
import com.tallario.smartlock.utils.Utils;
import com.tallario.smartlock.view.ConfiguringDeviceActivity;
import com.tallario.smartlock.view.IntroductionActivity;
import com.tallario.smartlock.widget.LoadingView;
import com.trello.rxlifecycle3.android.ActivityEvent;
import com.zackratos.ultimatebarx.ultimatebarx.UltimateBarX;
import com.zackratos.ultimatebarx.ultimatebarx.bean.BarConfig;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Timer;

/**
 * 业务流程：
 * 1.自动搜索WiFi：最长10s
 * 2.配置wifi：最长60s，设备返回的配置结果中uid为空则配置失败；
 * 3.等待后台接口同步信息：超过30s提示检查网络，激活结果：激活成功/激活失败
 */
public class BleConfigActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Shared connection to the device, assigned outside this activity before launch. Status 1 is
     * the only value treated as connected here. onDestroy closes it and sets it to null, so a
     * later instance needs a freshly assigned client.
     */
    public static BleDeviceClient client;

    private String TAG = "BleConfigActivity>>";
    private TextView tvTitle;
    private Button btnNext;
    private AlertDialog tipDialog;
    private EditText etDevName;
    private EditText etSSid;
    private EditText etPwd;
    private ImageView ivMoreWwifi;

    private AlertDialog wifiDialog;
    /**
     * Networks reported by the device itself, one entry per name because onReceiveWiFi drops
     * repeats. It backs the list dialog and lets getWiFiVoBySsid reuse a reported entry.
     */
    private ArrayList<WiFiVo> wifis = new ArrayList<>();
    /**
     * The phone's own scan of nearby networks, refreshed in onResume. It is only used to warn when
     * the chosen SSID also appears as a 5 GHz network.
     */
    private ArrayList<WiFiAdmin.WiFiModel> wiFiModels = new ArrayList<>();


    private WiFiAdapter wiFiAdapter;
    /**
     * timer and time form the configuration countdown: showDialogWithStep(2) sets time to 60, and
     * the timer posts TAG_UPDATE_TIME each second, which lowers time by one but never below zero.
     */
    private Timer timer;
    private int time;


    // 定位
    private LocationUtils locationUtils;
    /**
     * Guards bindDevice(String) so only one addDevice request is in flight at a time. It is
     * cleared on each retry path and when the bind result is handled.
     */
    private boolean isBinding = false;
    private SharedPreferences sharedPreferences;
    /**
     * Device id taken from the configuration response. An empty value counts as failed
     * configuration; a non-empty one is used for online polling, addDevice and the guide request.
     */
    private String uid = "";
    private AlertDialog configDialog;
    /**
     * Last network sent to the device, kept so the TAG_RECONFIG_WIFI resend repeats exactly the
     * same SSID and password.
     */
    private WiFiVo wiFiVo;
    /**
     * Usage guide address from the addDevice response, opened after a successful bind when it is
     * non-empty.
     */
    private String introduction = "";
    /**
     * Phone time in seconds when configuration was sent. checkDeviceOnline compares it against the
     * server's last-online time to tell a fresh connection from an older one.
     */
    private long configtime = 0;

    private final int TAG_TIMEOUT = -1; // 超时
    private final int TAG_GET_WIFI = 1; // 获取周边wifi列表
    private final int TAG_CONFIG_WIFI = 2; // 配置wifi
    private final int TAG_CONFIG_SUCCESS = 3; // 配置结果回复
    private final int TAG_BIND_DEVICE_RESP = 4; // 设备绑定结果
    private final int TAG_UPDATE_TIME = 5; // 更新倒计时
    private final int TAG_REGET_WIFI = 6; // 重新获取wifi
    private final int TAG_RECONFIG_WIFI = 7; // 重新配置wifi
    private final int TAG_DELAY_FINISH = 8; // 延迟finish
    private final int TAG_BIND_DEVICE = 9; // 绑定设备
    private final int TAG_DELAY_CHECK_DEVICE_ONLINE = 11; // 延时检查设备是否上线
    private final int TAG_GET_LAST_ONLINE_TIME_OUT = 12; // 检查设备上线超时

    private final int configTimeoutMs = 60 * 1000; // 等待设备完成wifi配置的超时时间，1分钟
    private final int getWifiTimeoutMs = 10 * 1000; // 等待设备返回wifi列表的超时时间，10秒
    /**
     * step also selects the timeout handling in handlerTimeoutByStep: 1 only warns when no
     * networks arrived, 2 and 3 show the failure tip, and 0 does nothing.
     */
    private int step = 0; // 阶段控制：0：开始，1：获取wifi阶段，2：配置wifi阶段，3：完成
    private int ssidMaxLength = 32;
    private int psdMaxLength = 16;
    /**
     * After configuration succeeds, if no online check has answered within these 30 seconds, the
     * dialog asking the user to check the network is shown; polling carries on meanwhile.
     */
    private int lastOnlineTimeOut = 30 * 1000;

    // wifi密码输入框长度限制及空格标记
    private TextWatcher textWatcher = new TextWatcher() {
        // beforeLength and cursor carry the pre-edit length and the edit start from the earlier
        // callbacks into afterTextChanged, which needs both to locate the inserted text.
        int beforeLength;
        int cursor =0;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            beforeLength = s.length(); // 插入文字之前的长度
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            cursor = start;
        }

        @Override
        public void afterTextChanged(Editable s) {
            int afterLength = s.length();
            //判断字符的最大长度是否呢大于psdMaxLength
            if (afterLength > psdMaxLength) {
                App.showToast(String.format(getString(R.string.ConfigViewLanguage42),psdMaxLength));
                // Cuts the excess from the end of the inserted run, so its start survives.
                // Example: the field holds 15 characters and 3 are pasted at cursor 5, giving
                // overFlow 2 and length 3; the delete range is 6 to 8. That keeps the first pasted
                // character and leaves 16 in total. If the range is invalid nothing is deleted,
                // but the text is still reset.
                int overFlow = s.length() - psdMaxLength; // 超出指定大小的位数
                int length = afterLength - beforeLength;
                int deletetStart = (length - overFlow) + cursor;
                int deletetEnd = (length + cursor);
                Editable editable = s;
                if (deletetStart <= deletetEnd && deletetStart >= 0) {
                    editable = s.delete(deletetStart, deletetEnd);
                }
                // Re-setting the text fires this watcher again on the trimmed value, which is now
                // within the limit and only goes through the space check; the cursor moves to the
                // end.
                etPwd.setText(editable.toString());
                etPwd.setSelection(editable.length());
            }

            boolean isContainsSpace = false;
            for (int i = 0; i < s.length(); i++) {
                if (s.charAt(i) == ' ') {
                    isContainsSpace = true;
                    // Each space is swapped for a space carrying a green background so it becomes
                    // visible. The watcher is detached around the replace so the replace does not
                    // re-enter afterTextChanged. The password value is unchanged because the
                    // replacement is still a single space.
                    etPwd.removeTextChangedListener(this);
                    SpannableStringBuilder sb = new SpannableStringBuilder(" ");
                    sb.setSpan(new BackgroundColorSpan(getResources().getColor(R.color.bg_space_green)), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    s.replace(i, i + 1, sb);
                    etPwd.addTextChangedListener(this);
                }
            }
            // The hint row llSpace is shown only while the password contains at least one space.
            if (isContainsSpace) {
                llSpace.setVisibility(View.VISIBLE);
            } else {
                llSpace.setVisibility(View.GONE);
            }
        }
    };

    /**
     * initView must run before initEvent, because the watchers use llSpace and the prefill reads
     * sharedPreferences, both of which are set in initView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ble_config);
        UltimateBarX.with(this).config(BarConfig.Companion.newInstance().color(Color.WHITE)).light(true).applyStatusBar();
        // From API 33 the receiver is registered as not exported, so only this app's broadcasts
        // reach it; earlier versions use the plain registration.
        if (android.os.Build.VERSION.SDK_INT >= 33) registerReceiver(receiver, getFilter(), android.content.Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(receiver, getFilter());
        initView();
        initEvent();
        initData();
    }

    /**
     * Finishes at once when there is no connected client; any client status other than 1 counts as
     * disconnected.
     */
    private void initData() {
        // 连接已断开，返回上一界面
        if (client == null || client.getStatus() != 1) {
            finish();
            return;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rescanned on every resume, so the 5 GHz check in onClick sees networks found after the
        // user returns, for example from the system Wi-Fi settings.
        wiFiModels = WiFiAdmin.getWiFiAdmin().getNearbyWiFiWithSelfAndCapabilities(this);
    }

    @Override
    protected void onDestroy() {
        // Removing all handler messages stops pending retries, polls and the delayed finish from
        // running after destroy. The timer is cancelled separately because it runs on its own
        // thread.
        super.onDestroy();
        unregisterReceiver(receiver);
        locationUtils.removeLocationUpdatesListener();
        cancelTimer();
        handler.removeCallbacksAndMessages(null);
        if (client != null) {
            client.close();
        }
        client = null;
        if (configDialog != null) {
            configDialog.dismiss();
        }
        configDialog = null;
        if (tipDialog != null) {
            tipDialog.dismiss();
        }
        tipDialog = null;
        if (wifiDialog != null) {
            wifiDialog.dismiss();
        }
        wifiDialog = null;
    }

    private LinearLayout llSpace;

    private void initView() {
        locationUtils = new LocationUtils();
        sharedPreferences = getSharedPreferences("WiFi", Context.MODE_PRIVATE);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        btnNext = (Button) findViewById(R.id.btn_next);
        etDevName = (EditText) findViewById(R.id.et_device_name);
        etSSid = (EditText) findViewById(R.id.et_wifi_name);
        etPwd = (EditText) findViewById(R.id.et_wifi_pwd);
        ivMoreWwifi = (ImageView) findViewById(R.id.iv_more_wifi);
        llSpace = findViewById(R.id.ll_space);

        // 设置标题
        tvTitle.setText(R.string.ConfigViewLanguage3);
        // The adapter reads wifis directly, so every change to that list is followed by
        // notifyDataSetChanged.
        wiFiAdapter = new WiFiAdapter();
        // 设置设备默认名称
        etDevName.setHint(ConfiguringDeviceActivity.DEVICE_NAME);
        View iv = findViewById(R.id.iv_color);
        // Draws a 20 dp square swatch with a 4 dp corner radius, in the same green used to mark
        // spaces in the password, for the hint row.
        iv.setBackground(ImageUtils.createDrawableWithSize(getResources(), LoadingView.dp2px(this,20), LoadingView.dp2px(this,20),LoadingView.dp2px(this,4), ContextCompat.getColor(this,R.color.bg_space_green)));
    }
    /**
     * Shown when the password is empty. Confirming continues to handlerNext; cancelling leaves the
     * form as it is.
     */
    private void showConfirmDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(this, R.style.StyleDimDialog).create();
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_my_share_activity_rename_and_delete_group, null);
        Button button_yes = (Button) view.findViewById(R.id.btn_confirm);
        Button button_no = (Button) view.findViewById(R.id.btn_cancel);
        TextView modify_tv = (TextView) view.findViewById(R.id.tv_dialog_content);

        // 文字显示
        button_no.setText(R.string.ConfigViewLanguage12);
        button_yes.setText(R.string.ConfigViewLanguage1);
        modify_tv.setText(R.string.ConfigViewLanguage16);

        // 取消
        button_no.setTag(dialog);
        button_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AlertDialog) v.getTag()).cancel();
            }
        });
        // 确认，继续下一步
        button_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handlerNext();
                dialog.cancel();
            }
        });
        // show() runs before setContentView so the AlertDialog has already built its own layout,
        // which the custom view then replaces. Clearing FLAG_ALT_FOCUSABLE_IM lets the dialog
        // window interact with the soft keyboard.
        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
        dialog.setContentView(view);
    }

    private void initEvent() {
        btnNext.setOnClickListener(this);
        ivMoreWwifi.setOnClickListener(this);

        // 设备名称过滤非法输入
        etDevName.addTextChangedListener(new TextWatcher() {
            int beforeLength;
            int cursor = 0;
            String inputStr;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                beforeLength = s.length(); // 插入文字之前的长度
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int count, int after) {
                cursor = start;
                inputStr = s.toString();
                String filterString = Utils.stringFilter(inputStr.toString());
                if (!inputStr.equals(filterString)) {
                    //存在非法字符
                    App.showToast(getString(R.string.ModifyDevNameLanguage9));
                    etDevName.setText(filterString);
                    etDevName.setSelection(start);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                int afterLength = s.length();
                //判断字符的最大长度是否呢大于32
                if (afterLength > 32) {
                    App.showToast(String.format(getString(R.string.ModifyDevNameLanguage8), 32));
                    int overFlow = s.length() - 32; // 超出指定大小的位数
                    int length = afterLength - beforeLength;
                    int deletetStart = (length - overFlow) + cursor;
                    int deletetEnd = (length + cursor);
                    Editable editable = s;
                    if (deletetStart <= deletetEnd && deletetStart >= 0) {
                        editable = s.delete(deletetStart, deletetEnd);
                    }
                    etDevName.setText(editable.toString());
                    etDevName.setSelection((deletetStart));
                }
            }
        });

        etSSid.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME actions can arrive without a KeyEvent; those return false so the default
                // action runs. Only an Enter key event moves focus to the password field with the
                // cursor at its end.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    etPwd.requestFocus();
                    int length = etPwd.getText().toString().length();
                    etPwd.setSelection(length);
                    return true;
                }
                return false;
            }
        });

        etPwd.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Enter in the password field only hides the keyboard; it does not submit the
                // form.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMgr.hideSoftInputFromWindow(BleConfigActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);    //隐藏键盘
                    return true;
                }
                return false;
            }
        });

        // 连接wifi名称长度限制
        etSSid.addTextChangedListener(new TextWatcher() {
            int beforeLength;
            int cursor = 0;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                beforeLength = s.length(); // 插入文字之前的长度
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                cursor = start;
            }

            @Override
            public void afterTextChanged(Editable s) {
                int afterLength = s.length();
                //判断字符的最大长度是否呢大于ssidMaxLength
                if (afterLength > ssidMaxLength) {
                    App.showToast(String.format(getString(R.string.ConfigViewLanguage41),ssidMaxLength));
                    int overFlow = s.length() - ssidMaxLength; // 超出指定大小的位数
                    int length = afterLength - beforeLength;
                    int deletetStart = (length - overFlow) + cursor;
                    int deletetEnd = (length + cursor);
                    Editable editable = s;
                    if (deletetStart <= deletetEnd && deletetStart >= 0) {
                        editable = s.delete(deletetStart, deletetEnd);
                    }
                    etSSid.setText(editable.toString());
                    etSSid.setSelection(editable.length());
                }
            }
        });
        // 输入密码控件长度限制及空格标记
        etPwd.addTextChangedListener(textWatcher);

        // Prefills the form with the network the phone is on and any password saved for it. An
        // empty SSID leaves both fields untouched.
        String ssid = WiFiAdmin.currentWifi(this);

        if (!TextUtils.isEmpty(ssid)) {
            etSSid.setText(ssid);
            String psw = getLocalPasswordBySSid(ssid);
            etPwd.setText(psw);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_refresh:
                Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.anim_flush);
                v.startAnimation(operatingAnim);

                // The list is requested now and again after one second. onReceiveWiFi removes
                // TAG_REGET_WIFI as soon as any network arrives, so the second request only goes
                // out if the device stayed silent.
                requestWiFiList(); // 请求wifi列表
                handler.sendEmptyMessageDelayed(TAG_REGET_WIFI, 1000); // 1秒后，重新获取wifi列表
                break;
            case R.id.btn_next: {
                String ssid = etSSid.getText().toString();
                // Checks run in order: empty SSID, SSID over 32 characters, 5 GHz warning, then
                // the password checks in checkPassword.
                if("".equals(ssid)) {
                    App.showToast(getString(R.string.ConfigViewLanguage20));
                    return;
                } else {
                    if (ssid.length() > ssidMaxLength) {
                        App.showToast(String.format(getString(R.string.ConfigViewLanguage41),ssidMaxLength));
                        return;
                    }
                }
                boolean isHaveSameSsidAnd5GNet = false; // 存在同ssid名称并且是5G网络
                // Matches the typed SSID exactly against the phone's scan. A single 5 GHz entry
                // with that name is enough to raise the warning dialog, whose cancel button then
                // runs checkPassword.
                for (int i = 0; i < wiFiModels.size(); i++) {
                    if (ssid.equals(wiFiModels.get(i).ssid)) {
                        if (wiFiModels.get(i).is5GHzWifi()) {
                            isHaveSameSsidAnd5GNet = true;
                            break;
                        }
                    }
                }
                // 当连接时发现选择的wifi名称有5G网络后，提示
                if (isHaveSameSsidAnd5GNet) {
                    show5GNetCheckDialog();
                } else {
                    checkPassword();
                }
            }
            break;
            case R.id.iv_more_wifi:
                showWiFiListDialog();
                // With no networks yet, the list is fetched after 500 ms and fetched again at 1500
                // ms unless a network arrives in between.
                if (wifis != null && wifis.size() == 0) {
                    handler.sendEmptyMessageDelayed(TAG_GET_WIFI,500);
                    handler.sendEmptyMessageDelayed(TAG_REGET_WIFI,1500);
                }
                break;

        }
    }

    /**
     * An empty password asks for confirmation first. A password longer than 16 characters is
     * rejected with a toast; otherwise configuration starts.
     */
    private void checkPassword() {
        String pwd = etPwd.getText().toString();
        if ("".equals(pwd)) {
            showConfirmDialog();
        } else {
            if (pwd.length() > psdMaxLength) {
                App.showToast(String.format(getString(R.string.ConfigViewLanguage42),psdMaxLength));
                return;
            }
            handlerNext();
        }
    }

    /**
     * The cancel button keeps the current network and continues with the password checks. The
     * confirm button closes the dialog and reopens the network list so the user can pick again.
     */
    private void show5GNetCheckDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(this, R.style.StyleDimDialog).create();
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_my_share_activity_rename_and_delete_group, null);
        Button button_yes = (Button) view.findViewById(R.id.btn_confirm);
        Button button_no = (Button) view.findViewById(R.id.btn_cancel);
        TextView modify_tv = (TextView) view.findViewById(R.id.tv_dialog_content);

        // 文字显示
        button_no.setText(R.string.ConfigViewLanguage61);
        button_yes.setText(R.string.ActionTitleSettings);
        modify_tv.setText(R.string.ConfigViewLanguage60);

        // 继续使用当前wifi
        button_no.setTag(dialog);
        button_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AlertDialog) v.getTag()).cancel();
                checkPassword();
            }
        });
        // 重新选择wifi
        button_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                showWiFiListDialog(); // 打开wifi列表界面选择wifi
            }
        });
        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
        dialog.setContentView(view);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the network list dialog registers this listener. Picking an entry closes the dialog
        // and fills the SSID together with the password saved for that name, or an empty one.
        if (parent.getId() == R.id.lv_wifi) {
            if (wifiDialog != null) {
                wifiDialog.cancel();
            }
            String wifiName = wifis.get(position).getName();
            etSSid.setText(wifiName);
            String psw = getLocalPasswordBySSid(wifiName);
            etPwd.setText(psw);
        }
    }

    private String getLocalPasswordBySSid(String wifiName) {
        // Passwords are stored in the "WiFi" preferences with the SSID itself as the key; see
        // saveWiFiPwd.
        return sharedPreferences.getString(wifiName, "");
    }

    /**
     * 下一步按钮处理
     */
    private void handlerNext() {
        String ssid = etSSid.getText().toString();
        String pwd = etPwd.getText().toString();
        if (TextUtils.isEmpty(ssid)) {
            App.showToast(getString(R.string.ConfigViewLanguage40));
        } else {
            // 配置wifi，时间判断为本地校准
            configtime = System.currentTimeMillis() / 1000;
            wiFiVo = getWiFiVoBySsid(ssid, pwd);
            requestConfigWifi(wiFiVo); // 配置wifi
            // A single resend is scheduled one second later; the device's ACTION_CONFIG_WIFI_RESP
            // acknowledgement removes it before it fires.
            handler.sendEmptyMessageDelayed(TAG_RECONFIG_WIFI, 1000); //补发配置
        }
    }

    /**
     * 通过ssid获取完整的wifiVo
     */
    private WiFiVo getWiFiVoBySsid(String ssid, String pwd) {
        // The trimmed SSID is compared with device-reported names so the full reported entry is
        // reused. A miss builds a new WiFiVo from the untrimmed SSID.
        for (int i = 0; i < wifis.size(); i++) {
            if (wifis.get(i).getName().equals(ssid.trim())) {
                return wifis.get(i).setPassword(pwd);
            }
        }
        return new WiFiVo(ssid, pwd);
    }

    /**
     * Runs on the main looper. Receiver callbacks, network callbacks and the timer thread all
     * route their results through these messages, so UI changes stay on the main thread.
     */
    private Handler.Callback callback = new Handler.Callback() {
        @Override
        public boolean handleMessage(final Message msg) {
            switch (msg.what) {
                case TAG_TIMEOUT: // -1 超时

                    // Stage handling runs first, then the countdown stops so the dialog text no
                    // longer changes.
                    handlerTimeoutByStep();
                    cancelTimer();
                    break;
                case TAG_GET_WIFI: // 1 获取wifi列表
                case TAG_REGET_WIFI: // 6 重新获取wifi列表
                    requestWiFiList();
                    break;
                case TAG_RECONFIG_WIFI: // 7 补发配置信息
                    // Resends the stored wiFiVo, which saves the password again and restarts the
                    // stage-2 countdown and its 60-second timeout.
                    requestConfigWifi(wiFiVo);
                    break;
                case TAG_CONFIG_SUCCESS: // 3 配置结果回复
                    // Configuration was answered with a uid, so the flow moves to step 3 and
                    // starts polling the server for the device coming online.
                    step = 3;
                    checkDeviceOnline();
                    break;
                case TAG_BIND_DEVICE_RESP: // 设备绑定结果
                    String result = (String) msg.obj;
                    isBinding = false;
                    // Both the handler timeout and the base-class timeout are cleared before the
                    // outcome is shown.
                    handler.removeMessages(TAG_TIMEOUT);
                    cancelTimeout();
                    String confirmContent = getString(R.string.ConfigViewLanguage43);
                    Message delayFinishMsg = Message.obtain();
                    delayFinishMsg.what = TAG_DELAY_FINISH;
                    // arg1 stays -1 unless the server reports success or that the device is
                    // already the user's own. Only an arg1 of 1 opens the guide in
                    // TAG_DELAY_FINISH.
                    delayFinishMsg.arg1 = -1; // 1：激活成功，其他：激活失败
                    // Server strings map to user messages: "added to others", "invalid token" and
                    // "add limited" each have their own text. Anything else, including raw error
                    // text from onFailed, gets the generic failure text.
                    if ("success".equals(result) || "added to myself".equals(result)) {
                        // 是否为设备设置界面跳转
                        if (getSharedPreferences("PageDataConfig", Context.MODE_PRIVATE).getBoolean("isSettingIn", false)) {
                            result = getString(R.string.ConfigViewLanguage13);
                        } else {
                            result = confirmContent;
                        }
                        delayFinishMsg.arg1 = 1;
                    } else if ("added to others".equals(result)) {
                        result = getString(R.string.ConfigViewLanguage21);
                    }else if ("invalid token".equals(result)) {
                        result = getString(R.string.LoginViewLanguage9);
                    } else if ("add limited".equals(result)) {
                        result = getString(R.string.DeviceViewLanguage50);
                    }else {
                        result = getString(R.string.ConfigViewLanguage23);
                    }
                    // Success is recognised by the mapped text being one of the two success
                    // strings. It then requests guide info for the uid, shows a non-cancelable tip
                    // and finishes after two seconds; any other text goes to the failure dialog.
                    if (!result.equals(confirmContent) && !result.equals(getString(R.string.ConfigViewLanguage13))) {
                        showAddFailedDialog(result);
                    } else {
                        WXDoorbellAPI.getAPIInstance().getGuideInfo(uid, true);
                        showConfigTipDialog(result, false);
                        handler.sendMessageDelayed(delayFinishMsg, 2000); // 绑定成功，则结束界面
                    }
                    break;
                case TAG_UPDATE_TIME: // 更新倒计时
                    // Example: starting from 60, the first tick shows 59, and once 0 is reached it
                    // stays at 0.
                    if (time > 0) {
                        time--;
                    }
                    String tip = String.format(getString(R.string.ConfigViewLanguage11), time);
                    changeDialogContent(tip);
                    break;
                case TAG_DELAY_FINISH:
                    cancelTipDialog();
                    // Closes the tip, opens the guide only after a successful bind, and reports
                    // RESULT_OK to the caller in either case.
                    if (msg.arg1 == 1 && !TextUtils.isEmpty(introduction)) { // 如果存在使用说明，则打开使用说明
                        Intent intent = new Intent(BleConfigActivity.this, IntroductionActivity.class); // 绑定成功，打开使用说明
                        intent.putExtra("url", introduction);
                        startActivity(intent);
                    }
                    setResult(Activity.RESULT_OK);
                    finish();
                    break;
                case TAG_BIND_DEVICE: // 绑定设备
                    // Retry path for addDevice. It repeats the hint-name fallback from
                    // bindDevice() but does not stop configuration again, since bindDevice()
                    // already did that before the first attempt.
                    String devName = etDevName.getText().toString().trim();
                    if (TextUtils.isEmpty(devName)) {
                        // 获取设备hint名称
                        devName = (String) etDevName.getHint();
                    }
                    bindDevice(devName);
                    break;
                case TAG_DELAY_CHECK_DEVICE_ONLINE:
                    checkDeviceOnline();
                    break;
                case TAG_GET_LAST_ONLINE_TIME_OUT:
                    showConfirmNetDialog();
                    break;

            }
            return false;
        }
    };

    /**
     * 检查设备是否联网
     */
    private void checkDeviceOnline() {
        // The 30-second deadline is armed only if it is not already pending, so the two-second
        // repolls do not keep pushing it back.
        if (!handler.hasMessages(TAG_GET_LAST_ONLINE_TIME_OUT)) {
            handler.sendEmptyMessageDelayed(TAG_GET_LAST_ONLINE_TIME_OUT, lastOnlineTimeOut);
        }
        // bindUntilEvent ties the request to the activity's DESTROY event, so its callback is
        // dropped once the activity is destroyed.
        WXDoorbellAPI.getAPIInstance().getDeviceLastOnlineTime(uid, "21", bindUntilEvent(ActivityEvent.DESTROY), new WXDoorbellAPI.NetWorkCallBack<OnlineVo, String>() {
            @Override
            public void onSuccess(OnlineVo response) {
                handler.removeMessages(TAG_GET_LAST_ONLINE_TIME_OUT);
                if (configDialog != null && configDialog.isShowing()) {
                    configDialog.dismiss();
                }
                if (response != null) {
                    // Example: configuration was sent 20 s ago, so diff is 20; if the server saw
                    // the device 5 s ago, diff2 is 5 and 20 > 5 binds. If the last online time was
                    // 100 s ago, it predates the send, so 20 < 100 and the check repeats in two
                    // seconds.
                    long diff = Math.abs(System.currentTimeMillis() / 1000 - configtime);
                    long diff2 = Math.abs(response.getServerTime() - response.getOnlineTime());
                    if (diff > diff2) { // 设备联网
                        bindDevice();
                    } else {
                        handler.sendEmptyMessageDelayed(TAG_DELAY_CHECK_DEVICE_ONLINE, 2000);
                    }
                }
            }

            @Override
            public void onFailed(String errorMessage) {
                // Failed queries retry every two seconds. The stage-2 timeout, still pending after
                // configuration, removes these polls in handlerTimeoutByStep.
                handler.sendEmptyMessageDelayed(TAG_DELAY_CHECK_DEVICE_ONLINE, 2000);
            }
        });
    }

    /**
     * 显示是否联网弹窗
     */
    private void showConfirmNetDialog() {
        // Only one such dialog at a time: while it is showing, later deadline messages do nothing.
        if (configDialog != null && configDialog.isShowing()) {
            return;
        }
        configDialog = new AlertDialog.Builder(this, R.style.StyleDimDialog).create();
        View view = LayoutInflater.from(BleConfigActivity.this).inflate(R.layout.dialog_my_share_activity_rename_and_delete_group, null);
        Button button_yes = (Button) view.findViewById(R.id.btn_confirm);
        Button button_no = (Button) view.findViewById(R.id.btn_cancel);
        TextView modify_tv = (TextView) view.findViewById(R.id.tv_dialog_content);

        // 文字显示
        button_no.setText(R.string.ConfigViewLanguage12);
        button_yes.setText(R.string.ActionTitleSettings);
        modify_tv.setText(R.string.ConfigViewLanguage15);

        // 取消
        button_no.setTag(configDialog);
        button_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AlertDialog) v.getTag()).cancel();
            }
        });
        // 打开系统wifi设置
        button_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                startActivity(intent);
                configDialog.cancel();
            }
        });
        if (!BleConfigActivity.this.isFinishing()) {
            configDialog.show();
        }
        if (configDialog.getWindow() != null) {
            configDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
        configDialog.setContentView(view);
    }

    /**
     * Used for every bind outcome other than success. It cannot be dismissed by touching outside,
     * and its only button returns RESULT_OK and closes the activity.
     */
    private void showAddFailedDialog(String content) {
        AlertDialog dialog = new android.app.AlertDialog.Builder(this, R.style.StyleDimDialog).create();
        View view = View.inflate(this, R.layout.dialog_connect_net_failed2, null);
        TextView txtMsg = (TextView) view.findViewById(R.id.txt_msg);
        txtMsg.setText(content);
        Button btnConfirm = (Button) view.findViewById(R.id.btn_confirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
        dialog.setContentView(view);
    }


    private void cancelTipDialog() {
        if (tipDialog != null) {
            // Any exception from cancel is logged and swallowed, so the delayed finish that calls
            // this still runs.
            try {
                tipDialog.cancel();
            } catch (Exception e) {
                LogUtils.e(TAG, "cancelTipDialog: "+e);
            }
        }
    }

    /**
     * 取消计时器
     */
    private void cancelTimer() {
        // Timer.cancel stops future ticks only; a tick already posted to the handler may still be
        // handled once.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * 通过步骤处理超时
     */
    private void handlerTimeoutByStep() {

        // The base-class timeout is cleared first, whatever the step.
        cancelTimeout();
        switch (step) {
            case 1: // 获取wifi列表超时
                // Step 1 times out here only when the list-end broadcast never came, since that
                // broadcast removes the timeout. The toast appears only if not a single network
                // arrived.
                if (wifis == null || wifis.size() == 0) {
                    App.showToast(getString(R.string.tv_tip_get_wifi_list_failed));
                }
                break;
            case 2: // 配置wifi
            case 3: // 配置结果回复
                // Stops online polling and its 30-second warning so nothing continues behind the
                // failure tip. The user can cancel the tip to leave with RESULT_CANCELED.
                handler.removeMessages(TAG_DELAY_CHECK_DEVICE_ONLINE);
                handler.removeMessages(TAG_GET_LAST_ONLINE_TIME_OUT);
                showConfigTipDialog(getString(R.string.ConfigViewLanguage23), true);
                break;
        }
    }

    /**
     * Each call creates a new dialog and overwrites tipDialog. A cancelable tip finishes the
     * activity on cancel; a non-cancelable one stays until cancelTipDialog or destruction.
     */
    public void showConfigTipDialog(String content, boolean cancelable) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this, R.style.StyleDimDialog);
        tipDialog = builder.create();
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_text_view_tip, null);
        TextView tvContent = (TextView) view.findViewById(R.id.tv_content);
        tvContent.setText(content);
        tipDialog.setCancelable(cancelable);
        if (cancelable) {
            tipDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
            });
        }
        tipDialog.setCanceledOnTouchOutside(cancelable);
        tipDialog.show();
        tipDialog.setContentView(view);
    }

    /**
     * 获取周边wifi列表
     */
    private void requestWiFiList() {
        // Clears the list before asking, so a refresh starts empty. Without a connected client the
        // activity finishes instead.
        if (client != null && client.getStatus() == 1) {
            // 清除列表
            wifis.clear();
            if (wiFiAdapter != null) {
                wiFiAdapter.notifyDataSetChanged();
            }
            client.requestWiFiList(); // 请求wifi列表
            showDialogWithStep(1);
        } else {
            finish();
        }
    }

    private void requestConfigWifi(WiFiVo wiFiVo) {
        if (client != null && client.getStatus() == 1) {
            // The password is saved on every send, including the resend; saveWiFiPwd skips an
            // empty SSID or password.
            saveWiFiPwd(wiFiVo.getName(), wiFiVo.getPwdString()); // 保存wifi密码
            client.requestConfigWiFi(wiFiVo); // 配置wifi
            showDialogWithStep(2);
        } else {
            finish();
        }
    }

    /**
     * 显示阶段弹窗
     *
     * @param step 步骤，1:获取周边wifi列表，2：设置wifi
     */
    private void showDialogWithStep(int step) {
        this.step = step;
        String tip = "";
        // One second is only the fallback for a step other than 1 or 2.
        int timeoutMs = 1 * 1000;
        switch (step) {
            case 1:
                tip = getString(R.string.tv_tip_searching_nearby_wifi);
                timeoutMs = getWifiTimeoutMs;
                break;
            case 2:
                tip = getString(R.string.tv_tip_ble_configuring_wifi);
                timeoutMs = configTimeoutMs;

                if (timer != null) {
                    timer.cancel();
                }
                // The 60 ticks line up with the 60-second configTimeoutMs. An old timer is
                // cancelled first so only one counts down, which matters when the resend calls
                // this again.
                time = 60;
                timer = new Timer();
                timer.schedule(new TimerTask(), 1000, 1000);
                break;
        }

        showWaitDialog3(tip);
        // Removing before sending keeps exactly one stage timeout pending, restarted at full
        // length on each call.
        handler.removeMessages(TAG_TIMEOUT);
        handler.sendEmptyMessageDelayed(TAG_TIMEOUT, timeoutMs); // 设置当前阶段的超时
    }

    /**
     * Must stay below callback: field initializers run top to bottom, so declaring it above would
     * hand the Handler a null callback.
     */
    private Handler handler = new Handler(Looper.getMainLooper(), callback);

    private class TimerTask extends java.util.TimerTask {
        @Override
        public void run() {
            // Runs on the Timer's own thread and only posts a message, so the countdown text is
            // updated on the main thread.
            if (handler != null)
                handler.sendEmptyMessage(TAG_UPDATE_TIME);//每一秒更新一次时间
        }
    }


    /**
     * Clears both the handler timeout and the base-class one; called when the device reports the
     * end of its network list.
     */
    private void removeTimeout() {
        handler.removeMessages(TAG_TIMEOUT);
        cancelTimeout();
    }

    private void bindDevice() {
        // Tells the device to stop configuration and clears the stage timeout and countdown before
        // the dialog switches to the binding text.
        requestStopConfig(); // 配置完成后，请求终止配网
        handler.removeMessages(TAG_TIMEOUT);
        cancelTimer();
        changeDialogContent(getString(R.string.tv_tip_binding_device));
        String devName = etDevName.getText().toString().trim();
        if (TextUtils.isEmpty(devName)) {
            // 获取设备hint名称
            devName = (String) etDevName.getHint();
        }
        bindDevice(devName);
    }

    private void bindDevice(String deviceName) {
        // A second call while a request is in flight returns immediately, so a duplicate poll
        // success cannot add the device twice.
        if (isBinding) {
            return;
        } else {
            isBinding = true;
        }

        // Caps the name at 32 characters, the same limit the name field enforces.
        if (deviceName.length() > 32) {
            deviceName = deviceName.substring(0, 32); // 截取前32个字符串作为设备名称
        }
        // 获取位置信息
        String longitude = "";
        String latitude = "";
        // Location is optional; when none is available, both coordinates are sent as empty
        // strings.
        Location location = locationUtils.getLocation();
        if (location != null) {
            longitude = String.valueOf(location.getLongitude());
            latitude =  String.valueOf(location.getLatitude());
        }

        WXDoorbellAPI.getAPIInstance().addDevice(uid, deviceName, ConfiguringDeviceActivity.DEVICE_TYPE, NewBleConfigFirstActivity.product, NewBleConfigFirstActivity.configure_mode, longitude, latitude, bindUntilEvent(ActivityEvent.DESTROY), new WXDoorbellAPI.NetWorkCallBack<AddDeviceResult, String>() {
            @Override
            public void onSuccess(AddDeviceResult response) {

                // A null response counts as transient: the guard is released and the bind retried
                // after one second. Otherwise introduction is stored before the message is posted,
                // so TAG_DELAY_FINISH sees it.
                if (response != null) {
                    Message msg = Message.obtain();
                    introduction = response.getIntroduction();
                    msg.what = TAG_BIND_DEVICE_RESP;
                    msg.obj = response.getMessage();
                    handler.sendMessage(msg);
                } else {
                    isBinding = false;
                    handler.sendEmptyMessageDelayed(TAG_BIND_DEVICE, 1000);
                }
            }

            @Override
            public void onFailed(String errorMessage) {
                // Only the exact text "try again" retries. Any other error text goes through
                // TAG_BIND_DEVICE_RESP, where it falls into the generic failure message.
                if ("try again".equals(errorMessage)) {
                    isBinding = false;
                    handler.sendEmptyMessageDelayed(TAG_BIND_DEVICE, 1000);
                } else {
                    Message msg = Message.obtain();
                    msg.what = TAG_BIND_DEVICE_RESP;
                    msg.obj = errorMessage;
                    handler.sendMessage(msg);
                }
            }
        });
    }


    /**
     * 配网停止配网
     */
    private void requestStopConfig() {
        // Does nothing when there is no client.
        if (client != null) {
            client.requestStopConfig(); // 配网取消请求
        }
    }

    private IntentFilter getFilter() {
        IntentFilter filter = new IntentFilter();
        // These action strings are matched literally in the receiver below, so both lists must
        // change together.
        filter.addAction("com.renvovio.hdsmartcam.bleconfig.ACTION_ON_RECEIVED_WIFI_END"); // wifi列表接收完成广播
        filter.addAction("com.renvovio.hdsmartcam.bleconfig.ACTION_ON_RECEIVED_WIFI"); // 收到wifi信息广播
        filter.addAction("com.renvovio.hdsmartcam.bleconfig.ACTION_CONFIG_WIFI_RESULT_RESP"); // wifi配置结果广播
        filter.addAction("com.renvovio.hdsmartcam.bleconfig.BleDeviceClient.ACTION_ON_CONNECTION_STATUS_CHANGED"); // 蓝牙连接状态改变广播
        filter.addAction("com.renvovio.hdsmartcam.bleconfig.ACTION_CONFIG_WIFI_RESP"); // 设备确认已收到配置信息广播
        return filter;
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            // Unknown actions leave code at -1 and are ignored.
            int code = -1;
            switch (action) {
                case "com.renvovio.hdsmartcam.bleconfig.ACTION_ON_RECEIVED_WIFI": // 收到wifi信息
                    code = 0;
                    break;
                case "com.renvovio.hdsmartcam.bleconfig.ACTION_ON_RECEIVED_WIFI_END": // wifi列表接收完成广播
                    code = 1;
                    break;
                case "com.renvovio.hdsmartcam.bleconfig.ACTION_CONFIG_WIFI_RESULT_RESP": // wifi配置结果广播
                    code = 2;
                    break;
                case "com.renvovio.hdsmartcam.bleconfig.BleDeviceClient.ACTION_ON_CONNECTION_STATUS_CHANGED": // 蓝牙连接状态改变广播
                    code = 3;
                    break;
                case "com.renvovio.hdsmartcam.bleconfig.ACTION_CONFIG_WIFI_RESP": // 设备确认已收到配置信息广播
                    code = 4;
                    break;
            }
            switch (code) {
                case 0: // 收到wifi信息
                    onReceiveWiFi(intent);
                    break;
                case 1: // wifi列表接收完成广播
                    onReceiveWiFi(intent);
                    // The end marker may itself carry a network. After handling it, the step-1
                    // timeout is removed so no failure toast appears.
                    removeTimeout(); // 接收完成后，移除超时信息
                    break;
                case 2: // wifi配置结果广播
                    handlerConfigResp(intent);
                    break;
                case 3:  // 蓝牙连接状态改变广播
                    handlerOnConnectionChanged();
                    break;
                case 4: // 设备确认已收到配置信息，停止补发配置
                    // The acknowledgement cancels the single resend scheduled by handlerNext.
                    handler.removeMessages(TAG_RECONFIG_WIFI);
                    break;
            }
        }
    };

    /**
     * 连接改变，如果已断开连接，则退出
     */
    private void handlerOnConnectionChanged() {
        // Any status other than 1 finishes the activity; onDestroy then closes and clears the
        // client.
        if (client == null || client.getStatus() != 1) {
            finish();
        }
    }

    /**
     * 处理wifi配置回复
     */
    private void handlerConfigResp(Intent intent) {
        // A non-empty uid posts TAG_CONFIG_SUCCESS. An empty uid or a missing extra replaces the
        // pending timeout with an immediate one, so the step-2 failure tip appears without waiting
        // out the 60 seconds.
        Serializable serializable = intent.getSerializableExtra("ConfigRespVo");
        if (serializable instanceof ConfigRespVo) {
            ConfigRespVo c = (ConfigRespVo) serializable;
            uid = c.getUidString();
            LogUtils.d(TAG, "handlerConfigResp: " + (int) c.getStatus() + ">>" + uid);
            if (!TextUtils.isEmpty(uid)) {
                handler.sendEmptyMessage(TAG_CONFIG_SUCCESS);
            } else {
                handler.removeMessages(TAG_TIMEOUT);
                handler.sendEmptyMessage(TAG_TIMEOUT);
            }
        } else {
            handler.removeMessages(TAG_TIMEOUT);
            handler.sendEmptyMessage(TAG_TIMEOUT);
        }
    }

    /**
     * 获取wifi列表
     */
    private void onReceiveWiFi(Intent intent) {
        // Any arrival means the device answered, so the pending refetch is dropped.
        handler.removeMessages(TAG_REGET_WIFI);
        Serializable wifi = intent.getSerializableExtra("WiFiVo");
        if (wifi instanceof WiFiVo) {
            WiFiVo wiFiVo = (WiFiVo) wifi;
            for (int i = 0; i < wifis.size(); i++) {
                // The first entry with a given name wins; later entries with the same name are
                // ignored.
                if (wifis.get(i).getName().equals(wiFiVo.getName())) {
                    return;
                }
            }
            wifis.add(wiFiVo);
            // 同步wifi列表
            if (wiFiAdapter != null) {
                wiFiAdapter.notifyDataSetChanged();
            }
            // 当选择wifi为空时，将wifi列表第一个的ssid设置为编辑框
            if (TextUtils.isEmpty(etSSid.getText().toString())) {
                String ssid = wifis.get(0).getName();
                etSSid.setText(ssid);
                String pass = getLocalPasswordBySSid(ssid);
                etPwd.setText(pass);
            }
        }
    }

    /**
     * 保存wifi的名称和密码
     */
    private void saveWiFiPwd(String ssid, String pwd) {

        // Networks sent with an empty password are never stored. Besides the per-SSID key, the
        // last network is written under two fixed keys; commit writes synchronously and its result
        // is only logged.
        if (sharedPreferences != null && !TextUtils.isEmpty(ssid) && !TextUtils.isEmpty(pwd)) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putString(ssid, pwd);
            edit.putString("wifi_ssid", ssid);
            edit.putString("wifi_password", pwd);
            boolean commit = edit.commit();
            LogUtils.d(TAG, "saveWiFiPwd: " + commit);
        }
    }


    /**
     * Recreated on each call as a bottom sheet half the screen high. It shares wiFiAdapter, so
     * arriving networks update it live, and this activity handles its refresh button and item
     * clicks.
     */
    private void showWiFiListDialog() {
        View wifiView = LayoutInflater.from(this).inflate(R.layout.dialog_activity_config_wifi_wifi_list, null);
        wifiDialog = new android.app.AlertDialog.Builder(this).create();
        ListView lvWifi = (ListView) wifiView.findViewById(R.id.lv_wifi);
        Button btnRefresh = (Button) wifiView.findViewById(R.id.btn_refresh);
        btnRefresh.setOnClickListener(this);
        lvWifi.setAdapter(wiFiAdapter);
        lvWifi.setOnItemClickListener(this);

        wifiDialog.show();//注意：必须在window.setContentView之前实现
        Window window = wifiDialog.getWindow();
        if (window == null) {
            return;
        }
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = window.getAttributes();
        DisplayMetrics dm = new DisplayMetrics();
        BleConfigActivity.this.getWindowManager().getDefaultDisplay().getMetrics(dm);//获取屏幕分辨率
        lp.width = dm.widthPixels;//设置宽度充满屏幕
        lp.height = dm.heightPixels / 2;//设置屏幕高度一半
        window.setAttributes(lp);
        window.setWindowAnimations(R.style.Anim_bottom_dialog);//设置窗口弹出动画
        wifiDialog.setContentView(wifiView);
    }


    private class WiFiAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return wifis.size();
        }

        @Override
        public Object getItem(int position) {
            return wifis.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row reuses the holder stored in its tag, so findViewById runs only when a
            // row is first inflated.
            ViewHolder holder = new ViewHolder();
            if (convertView == null) {
                convertView = LayoutInflater.from(BleConfigActivity.this).inflate(R.layout.item_activity_ap_list_ap, null);
                holder.tvSSid = (TextView) convertView.findViewById(R.id.tv_ssid);
                holder.ivRssi = (ImageView) convertView.findViewById(R.id.iv_rssi);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            WiFiVo w = wifis.get(position);
            holder.tvSSid.setText(w.getName());
            holder.ivRssi.setImageResource(getRidByRssi(w.getRssi()));
            return convertView;
        }

        /**
         * Three bars is the default; a reading of -45 dBm or stronger shows four.
         */
        private int getRidByRssi(byte rssi) {
            int rid = R.mipmap.ic_wifi_3; // 3格
            if (rssi >= -45) {
                rid = R.mipmap.ic_wifi_4; // 4格
            } else if (rssi < -65 && rssi < -85) {
                rid = R.mipmap.ic_wifi_1; // 1格
            }
            return rid;
        }


        private class ViewHolder {
            private TextView tvSSid;
            private ImageView ivRssi;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // A press on the activity background hides the keyboard; the event is still passed on to
        // the superclass.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                inputMgr.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return super.onTouchEvent(event);
    }

}

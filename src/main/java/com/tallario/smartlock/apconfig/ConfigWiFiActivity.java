/*
 * Guides the user through sending Wi-Fi credentials to a device over the local network and then
 * registering that device to the account. Pressing Next validates the form, arms a 120 s timeout
 * and starts a LAN UDP search; on API 28+ the search first waits for a Wi-Fi network bound to the
 * process. UDP replies, HTTP responses, connectivity broadcasts and server polls all post messages
 * to one main-looper handler, which advances currentStep from getting the UID, to sending
 * credentials over both UDP and an HTTP POST, to checking that the device came online. Binding
 * then calls addDevice and finishes the screen. The flags uid, isConfigStart, isUserCancel,
 * isSearched, isBinding and isApConfigSuccess are shared by these paths, so late replies from an
 * ended or cancelled run are dropped rather than acted on.
 */
package com.tallario.smartlock.apconfig;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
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

import com.google.gson.Gson;
import com.renvovio.api.LANUDP;
import com.tallario.smartlock.App;
import com.tallario.smartlock.R;
import com.tallario.smartlock.api.HttpsUtils;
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ConfigWiFiActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private String TAG = "ConfigWiFiActivity>>";
    private EditText etSSid, etPwd, etDevName;
    private TextView tvTitle;
    private AlertDialog wifiDialog;
    private WiFiAdapter wiFiAdapter;
    /**
     * Target of the credential POST in sendHttpRequest; onCreate may replace this default from
     * preferences before any request is built.
     */
    private String postUrl = "http://192.168.1.1/No_content";
    /**
     * Replaced, never mutated, by getWifis; WiFiAdapter reads this field on every call, so
     * notifyDataSetChanged alone refreshes the dialog list after a rescan.
     */
    private ArrayList<WiFiAdmin.WiFiModel> wifis = new ArrayList<>();
    /**
     * Set by startConfig and cleared only by doTimeOut; the UDP callback, the online poll and HTTP
     * failure reports all do nothing while it is false.
     */
    private boolean isConfigStart = false;
    private AlertDialog configDialog;
    /**
     * Set first thing in onDestroy so countdown ticks, timeout dialogs and HTTP failures arriving
     * afterwards do not touch the finished UI.
     */
    private boolean isDestroy = false;
    /**
     * Empty until the first matching UDP reply is seen; the callback only records a UID while this
     * is empty, and it is cleared by getUid and by a user cancel so the next run can accept a new
     * one.
     */
    private String uid = "";
    private Button btnNext;
    /**
     * Guards TAG_SEARCHED_DEVICE so a device found by polling is bound once; it is reset in
     * apConfig1 and when the 30 s online watchdog fires, letting a later poll bind again.
     */
    private boolean isSearched = false;
    /**
     * Re-entry guard for bindDevice, held while an addDevice request is in flight and released
     * when a reply arrives or a retry is scheduled.
     */
    private boolean isBinding = false;
    private MediaPlayer mediaPlayer;
    private LocationUtils locationUtils;
    private SharedPreferences sharedPreferences;
    /**
     * Filled from the addDevice result; if non-empty after a successful bind, TAG_DELAY_FINISH
     * opens it in IntroductionActivity before finishing.
     */
    private String introduction = "";


    /**
     * 开始配网的时间(秒)
     */
    private long configtime = 0;

    /**
     * 不再进行发现
     */
    private boolean isUserCancel = false;

    //配网步骤
    private final int STEP_GET_UID = 1;
    /**
     * Steps only move forward within a run (1, then 2, then 3); doOnCancelDialog resets to 0, and
     * several handlers return early when a step has already been reached so duplicate messages do
     * not repeat work.
     */
    private final int STEP_SEND_CONNECT_NET_REQUEST = 2;
    private final int STEP_CHECK_DEVICE_ONLINE = 3;
    private int currentStep = 0;

    /**
     * Registered in getUid on API 28+ and released by unregisterNetworkCallback, which also clears
     * the process network binding it set.
     */
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Tracks registration so unregisterNetworkCallback releases the callback at most once even
     * though cancel, success and onDestroy all call it.
     */
    private boolean hasregisterNetworkCallback = false;
    private ConnectivityManager connectivityManager;
    private LinearLayout llSpace;
    private ImageView ivMoreWifi;

    private int ssidMaxLength = 20;
    /**
     * Password watcher: it caps the length at psdMaxLength, shows every space with a green
     * background, and deletes the characters % & + ^ and their full-width forms, toggling llSpace
     * when a space is present.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        // Set per edit by the callbacks below: the text length before the change and the offset
        // where the change started, both read later in afterTextChanged.
        int beforeLength;
        int cursor = 0;

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

            beforeLength = s.length();
        }

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            cursor = start;
        }

        public void afterTextChanged(Editable s) {

            int afterLength = s.toString().length();
            // When the text is too long, a delete range is derived from the inserted count, the
            // overflow and the cursor; it is applied only if start is non-negative, and setText
            // then re-enters this watcher with the shorter text and puts the caret at the end.
            if (afterLength > psdMaxLength) {
                App.showToast(String.format(getString(R.string.ConfigViewLanguage42), psdMaxLength));
                int overflow = s.length() - psdMaxLength;
                int insert = afterLength - beforeLength;
                int start = insert - overflow + cursor;
                int end = start + insert;
                Editable edit = start <= end && start >= 0 ? s.delete(start, end) : s;

                etPwd.setText(edit.toString());
                etPwd.setSelection(edit.length());
            }
            boolean hasSpace = false;
            // Scans the live Editable; each replace or delete happens with this watcher detached
            // so editing s here does not re-enter it mid-loop.
            for (int i = 0; i < s.length(); i++) {
                switch (s.charAt(i)) {
                    case ' ':
                        //检测有空格
                        etPwd.removeTextChangedListener(this);
                        // Swaps the plain space for a one-character span so the space stays in the
                        // password but becomes visible through its highlight.
                        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(" ");
                        stringBuilder.setSpan(new BackgroundColorSpan(getResources().getColor(R.color.bg_space_green)), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        s.replace(i, i + 1, stringBuilder);
                        etPwd.addTextChangedListener(this);
                        hasSpace = true;
                        break;
                    case '%':
                    case '&':
                    case '+':
                    case '^':
                    case '＋':
                    case '＾':
                    case '％':
                    case '＆':
                        App.showToast(getString(R.string.ConfigViewLanguage2));
                        etPwd.removeTextChangedListener(this);
                        // Deleting shifts the next character into position i, so i is stepped back
                        // to examine it; for example "a%&b" loses both symbols in one pass and
                        // shows one toast per removed character.
                        s.delete(i, i + 1);
                        i--;
                        etPwd.addTextChangedListener(this);
                        break;
                    default:
                        break;
                }


            }
            if (hasSpace) {
                llSpace.setVisibility(View.VISIBLE);
            } else {
                llSpace.setVisibility(View.GONE);
            }
        }

    };
    private int psdMaxLength = 20;
    private CountDownTimer timer;
    private AlertDialog tipDialog;
    /**
     * JSON of ssid, password and type built in getUid; it is sent as the UDP wifi_config payload
     * on the UID step and again on every failed AP response.
     */
    private String configJson = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A run can point the hotspot post at another device address (prefs "config", key "config_ap_post_url").
        postUrl = getSharedPreferences("config", MODE_PRIVATE).getString("config_ap_post_url", postUrl);
        setContentView(R.layout.activity_config_wi_fi);
        UltimateBarX.with(this).config(BarConfig.Companion.newInstance().color(Color.WHITE)).light(true).applyStatusBar();
        isDestroy = false;
        //动态注册
        registerReceiver(receiver, getFilter());
        initView();
        initEvent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Leaves the fields untouched when an SSID is already entered, so coming back from Wi-Fi
        // settings keeps what the user picked.
        if (!TextUtils.isEmpty(etSSid.getText().toString())) {
            return;
        }
        //获取WIFI列表
        getWifis();
        if (wifis == null || wifis.size() <= 0) {
            return;
        }
        // Prefers the first 2.4 GHz network in the scan; if none is found, the first scanned
        // network is used, and in both cases the password saved under that SSID is restored.
        for (WiFiAdmin.WiFiModel item : wifis) {
            if (item.is24GHzWifi()) {
                String ssid = item.ssid;
                etSSid.setText(ssid);
                etPwd.setText(sharedPreferences.getString(ssid, ""));
                break;
            }

        }
        if (TextUtils.isEmpty(etSSid.getText().toString())) {
            String ssid = wifis.get(0).ssid;
            etSSid.setText(ssid);
            etPwd.setText(sharedPreferences.getString(ssid, ""));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
    }


    @Override
    protected void onDestroy() {
        // Tears down every source of callbacks: the UDP search, queued handler messages, location
        // updates, the network binding and the countdown. The dialogs and the media player are
        // released so nothing outlives the activity.
        super.onDestroy();
        isDestroy = true;
        unregisterReceiver(receiver);
        receiver = null;
        if (timer != null) {
            timer.cancel();
        }
        timer = null;
        LANUDP.stopSearch();
        removeAllMessage();
        locationUtils.removeLocationUpdatesListener();
        handler.removeCallbacksAndMessages(null);
        unregisterNetworkCallback();
        if (configDialog != null) {
            configDialog.dismiss();
        }
        configDialog = null;
        if (wifiDialog != null) {
            wifiDialog.dismiss();
        }
        wifiDialog = null;
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }


    }

    /**
     * Only API 28+ registers the callback, so only there is there anything to undo; the flag is
     * cleared before unregistering so repeated calls do nothing.
     */
    private void unregisterNetworkCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (hasregisterNetworkCallback) {
                hasregisterNetworkCallback = false;
                connectivityManager.unregisterNetworkCallback(networkCallback);
                connectivityManager.bindProcessToNetwork(null);
            }
        }
    }

    private void removeAllMessage() {
        // Covers message codes -1 through 11, which includes TAG_TIMEOUT (-1) and all TAG_
        // constants from 1 to 10.
        for (int i = -1; i < 12; i++) {
            handler.removeMessages(i);
        }
    }

    private void initView() {
        connectivityManager = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        locationUtils = new LocationUtils();
        // The "WiFi" preferences map each SSID to its last password (see saveWiFiPwd); onResume
        // and list selection read from them to prefill the password field.
        sharedPreferences = getSharedPreferences("WiFi", MODE_PRIVATE);
        tvTitle = findViewById(R.id.tv_title);
        tvTitle.setMaxEms(15);
        btnNext = findViewById(R.id.btn_next);
        etDevName = findViewById(R.id.et_device_name);
        etSSid = findViewById(R.id.et_wifi_name);
        etPwd = findViewById(R.id.et_wifi_pwd);
        ivMoreWifi = findViewById(R.id.iv_more_wifi);
        tvTitle.setText(R.string.ConfigViewLanguage3);
        wiFiAdapter = new WiFiAdapter();
        // The hint doubles as the fallback name: bindDevice uses it when the device name field is
        // left empty.
        etDevName.setHint(ConfiguringDeviceActivity.DEVICE_NAME);
        llSpace = findViewById(R.id.ll_space);

        // Draws a 20 dp swatch in the same green used by the password watcher's space highlight,
        // sized with dp2px.
        findViewById(R.id.iv_color).setBackground(ImageUtils.createDrawableWithSize(getResources(), LoadingView.dp2px(this, 20), LoadingView.dp2px(this, 20), LoadingView.dp2px(this, 4), ContextCompat.getColor(this, R.color.bg_space_green)));

    }

    private void initEvent() {
        btnNext.setOnClickListener(this);
        ivMoreWifi.setOnClickListener(this);
        // SSID watcher: truncates to ssidMaxLength the same way the password watcher does, then
        // removes % & + ^ and their full-width forms with one toast per kind found. For example
        // "Home+Net^" becomes "HomeNet" with two toasts.
        etSSid.addTextChangedListener(new TextWatcher() {
            int beforeLength;
            int cursor = 0;

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

                beforeLength = s.length();
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                cursor = start;
            }

            public void afterTextChanged(Editable s) {
                String str = s.toString();
                int afterLength = s.length();
                if (afterLength > ssidMaxLength) {
                    App.showToast(String.format(getString(R.string.ConfigViewLanguage41), ssidMaxLength));
                    int overflow = s.length() - ssidMaxLength;
                    int insert = afterLength - beforeLength;
                    int start = insert - overflow + cursor;
                    int end = start + insert;
                    Editable edit = start <= end && start >= 0 ? s.delete(start, end) : s;
                    str = edit.toString();
                }
                if (str.contains("%")) {
                    str = str.replaceAll("%", "");
                    App.showToast(getString(R.string.ConfigViewLanguage24));
                }
                if (str.contains("％")) {
                    str = str.replaceAll("％", "");
                    App.showToast(getString(R.string.ConfigViewLanguage24));
                }
                if (str.contains("&")) {
                    str = str.replaceAll("&", "");
                    App.showToast(getString(R.string.ConfigViewLanguage24));
                }
                if (str.contains("＆")) {
                    str = str.replaceAll("＆", "");
                    App.showToast(getString(R.string.ConfigViewLanguage24));
                }
                if (str.contains("+")) {
                    // replaceAll takes a regex, so + and ^ are escaped; the full-width forms are
                    // ordinary characters and need no escaping.
                    str = str.replaceAll("\\+", "");
                    App.showToast(getString(R.string.ConfigViewLanguage24));
                }
                if (str.contains("＋")) {
                    str = str.replaceAll("＋", "");
                    App.showToast(getString(R.string.ConfigViewLanguage24));
                }
                if (str.contains("^")) {
                    str = str.replaceAll("\\^", "");
                    App.showToast(getString(R.string.ConfigViewLanguage24));
                }
                if (str.contains("＾")) {
                    str = str.replaceAll("＾", "");
                    App.showToast(getString(R.string.ConfigViewLanguage24));
                }
                // Writes back only when characters were removed; setText re-runs this watcher on
                // the cleaned text, and that pass changes nothing, so it stops there.
                if (!str.equals(s.toString())) {
                    etSSid.setText(str);
                    etSSid.setSelection(str.length());
                }
            }

        });
        etDevName.addTextChangedListener(new TextWatcher() {
            int beforeLength;
            int cursor = 0;


            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

                beforeLength = s.length();
            }

            // Filters each change through Utils.stringFilter during onTextChanged; setText
            // re-enters the watchers and the caret is put back at the start of the change.
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                cursor = start;

                String editContent = s.toString();
                String strFilter = Utils.stringFilter(editContent.toString());
                if (!editContent.equals(strFilter)) {
                    App.showToast(getString(R.string.ModifyDevNameLanguage9));
                    etDevName.setText(strFilter);
                    etDevName.setSelection(cursor);
                }
            }


            public void afterTextChanged(Editable s) {

                int afterLength = s.length();

                // Device names are capped at 32 characters, the same limit bindDevice applies when
                // it trims the name before sending it.
                if (afterLength > 32) {
                    App.showToast(String.format(getString(R.string.ModifyDevNameLanguage8), 32));

                    int overflow = s.length() - 32;
                    int insert = afterLength - beforeLength;
                    int start = insert - overflow + cursor;
                    int end = start + insert;
                    Editable edit = start <= end && start >= 0 ? s.delete(start, end) : s;

                    etDevName.setText(edit.toString());
                    etDevName.setSelection(start);
                }
            }
        });
        etSSid.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Acts only when the action carries a KeyEvent for ENTER, moving focus to the
                // password with the caret at its end; IME actions without an event fall through
                // and return false.
                if (event != null) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        etPwd.requestFocus();
                        etPwd.setSelection(etPwd.getText().toString().length());
                        return true;
                    }
                }
                return false;
            }
        });
        etPwd.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (event != null) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        //隐藏软键盘
                        InputMethodManager inputMethodManager = (InputMethodManager) getApplication().getSystemService(INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        return true;
                    }
                }
                return false;
            }
        });
        etPwd.addTextChangedListener(textWatcher);
        // The voice prompt plays only when Utils reports mainland China; onPause stops it and
        // onDestroy releases it.
        if (Utils.isChinaMainland()) {
            playSound();
        }
    }

    private void playSound() {
        mediaPlayer = Utils.getMediaPlayer(this, R.raw.qr_voice_2);
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_more_wifi:
                getWifis();
                showWiFiListDialog();
                break;
            // btn_refresh lives in the Wi-Fi list dialog and is wired to this listener in
            // showWiFiListDialog, which is how its clicks arrive here.
            case R.id.btn_refresh:
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.anim_flush);
                view.startAnimation(animation);
                getWifis();
                break;
            case R.id.btn_next:
                // Next runs its checks in order: SSID present, SSID within 20 characters, phone
                // currently on a network whose SSID contains "dingding", entered SSID not a 5 GHz
                // entry in the last scan; only then does the password check run.
                String ssid = etSSid.getText().toString();
                if ("".equals(ssid)) {
                    App.showToast(getString(R.string.ConfigViewLanguage20));
                    break;
                }
                if (ssid.length() > ssidMaxLength) {
                    App.showToast(String.format(getString(R.string.ConfigViewLanguage41), ssidMaxLength));
                    break;

                }
                if (!checkWiFiIsDingDing()) {
                    showConnectApFailedDialog(getString(R.string.ConfigViewLanguage36));
                    break;

                }
                // Only SSIDs present in the last scan can be flagged as 5 GHz; a typed SSID that
                // is not in the list passes straight to checkPassword.
                for (int i = 0; i < wifis.size(); i++) {
                    if (ssid.equals(wifis.get(i).ssid)) {
                        if (wifis.get(i).is5GHzWifi()) {
                            show5GNetCheckDialog();
                            return;
                        }
                    }
                }
                checkPassword();

                break;
            default:
                break;
        }

    }

    private void getWifis() {
        // Rescans and swaps the list; the adapter reads the new field, so a notify is all that is
        // needed for an open dialog to refresh.
        wifis = WiFiAdmin.getWiFiAdmin().getNearbyWiFiWithOutDingDingAndCapabilities(this);
        if (wiFiAdapter != null) {
            wiFiAdapter.notifyDataSetChanged();
        }
    }

    private void checkPassword() {
        String pwd = etPwd.getText().toString();
        // An empty password asks for confirmation before continuing (the run then sends type "0");
        // a password over psdMaxLength stops the run with a toast instead.
        if ("".equals(pwd)) {
            showConfirmDialog();
        } else {
            if (pwd.length() > psdMaxLength) {
                String text = String.format(getString(R.string.ConfigViewLanguage42), psdMaxLength);
                App.showToast(text);
                return;
            }
            handlerNext();

        }
    }

    private void show5GNetCheckDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.StyleDimDialog).create();

        // 指定自定义提示窗口的XML
        View confirmDelGroup = LayoutInflater.from(this).inflate(R.layout.dialog_my_share_activity_rename_and_delete_group, null);
        Button btnOK = confirmDelGroup.findViewById(R.id.btn_confirm);
        Button btnBack = confirmDelGroup.findViewById(R.id.btn_cancel);
        TextView tvDialogContent = confirmDelGroup.findViewById(R.id.tv_dialog_content);
        btnBack.setText(R.string.ConfigViewLanguage61);
        btnOK.setText(R.string.ActionTitleSettings);
        tvDialogContent.setText(R.string.ConfigViewLanguage60);
        btnBack.setTag(alertDialog);
        // The back button continues with the entered 5 GHz network by going on to the password
        // check; the other button reopens the network list so a different SSID can be chosen.
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog alertDialogInner = (AlertDialog) v.getTag();

                alertDialogInner.cancel();
                checkPassword();

            }
        });
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.cancel();
                showWiFiListDialog();
            }
        });
        // The custom view is set after show() because AlertDialog installs its own layout on first
        // show, which would replace a view set earlier; clearing FLAG_ALT_FOCUSABLE_IM lets the
        // custom content raise the soft keyboard.
        alertDialog.show();

        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }

        // 将自定义的对话框XML视图添加到Context
        alertDialog.setContentView(confirmDelGroup);
    }

    private void showConfirmDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.StyleDimDialog).create();

        // 指定自定义提示窗口的XML
        View confirmDelGroup = LayoutInflater.from(this).inflate(R.layout.dialog_my_share_activity_rename_and_delete_group, null);
        Button btnOK = confirmDelGroup.findViewById(R.id.btn_confirm);
        Button btnBack = confirmDelGroup.findViewById(R.id.btn_cancel);
        TextView tvDialogContent = confirmDelGroup.findViewById(R.id.tv_dialog_content);
        btnBack.setText(R.string.ConfigViewLanguage12);
        btnOK.setText(R.string.ConfigViewLanguage1);
        tvDialogContent.setText(R.string.ConfigViewLanguage16);
        btnBack.setTag(alertDialog);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog alertDialogInner = (AlertDialog) v.getTag();

                alertDialogInner.cancel();
            }
        });
        // Confirming runs handlerNext with the empty password, and the dialog is cancelled
        // afterwards.
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handlerNext();
                alertDialog.cancel();
            }
        });
        alertDialog.show();

        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }

        // 将自定义的对话框XML视图添加到Context
        alertDialog.setContentView(confirmDelGroup);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
            case R.id.lv_wifi:
                if (wifiDialog != null) {
                    wifiDialog.cancel();
                }
                // Guards against a click on a row that no longer exists after a rescan replaced
                // the list.
                if (position >= wifis.size()) {
                    return;
                }
                String ssid = wifis.get(position).ssid;
                etSSid.setText(ssid);

                // setSelection past the text length throws, so the caret is clamped to
                // ssidMaxLength, falling back to the actual length if that still fails.
                if (etSSid.isFocused()) {
                    int length = etSSid.getText().toString().length();
                    if (length < ssidMaxLength) {
                        etSSid.setSelection(length);
                    } else {
                        try {
                            etSSid.setSelection(ssidMaxLength);
                        } catch (Exception e) {
                            etSSid.setSelection(etSSid.getText().toString().length());
                        }
                    }
                }
                // Restores the password remembered for this SSID, or clears the field if none was
                // saved.
                etPwd.setText(sharedPreferences.getString(wifis.get(position).ssid, ""));

                break;
            default:
                break;
        }
    }

    private void handlerNext() {
        String ssid = etSSid.getText().toString();
        String pwd = etPwd.getText().toString();
        if (TextUtils.isEmpty(ssid)) {
            App.showToast(getString(R.string.ConfigViewLanguage20));
        } else {
            isAutoCancel = false;
            canCancelDialog = true;
            startConfig(ssid, pwd);
        }
    }

    /**
     * Starts a run: it clears the cancel flag, arms the overall 120000 ms handler timeout and
     * picks type "0" for an empty password or "2" otherwise before searching for the UID.
     */
    private void startConfig(String wifi, String pwd) {
        isUserCancel = false;
        isConfigStart = true;

        handler.sendEmptyMessageDelayed(TAG_TIMEOUT, timeoutMs);
        showWaitDialog2(getString(R.string.tv_tip_get_uid));
        String type = TextUtils.isEmpty(pwd) ? "0" : "2";
        getUid(wifi, pwd, type + "");
    }

    /**
     * User cancellation resets the step and the UID and stops the search, the queued messages and
     * the countdown. Replies still in flight then meet isUserCancel or a step check and are
     * ignored.
     */
    @Override
    public void doOnCancelDialog() {
        super.doOnCancelDialog();
        currentStep = 0;
        isUserCancel = true;
        LANUDP.stopSearch();
        removeAllMessage();
        if (timer != null) {
            timer.cancel();
        }
        uid = "";
        unregisterNetworkCallback();
    }

    private void getUid(String ssid, String pwd, String key) {
        // The UID is cleared so the UDP callback accepts the first device reply of this run as the
        // UID.
        uid = "";
        canCancelDialog = true;
        //第一步获取UID

        currentStep = STEP_GET_UID;
        Map<String, String> configTest = new HashMap<>();
        configTest.put("ssid", ssid);
        configTest.put("password", pwd);
        configTest.put("type", key);
        Gson gson = new Gson();
        configJson = gson.toJson(configTest);
        // On API 28+ the search waits for a Wi-Fi network with the internet capability, which is
        // then bound to the process so the UDP traffic goes out over Wi-Fi; below that the search
        // starts at once on the default route.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);

// 创建启用WIFI的网络请求对象
            NetworkRequest request = builder.build();
// 创建网络请求的回调对象
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    LogUtils.d(TAG, "getUid: 9.0-普通搜索");
                    connectivityManager.bindProcessToNetwork(network);
                    LANUDP.startSearch("DOORBELL2", "searching", callback);

                }
            };
            connectivityManager.requestNetwork(request, networkCallback);
            hasregisterNetworkCallback = true;
        } else {
            LogUtils.d(TAG, "getUid: 普通搜索");
            LANUDP.startSearch("DOORBELL2", "searching", callback);
        }
    }

    /**
     * Reached from an HTTP 201/204, a UDP wifi_config acknowledgement, the receiver seeing the
     * phone leave the "dingding" network, or apConfig finding the phone already off it. The step
     * check makes every call after the first do nothing.
     */
    private void doSendWiFiAndPsdSuccess() {
        LANUDP.stopSearch();
        if (currentStep == STEP_CHECK_DEVICE_ONLINE) {
            return;
        }

        // Releasing the network binding lets the later server calls use the phone's normal route
        // once it rejoins its own Wi-Fi.
        unregisterNetworkCallback();
        currentStep = STEP_CHECK_DEVICE_ONLINE;

        // The 120 s handler timeout is swapped for a visible countdown of the same length; the
        // first online check runs after 5000 ms and the request to rejoin the entered network runs
        // after 3000 ms.
        handler.removeMessages(TAG_TIMEOUT);
        showCountdownDialog();
        handler.sendEmptyMessageDelayed(TAG_DELAY_CHECK_DEVICE_ONLINE, delayCheckMs);
        handler.sendEmptyMessageDelayed(TAG_LET_PHONE_CONNECT_WIFI, 3000);
    }

    private void cancelTipDialog() {
        if (tipDialog != null) {
            try {
                tipDialog.dismiss();
                tipDialog.cancel();
            } catch (Exception e) {
                LogUtils.e(TAG, "cancelTipDialog: " + e);
            }
        }
    }

    /**
     * Shown non-cancelable after a successful bind; TAG_DELAY_FINISH closes it 2 s later through
     * cancelTipDialog before finishing.
     */
    public void showConfigTipDialog(String tip) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.StyleDimDialog);

        tipDialog = builder.create();
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_text_view_tip, null);
        TextView tvContent = view.findViewById(R.id.tv_content);
        tvContent.setText(tip);

        tipDialog.setCancelable(false);
        tipDialog.setCanceledOnTouchOutside(false);
        tipDialog.show();
        tipDialog.setContentView(view);
    }

    private IntentFilter getFilter() {
        //创建过滤器
        final IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        return filter;
    }

    private void saveWiFiPwd(String ssid, String pwd) {
        // Nothing is stored when the SSID or the password is empty; otherwise the password goes
        // under its SSID key plus the last-used keys wifi_ssid and wifi_password, written with a
        // synchronous commit.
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
     * A new bottom dialog is built on each call at full screen width and half screen height;
     * wifiDialog keeps the latest one so onItemClick and onDestroy can close it.
     */
    private void showWiFiListDialog() {

        View wifiDialogView = LayoutInflater.from(this).inflate(R.layout.dialog_activity_config_wifi_wifi_list, null);

        wifiDialog = new AlertDialog.Builder(this).create();
        ListView lvWifi = wifiDialogView.findViewById(R.id.lv_wifi);
        wifiDialogView.findViewById(R.id.btn_refresh).setOnClickListener(this);
        lvWifi.setAdapter(wiFiAdapter);
        lvWifi.setOnItemClickListener(this);
        wifiDialog.show();
        Window window = wifiDialog.getWindow();
        if (window == null) return;

        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams wl = window.getAttributes();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        wl.width = dm.widthPixels;
        wl.height = dm.heightPixels / 2;
        window.setAttributes(wl);
        window.setWindowAnimations(R.style.Anim_bottom_dialog);

        wifiDialog.setContentView(wifiDialogView);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        InputMethodManager inputMethodManager = (InputMethodManager) getApplication().getSystemService(INPUT_METHOD_SERVICE);

        // On any touch down that reaches the activity, the soft keyboard is hidden if a focused
        // view with a window token exists.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (getCurrentFocus() == null || getCurrentFocus().getWindowToken() == null) {
                return super.onTouchEvent(event);
            }
            //隐藏软键盘
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        return super.onTouchEvent(event);
    }

    private class WiFiAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return wifis.size();
        }

        @Override
        public Object getItem(int i) {
            return wifis.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup parent) {
            // A holder is created on every call but only kept when a new row is inflated; recycled
            // rows reuse the holder stored in their tag.
            ViewHolder viewHolder = new ViewHolder();
            if (view == null) {
                view = LayoutInflater.from(ConfigWiFiActivity.this).inflate(R.layout.item_activity_ap_list_ap, null);
                viewHolder.tvSSid = view.findViewById(R.id.tv_ssid);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            viewHolder.tvSSid.setText(wifis.get(i).ssid);

            return view;

        }

        private class ViewHolder {
            private TextView tvSSid;
        }

    }

    /**
     * Message codes for the handler; all of them fall inside the -1 to 11 range cleared by
     * removeAllMessage.
     */
    private final int TAG_TIMEOUT = -1;
    private final int TAG_GET_UID = 1, TAG_AP_CONFIG_RESPONSE = 2, TAG_SEARCHED_DEVICE = 4, TAG_DELAY_CHECK_DEVICE_ONLINE = 5,
            TAG_BIND_DEVICE_RESP = 6, TAG_DELAY_FINISH = 7, TAG_GET_LAST_ONLINE_TIME_OUT = 8, TAG_LET_PHONE_CONNECT_WIFI = 9, TAG_BIND_DEVICE = 10;
    /**
     * Delay before the "check network" prompt if no successful online-time reply arrives; the
     * first check of a cycle arms it, and each successful reply removes it.
     */
    private int lastOnlineTimeOut = 30000;
    private int delayCheckMs = 5000;
    /**
     * Used both as the handler timeout before credentials are sent and as the countdown length
     * afterwards.
     */
    private int timeoutMs = 120000;

    /**
     * Runs on the main looper, so step changes, dialog updates and most flag changes happen on one
     * thread whatever thread posted the message.
     */
    private Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case TAG_SEARCHED_DEVICE:
                    //搜索到设备ID,发起绑定请求
                    if (isSearched) {
                        return false;
                    }
                    // isSearched makes this a one-time bind per search cycle; pending online
                    // checks are dropped and the search stopped before addDevice is called with
                    // the stored uid.
                    canCancelDialog = false;
                    isSearched = true;
                    handler.removeMessages(TAG_DELAY_CHECK_DEVICE_ONLINE);
                    LANUDP.stopSearch();
                    String searchedUid = (String) msg.obj;


                    bindDevice();
                    break;
                case TAG_DELAY_CHECK_DEVICE_ONLINE:
                    checkDeviceOnline();
                    break;
                case TAG_DELAY_FINISH:
                    cancelTipDialog();
                    // arg1 is 1 only for a successful bind, and the introduction page opens only
                    // if addDevice returned a non-empty introduction.
                    if (msg.arg1 == 1 && !TextUtils.isEmpty(introduction)) {
                        Intent intent = new Intent(ConfigWiFiActivity.this, IntroductionActivity.class);
                        intent.putExtra("url", introduction);
                        startActivity(intent);
                    }

                    setResult(RESULT_OK);
                    finish();
                    break;
                case TAG_AP_CONFIG_RESPONSE:
                    LANUDP.stopSearch();
                    if (isUserCancel) {
                        //用户已取消配网
                        break;
                    }
                    int code = msg.arg1;
                    // 201 and 204 count as success, whether they are real HTTP codes or the 204
                    // posted for a UDP acknowledgement. Any other code, including the 400 posted
                    // on HTTP failure, resends the UDP command and the POST, so this loops until
                    // success, leaving the network, or timeout.
                    if (code == 201 || code == 204) {
                        //通过AP模式配置成功！
                        doSendWiFiAndPsdSuccess();
                    } else {
                        // Once the online-check step is reached, a late failure must not restart
                        // the credential sends.
                        if (currentStep == STEP_CHECK_DEVICE_ONLINE) {
                            return false;
                        }
                        LANUDP.sendDistributionCmd("DOORBELL2", "config", "wifi_config", configJson, callback);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            apConfig2();
                        } else {
                            apConfig1();
                        }
                    }
                    break;
                case TAG_GET_UID:
                    LANUDP.stopSearch();
                    //获取到设备的UID

                    if (isUserCancel) {
                        //用户已取消配网
                        break;
                    }
                    // A second UID message after step 2 is reached is ignored so the credentials
                    // are not sent twice.
                    if (currentStep == STEP_SEND_CONNECT_NET_REQUEST) {
                        return false;
                    }
                    String tip = getString(R.string.tv_tip_ap_configuring);
                    changeDialogContent(tip);

                    // configtime is stamped here, when the credentials are first sent, which is
                    // the reference point checkDeviceOnline measures from.
                    configtime = System.currentTimeMillis() / 1000;
                    isApConfigSuccess = false;
                    currentStep = STEP_SEND_CONNECT_NET_REQUEST;

                    LANUDP.sendDistributionCmd("DOORBELL2", "config", "wifi_config",
                            configJson, callback);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        apConfig2();
                    } else {
                        apConfig1();
                    }


                    break;
                case TAG_TIMEOUT:
                    //超时,结束配置
                    doTimeOut();
                    break;
                case TAG_LET_PHONE_CONNECT_WIFI:
                    connectToTagWifi();
                    break;

                case TAG_BIND_DEVICE_RESP:
                    // Ends the run: the bind guard, the timeouts, the watchdog and the countdown
                    // are all cleared before the result string decides what is shown.
                    isBinding = false;
                    handler.removeMessages(TAG_TIMEOUT);
                    cancelTimeout();
                    String result = (String) msg.obj;
                    String text = getString(R.string.ConfigViewLanguage43);
                    handler.removeMessages(TAG_GET_LAST_ONLINE_TIME_OUT);
                    Message finish = Message.obtain();
                    finish.what = TAG_DELAY_FINISH;
                    finish.arg1 = -1;
                    if (timer != null) {
                        timer.cancel();
                    }
                    if (configDialog != null && configDialog.isShowing()) {
                        configDialog.dismiss();
                    }
                    // "success" and "added to myself" count as success, so arg1 becomes 1 for the
                    // introduction page, and the text becomes ConfigViewLanguage13 when
                    // PageDataConfig's isSettingIn is true. Each other known message maps to its
                    // own text, and unknown ones map to ConfigViewLanguage23.
                    if ("success".equals(result) || "added to myself".equals(result)) {
                        SharedPreferences shared = getSharedPreferences("PageDataConfig", MODE_PRIVATE);
                        boolean isSettingIn = shared.getBoolean("isSettingIn", false);
                        if (isSettingIn) {
                            text = getString(R.string.ConfigViewLanguage13);
                        }
                        finish.arg1 = 1;
                    } else if ("added to others".equals(result)) {
                        text = getString(R.string.ConfigViewLanguage21);
                    } else if ("add limited".equals(result)) {
                        text = getString(R.string.DeviceViewLanguage50);
                    } else if ("invalid token".equals(result)) {
                        text = getString(R.string.LoginViewLanguage9);
                    } else {
                        text = getString(R.string.ConfigViewLanguage23);
                    }
                    setResult(RESULT_OK);
                    // Only the success branch leaves the text at 43 or 13, so this comparison
                    // picks success: it requests guide info for uid, shows the tip and finishes
                    // after 2000 ms; other results show a dialog whose button finishes.
                    if (text.equals(getString(R.string.ConfigViewLanguage43)) || text.equals(getString(R.string.ConfigViewLanguage13))) {
                        WXDoorbellAPI.getAPIInstance().getGuideInfo(uid, true);
                        showConfigTipDialog(text);
                        handler.sendMessageDelayed(finish, 2000);
                    } else {
                        showAddFailedDialog(text);
                    }
                    break;
                case TAG_GET_LAST_ONLINE_TIME_OUT:
                    //等待设备上线超时,提示检查网络
                    showConfirmNetDialog();

                    // Clearing isSearched lets a later successful poll still trigger binding after
                    // the user is prompted.
                    isSearched = false;
                    break;
                case TAG_BIND_DEVICE:
                    bindDevice();
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    /**
     * Set from OkHttp callback threads and from the UDP callback; once true, HTTP failures stop
     * posting retries and deferred UDP acknowledgements are not queued.
     */
    private boolean isApConfigSuccess = false;

    private void apConfig1() {
        // If the phone has already left the "dingding" network, the credentials are taken as
        // delivered instead of posting.
        if (!checkWiFiIsDingDing()) {
            doSendWiFiAndPsdSuccess();
            return;
        }
        LogUtils.d(TAG, "handleMessage: 发指令给设备配网");
        isSearched = false;
        String tmString2 = null;
        // The client is built from HttpsUtils parameters with null inputs; if they come back null
        // the client stays null and sendHttpRequest sends nothing.
        HttpsUtils.SSLParams sslParams2 = HttpsUtils.getSslSocketFactory(tmString2, null, null);
        OkHttpClient client = null;
        if (sslParams2 != null) {
            client = new OkHttpClient.Builder()
                    .sslSocketFactory(sslParams2.sSLSocketFactory, sslParams2.trustManager)
                    .build();
        }
        sendHttpRequest(client);
    }

    /**
     * API 28+ variant with 3 s read, write and connect timeouts, so a failed POST reaches the
     * retry path in TAG_AP_CONFIG_RESPONSE quickly.
     */
    private void apConfig2() {
        if (!checkWiFiIsDingDing()) {
            doSendWiFiAndPsdSuccess();
            return;
        }
        String tmString2 = null;
        HttpsUtils.SSLParams sslParams2 = HttpsUtils.getSslSocketFactory(tmString2, null, null);
        OkHttpClient client = null;
        if (sslParams2 != null) {
            client = new OkHttpClient.Builder()
                    .readTimeout(3, TimeUnit.SECONDS)
                    .writeTimeout(3, TimeUnit.SECONDS)
                    .connectTimeout(3, TimeUnit.SECONDS)
                    .sslSocketFactory(sslParams2.sSLSocketFactory, sslParams2.trustManager)
                    .build();
        }
        sendHttpRequest(client);
    }

    private void sendHttpRequest(OkHttpClient client) {
        // Uses trimmed field values and saves them as the remembered password for this SSID before
        // sending.
        String ssid = etSSid.getText().toString().trim();
        String password = etPwd.getText().toString().trim();
        saveWiFiPwd(ssid, password);


        // Builds the plain-text body; for example SSID "Home" and password "abc" give
        // "__SL_P_ULD=Home_SSIDPASSWORD_abc".
        String json = "__SL_P_ULD=" + ssid + "_SSIDPASSWORD_" + password;
        RequestBody body = RequestBody.create(MediaType.parse("text/plain; charset=utf-8"), json);

        Request request = new Request.Builder()
                .url(postUrl)
                .addHeader("Content-type", "application/x-www-form-urlencoded")
                .addHeader("Access-Control-Allow-Origin", "*")
                .addHeader("Connection", "close")
                .post(body)
                .build();
        // Callbacks run on OkHttp threads, so results are handed to the main handler as
        // TAG_AP_CONFIG_RESPONSE messages.
        if (client != null)
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Failures are dropped after a success, after destroy, or once the run has
                    // ended; otherwise code 400 is posted to trigger a resend.
                    if (isApConfigSuccess || isDestroy || !isConfigStart) {
                        return;
                    }
                    Message obtain = Message.obtain();
                    obtain.what = TAG_AP_CONFIG_RESPONSE;
                    obtain.arg1 = 400;
                    handler.sendMessage(obtain);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Any HTTP response, whatever its status, marks success so that later failures
                    // are ignored; the status code then decides the branch in the handler.
                    isApConfigSuccess = true;
                    int code = response.code();
                    LogUtils.d(TAG, "onResponse: WiFi和密码发送成功  " + code);
                    Message obtain = Message.obtain();
                    obtain.what = TAG_AP_CONFIG_RESPONSE;
                    obtain.arg1 = code;
                    handler.sendMessage(obtain);
                }
            });
    }

    private boolean checkWiFiIsDingDing() {
        String s = WiFiAdmin.currentWifi(this);
        // Case-insensitive substring test, so for example an SSID "MyDINGDING_01" matches.
        if (s.toLowerCase().contains("DingDing".toLowerCase())) {
            return true;
        }
        return false;
    }

    public void connectToTagWifi() {
        String ssid = etSSid.getText().toString().trim();
        String password = etPwd.getText().toString().trim();
        // Only up to API 28 does the app ask WiFiAdmin to join the entered network; on later
        // versions the phone is left to reconnect by itself.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            LogUtils.d(TAG, "connectToTagWifi: 连接指定WIFI");
            WiFiAdmin.getWiFiAdmin().connectToTargetWiFi(ssid, password);
        }
    }

    private void showCountdownDialog() {

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        // Ticks every 1000 ms showing the whole seconds left, starting near 120 for the 120000 ms
        // timeout; on finish it runs the same timeout path as TAG_TIMEOUT.
        timer = new CountDownTimer(timeoutMs, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (isDestroy) {
                    return;
                }
                String text = String.format(getString(R.string.ConfigViewLanguage11), millisUntilFinished / 1000);
                changeDialogContent(text);
            }

            @Override
            public void onFinish() {
                doTimeOut();
            }
        };
        timer.start();
    }

    /**
     * Clears every queued message and ends the run so the online poll and the UDP handling stop;
     * the timeout dialog is skipped if the activity is already destroyed.
     */
    private void doTimeOut() {
        removeAllMessage();
        isConfigStart = false;
        cancelTimeout();
        if (timer != null) {
            timer.cancel();
        }
        if (!isDestroy) {
            showTimeOutDialog();
        }
    }

    private void showTimeOutDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.StyleDimDialog).create();

        // 指定自定义提示窗口的XML
        View connectFailed = LayoutInflater.from(this).inflate(R.layout.dialog_connect_net_failed, null);
        Button btnOK = connectFailed.findViewById(R.id.btn_confirm);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();

        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }

        // 将自定义的对话框XML视图添加到Context
        alertDialog.setContentView(connectFailed);
    }

    private void showAddFailedDialog(String text) {
        AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.StyleDimDialog).create();

        // 指定自定义提示窗口的XML
        View connectFailed = LayoutInflater.from(this).inflate(R.layout.dialog_connect_net_failed2, null);
        TextView txtMsg = connectFailed.findViewById(R.id.txt_msg);
        txtMsg.setText(text);
        Button btnOK = connectFailed.findViewById(R.id.btn_confirm);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity finishes with RESULT_OK even after a failed add, so the caller is
                // notified either way.
                alertDialog.dismiss();
                setResult(RESULT_OK);
                finish();
            }
        });
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();

        // 将自定义的对话框XML视图添加到Context
        alertDialog.setContentView(connectFailed);
    }

    private void showConfirmNetDialog() {

        // The shared configDialog field stops repeated watchdog timeouts from stacking prompts; a
        // successful poll or the bind result dismisses it.
        if (configDialog != null && configDialog.isShowing()) {
            return;
        }

        configDialog = new AlertDialog.Builder(this, R.style.StyleDimDialog).create();

        // 指定自定义提示窗口的XML
        View confirmDelGroup = LayoutInflater.from(this).inflate(R.layout.dialog_my_share_activity_rename_and_delete_group, null);
        Button btnOK = confirmDelGroup.findViewById(R.id.btn_confirm);
        Button btnBack = confirmDelGroup.findViewById(R.id.btn_cancel);
        TextView tvDialogContent = confirmDelGroup.findViewById(R.id.tv_dialog_content);
        btnBack.setText(R.string.ConfigViewLanguage12);
        btnOK.setText(R.string.ActionTitleSettings);
        tvDialogContent.setText(R.string.ConfigViewLanguage15);
        btnBack.setTag(this.configDialog);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog alertDialogInner = (AlertDialog) v.getTag();

                alertDialogInner.cancel();
            }
        });
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                startActivity(intent);
                configDialog.cancel();
            }
        });

        // The dialog is not shown while the activity is finishing, to avoid attaching a window to
        // an activity that is going away.
        if (!isFinishing()) {
            configDialog.show();
        }

        if (configDialog.getWindow() != null) {
            configDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }

        // 将自定义的对话框XML视图添加到Context
        configDialog.setContentView(confirmDelGroup);
    }


    private void checkDeviceOnline() {
        // Arms the 30 s watchdog only if one is not already pending, so repeated 2 s polls do not
        // keep pushing it back; it fires only when no successful reply arrives in that time.
        if (!handler.hasMessages(TAG_GET_LAST_ONLINE_TIME_OUT)) {
            handler.sendEmptyMessageDelayed(TAG_GET_LAST_ONLINE_TIME_OUT, lastOnlineTimeOut);
        }
        if (isSearched) {
            return;
        }
        if (!isConfigStart) {
            return;
        }
        // The request is tied to the activity's DESTROY event through RxLifecycle, so its
        // callbacks stop once the activity is destroyed; the cancel and run flags cover runs that
        // end while it is still alive.
        WXDoorbellAPI.getAPIInstance().getDeviceLastOnlineTime(uid, "21", this.bindUntilEvent(ActivityEvent.DESTROY), new WXDoorbellAPI.NetWorkCallBack<OnlineVo, String>() {
            @Override
            public void onSuccess(OnlineVo result) {
                if (isUserCancel) {
                    return;
                }
                if (!isConfigStart) {
                    return;
                }
                handler.removeMessages(TAG_GET_LAST_ONLINE_TIME_OUT);
                long timeNow = System.currentTimeMillis() / 1000;
                if (configDialog != null && configDialog.isShowing()) {
                    configDialog.dismiss();
                }
                //比较本地配网经过的时间与服务器记录的设备上线时长
                LogUtils.d(TAG, "onReceive系统时间:----配网时间 " + configtime + "     系统当前时间" + timeNow + "    时间差" + (timeNow - configtime));
                LogUtils.d(TAG, "onReceive服务器时间:----设备上线时间 " + result.getOnlineTime() + "     服务器当前时间" + result.getServerTime() + "    时间差:" + (result.getServerTime() - result.getOnlineTime()));
                LogUtils.d(TAG, "判定结果: " + (Math.abs(timeNow - configtime) > Math.abs(result.getServerTime() - result.getOnlineTime())));
                // The device is bound if it has been online for less time than has passed since
                // the credentials were sent. For example, if configtime is 1000 and now is 1040
                // (elapsed 40) and the server says online for 15 s, then 40 > 15 and binding
                // starts; if online for 300 s, the device was up before the run, so polling
                // continues every 2 s.
                if (Math.abs(timeNow - configtime) > Math.abs(result.getServerTime() - result.getOnlineTime())) {
                    //设备在配网开始后上线,发起绑定
                    Message obtain = Message.obtain();
                    obtain.what = TAG_SEARCHED_DEVICE;
                    obtain.obj = result.getUid();
                    handler.sendMessage(obtain);
                } else {
                    //间隔2s再次查询
                    handler.sendEmptyMessageDelayed(TAG_DELAY_CHECK_DEVICE_ONLINE, 2000);
                }
            }

            @Override
            public void onFailed(String msg) {
                if (isUserCancel) {
                    return;
                }
                if (!isConfigStart) {
                    return;
                }
                LogUtils.d(TAG, "onReceive: 获取最后上线时间失败");
                // Failures keep polling every 2 s; the watchdog armed above eventually prompts the
                // user if none succeed.
                handler.sendEmptyMessageDelayed(TAG_DELAY_CHECK_DEVICE_ONLINE, 2000);
            }
        });
    }

    private void bindDevice() {
        if (isBinding) {
            return;
        }
        isBinding = true;
        String devName = etDevName.getText().toString().trim();
        // An empty name falls back to the hint default, and any name is cut to 32 characters to
        // match the input limit.
        if (TextUtils.isEmpty(devName)) {
            devName = (String) etDevName.getHint();
        }
        if (devName.length() > 32) {
            devName = devName.substring(0, 32);
        }
        String longitude = "", latitude = "";
        // Location is optional: without a fix, empty strings are sent for longitude and latitude.
        Location location = locationUtils.getLocation();
        if (location != null) {
            longitude = String.valueOf(location.getLongitude());
            latitude = String.valueOf(location.getLatitude());
        }

        WXDoorbellAPI.getAPIInstance().addDevice(uid, devName,
                ConfiguringDeviceActivity.DEVICE_TYPE,
                NewWiFiConfigFirstActivity.product,
                NewWiFiConfigFirstActivity.configure_mode,
                longitude, latitude, this.bindUntilEvent(
                        ActivityEvent.DESTROY), new WXDoorbellAPI.NetWorkCallBack<AddDeviceResult, String>() {
                    @Override
                    public void onSuccess(AddDeviceResult result) {
                        // A non-null result cancels any queued retry and passes the server message
                        // to TAG_BIND_DEVICE_RESP; a null result releases the guard and retries
                        // after 1000 ms.
                        if (result != null) {
                            handler.removeMessages(TAG_BIND_DEVICE);
                            Message message = Message.obtain();
                            introduction = result.getIntroduction();
                            message.what = TAG_BIND_DEVICE_RESP;
                            message.obj = result.getMessage();
                            handler.sendMessage(message);
                        } else {
                            isBinding = false;
                            handler.sendEmptyMessageDelayed(TAG_BIND_DEVICE, 1000);
                        }

                    }

                    @Override
                    public void onFailed(String msg) {
                        // Only the exact message "try again" retries after 1000 ms; any other
                        // failure text goes straight to the result handler, where unknown text
                        // maps to the generic failure message.
                        if ("try again".equals(msg)) {
                            isBinding = false;
                            handler.sendEmptyMessageDelayed(TAG_BIND_DEVICE, 1000);
                        } else {
                            Message message = Message.obtain();
                            message.what = TAG_BIND_DEVICE_RESP;
                            message.obj = msg;
                            handler.sendMessage(message);
                        }
                    }
                });
    }

    private LANUDP.LANUDPCallback callback = new LANUDP.LANUDPCallback() {
        @Override
        public void callback(String ip, byte[] json, int packet) {
            if (json == null) {
                return;
            }
            // The reply is decoded with the platform default charset and split by
            // LANUDP.getUidByJson; index 0 is used as the method, 3 as the mode and 5 as the UID,
            // and nothing is done without a running run.
            String str = new String(json);

            String[] uids = LANUDP.getUidByJson(str);
            if (uids == null) {
                return;
            }

            if (isConfigStart) {

                final String method = uids[0];
                String mode = uids[3];
                final String uid = uids[5];
                Message msg = Message.obtain();

                msg.obj = uid;
                if (mode.equals("config")) {

                    // A client_search reply supplies the UID only while uid is still empty, so
                    // only the first responding device moves the run to the credential step.
                    if ("client_search".equals(method)) {
                        //获取到AP模式的局域网UID
                        if (TextUtils.isEmpty(ConfigWiFiActivity.this.uid)) {
                            LogUtils.d(TAG, "config: 搜索到UID");
                            ConfigWiFiActivity.this.uid = uid;
                            msg.what = TAG_GET_UID;
                            handler.sendMessage(msg);
                        }
                    } else if ("wifi_config".equals(method)) {
                        LogUtils.d(TAG, "callback: 依据协议--WiFi密码和账号已经发送成功");
                        if (TextUtils.isEmpty(ConfigWiFiActivity.this.uid)) {
                            ConfigWiFiActivity.this.uid = uid;
                        }
                        msg.what = TAG_AP_CONFIG_RESPONSE;
                        msg.arg1 = 204;
                        String currentWiFiSSID = WiFiAdmin.getWiFiAdmin().getWiFiSSID();
                        // If the phone is still on the "dingding" network, the acknowledgement is
                        // posted 3 s late and only if no success or pending one exists; after that
                        // delay it is still treated as success.
                        if (currentWiFiSSID.toLowerCase().contains("dingding")) {
                            LogUtils.d(TAG, "设备WiFi没有主动断开，不认定为发送成功");
                            if (!(isApConfigSuccess || handler.hasMessages(TAG_AP_CONFIG_RESPONSE))) {
                                handler.sendMessageDelayed(msg, 3000);
                            }
                            return;
                        }
                        // Having left that network, the acknowledgement counts at once, replacing
                        // any deferred copy still queued.
                        isApConfigSuccess = true;
                        handler.removeMessages(TAG_AP_CONFIG_RESPONSE);
                        handler.sendMessage(msg);
                    }
                } else if (!isUserCancel) {
                    // Replies in any other mode also supply the first UID unless the user has
                    // cancelled, following the same path as client_search.
                    if (TextUtils.isEmpty(ConfigWiFiActivity.this.uid)) {
                        ConfigWiFiActivity.this.uid = uid;
                        msg.what = TAG_GET_UID;
                        handler.sendMessage(msg);
                    }
                }
            }
        }
    };


    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                final String currentWiFi = WiFiAdmin.currentWifi(ConfigWiFiActivity.this);

                // Only during the credential step does losing the "dingding" network (no SSID, or
                // another one) count as the device having accepted the credentials.
                if (currentStep == STEP_SEND_CONNECT_NET_REQUEST) {
                    if (TextUtils.isEmpty(currentWiFi) || !currentWiFi.toLowerCase().contains("dingding")) {
                        doSendWiFiAndPsdSuccess();
                    }
                }
            }
        }
    };

}

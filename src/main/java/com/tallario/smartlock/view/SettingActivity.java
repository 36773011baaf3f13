/*
 * Shows the settings of one device, chosen by its index in App.devices, and refreshes that device
 * from the server on every resume. Rows for name, mode, brightness, Wi-Fi and timezone open their
 * screens at once. The update, alarm and SD card rows instead record a status, fetch a device
 * token under a 30-second timeout with a blocking wait dialog, and build an AvClient from that
 * token. When the client reports a non-negative result, the screen matching the status opens. The
 * static client and static listener list let other screens share this connection, and onDestroy
 * clears both.
 */
package com.tallario.smartlock.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.tallario.smartlock.App;
import com.tallario.smartlock.R;
import com.tallario.smartlock.api.AvClient;
import com.tallario.smartlock.api.WXDoorbellAPI;
import com.tallario.smartlock.model.BaseDevice;
import com.tallario.smartlock.model.MainDeviceInfo;
import com.tallario.smartlock.qrcodeconfig.QrConfigFirstActivity;
import com.tallario.smartlock.widget.CustomSwitchView;
import com.trello.rxlifecycle3.android.ActivityEvent;
import com.zackratos.ultimatebarx.ultimatebarx.UltimateBarX;
import com.zackratos.ultimatebarx.ultimatebarx.bean.BarConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * 配置信息
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Debug
     */
    private final String TAG = "SettingActivity >>>";

    /**
     * 传递设备在列表中的索引标识
     */
    private int position = -1;

    /**
     * 设备信息对象
     */
    private MainDeviceInfo deviceInfo;

    /**
     * Row containers found in initView; onClick dispatches on their ids, and setItemStatus toggles
     * the SD card, alarm, mode and brightness rows from the device data.
     */
    private LinearLayout ltDeviceName, ltDelete, ltSdManagement,ltMode;
    /**
     * 亮度调节
     */
    private LinearLayout ltEvBrightness;

    private LinearLayout ltOfflineNotification, ltConfig, ltUpdate, ltAlarmSet, ltTimeZone;
    private Button btnBack;
    private TextView tvTitle;
    private TextView tvName;

    private TextView tvWiFiSsid;

    /**
     * Filled by displayLocalInfo from the local store; startActivityUpdate later reads its text as
     * the version extra.
     */
    private TextView tvDeviceVer;
    private TextView tvTimezone;
    private CustomSwitchView svOfflineNotification;

    /**
     * Set in onDestroy so a timeout message that arrives after destruction is ignored by the
     * handler.
     */
    private boolean isDestroy = false;

    /**
     * Static so pauseClient and closeClient work without an instance; assigned by createClient
     * once a token arrives, closed and set to null in onDestroy.
     */
    public static AvClient client;

    /**
     * Set by closeClient so that a sign 27 event caused by closing here shows no toast; onCreate
     * and createClient set it back to false.
     */
    private static boolean isUserCloseClient;

    /**
     * Listeners from addAvClientCallBack; commandCallback relays every command and connection
     * result to each of them in insertion order. Created lazily, cleared and set to null in
     * onDestroy, so registrations end with this screen.
     */
    private static ArrayList<AvClient.AvClientCallback> avClientCallbackMap;

    private static final int REQUEST_CODE_TIMEZONE_SETTING  = 0x01;
    /**
     * Only this request code is read in onActivityResult; the timezone result is not read, and the
     * new zone shows after onResume fetches the device again.
     */
    private static final int REQUEST_CODE_MODIFY_NAME  = 0x00;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        UltimateBarX.with(this)
                .config(BarConfig.Companion.newInstance().color(Color.WHITE))
                // 状态栏白色背景时切换成黑色文字
                .light(true)
                .applyStatusBar();
        // 初始化视图
        isUserCloseClient = false;
        // initView may finish and return early on a bad index, leaving deviceInfo null, which is
        // why onResume checks it before refreshing.
        initView();
    }

    /**
     * Lets other screens pause the shared client; does nothing when no client was created.
     */
    public static void pauseClient() {
        if (client != null) {
            client.pause();
        }
    }

    /**
     * The flag is set even when client is null and stays true until the next onCreate or
     * createClient.
     */
    public static void closeClient() {
        isUserCloseClient = true;
        if (client != null) {
            client.closeClient();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs on first show, so the device is fetched from the server right after initView
        // filled the rows from the App.devices entry.
        getDeviceInfo();
        if (deviceInfo != null) displayLocalInfo();
    }

    private void getDeviceInfo() {
        if (deviceInfo != null) {
            // The lifecycle binding ends this request at DESTROY, so its callbacks do not run on a
            // destroyed screen.
            WXDoorbellAPI.getAPIInstance().getDeviceById(deviceInfo.getId(), this.bindUntilEvent(ActivityEvent.DESTROY),
                    new WXDoorbellAPI.NetWorkCallBack<List<MainDeviceInfo>, String>() {
                        @Override
                        public void onSuccess(List<MainDeviceInfo> deviceInfos) {
                            // A null or empty list keeps the current deviceInfo, and the rows
                            // below are still redrawn from it.
                            if (deviceInfos != null && deviceInfos.size() > 0) {
                                deviceInfo = deviceInfos.get(0);
                                setItemStatus();
                            }
                            try {
                                // Copies the server push flag into the shared list entry so
                                // App.devices matches; any exception, such as position now out of
                                // range, is swallowed and also skips displayDeviceInfo.
                                if (App.devices.get(position) instanceof MainDeviceInfo) {
                                    ((MainDeviceInfo) App.devices.get(position)).setIspush(deviceInfo.getIspush());
                                }
                                displayDeviceInfo();
                            } catch (Exception ignore) {

                            }
                        }

                        @Override
                        public void onFailed(String msg) {
                            // Only an expired session is handled: the device list is marked for
                            // reload and the screen closes, while other failures keep the shown
                            // data.
                            if ("invalid token".equals(msg)) {
                                DeviceFragment.isDeviceDataChanged = true;
                                finish();
                            }
                        }
                    });
        }
    }

    private void displayLocalInfo() {
        // The version comes from App's store keyed by uid, not from the server response.
        tvDeviceVer.setText(App.getInstance().getDeviceVersion(deviceInfo.getUid()));
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isDestroy = true;
        if (avClientCallbackMap != null) {
            avClientCallbackMap.clear();
            avClientCallbackMap = null;
        }
        // Nulling after the close makes the static pauseClient and closeClient do nothing until a
        // new client is made.
        if (client != null) {
            closeClient();
            client = null;
        }
    }

    /**
     * Single callback given to each AvClient; it handles the signs this screen cares about, then
     * relays the same arguments to every registered listener, so those listeners also receive
     * signs 27 and 115.
     */
    private AvClient.AvClientCallback commandCallback = new AvClient.AvClientCallback() {

        @Override
        public void commandCallback(String uid, int sign, byte[] result, Object other) {
            if (sign == 27) {
                if (!isUserCloseClient) {
                    App.showToast(getString(R.string.LiveViewLanguage43));
                }
            }
            if (sign == 115) {
                // Only a null result for sign 115 shows the one-button dialog; non-null results go
                // to the listeners alone.
                if (result == null) {
                    new AlertDialog.Builder(SettingActivity.this)
                            .setMessage(getString(R.string.LiveViewLanguage5).replace("\n", ""))
                            .setPositiveButton(getString(R.string.ConfigViewLanguage1), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create().show();
                }
            }

            // The relay runs after this screen's own handling.
            if (avClientCallbackMap != null && avClientCallbackMap.size() > 0) {
                for (int i = 0; i < avClientCallbackMap.size(); i++) {
                    avClientCallbackMap.get(i).commandCallback(uid, sign, result, other);
                }
            }
        }

        @Override
        public void clientResultCallBack(String uid, int type) {
            // The wait ends on any result: the timeout and wait dialog are cancelled first so the
            // timeout toast cannot follow.
            cancelTimeout();
            // Non-negative type opens the screen for the current status, then resets status to -1
            // so a later result without a new tap opens nothing. Example: SD card tap sets status
            // 3, the token arrives, type 0 opens SDCardManageActivity. Negative type closes the
            // client and shows an error toast.
            if (type >= 0) {
                startActivityByStatus();
                status = -1;
            } else {
                closeClient();
                App.showToast(getString(R.string.SetgingViewLanguage21));
            }

            if (avClientCallbackMap != null && avClientCallbackMap.size() > 0) {
                for (int i = 0; i < avClientCallbackMap.size(); i++) {
                    avClientCallbackMap.get(i).clientResultCallBack(uid, type);
                }
            }
        }
    };

    /**
     * Each showWaitDialog replaces this reference; cancelTimeout and the timeout handler cancel
     * whichever one is current.
     */
    private AlertDialog waitDialog;

    /**
     * Message what used for the delayed message posted by initTimeout.
     */
    private static final int TAG_RESP_TIMEOUT = -1;

    /**
     * Values of status, which remembers which row asked for a connection so startActivityByStatus
     * can open its screen after connecting; -1 means none.
     */
    private static final int STATUS_UPDATE = 1;
    private static final int STATUS_ALARM = 2;
    private static final int STATUS_SDCARD = 3;

    private int status = -1;

    private void getDeviceToken() {
        if (deviceInfo != null) {
            // The timeout starts before the request, so the wait dialog spans both the token fetch
            // and the connection; here it is cancelled only on failure, otherwise by
            // clientResultCallBack.
            initTimeout();
            WXDoorbellAPI.getAPIInstance().getDeviceToken(deviceInfo.getId(), this.bindUntilEvent(ActivityEvent.DESTROY),
                    new WXDoorbellAPI.NetWorkCallBack<String, String>() {
                        @Override
                        public void onSuccess(String token) {
                            // An empty token counts as failure: no client is made and the wait
                            // dialog is dismissed.
                            if (!TextUtils.isEmpty(token)) {
                                createClient(token);
                            } else {
                                cancelTimeout();
                                App.showToast(getString(R.string.tips21));
                            }
                        }

                        @Override
                        public void onFailed(String msg) {
                            cancelTimeout();
                            // Expired session marks the device list for reload and closes; other
                            // errors only show a toast, so the row can be tapped again.
                            if ("invalid token".equals(msg)) {
                                App.showToast(getString(R.string.LoginViewLanguage9));
                                DeviceFragment.isDeviceDataChanged = true;
                                finish();
                            } else {
                                cancelTimeout();
                                App.showToast(getString(R.string.tips21));
                            }
                        }
                    });
        } else {
            // Without a device the screen closes instead of connecting.
            finish();
        }
    }

    private void createClient(String pwd) {
        isUserCloseClient = false;
        // The server token is passed as the client password; results come back through
        // commandCallback, which drives the screen change.
        client = new AvClient(deviceInfo.getUid(), pwd, commandCallback);
    }

    /**
     * Creates the list on first use; adding the same listener twice makes it run twice per event.
     */
    public static void addAvClientCallBack(AvClient.AvClientCallback callback) {
        if (avClientCallbackMap == null) {
            avClientCallbackMap = new ArrayList<>();
        }
        avClientCallbackMap.add(callback);
    }

    /**
     * Removes only the first entry equal to the callback; does nothing when the list was never
     * made or was cleared in onDestroy.
     */
    public static void removeAvClientCallBack(AvClient.AvClientCallback callback) {
        if (avClientCallbackMap != null) {
            int index = avClientCallbackMap.indexOf(callback);
            if (index >= 0) {
                avClientCallbackMap.remove(index);
            }
        }
    }

    private void initView() {
        // 获取传递过来的设备索引
        position = getIntent().getIntExtra("position", -1);
        // Accepts 0 to size-1; -1 is the default when no extra was passed. Example: with 3
        // devices, position 3 fails and the screen closes.
        if (position == -1 || position > App.devices.size() - 1) {
            finish();
            return;
        }
        // Entries of other types close the screen too, since the rows read MainDeviceInfo fields.
        if (!(App.devices.get(position) instanceof MainDeviceInfo)) {
            finish();
            return;
        }
        // deviceInfo starts as the shared list entry itself; getDeviceInfo later replaces the
        // field with the first item the server returns.
        deviceInfo = (MainDeviceInfo) App.devices.get(position);
        // 初始化控件
        tvTitle = (TextView) this.findViewById(R.id.tv_title);
        btnBack = (Button) this.findViewById(R.id.btn_back);
        tvName = (TextView) this.findViewById(R.id.tv_name);
        svOfflineNotification = (CustomSwitchView) this.findViewById(R.id.sv_offline_notification);
        ltDeviceName = (LinearLayout) this.findViewById(R.id.lt_device_name);

        // 删除设备
        ltDelete = (LinearLayout) this.findViewById(R.id.lt_delete);

        ltSdManagement = (LinearLayout) this.findViewById(R.id.lt_sd_management);

        ltMode = findViewById(R.id.lt_mode);

        // 是否设置了离线通知  暂时禁用
        ltOfflineNotification = (LinearLayout) this.findViewById(R.id.lt_offline_notification);
        ltEvBrightness = findViewById(R.id.lt_ev_brightness);
        // 设置门铃WIFI
        ltConfig = (LinearLayout) this.findViewById(R.id.lt_wifi_config);
        // 固件修复升级
        ltUpdate = (LinearLayout) this.findViewById(R.id.lt_update);

        ltAlarmSet = findViewById(R.id.lt_alarm_setting);

        tvWiFiSsid = (TextView) findViewById(R.id.tv_wifi_ssid);
        // 固件版本号
        tvDeviceVer = (TextView) this.findViewById(R.id.tv_device_version);
        //时区设置
        ltTimeZone = (LinearLayout) this.findViewById(R.id.lt_timezone);
        tvTimezone = (TextView) findViewById(R.id.tv_timezone);

        tvTitle.setText(R.string.SetgingViewLanguage1);
        // 获取设备信息过程是否成功
        if (deviceInfo != null) {
            // 如果成功加载数据
            displayDeviceInfo();
            // 如果成功加载数据
            setItemStatus();
            // 初始化事件
            initEvent();
        } else {
            /** 表明设备数据改变 */
            DeviceFragment.isDeviceDataChanged = true;
            finish();
        }
    }

    /**
     * Visibility follows the device type code and two fields: the SD card row shows only for codes
     * 4 and 7, the alarm row when BaseDevice.hasPir accepts the code, and the mode and brightness
     * rows are hidden when standby mode or current EV is -1.
     */
    private void setItemStatus() {
        if (deviceInfo.getDevice().equals("7")
                || deviceInfo.getDevice().equals("8")
                || deviceInfo.getDevice().equals("9")
                || deviceInfo.getDevice().equals("13")) {
            ltOfflineNotification.setVisibility(View.GONE);
        } else {
            ltOfflineNotification.setVisibility(View.GONE);
        }
        if (deviceInfo.getDevice().equals("4") ||
                deviceInfo.getDevice().equals("7")) {
            ltSdManagement.setVisibility(View.VISIBLE);
        } else {
            ltSdManagement.setVisibility(View.GONE);
        }
        if (BaseDevice.hasPir(deviceInfo.getDevice())) {
            ltAlarmSet.setVisibility(View.VISIBLE);
        } else {
            ltAlarmSet.setVisibility(View.GONE);
        }
        if (deviceInfo.getStandby_mode() == -1) {
            ltMode.setVisibility(View.GONE);
        } else {
            ltMode.setVisibility(View.VISIBLE);
        }
        if (deviceInfo.getCurEv() == -1) {
            ltEvBrightness.setVisibility(View.GONE);
        } else {
            ltEvBrightness.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 初始化事件
     */
    private void initEvent() {
        // This activity handles the row clicks; the offline notification row gets no click
        // listener, only its switch gets one.
        btnBack.setOnClickListener(this);
        ltDeviceName.setOnClickListener(this);
        ltDelete.setOnClickListener(this);
        ltConfig.setOnClickListener(this);
        ltUpdate.setOnClickListener(this);
        ltEvBrightness.setOnClickListener(this);
        ltAlarmSet.setOnClickListener(this);
        ltTimeZone.setOnClickListener(this);
        ltSdManagement.setOnClickListener(this);
        ltMode.setOnClickListener(this);
        svOfflineNotification.setOnStatusChangedListener(new CustomSwitchView.OnStatusChangedListener() {
            @Override
            public void onStatusChanged(View view, boolean isOpen) {
                // Stores 1 for on and 0 for off, then sends the whole device object to the server
                // with no callback.
                deviceInfo.setIspush(isOpen ? 1 : 0);
                if (deviceInfo != null) {
                    WXDoorbellAPI.getAPIInstance().updateDevice(deviceInfo, SettingActivity.this.bindUntilEvent(ActivityEvent.DESTROY), null);
                }
            }
        });
    }

    /**
     * Update, alarm and SD card rows only record a status and start the token request, and their
     * screens open later from clientResultCallBack; the other rows open at once.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            // 设备名称
            case R.id.lt_device_name:
                Intent intent = new Intent(SettingActivity.this, ModifyNameActivity.class);
                // The whole device is passed; onActivityResult reads back the new name from the
                // "name" extra.
                intent.putExtra("device", deviceInfo);
                startActivityForResult(intent,REQUEST_CODE_MODIFY_NAME);
                break;
            // 删除设备
            case R.id.lt_delete:
                showDeleteTipDialog();
                break;

            case R.id.lt_sd_management:
                // 声明状态
                status = STATUS_SDCARD;
                getDeviceToken();
                break;

            case R.id.lt_mode:
                Intent intentMode = new Intent(this,ModeSettingActivity.class);
                intentMode.putExtra("uid",deviceInfo.getUid());
                intentMode.putExtra("id",deviceInfo.getId());
                intentMode.putExtra("deviceType",deviceInfo.getDevice());
                intentMode.putExtra("standby",deviceInfo.getStandby_mode());
                startActivity(intentMode);
                break;

            // 设置摄像机WIFI
            case R.id.lt_wifi_config:
                Intent i = new Intent();
                // Name and type go through static fields of ConfiguringDeviceActivity, and the
                // isSettingIn preference marks the flow as started from settings; all are written
                // before the QR config screen starts.
                ConfiguringDeviceActivity.DEVICE_NAME = deviceInfo.getName();
                ConfiguringDeviceActivity.DEVICE_TYPE = deviceInfo.getDevice();
                i.setClass(SettingActivity.this, QrConfigFirstActivity.class);
                SharedPreferences.Editor edit = SettingActivity.this.getSharedPreferences("PageDataConfig", Context.MODE_PRIVATE).edit();
                edit.putBoolean("isSettingIn", true);
                edit.apply();
                startActivity(i);
                break;
            // 设备升级
            case R.id.lt_update:
                status = STATUS_UPDATE;
                getDeviceToken();
                break;

            case R.id.lt_ev_brightness:
                Intent intentEv = new Intent(this, EvBrightnessActivity.class);
                // Brightness data is sent as a Gson JSON string.
                intentEv.putExtra("ev_info", new Gson().toJson(deviceInfo.getEvInfo()));
                intentEv.putExtra("uid", deviceInfo.getUid());
                startActivity(intentEv);
                break;

            case R.id.lt_alarm_setting:
                status = STATUS_ALARM;
                getDeviceToken();
                break;
            case R.id.lt_timezone:
                startActivityTimezoneSetting();

                break;
            default:
                break;
        }
    }

    private void startActivityTimezoneSetting() {
        Intent intent = new Intent(SettingActivity.this, TimezoneSettingActivity.class);
        intent.putExtra("device",deviceInfo);
        startActivityForResult(intent,REQUEST_CODE_TIMEZONE_SETTING);
    }

    private void startActivityUpdate() {
        Intent intentUpdate = new Intent(SettingActivity.this, UpdateActivity.class);
        intentUpdate.putExtra("device", deviceInfo);
        // Passes the version text on screen, so it relies on displayLocalInfo having run in
        // onResume.
        intentUpdate.putExtra("version", tvDeviceVer.getText().toString().trim());
        startActivity(intentUpdate);
    }

    private void startActivityAlarm() {
        Intent intent = new Intent(SettingActivity.this, AlarmSettingActivity.class);
        intent.putExtra("deviceType", deviceInfo.getDevice());
        startActivity(intent);
    }

    /**
     * Main-looper callback; it handles only the timeout message and returns false in every case.
     */
    private Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (isDestroy) {
                return false;
            }
            switch (msg.what) {
                case TAG_RESP_TIMEOUT:
                    // Dropping the pending status means a connection result arriving after the
                    // timeout opens no screen.
                    status = -1;
                    if (waitDialog != null) {
                        waitDialog.cancel();
                    }
                    App.showToast(getString(R.string.AlarmSettingViewLanguage16));
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    /**
     * Removes any pending timeout and cancels the current wait dialog; with neither present it has
     * no effect.
     */
    private void cancelTimeout() {
        handler.removeMessages(TAG_RESP_TIMEOUT);
        if (waitDialog != null) {
            waitDialog.cancel();
        }
    }

    private void initTimeout() {
        showWaitDialog();
        // 30000 ms is 30 seconds before the timeout message fires.
        handler.sendEmptyMessageDelayed(TAG_RESP_TIMEOUT, 30000);
    }

    /**
     * Each call builds a new dialog that ignores outside touches, and its key listener consumes
     * every key, Back included, so only cancelTimeout or the timeout closes it.
     */
    private void showWaitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.StyleUnDimDialog);
        waitDialog = builder.create();
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_login_normal, null);
        waitDialog.setCanceledOnTouchOutside(false);
        waitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return true;
            }
        });
        waitDialog.show();
        // The layout is set after show so it replaces the dialog's default content.
        waitDialog.setContentView(view);
    }

    /**
     * 删除设备
     */
    private void showDeleteTipDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.StyleDimDialog);
        final Dialog dialog = builder.create();
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_tip_delete_device, null);
        Button btnConfirm = (Button) view.findViewById(R.id.btn_confirm);
        Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        // Confirm starts the wait and timeout, sends the delete, and closes the tip dialog at
        // once; the result callback marks the device list for reload and finishes the screen
        // whatever string comes back.
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initTimeout();
                WXDoorbellAPI.getAPIInstance().deleteDevice(deviceInfo.getId(),SettingActivity.this.bindUntilEvent(ActivityEvent.DESTROY),
                        new WXDoorbellAPI.NetWorkAResultCallback<String>() {
                            @Override
                            public void callback(String result) {
                                DeviceFragment.isDeviceDataChanged = true;
                                cancelTimeout();
                                if ("success".equals(result)) {
                                    App.showToast(getString(R.string.SetgingViewLanguage19));
                                    // After a successful delete, the locally saved record mode for
                                    // this uid is set to -1.
                                    App.getInstance().saveRecordMode(deviceInfo.getUid(), (byte) -1);
                                } else if ("error".equals(result)) {
                                    App.showToast(getString(R.string.SetgingViewLanguage20));
                                }
                                finish();
                            }
                        });
                dialog.cancel();
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        dialog.setContentView(view);
    }

    /**
     * Opens the screen for the current status; -1 or any other value opens nothing.
     */
    private void startActivityByStatus() {
        switch (status) {
            case STATUS_UPDATE:
                startActivityUpdate();
                break;

            case STATUS_ALARM:
                startActivityAlarm();
                break;
            case STATUS_SDCARD:
                startActivity(new Intent(SettingActivity.this, SDCardManageActivity.class));
                break;
        }
    }

    /**
     * 显示设备信息
     */
    private void displayDeviceInfo() {
        // Push shows as on only when the flag equals 1.
        if (deviceInfo == null) {
            return;
        }
        tvName.setText(deviceInfo.getName());
        // 离线推送
        svOfflineNotification.setChecked(deviceInfo.getIspush() == 1 ? true : false);
        tvWiFiSsid.setText(deviceInfo.getWifi());
        tvTimezone.setText(deviceInfo.getTimeZoneString());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful rename is handled; the name goes into the shared App.devices entry as
        // well as the label, so the list shows it without a reload.
        if (requestCode == REQUEST_CODE_MODIFY_NAME && resultCode == RESULT_OK) {
            String name = data.getStringExtra("name");
            if (name != null) {
                App.devices.get(position).setName(name);
                tvName.setText(name);
            }
        }
    }
}

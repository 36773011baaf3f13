/*
 * Configures a lock over sound: it plays the entered Wi-Fi name and password as audio through
 * SoundAuthenticationUtils, watches LAN UDP broadcasts for a device in config mode, then registers
 * that device with WXDoorbellAPI. The first playback round stamps configtime and posts
 * TAG_SEARCH_UID. The UDP callback accepts a device whose reported SSID matches and calls
 * bindDevice. The add-device reply comes back as TAG_BIND_DEVICE_RESPONSE and ends in either a
 * timed success tip or a failure dialog. Every step after the sound goes through one main-looper
 * handler, and the search, the sound and pending messages are torn down in onPause and onDestroy.
 */
package com.tallario.smartlock.soundconfig;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.renvovio.api.LANUDP;
import com.tallario.smartlock.R;
import com.tallario.smartlock.apconfig.OnlineVo;
import com.tallario.smartlock.api.WXDoorbellAPI;
import com.tallario.smartlock.model.AddDeviceResult;
import com.tallario.smartlock.utils.LocationUtils;
import com.tallario.smartlock.utils.LogUtils;
import com.tallario.smartlock.utils.Utils;
import com.tallario.smartlock.view.ConfiguringDeviceActivity;
import com.tallario.smartlock.view.IntroductionActivity;
import com.tallario.smartlock.widget.WaterRippleView;
import com.trello.rxlifecycle3.android.ActivityEvent;
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity;
import com.zackratos.ultimatebarx.ultimatebarx.UltimateBarX;
import com.zackratos.ultimatebarx.ultimatebarx.bean.BarConfig;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements View.OnClickListener only for the back button; the play button lives inside the
 * WaterRippleView and reaches doOnPlay through onPlayClickCallback.
 */
public class SoundConfigActivity extends RxAppCompatActivity implements View.OnClickListener {

    private static final String TAG = "SoundConfigActivity";
    private Button btnBack;
    private TextView tvTitle,tvInfoTop,tvInfo;
    private WaterRippleView wrv;
    /**
     * deviceName, password and ssid come from intent extras in initEvent. uid is filled from the
     * matching UDP reply, and introduction from the add-device result.
     */
    private String deviceName = "";
    private String password = "";
    private String ssid = "";
    private String uid = "";
    private String introduction = "";
    private SoundAuthenticationUtils soundAuthenticationUtils;
    /**
     * One-shot Timer that starts the first playback 1.5 s after initEvent. It is cancelled in
     * onPause and onDestroy and never rescheduled, so after an early pause only a tap on the
     * ripple view plays again.
     */
    private Timer time;
    /**
     * hasPlay turns true once a playback round has started and lets onResume restart the search.
     * hasPause lets onResume re-enable tapping. isOpenUdpSearch pairs each multicast lock acquire
     * with one release.
     */
    private boolean isPause = false, hasPlay = false , hasPause = false,isOpenUdpSearch = false;
    private LocationUtils locationUtils;
    /**
     * Seconds since the epoch at the first playback round; checkDeviceOnline measures both its 60
     * s limit and the online test from it.
     */
    private long configtime = 0;
    /**
     * Held only while a UDP search is open, because Android Wi-Fi drops multicast packets for apps
     * that hold no MulticastLock.
     */
    private WifiManager.MulticastLock lock;
    private AlertDialog configDialog,tipDialog;

    /**
     * Tapping play on the ripple view restarts the sound through doOnPlay.
     */
    private WaterRippleView.OnPlayClickCallback onPlayClickCallback = new WaterRippleView.OnPlayClickCallback() {
        @Override
        public void onPlayClick() {
            Log.d(TAG, "onPlayClick: ");
            doOnPlay();
        }
    };

    //搜索监听
    private LANUDP.LANUDPCallback callback = new LANUDP.LANUDPCallback() {
        // Called for each packet the LAN search delivers. The raw bytes are logged both as hex and
        // as text before parsing.
        @Override
        public void callback(String json, byte[] raw, int type) {
            LogUtils.d(TAG, "搜索到的数据 ---- ");
            if (!TextUtils.isEmpty(json))
                LogUtils.d(TAG, "搜索到的数据 ---- " + json);
            if (raw != null) {
                LogUtils.d(TAG, "搜索到的数据 ---- " + Utils.bytesToHexString(raw));
                LogUtils.d(TAG, "搜索到的数据 ---- " + new String(raw));
            }

            if (!isPause && null != raw) {
                // The raw text is parsed into fields; indexes 3, 4 and 5 are read as mode, SSID
                // and device uid.
                String[] re = LANUDP.getUidByJson(new String(raw));

                if (re != null) {
                    String mode = re[3];
                    String device_uid = re[5];
                    String ssid = re[4];
                    // Only a device in "config" mode that reports the same SSID the user entered
                    // is taken. The search is stopped before binding, so no further matches are
                    // sought.
                    if ("config".equals(mode)) {
                        if (SoundConfigActivity.this.ssid.equals(ssid)) {
                            stopScanUid();
                            SoundConfigActivity.this.uid = device_uid;
                            bindDevice();
                        }
                    }
                }
            }
        }
    };

    /**
     * what-codes for the handler below; every delayed step and retry of the flow is one of these
     * messages.
     */
    private final int TAG_SEARCH_UID = 1;
    private final int TAG_BIND_DEVICE = 2;
    private final int TAG_BIND_DEVICE_RESPONSE = 3;
    private final int TAG_DELAY_CHECK_DEVICE_ONLINE = 4;
    private final int TAG_DELAY_FINISH = 5;
    private final int TAG_GET_LAST_ONLINE_TIME_OUT = 6;


    /**
     * 30 s in milliseconds before TAG_GET_LAST_ONLINE_TIME_OUT shows the network check dialog.
     */
    private int lastOnlineTimeOut = 1000 * 30;

    /**
     * Bound to the main looper, so network callbacks and delayed retries that post here update
     * views on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case TAG_SEARCH_UID:
                    startScanUid();
                    break;
                case TAG_BIND_DEVICE:
                    bindDevice();
                    break;
                case TAG_BIND_DEVICE_RESPONSE:
                    // The server has answered, so the sound is stopped whatever the outcome.
                    if (soundAuthenticationUtils != null) soundAuthenticationUtils.stopPcm();
                    {
                        Message m = Message.obtain();
                        m.what = TAG_DELAY_FINISH;
                        // arg1 stays -1 unless the result is a success; TAG_DELAY_FINISH opens the
                        // introduction page only when arg1 is 1.
                        m.arg1 = -1;
                        String tip = getString(R.string.ConfigViewLanguage43);
                        String result = (String) msg.obj;
                        LogUtils.d(TAG,"back result: " + result);
                        // "success" and "added to myself" both count as success and keep the
                        // ConfigViewLanguage43 tip. When the stored isSettingIn flag is true, the
                        // ConfigViewLanguage13 text is used instead.
                        if ("success".equals(result) || "added to myself".equals(result)) {
                            SharedPreferences SP = getSharedPreferences("PageDataConfig", Context.MODE_PRIVATE);
                            if (SP.getBoolean("isSettingIn", false)) tip = getString(R.string.ConfigViewLanguage13);
                            m.arg1 = 1;
                        } else if ("added to others".equals(result)) {
                            tip = getString(R.string.ConfigViewLanguage21);
                        } else if ("add limited".equals(result)) {
                            tip = getString(R.string.DeviceViewLanguage50);
                        } else if ("invalid token".equals(result)) {
                            tip = getString(R.string.LoginViewLanguage9);
                        } else
                            tip = getString(R.string.ConfigViewLanguage23);
                        // Success is recognised by comparing the tip with the two success strings.
                        // For example, "added to others" maps to ConfigViewLanguage21 and goes to
                        // the failure dialog. Any result not listed above gets
                        // ConfigViewLanguage23.
                        if (tip.equals(getString(R.string.ConfigViewLanguage43)) ||
                                tip.equals(getString(R.string.ConfigViewLanguage13))) {//配置成功
                            // On success the guide info is requested and the tip shows for 2 s
                            // before TAG_DELAY_FINISH closes it and ends the activity.
                            WXDoorbellAPI.getAPIInstance().getGuideInfo(uid, true);
                            showConfigTipDialog(tip);
                            handler.sendMessageDelayed(m, 2000);
                        } else showAddFailedDialog(tip);
                    }

                    break;
                case TAG_DELAY_CHECK_DEVICE_ONLINE:
                    checkDeviceOnline();
                    break;
                // Closes the success tip, opens IntroductionActivity with the url when the bind
                // succeeded and introduction is not empty, then returns RESULT_OK.
                case TAG_DELAY_FINISH: {
                    cancelTipDialog();
                    if (msg.arg1 == 1 && !TextUtils.isEmpty(introduction)) {
                        Intent data = new Intent(SoundConfigActivity.this, IntroductionActivity.class);
                        data.putExtra("url", introduction);
                        startActivity(data);
                    }
                    setResult(RESULT_OK);
                    finish();
                }
                break;

                // Reached when no online result has arrived within lastOnlineTimeOut.
                case TAG_GET_LAST_ONLINE_TIME_OUT: {
                    showConfirmNetDialog();
                }

                break;
            }
            // Returning false also passes the message to Handler.handleMessage, which does nothing
            // for a plain Handler.
            return false;
        }
    });

    /**
     * Limit in seconds, counted from configtime, after which checkDeviceOnline gives up with the
     * failure dialog.
     */
    private int CONFIG_MAX_TIME = 60;//配网最大时间,单位s

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(Utils.isRunningTv(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The WifiManager is taken from the application context so the activity is not held by the
        // system service. The lock is only created here and acquired later in startScanUid.
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi != null) {
            lock = wifi.createMulticastLock("test wifi");
        }

        setContentView(R.layout.activity_sound_config);
        UltimateBarX.with(this)
                .config(BarConfig.Companion.newInstance().color(Color.parseColor("#3AE4DE")))
                .light(true)
                .applyStatusBar();
        // initView must run first, because initEvent uses wrv and the sound callbacks update
        // tvInfoTop.
        initView();
        initEvent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The callback is cleared after stopping so late sound events do not touch views of a
        // destroyed activity.
        if (soundAuthenticationUtils != null) {
            soundAuthenticationUtils.stopPcm();
            soundAuthenticationUtils.destory();
            soundAuthenticationUtils.setSoundPlayCallback(null);
        }
        if (time != null) time.cancel();
        if (configDialog != null){
            configDialog.dismiss();
        }
        onPlayClickCallback = null;
        stopScanUid();
        // Removing every pending message stops delayed binds, online polls and the finish step
        // from running after destroy.
        locationUtils.removeLocationUpdatesListener();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The search is restarted only if playback had already reached a round, since before that
        // there is no configtime to measure against.
        if (hasPlay) handler.sendEmptyMessage(TAG_SEARCH_UID);
        if (soundAuthenticationUtils != null) soundAuthenticationUtils.onResume();
        if (hasPause) {
            wrv.setCanClick(true);
        }
        wrv.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The sound, the ripple animation and the UDP search all stop while paused; onResume
        // restarts the search and re-enables tapping.
        if (time != null) time.cancel();
        if (soundAuthenticationUtils != null) {
            soundAuthenticationUtils.onPause();
            soundAuthenticationUtils.stopPcm();
        }
        // The helper is kept, so a later playSound call in doOnPlay still plays after resume.
        if (wrv != null) {
            wrv.setCanClick(false);
            wrv.onPause();
            wrv.stop();
        }
        hasPause = true;
        stopScanUid();
        // On Samsung devices the activity finishes on pause instead of waiting to resume.
        if (Build.BRAND.toLowerCase().equals("samsung")) {
            finish();
        }
    }

    /**
     * 播放声音
     */
    private void doOnPlay() {
        // Tapping is disabled until onSoundStop or onSoundPlayError re-enables it, which keeps
        // overlapping playbacks from starting.
        if (soundAuthenticationUtils != null)
            soundAuthenticationUtils.playSound(ssid, password);
        tvInfoTop.setText("");
        wrv.setCanClick(false);
        wrv.play();
    }

    private void initEvent() {
        // Tapping is off until the first automatic playback ends.
        wrv.setCanClick(false);
        Intent intent = getIntent();
        deviceName = intent.getStringExtra("deviceName");
        password = intent.getStringExtra("pwd");
        ssid = intent.getStringExtra("ssid");
        soundAuthenticationUtils = new SoundAuthenticationUtils(this).setDefaultPlayNum(2).setSoundPlayCallback(new SoundAuthenticationUtils.SoundPlayCallback() {

            @Override
            public void onSoundPlayError() {
                wrv.stop();
                wrv.setCanClick(true);
            }

            @Override
            public void playNumber(int num, int times) {
                // Only the first round (times == 1) stamps configtime and schedules the search 1 s
                // later. Later rounds only keep hasPlay true.
                hasPlay = true;

                if (times == 1) {
                    //语音播放的时间作为配网的基准
                    configtime = System.currentTimeMillis() / 1000;
                    LogUtils.d(TAG,"playNumber: search UID");
                    SoundConfigActivity.this.handler.sendEmptyMessageDelayed(TAG_SEARCH_UID, 1000);
                }
            }

            @Override
            public void onSoundStop(boolean finish) {
                // Shows ConfigViewLanguage52 after a playback that finished and had started a
                // round, ConfigViewLanguage50 otherwise; either way play can be tapped again.
                if (finish && hasPlay) {
                    tvInfoTop.setText(getString(R.string.ConfigViewLanguage52));
                } else {
                    tvInfoTop.setText(getString(R.string.ConfigViewLanguage50));
                }
                wrv.stop();
                wrv.setCanClick(true);
            }

            @Override
            public void onReadyToPlay(String hint) {

            }
        });
        wrv.setOnPlayClickCallback(onPlayClickCallback);
        wrv.setText(getString(R.string.tv_show_text1), getString(R.string.tv_show_text2), getString(R.string.ConfigViewLanguage46));
        time = new Timer();
        // The first playback starts 1.5 s after setup, called on the Timer's own thread rather
        // than the main thread.
        time.schedule(new TimerTask() {
            @Override
            public void run() {
                if (soundAuthenticationUtils != null)
                    soundAuthenticationUtils.playSound(ssid, password);
            }
        }, 1500);
    }

    private void initView() {
        locationUtils = new LocationUtils();
        btnBack = findViewById(R.id.btn_back);
        tvTitle = findViewById(R.id.tv_title);
        wrv = findViewById(R.id.wrv);
        tvInfo = findViewById(R.id.tv_info);
        tvInfoTop = findViewById(R.id.tv_info_top);
        tvTitle.setText(R.string.ConfigViewLanguage3);
        btnBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            // The sound is stopped here; the search, the timer and pending messages are released
            // in onDestroy.
            if (soundAuthenticationUtils != null) soundAuthenticationUtils.stopPcm();
            finish();
        }
    }

    /**
     * 开启搜索
     */
    private void startScanUid() {
        // Pending online-check and timeout messages are dropped before searching. A second call
        // while a search is open only logs.
        handler.removeMessages(TAG_DELAY_CHECK_DEVICE_ONLINE);
        handler.removeMessages(TAG_GET_LAST_ONLINE_TIME_OUT);
        if (!isOpenUdpSearch) {
            LogUtils.d(TAG, "开始搜索 --- LANUDP.SEARCH_TYPE_CONFIG");

            isOpenUdpSearch = true;
            // Acquiring the lock just before the search, with the flag set, keeps the lock count
            // matched to stopScanUid's release.
            if (lock != null)lock.acquire();
            LANUDP.startSearch("DOORBELL2", "config", callback);
        } else {
            LogUtils.d(TAG, "已开启搜索 --- LANUDP.SEARCH_TYPE_CONFIG");
        }
    }


    /**
     * 停止UDP搜索设备
     */
    private void stopScanUid() {
        // Does nothing when no search is open, so onPause, onDestroy and the UDP callback can each
        // call it.
        if (isOpenUdpSearch) {
            if (lock != null)lock.release();
            LANUDP.stopSearch();
            isOpenUdpSearch = false;
        }
    }

    /**
     * 配网失败对话框
     */
    private void showAddFailedDialog( String mess) {
        // Its confirm button returns RESULT_OK and finishes even on failure. Only outside touches
        // are blocked, so the back key can still dismiss it without finishing.
        final AlertDialog dialog = new AlertDialog.Builder(SoundConfigActivity.this, R.style.StyleDimDialog).create();
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_connect_net_failed2, null);
        TextView txtMsg = view.findViewById(R.id.txt_msg);
        txtMsg.setText(mess);
        Button btnConfirm = view.findViewById(R.id.btn_confirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                setResult(RESULT_OK);
                finish();
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // The custom view is set after show(), once AlertDialog has built its own layout, so the
        // custom view replaces that layout.
        if (dialog.getWindow() != null) dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.setContentView(view);
    }

    private void cancelTipDialog(){
        if (tipDialog != null){
            try {
                // Exceptions from cancelling are logged rather than thrown, so the finish step
                // still reaches setResult and finish.
                tipDialog.cancel();
            }catch (Exception e){
                Log.e(TAG, "cancelTipDialog: " + e );
            }
        }
    }

    /**
     * Builds a dialog that the user cannot cancel; it closes only through cancelTipDialog in
     * TAG_DELAY_FINISH. Each call replaces the tipDialog reference.
     */
    public void showConfigTipDialog(String tip) {
        AlertDialog.Builder builder = new AlertDialog.Builder(SoundConfigActivity.this, R.style.StyleDimDialog);
        tipDialog = builder.create();

        View viewUnComplete = LayoutInflater.from(SoundConfigActivity.this).inflate(R.layout.dialog_text_view_tip, null);
        TextView tvContent = viewUnComplete.findViewById(R.id.tv_content);
        tvContent.setText(tip);
        tipDialog.setCancelable(false);
        tipDialog.setCanceledOnTouchOutside(false);
        tipDialog.show();
        tipDialog.setContentView(viewUnComplete);
    }

    /**
     * 检测设备是否在线
     */
    private void checkDeviceOnline() {
        // The 30 s timeout is armed only if none is pending, so the 2 s polls do not keep pushing
        // it back.
        if (!handler.hasMessages(TAG_GET_LAST_ONLINE_TIME_OUT)) {
            handler.sendEmptyMessageDelayed(TAG_GET_LAST_ONLINE_TIME_OUT, lastOnlineTimeOut);
        }
        // Example: with configtime 1000 and the clock at 1061, 61 >= 60, so the failure dialog
        // shows and polling stops.
        if (System.currentTimeMillis() / 1000 - configtime >= CONFIG_MAX_TIME) {
            SoundConfigActivity.this.showAddFailedDialog(SoundConfigActivity.this.getString(R.string.ConfigViewLanguage23));
            return;
        }

        // Tied to DESTROY through RxLifecycle, so the request is disposed if the activity is
        // destroyed first.
        WXDoorbellAPI.getAPIInstance().getDeviceLastOnlineTime(uid, "21", bindUntilEvent(ActivityEvent.DESTROY), new WXDoorbellAPI.NetWorkCallBack<OnlineVo, String>() {
            @Override
            public void onSuccess(OnlineVo t) {
                handler.removeMessages(TAG_GET_LAST_ONLINE_TIME_OUT);
                if (configDialog != null && configDialog.isShowing()) {
                    configDialog.dismiss();
                }

                // The device counts as online when the time since configtime exceeds how long ago
                // it was last seen. For example, 40 s since config against a last-online 5 s
                // before server time gives 40 > 5, so binding starts; otherwise polling resumes in
                // 2 s.
                if (Math.abs(System.currentTimeMillis() / 1000 - configtime) > Math.abs((t.getServerTime() - t.getOnlineTime()))) {
                    //设备在线
                    Message tmp = Message.obtain();
                    tmp.what = TAG_BIND_DEVICE;
                    tmp.obj = t.getUid();
                    handler.sendMessage(tmp);
                } else {
                    handler.sendEmptyMessageDelayed(TAG_DELAY_CHECK_DEVICE_ONLINE, 2000);
                }
            }

            @Override
            public void onFailed(String t) {
                // Failed lookups are retried every 2 s until the 60 s limit above ends the loop.
                handler.sendEmptyMessageDelayed(TAG_DELAY_CHECK_DEVICE_ONLINE, 2000);
            }
        });
    }


    /**
     * 绑定设备
     */
    private void bindDevice() {
        // The name is cut to its first 32 characters before it is sent.
        if (deviceName.length() > 32) {
            deviceName = deviceName.substring(0, 32);
        }

        String longitude = "", latitude = "";
        // Location is optional; longitude and latitude are sent as empty strings when none is
        // known.
        Location location = locationUtils.getLocation();
        if (location != null) {
            longitude = String.valueOf(location.getLongitude());
            latitude = String.valueOf(location.getLatitude());
        }

        // product and configure_mode are read from static fields of NewSoundConfigFirstActivity.
        // The request is disposed on DESTROY.
        WXDoorbellAPI.getAPIInstance().addDevice(uid, deviceName, ConfiguringDeviceActivity.DEVICE_TYPE, NewSoundConfigFirstActivity.product, NewSoundConfigFirstActivity.configure_mode, longitude, latitude, bindUntilEvent(ActivityEvent.DESTROY), new WXDoorbellAPI.NetWorkCallBack<AddDeviceResult, String>() {
            @Override
            public void onSuccess(AddDeviceResult t) {
                // A null result is retried after 1 s. A real result first drops any queued
                // TAG_BIND_DEVICE retry, so it is handled once.
                if (t != null) {
                    handler.removeMessages(TAG_BIND_DEVICE);
                    Message m = Message.obtain();
                    introduction = t.getIntroduction();
                    m.what = TAG_BIND_DEVICE_RESPONSE;
                    m.obj = t.getMessage();
                    handler.sendMessage(m);
                } else {
                    handler.sendEmptyMessageDelayed(TAG_BIND_DEVICE, 1000);
                }
            }

            @Override
            public void onFailed(String t) {
                // Only "try again" retries. Any other failure text goes to the response handler,
                // where unlisted text gets the generic failure message.
                if ("try again".equals(t)) {
                    handler.sendEmptyMessageDelayed(TAG_BIND_DEVICE, 1000);
                } else {
                    Message m = Message.obtain();
                    m.what = TAG_BIND_DEVICE_RESPONSE;
                    m.obj = t;
                    handler.sendMessage(m);
                }
            }
        });
    }


    /**
     * 当设备半分钟还没有上线的时候，提示用户检查网络
     */
    private void showConfirmNetDialog() {
        // Only one network dialog is shown at a time; the online success callback dismisses it.
        if (configDialog != null && configDialog.isShowing()) {
            return;
        }
        configDialog = new AlertDialog.Builder(SoundConfigActivity.this, R.style.StyleDimDialog).create();

        View view = LayoutInflater.from(this).inflate(R.layout.dialog_my_share_activity_rename_and_delete_group, null);
        Button btnConfirm = view.findViewById(R.id.btn_confirm), btnCancel = view.findViewById(R.id.btn_cancel);
        TextView textViewContent = view.findViewById(R.id.tv_dialog_content);
        btnCancel.setText(R.string.ConfigViewLanguage12);
        btnConfirm.setText(R.string.ActionTitleSettings);
        textViewContent.setText(R.string.ConfigViewLanguage15);
        // The cancel button reaches its dialog through the view tag, while confirm opens the
        // system Wi-Fi settings and then cancels the dialog.
        btnCancel.setTag(configDialog);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AlertDialog) v.getTag()).cancel();
            }
        });
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                startActivity(intent);
                configDialog.cancel();
            }
        });
        // Showing is skipped while the activity is finishing, which avoids attaching a window to a
        // closing activity.
        if (!isFinishing()) configDialog.show();
        if (configDialog.getWindow() != null) configDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        configDialog.setContentView(view);
    }
}

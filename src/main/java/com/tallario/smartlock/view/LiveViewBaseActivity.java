/*
 * Runs a live-view screen for one device. It fetches a live token over the network, opens an
 * AvClient session and handles its command replies in commandCallback. Frames are shown either
 * through the GLSurfaceView renderer or as decoded JPEG bitmaps in the scaling image view. On top
 * of the stream it offers snapshots, local recording, talk, unlocking and transfer. LiveHandler,
 * on the main thread, sequences the timed work: the delayed token fetch, a three-stage P2P
 * timeout, a video-arrival timeout, the recording clock, hiding the thumbnail, and toasts queued
 * while the keyguard is up. onResume schedules a token fetch when no client exists and onPause
 * closes the session, while subclasses supply the layout and fill the empty hook methods.
 */
package com.tallario.smartlock.view;

import android.Manifest;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.renvovio.Lancensapp.JNIInterface;
import com.renvovio.libpush.api.PushInfo;
import com.tallario.smartlock.App;
import com.tallario.smartlock.R;
import com.tallario.smartlock.api.AvClient;
import com.tallario.smartlock.api.WXDoorbellAPI;
import com.tallario.smartlock.dialog.AlertDialogFragment;
import com.tallario.smartlock.model.BaseDevice;
import com.tallario.smartlock.model.ChildDevice;
import com.tallario.smartlock.model.Command;
import com.tallario.smartlock.model.EventInfo;
import com.tallario.smartlock.model.LiveTokenVo;
import com.tallario.smartlock.model.MediaVo;
import com.tallario.smartlock.model.ShareVo;
import com.tallario.smartlock.utils.AudioPlayer;
import com.tallario.smartlock.utils.FileManager;
import com.tallario.smartlock.utils.GLFrameRenderer;
import com.tallario.smartlock.utils.GLInterface;
import com.tallario.smartlock.utils.ImageLoader;
import com.tallario.smartlock.utils.ImageUtils;
import com.tallario.smartlock.utils.JpegToMp4Manager;
import com.tallario.smartlock.utils.LiveViewUnlockUtils;
import com.tallario.smartlock.utils.LiveViewUtils;
import com.tallario.smartlock.utils.LogUtils;
import com.tallario.smartlock.utils.RxScaleImageViewManager;
import com.tallario.smartlock.utils.Utils;
import com.tallario.smartlock.widget.LightVolumeTouchListener;
import com.tallario.smartlock.widget.scaleimage.ImageSource;
import com.tallario.smartlock.widget.scaleimage.RxScaleImageView;
import com.trello.rxlifecycle3.android.ActivityEvent;
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

/**
 * Handles clicks on the play and back buttons itself, then passes every click on to
 * onClickToSubclass so subclasses can add their own buttons.
 */
public class LiveViewBaseActivity extends RxAppCompatActivity implements View.OnClickListener {
    /**
     * Intent extra key for the entrance mode; gotoLiveActivity writes it and initView reads it
     * with -1 as the default, and -1 matches neither entrance branch.
     */
    public static final String TAG_ENTRANCE = "entrance";
    /**
     * Normal entrance: initView reads the "position" index into App.devices and the "orientation"
     * extra.
     */
    public static final int ENTRANCE_NORMAL = 0;
    /**
     * Push entrance: initView reads a serialized PushInfo under "pushInfo" and finishes at once if
     * it is missing.
     */
    public static final int ENTRANCE_PUSH = 1;
    public static final String TAG_PREVIEW = "preview";
    /**
     * "what" codes for LiveHandler; any code not matched in handleMessage is passed to
     * doOtherHandler, so subclasses must pick values outside these.
     */
    public static final int TAG_VIDEO_PLAY = 0;
    public static final int TAG_UPDATE_REC_TIME = 1;
    public static final int TAG_DELAY_HIDE = 2;
    public static final int TAG_P2P_CONNECTION_TIMEOUT = 3; //P2P套接超时
    public static final int TAG_DELAY_GET_TOKEN = 4;  //延迟获取token
    public static final int TAG_SHOW_VIDEO_FAIL_TIMEOUT = 5; //显示播放获取视频超时
    public static final int TAG_SHOW_TOAST = 6; //显示Toast
    public static final int TAG_GET_PREVIEW_IMG = 7;
    /**
     * Static, so it is shared by every instance of this activity; while true, onPause skips
     * doOnPause and the session stays open. onResume and the dialog-accept broadcast reset it to
     * false.
     */
    public static boolean isGlobalDialogOn = false;//全局Dialog是否显示
    public String TAG = "LiveBaseActivity >>>>";
    /**
     * checkPermission passes the literal 1 as its request code, which is the same value as this
     * constant.
     */
    private final int REQUEST_CODE_RECORD_AUDIO = 1;
    private final int REQUEST_CODE_TRANSFER = 2;
    private final int REQUEST_USER_PASSWORD = 3;
    /**
     * Named values for the state argument of displayPlayButtonOrLoading, which itself compares
     * against the literals 0, 1 and 2.
     */
    public final int VIDEO_STATUS_NORMAL = 0;
    public final int VIDEO_STATUS_LOADING = 1;
    public final int VIDEO_STATUS_LIVING = 2;
    /**
     * Created in onCreate before initView runs, because initView already posts TAG_GET_PREVIEW_IMG
     * to it.
     */
    public LiveHandler handler;
    protected ImageView ivThumbnail;//缩略图
    protected ProgressBar pbLoading;
    protected GLSurfaceView svLive;//播放view
    protected RxScaleImageView ivLive;
    protected Button btnPlay;//播放按钮
    protected TextView tvShowInfo;//播放状态
    protected RelativeLayout rtVideo; //视频布局
    protected LinearLayout ltRecStatus;  //录像状态
    protected ImageView ivRec;//录像图标
    protected Button btnBack;
    protected TextView tvTitle;
    protected TextView tvRecTime;
    protected SharedPreferences sharedPreferences;
    public GLFrameRenderer renderer;
    public LightVolumeTouchListener touchListener;
    public RxScaleImageViewManager rxScaleImageViewManager;
    public AvClient client;
    public AudioPlayer audioPlayer;
    /**
     * In degrees. gotoLiveActivity sends 0 and 180 to the landscape screen and other values to the
     * portrait one, and the same value is handed to the renderer, the AvClient and every bitmap
     * rotation.
     */
    public int orientation = 0; //视频方向
    public List<ChildDevice> childDevices;//萤火虫子设备
    public AlertDialog notificationDialog;//网络切换提示框
    public String uid;
    /**
     * Device type string taken from the device list, the push info or the live token; "7", "8",
     * "9" and "13" select special branches in this class.
     */
    public String myDevice = "";//设备类型
    public boolean isMyDevice = false;//是否是自己的设备
    public String myPermission = null;//权限
    /**
     * Persisted in sharedPreferences under the key loginId + "-" + uid; -1 means nothing is saved.
     */
    public int defaultPlayID = -1;//默认直播摄像头ID
    public int talkEnable = 0;  //对讲权限
    /**
     * Set from the "live" field of command 10003; only 1 keeps the video running, and any other
     * value also makes the screen close one second after an unlock reply.
     */
    public int authority = 0;  //1直播有权限
    /**
     * Both stay -1 until showPreviewImg measures the rotated preview bitmap.
     */
    public int videoWidth = -1;
    public int videoHeight = -1;
    public String previewUrl;
    /**
     * Once set, a later disconnect reply (command 27) only stops recording and does not touch the
     * UI of a closing screen.
     */
    protected boolean isFinishActivity = false; //判断是否关闭Activity
    /**
     * Set just before the password or transfer screen opens, so onPause only mutes audio and
     * closes talk instead of closing the session; onResume clears it after restoring audio.
     */
    protected boolean isEnterPasWord = false;//是否进入密码验证
    protected boolean isResume = false; //生命周期--Resume
    protected boolean isCreate = false; //生命周期--Create
    /**
     * True after closeClient and false after createClient; when command 27 arrives after a local
     * close, the button and message are left as the local code set them.
     */
    protected boolean isViewLayerCloseClient = false;//VIEW层主动关闭Client标志
    protected boolean isEnable = false;//声音播放
    /**
     * Set on the first frame from either the GL renderer or the JPEG callback.
     */
    protected boolean liveDataConfirmed = false; //首次获取到直播数据
    /**
     * Chooses between the JPEG and native paths for snapshots, recording and first-play sizing.
     */
    protected boolean isJpegVideoData = false; //是否是JPEG视频数据源
    /**
     * Written from the JPEG callback thread and from handlerStopRecord, so both read and write it
     * inside synchronized blocks on this activity.
     */
    protected boolean recording = false;  //录像中
    /**
     * Results of command 101 are shown only while this is true; requestUnlock sets it and clears
     * it again when the send fails.
     */
    protected boolean sendUnLockedCmd = false;  //发送开锁命令
    /**
     * Consumes every touch it receives; onDestroy sets it to null.
     */
    protected View.OnTouchListener onTouchListener = new View.OnTouchListener() {  //触摸事件，子类可选择重写
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return true;
        }
    };
    private int soundIDStartREC;
    private int soundIDStopREC;
    private int soundIDShoot;
    private SoundPool soundPool;
    /**
     * Wall-clock start of the current recording, used by TAG_UPDATE_REC_TIME to compute the
     * elapsed time shown.
     */
    private long startRecTime;
    private LiveViewUnlockUtils unlockUtils;
    private PowerManager.WakeLock wakeLock;
    /**
     * Blocks a second token request while one is in flight or a session is being set up; it is
     * cleared by a token failure, closeClient, a failed client open, the final P2P timeout and the
     * first frame.
     */
    private boolean isGetToken = false;
    private TextView tvMsg;
    private AlertDialog toastDialog;
    /**
     * Registered in onCreate with the filter from LiveViewUtils and unregistered in onDestroy;
     * actions it does not match go to doOtherReceiver.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null)return;
            switch (action) {
                case "com.tallario.smartlock.api.ACTION_FINISH_RINGING_ACCEPT":// 挂断电话 finish()
                case TelephonyManager.ACTION_PHONE_STATE_CHANGED:
                    // A call-state change or the ringing-accept action ends live view; the flag is
                    // set first so later disconnect replies skip their UI work.
                    isFinishActivity = true;
                    finish();
                    break;
                case "com.tallario.smartlock.api.ACTION_DIALOG_ACCEPT":// 全局Dialog确认
                    isGlobalDialogOn = false;
                    // Runs doOnPause directly because onPause skips it while isGlobalDialogOn is
                    // true, and the flag has just been cleared here.
                    doOnPause();
                    finish();
                    break;
                case "com.renvovio.cu80.Mp4Coder.ACTION_ON_VIDEO_ENCODE_COMPLETE":  //视频转换完成
                    handlerMp4EncodeComplete(intent);
                    break;
                case ConnectivityManager.CONNECTIVITY_ACTION:
                    NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                    if (networkInfo == null) return;
                    // A tip appears only when the newly connected type differs from the last one
                    // seen, e.g. wifitype 1 (Wi-Fi) followed by a mobile connection shows it once
                    // and stores 2.
                    if (NetworkInfo.State.CONNECTED == networkInfo.getState() && networkInfo.isAvailable()) {
                        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                            if (wifitype != 1)
                                showNetWorkTipDialog();
                            wifitype = 1;
                        } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                            if (wifitype != 2)
                                showNetWorkTipDialog();
                            wifitype = 2;
                        }
                    }
                    break;
                default:
                    doOtherReceiver(intent);
            }
        }
    };
    /**
     * 0 = no active network, 1 = Wi-Fi, 2 = mobile; initNetworkType sets the first value and the
     * receiver updates it.
     */
    private int wifitype;
    /**
     * The latest decoded JPEG frame. Snapshots in JPEG mode save it, first play reads its size,
     * and release recycles it.
     */
    private Bitmap cacheBitmap = null;
    /**
     * All device replies arrive here with a numeric command ID; IDs not listed go to
     * handleOtherCmd.
     */
    private AvClient.AvClientCallback commandCallback = new AvClient.AvClientCallback() {
        @Override
        public void commandCallback(String senderUid, int commandID, byte[] bytes, Object extra) {
            switch (commandID) {
                case 115://电量返回
                    if (bytes != null) {
                        // The first byte is a percentage scaled to a fraction, e.g. 80 becomes
                        // 0.8f for showBattery.
                        float battery = (float) bytes[0] / 100f;
                        showBattery(battery);
                    } else {
                        // A reply without payload closes the session and shows both the message
                        // and the low-power dialog.
                        closeClient();
                        displayPlayButtonOrLoading(0, getString(R.string.LiveViewLanguage5));
                        showLowPowerDialog();
                    }
                    break;
                case 10002://返回用户名
                    // The reply is JSON; the "username" field, default "", is resolved to a
                    // nickname, and that callback closes the session and shows who is using it.
                    String username = (String) AvClient.getJsonObject(new String(bytes), "username", "");
                    getNickNameByUsername(username);
                    break;
                case 101://开锁返回
                    if (bytes == null) return;
                    int status = bytes[0];
                    // Replies that arrive without a pending unlock request from this screen are
                    // ignored.
                    if (!sendUnLockedCmd) return;
                    // Status 1, -1 and -2 each have their own message; any other value shows the
                    // generic failure text.
                    if (status == 1)
                        showToast(getString(R.string.LiveViewLanguage7));
                    else if (status == -1)
                        showToast(getString(R.string.LiveViewLanguage70));
                    else if (status == -2)
                        showToast(getString(R.string.LiveViewLanguage71));
                    else
                        showToast(getString(R.string.LiveViewLanguage8));

                    if (authority != 1) delayFinish();
                    break;
                case 147://萤火虫返回设备返回码
                    if (bytes == null) return;
                    // The list comes from JSON; an absent or empty list leaves the screen as it
                    // is.
                    childDevices = EventInfo.getFireflyDeviceInfoArrayNomrmal(new String(bytes));
                    if (childDevices == null) return;
                    if (childDevices.isEmpty()) return;
                    // If the saved ID matches a child it is requested again; otherwise the first
                    // child is chosen, requested and saved. For example, a saved ID of 5 with
                    // children 3 and 5 requests 5, while children 3 and 4 request 3.
                    String name = getDefaultName(defaultPlayID);
                    createAudioPlayer();
                    // Native video is initialised again before the child stream request, as
                    // onCreate and requestAvStart also do.
                    JNIInterface.initVideo(0);

                    if (null != name) {
                        saveDefaultPlayId(defaultPlayID);
                        client.send(148, new byte[]{Utils.intToByte(defaultPlayID)}, 1);
                    } else {
                        client.send(148, new byte[]{Utils.intToByte(childDevices.get(0).getId())}, 1);
                        defaultPlayID = childDevices.get(0).getId();
                        saveDefaultPlayId(defaultPlayID);
                        name = childDevices.get(0).getName();
                    }
                    doAfterGetFireflyChildList(name);
                    break;
                case 23:
                    handlerStopRecord();
                    break;
                case 27://对端断开
                    // Applies when either uid is empty or the sender is this device, so
                    // disconnects from other senders are ignored.
                    if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(senderUid) || LiveViewBaseActivity.this.uid.equals(senderUid)) {
                        handlerStopRecord();
                        if (isFinishActivity) return;
                        if (!isViewLayerCloseClient) {
                            displayPlayButtonOrLoading(0, null);
                            // Keeps the connection-failure texts set by clientResultCallBack on
                            // screen instead of replacing them with the generic disconnect text.
                            if (tvShowInfo.getText().toString().equals(getString(R.string.LiveViewLanguage12)) || tvShowInfo.getText().toString().equals(getString(R.string.NewLanguage70)))
                                return;
                            displayPlayButtonOrLoading(0, getString(R.string.LiveViewLanguage16));
                        }
                        handler.removeMessages(TAG_P2P_CONNECTION_TIMEOUT);
                        closeClient();
                        onDeviceDisconnect();
                    }
                    break;
                case 10003://直播和对讲权限
                    if (bytes == null) return;
                    Log.d(TAG, "10003: " + new String(bytes));
                    // "live" equal to 1 allows video. Any other value stops the video and cancels
                    // both timeouts; the session stays open for the no-video hook (unlocking).
                    authority = (int) AvClient.getJsonObject(new String(bytes), "live", 0);
                    // Talk permission is stored here only; subclasses read it through
                    // doOnPermissionsBack.
                    talkEnable = (int) AvClient.getJsonObject(new String(bytes), "talk_enable", 0);
                    doOnPermissionsBack();
                    //无直播权限
                    if (authority != 1) {
                        requestAvStop();
                        handler.removeMessages(TAG_SHOW_VIDEO_FAIL_TIMEOUT);
                        handler.removeMessages(TAG_P2P_CONNECTION_TIMEOUT);
                        doNoVideoPermission();
                    }
                    break;
                case 153:
                    // Only a first byte equal to 3, read as unsigned, closes the session and shows
                    // its message; other payloads are ignored.
                    if (bytes != null && bytes.length > 0 && (bytes[0] & 0xff) == 3) {
                        closeClient();
                        displayPlayButtonOrLoading(0, getString(R.string.LiveViewLanguage73));
                    }
                    break;
                case 9://连接状态
                    // A null extra becomes -1000, which handlerP2PConnectResp takes as "cancel the
                    // timeout and do nothing else".
                    handlerP2PConnectResp(extra != null ? (int) extra : -1000);
                    break;
                default:
                    handleOtherCmd(senderUid, commandID, bytes, extra);
                    break;
            }
        }

        @Override
        public void clientResultCallBack(String uid, int result) {  //Client返回值，大于等于0表示打开成功
            // On success, device type "7" asks for the child device list with command 146; every
            // other type creates the audio player and requests the stream. On failure the token
            // flag is cleared so the play button can fetch a new one.
            if (result >= 0) {
                if ("7".equals(myDevice)) {
                    if (client != null) {
                        int ret = client.send(146, new byte[]{0x01}, 0);
                        if (ret >= 0) {
                            displayPlayButtonOrLoading(1, getString(R.string.LiveViewLanguage45));
                        }
                    }
                } else {
                    createAudioPlayer();
                    requestAvStart();
                }
            } else {
                isGetToken = false;
                // Types "8", "9" and "13" get a different failure message; command 27 later leaves
                // either message in place.
                if ("8".equals(myDevice) || "9".equals(myDevice) || "13".equals(myDevice))
                    displayPlayButtonOrLoading(0, getString(R.string.NewLanguage70));
                else
                    displayPlayButtonOrLoading(0, getString(R.string.LiveViewLanguage12));
            }
        }
    };
    /**
     * First stage of the staged P2P timeout. The message posted at 30 s shows one text and reposts
     * itself for 40 s, that one shows another text and reposts for 60 s, and the 60 s stage closes
     * the session unless a connection result or first frame removed the message earlier.
     */
    private int p2pConnectTimeMs = 30000;
    /**
     * Armed after a successful P2P connection; if no first frame removes it within 60 s, the
     * session is closed with a message.
     */
    private int showVideoTimeOut = 60000;
    private AvClient.JpegDataCallBack jpegDataCallBack;
    private JpegToMp4Manager jpegToMp4Manager;
    private boolean getTransferFriends;
    /**
     * Static, so all instances share one native frame buffer. It is allocated lazily at 1440 *
     * 1080 * 4 = 6,220,800 bytes and set to null in onDestroy.
     */
    private static byte[] buffer;
    /**
     * Messages waiting for the keyguard toast dialog; showToast keeps at most the two newest.
     */
    private Queue<String> msgs = new ArrayDeque<String>();

    /**
     * Starts live view. Type "13" always opens the portrait screen; otherwise orientation 0 or 180
     * opens the landscape one, e.g. 90 gives portrait. Normal entrance passes position and
     * orientation, push entrance passes pushInfo.
     */
    public static void gotoLiveActivity(Context context, int orientation, String myDevice, int entrance, int position, PushInfo pushInfo, String previewUrl) {
        if (context == null) return;
        Intent intent = new Intent();
        if ("13".equals(myDevice)) {
            intent.setClass(context, LiveViewPortraitActivity.class);
        } else {
            if (orientation == 0 || orientation == 180)
                intent.setClass(context, LiveViewActivity.class);
            else
                intent.setClass(context, LiveViewPortraitActivity.class);
        }
        if (entrance == ENTRANCE_NORMAL) {
            intent.putExtra("position", position);
            intent.putExtra("orientation", orientation);
        } else {
            intent.putExtra("pushInfo", pushInfo);
        }
        // The preview extra is never null, so the Glide load receives "" rather than null when no
        // URL is given.
        intent.putExtra(TAG_PREVIEW, TextUtils.isEmpty(previewUrl) ? "" : previewUrl);
        intent.putExtra(TAG_ENTRANCE, entrance);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isCreate = true;
        // Screen flags and the wake lock are set before the layout is inflated, so a device that
        // is asleep or locked still shows the screen.
        turnScreenOn();
        setContentView(getContentViewId());

        registerReceiver(mReceiver, LiveViewUtils.getIntentFilter());
        // Native video is initialised here once per screen and again before each stream request.
        JNIInterface.initVideo(0);
        handler = new LiveHandler(this);

        // initView needs the handler created above; initEvent attaches the touch listener that
        // initView builds, so the order matters.
        initView();
        initEvent();
        checkPermission();
        initNetworkType();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResume = true;
        // A normal resume with no client restores the flags cleared by doOnPause, replays audio
        // and fetches a token 100 ms later. A return from the password or transfer screen only
        // restores the saved audio state.
        if (!isEnterPasWord) {
            if (client == null) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                if (this.audioPlayer != null)
                    this.audioPlayer.rePlay();
                handler.sendEmptyMessageDelayed(TAG_DELAY_GET_TOKEN, 100);
            }
        } else {
            if (this.audioPlayer != null)
                this.audioPlayer.setEnable(isEnable);
        }
        // Both flags are cleared here, after the branch above has used isEnterPasWord.
        isGlobalDialogOn = false;
        isEnterPasWord = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isResume = false;
        // A normal pause closes the session unless a global dialog is up; a pause for the password
        // or transfer screen keeps the connection and only records and mutes audio and ends talk.
        if (!isEnterPasWord) {
            if (!isGlobalDialogOn)
                doOnPause();
        } else {
            if (audioPlayer != null) {
                isEnable = audioPlayer.isEnable();
                this.audioPlayer.setEnable(false);
            }
            closeAudioSpeak();
        }
    }

    /**
     * Cancels a pending token fetch, stops keeping the screen on, shows the play button with the
     * info text hidden ("" hides it), stops recording, then closes the session.
     */
    public void doOnPause() {
        handler.removeMessages(TAG_DELAY_GET_TOKEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        displayPlayButtonOrLoading(0, "");
        handlerStopRecord();
        closeClient();
    }

    @Override
    protected void onDestroy() {
        isCreate = false;
        // The receiver is unregistered before the callbacks and views are released, so no
        // broadcast reaches a half-released screen.
        unregisterReceiver(mReceiver);
        mReceiver = null;
        onTouchListener = null;
        release();

        if (notificationDialog != null)
            notificationDialog.dismiss();
        if (unlockUtils != null) {
            unlockUtils.dismissFingerprintDialog();
        }
        if (soundPool != null) {
            soundPool.release();
        }
        if (jpegDataCallBack != null)
            jpegDataCallBack = null;
        if (commandCallback != null)
            commandCallback = null;
        // The static frame buffer is dropped, so the next instance allocates a new one.
        buffer = null;
        super.onDestroy();
    }

    /**
     * Closes the session first, then detaches and releases the touch, scale and render helpers and
     * sets them to null. It clears every pending handler message and callback, including
     * delayFinish, recycles the cached frame and frees the wake lock.
     */
    public void release() {
        closeClient();
        rtVideo.setOnTouchListener(null);
        if (touchListener != null)
            touchListener.release();
        touchListener = null;
        if (rxScaleImageViewManager != null)
            rxScaleImageViewManager.release();
        rxScaleImageViewManager = null;
        if (renderer != null)
            renderer.release();
        renderer = null;
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        if (toastDialog != null)
            toastDialog.dismiss();
        if (cacheBitmap != null && !cacheBitmap.isRecycled())
            cacheBitmap.recycle();
        cacheBitmap = null;
        releaseWakeLock();
    }

    public void initView() {
        // Holds the default child ID per login and device and the last video width and height per
        // uid.
        sharedPreferences = getSharedPreferences("PageDataConfig", Context.MODE_PRIVATE);

        svLive = findViewById(R.id.sv_live);
        ivLive = findViewById(R.id.iv_live);
        ivThumbnail = findViewById(R.id.iv_thumbnail);
        btnPlay = findViewById(R.id.btn_play);
        pbLoading = findViewById(R.id.pb_loading);
        tvShowInfo = findViewById(R.id.tv_show_info);
        rtVideo = findViewById(R.id.rt_video);

        btnBack = findViewById(R.id.btn_back);
        tvTitle = findViewById(R.id.tv_title);
        ivRec = findViewById(R.id.iv_rec);
        tvRecTime = findViewById(R.id.tv_rec_time);
        ltRecStatus = findViewById(R.id.lt_rec_status);

        SettingActivity.pauseClient();
        //获取参数
        int entrance = getIntent().getIntExtra(TAG_ENTRANCE, -1);
        previewUrl = getIntent().getStringExtra(TAG_PREVIEW);

        if (entrance == ENTRANCE_NORMAL) {//从设备列表进入直播界面
            orientation = getIntent().getIntExtra("orientation", 0);
            int position = getIntent().getIntExtra("position", -1);

            // The position must index into App.devices; -1 or an index past the end leaves uid and
            // myDevice at their defaults.
            if (position != -1 && position < App.devices.size()) {
                BaseDevice device = App.devices.get(position);
                tvTitle.setText(device.getName());
                uid = device.getUid();
                myDevice = device.getDevice();
            }
            defaultPlayID = sharedPreferences.getInt(LoginActivity.getLoginId() + "-" + uid, -1);
            // The preview image is requested for both entrances; LiveHandler retries every second
            // on failure until first play removes the message.
            handler.sendEmptyMessage(TAG_GET_PREVIEW_IMG);
        } else if (entrance == ENTRANCE_PUSH) {//推送
            PushInfo pushInfo = (PushInfo) getIntent().getSerializableExtra("pushInfo");
            if (null == pushInfo) {
                finish();
                return;
            }
            this.orientation = pushInfo.getOrientation();
            uid = pushInfo.getUid();
            if (!TextUtils.isEmpty(pushInfo.getName()))
                tvTitle.setText(pushInfo.getName());
            else
                tvTitle.setText(App.getNameByUid(pushInfo.getUid()));

            myDevice = pushInfo.getDevice();
            // Push info can carry one child device, which becomes the whole child list and the
            // default play ID.
            ChildDevice childDevice = EventInfo.getFireflyDeviceInfo(pushInfo.getInfo());
            if (childDevice != null) {
                childDevices = new ArrayList<>();
                defaultPlayID = childDevice.getId();
                childDevices.add(childDevice);
            }
            handler.sendEmptyMessage(TAG_GET_PREVIEW_IMG);
        }

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Frame callbacks reach the views through runOnUiThread and the handler; the play
        // transition is posted only while the loading, play or info view is still visible, which
        // is the state before the first frame.
        renderer = new GLFrameRenderer(new GLInterface.OnVideoPlayListener() {
            @Override
            public void onPlayStart() {
                liveDataConfirmed = true;  //首次有数据
                isJpegVideoData = false;
                if (ivLive.getVisibility() == View.VISIBLE)
                    runOnUiThread(() -> ivLive.setVisibility(View.INVISIBLE));

                if (handler == null || client == null) return;
                if (pbLoading.getVisibility() == View.VISIBLE ||
                        btnPlay.getVisibility() == View.VISIBLE
                        || tvShowInfo.getVisibility() == View.VISIBLE) {
                    renderer.setGetFrameAble(true);
                    handler.sendEmptyMessage(TAG_VIDEO_PLAY);
                }
            }
        }, svLive, dm, 0);
        // GLSurfaceView needs the GLES version set before setRenderer.
        svLive.setEGLContextClientVersion(2);
        renderer.setOrientation(orientation);
        svLive.setRenderer(renderer);

        // Up to 10 sounds play at once on the music stream; load returns the IDs that playSound
        // needs.
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 5);
        soundIDStartREC = soundPool.load(this, R.raw.a_rec_start, 1);
        soundIDStopREC = soundPool.load(this, R.raw.a_rec_stop, 1);
        soundIDShoot = soundPool.load(this, R.raw.a_shoot, 1);

        // Touches on the video area go to this listener, which is tied to the renderer and to the
        // subclass click callback (null by default).
        touchListener = new LightVolumeTouchListener(this).setRenderer(renderer).setOnClickListener(getLightVolumeTouchListener());
        rxScaleImageViewManager = new RxScaleImageViewManager(ivLive, this, rtVideo, getRxScaleImageViewClick());
        // The play button stays hidden until displayPlayButtonOrLoading shows it.
        btnPlay.setVisibility(View.GONE);
    }

    /**
     * Subclasses return a handler for taps on the video area; the default null gives
     * LightVolumeTouchListener no click callback.
     */
    public LightVolumeTouchListener.OnViewTouchListener getLightVolumeTouchListener() {
        return null;
    }

    /**
     * Subclasses return a click handler for the JPEG image view; the default is null.
     */
    public View.OnClickListener getRxScaleImageViewClick() {
        return null;
    }

    public void initEvent() {
        btnPlay.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        rtVideo.setOnTouchListener(touchListener);
    }

    /**
     * Subclasses override this to inflate their own layout, which must contain every view ID
     * looked up in initView.
     */
    public int getContentViewId() {
        return R.layout.activity_live_view_base;
    }

    /**
     * Returns at once while a fetch is pending. Success passes the token to handlerLiveTokenResp;
     * failure shows a toast, marks the device list as changed and closes the screen after one
     * second. bindUntilEvent ties the request to this activity's destroy event.
     */
    private void getDeviceToken() {
        if (isGetToken) return;
        displayPlayButtonOrLoading(1, getString(R.string.LiveViewLanguage44));
        isGetToken = true;
        WXDoorbellAPI.getAPIInstance().getLiveToken(uid, bindUntilEvent(ActivityEvent.DESTROY), new WXDoorbellAPI.NetWorkCallBack<LiveTokenVo, String>() {
            @Override
            public void onSuccess(LiveTokenVo liveTokenVo) {
                handlerLiveTokenResp(liveTokenVo);
            }

            @Override
            public void onFailed(String errorMsg) {
                // The exact server text "device uid no exist" selects its own message; any other
                // error uses the generic token failure text.
                if ("device uid no exist".equals(errorMsg)) {
                    showToast(getString(R.string.LiveViewLanguage51));
                } else
                    showToast(getString(R.string.tv_tip_get_token_failed));
                isGetToken = false;
                isMyDevice = false;
                DeviceFragment.isDeviceDataChanged = true;
                delayFinish();
            }
        });
    }

    /**
     * A null msg leaves the info text as it is, "" hides it, and any other text shows it. State 0
     * shows the play button, 1 the spinner and 2 neither, each followed by its hook; other states
     * change no views.
     */
    public void displayPlayButtonOrLoading(int state, String msg) {
        if (msg != null)
            showConnectInfo(msg);
        switch (state) {
            case 0:
                pbLoading.setVisibility(View.GONE);
                btnPlay.setVisibility(View.VISIBLE);
                onVideoStatusNormal();
                break;
            case 1:
                pbLoading.setVisibility(View.VISIBLE);
                btnPlay.setVisibility(View.GONE);
                onVideoStatusLoading();
                break;
            case 2:
                pbLoading.setVisibility(View.GONE);
                btnPlay.setVisibility(View.GONE);
                onVideoStatusLiving();
                break;
        }
    }

    public void onVideoStatusLoading() {
    }

    public void onVideoStatusLiving() {
    }

    public void onVideoStatusNormal() {
    }

    /**
     * Slides rtTotal up from its full height on appear and from translationY down to its height on
     * disappear, with each transition type staggered by 300 ms. rtTotal's height is read now, so
     * it must already be laid out.
     */
    public void setAnimation(final float translationY, final RelativeLayout rtTotal) {
        LayoutTransition layoutTransition = new LayoutTransition();
        layoutTransition.setStagger(LayoutTransition.CHANGE_APPEARING, 300);
        layoutTransition.setStagger(LayoutTransition.CHANGE_DISAPPEARING, 300);
        layoutTransition.setStagger(LayoutTransition.APPEARING, 300);
        layoutTransition.setStagger(LayoutTransition.DISAPPEARING, 300);
        layoutTransition.setAnimator(LayoutTransition.APPEARING, ObjectAnimator.ofFloat(rtTotal, "translationY",
                rtTotal.getHeight(), 0.0f));
        layoutTransition.setAnimator(LayoutTransition.DISAPPEARING, ObjectAnimator.ofFloat(rtTotal, "translationY",
                translationY, rtTotal.getHeight()));
        rtTotal.setLayoutTransition(layoutTransition);
    }

    public void showConnectInfo(String msg) {
        if ("".equals(msg)) {
            tvShowInfo.setVisibility(View.INVISIBLE);
        } else {
            tvShowInfo.setVisibility(View.VISIBLE);
            tvShowInfo.setText(msg);
        }
    }

    /**
     * The stop request is sent while the client still exists, before it is closed. Calling this
     * again with no client only resets the flags, disables the renderer refresh and clears the two
     * timeouts.
     */
    public void closeClient() {
        isGetToken = false;
        closeAudioSpeak();

        requestAvStop();

        isViewLayerCloseClient = true;
        if (client != null) {
            client.closeClient();
            client = null;
        }
        if (audioPlayer != null) {
            audioPlayer.stopPlay();
            audioPlayer.stopSpeak();
            audioPlayer.closeVoiceChange();
            audioPlayer = null;
        }

        //标记关闭渲染动画
        if (renderer != null)
            renderer.setAlwaysRefresh(false);
        if (handler != null) {
            handler.removeMessages(TAG_SHOW_VIDEO_FAIL_TIMEOUT);
            handler.removeMessages(TAG_P2P_CONNECTION_TIMEOUT);
        }

    }

    /**
     * Uses the same loginId + "-" + uid key that initView reads.
     */
    public void saveDefaultPlayId(int id) {
        SharedPreferences.Editor edit = sharedPreferences.edit();
        LogUtils.d(TAG, "萤火虫 保存直播ID:::" + id);
        edit.putInt(LoginActivity.getLoginId() + "-" + uid, id);
        edit.apply();
    }

    /**
     * Returns the name of the first child whose ID matches, or null when the list is missing or
     * has no match; command 147 treats null as "fall back to the first child".
     */
    private String getDefaultName(int id) {
        String name = null;
        if (childDevices == null) return name;
        for (int i = 0; i < childDevices.size(); i++) {
            if (childDevices.get(i).getId() == id) {
                name = childDevices.get(i).getName();
                break;
            }
        }
        return name;
    }

    /**
     * Any result cancels the staged P2P timeout. A negative result logs -1 and shows the failure;
     * a positive one logs the connection type and arms the 60 s video timeout.
     */
    private void handlerP2PConnectResp(int result) {
        handler.removeMessages(TAG_P2P_CONNECTION_TIMEOUT);
        if (result == -1000) return;
        if (result < 0) {
            WXDoorbellAPI.getAPIInstance().recordLiveBroadcasts(uid, -1);
            displayPlayButtonOrLoading(0, getString(R.string.LiveViewLanguage46));
            onP2PFailed();
        } else {
            if (client != null)
                WXDoorbellAPI.getAPIInstance().recordLiveBroadcasts(uid, client.getConnectionType());
            handler.removeMessages(TAG_SHOW_VIDEO_FAIL_TIMEOUT);
            handler.sendEmptyMessageDelayed(TAG_SHOW_VIDEO_FAIL_TIMEOUT, showVideoTimeOut);
            updateConnectionStatus();
            onP2PSuccess();
        }
    }

    public void doOnP2PTimeOut() {
    }

    public void onP2PFailed() {
    }

    public void onP2PSuccess() {
    }

    /**
     * Type 2 gives green, 1 blue and 0 red, each with its own text; any other type keeps red and
     * shows no text.
     */
    private void updateConnectionStatus() {
        if (client == null) return;
        int type = client.getConnectionType();
        int color = Color.RED;
        switch (type) {
            case 2:
                color = Color.GREEN;
                showConnectInfo(getString(R.string.LiveViewLanguage47));
                break;
            case 1:
                color = Color.BLUE;
                showConnectInfo(getString(R.string.LiveViewLanguage48));
                break;
            case 0:
                showConnectInfo(getString(R.string.LiveViewLanguage49));
                break;
        }
        doUpdateConnectionStatus(color);
    }

    public void doUpdateConnectionStatus(int color) {
    }

    /**
     * The Mp4Coder broadcast carries the finished file path in "EXTRA_PATH"; it is shown as a
     * thumbnail.
     */
    private void handlerMp4EncodeComplete(Intent intent) {
        displayThumbnail(intent.getStringExtra("EXTRA_PATH"));
    }

    //获得Token后创建Client
    private void handlerLiveTokenResp(LiveTokenVo liveTokenVo) {
        // A token that arrives after the screen paused is dropped without creating a client.
        if (!isResume) return;
        myDevice = liveTokenVo.getDevice();
        // The "asc" value "self" marks the user's own device with no permission string; otherwise
        // the token's permission string is kept.
        if (liveTokenVo.getAsc().equals("self")) {
            isMyDevice = true;
            myPermission = null;
        } else {
            isMyDevice = false;
            myPermission = liveTokenVo.getPermission();
        }
        createClient(liveTokenVo.getToken());
        if (audioPlayer != null)
            this.audioPlayer.closeVoiceChange();
        doAfterGetLiveToken();
    }

    public void doAfterGetLiveToken() {
    }

    /**
     * Any previous player is stopped before being replaced. The voice callback posts
     * TAG_VIDEO_PLAY, so the first audio also ends the loading state.
     */
    private void createAudioPlayer() {
        if (audioPlayer != null)
            audioPlayer.stopPlay();
        audioPlayer = new AudioPlayer(this, client, new AudioPlayer.VoicePlayCallBack() {
            @Override
            public void onVoicePlay() {
                handler.sendEmptyMessage(TAG_VIDEO_PLAY);
            }
        });
        doAfterCreateAudioPlayer();
    }

    public void doAfterCreateAudioPlayer() {
    }

    public void doAfterGetFireflyChildList(String name) {
    }

    /**
     * Returns -1 without a client, otherwise the send result. Device "7" requests the saved child
     * stream with command 148; other types send command 20. The staged timeout is armed only when
     * the send returns 0 or more.
     */
    public int requestAvStart() {
        if (client != null) {
            JNIInterface.initVideo(0);
            Message message = Message.obtain();
            message.what = TAG_P2P_CONNECTION_TIMEOUT;
            // Stage 0 of the timeout; LiveHandler moves through stages 1 and 2.
            message.obj = 0;
            int ret = -1;
            if ("7".equals(myDevice)) {
                ret = client.send(148, new byte[]{Utils.intToByte(defaultPlayID)}, 1);
            } else {
                ret = client.send(20, new byte[1], 0);
            }
            if (ret >= 0) {
                displayPlayButtonOrLoading(1, getString(R.string.LiveViewLanguage45));
                handler.sendMessageDelayed(message, p2pConnectTimeMs);
            }
            return ret;
        }
        return -1;
    }

    /**
     * Pauses local audio and, if a session exists, sends command 21 to stop the stream;
     * closeClient calls it before closing the client.
     */
    private void requestAvStop() {
        if (audioPlayer != null)
            audioPlayer.pause();
        if (client != null)
            client.send(21, new byte[1], 0); //请求关闭直播
    }

    /**
     * Clears the local-close flag so disconnect replies update the UI again, then creates the
     * client with the current uid, orientation and command callback before registering the JPEG
     * callback.
     */
    private void createClient(String token) {
        isViewLayerCloseClient = false;
        client = new AvClient(uid, token, orientation, commandCallback);
        jpegDataCallBack = new AvClient.JpegDataCallBack() {
            @Override
            public void onJpegCallback(byte[] jpegData) {
                // Each frame is decoded and rotated by orientation. The UI work is posted to the
                // main thread, and while recording the raw bytes go to a JpegToMp4Manager on this
                // calling thread.
                if (jpegData == null) return;
                Bitmap bitmap = Utils.getBitmapFromBytes(jpegData, null, orientation);
                // Stored even when decoding returned null, so a failed frame clears the cached
                // snapshot source.
                cacheBitmap = bitmap;
                if (bitmap != null) {
                    runOnUiThread(() -> {
                        isJpegVideoData = true;
                        liveDataConfirmed = true;
                        if (ivLive.getVisibility() != View.VISIBLE)
                            ivLive.setVisibility(View.VISIBLE);
                        ivLive.setImage(ImageSource.bitmap(bitmap));

                        if (renderer == null) return;
                        if (pbLoading == null) return;
                        if (!isResume) return;
                        // The same first-frame check as the GL path; it also requires the client
                        // to report isAvClientOk before posting TAG_VIDEO_PLAY.
                        if (pbLoading.getVisibility() == View.VISIBLE ||
                                btnPlay.getVisibility() == View.VISIBLE
                                || tvShowInfo.getVisibility() == View.VISIBLE) {
                            if (client != null && client.isAvClientOk())
                                handler.sendEmptyMessage(TAG_VIDEO_PLAY);
                        }
                    });
                    // Shares the lock with handlerStopRecord, so no frame is added to a manager
                    // after stop has taken it.
                    synchronized (LiveViewBaseActivity.this) {
                    if (recording) {//录像中
                        JpegToMp4Manager manager = jpegToMp4Manager;
                        if (manager == null) {
                            // A manager is created on the first frame of a recording. Its
                            // start-encode callback sets the field to null, so the next recording
                            // starts a new one.
                            manager = new JpegToMp4Manager(LiveViewBaseActivity.this, uid, orientation, new JpegToMp4Manager.StartEncodeCallBack() {
                                @Override
                                public void onStartEncode() {
                                    jpegToMp4Manager = null;
                                }
                            });
                            jpegToMp4Manager = manager;
                        }
                        manager.putData(jpegData);
                    }
                    }
                } else {
                    // An undecodable frame is logged as hex and does not touch the UI or the
                    // recording.
                    LogUtils.e(TAG, Utils.bytesToHexString(jpegData));
                }
            }
        };
        client.setJpegDataCallBack(jpegDataCallBack);//注册JPEG数据返回接口
        doCreateClient();
    }

    public void doCreateClient() {
    }

    /**
     * Resolves the username from command 10002 to a nickname, then closes the session and shows
     * that nickname in the info text.
     */
    private void getNickNameByUsername(String username) {
        WXDoorbellAPI.getAPIInstance().getNickNameByUsername(username, bindUntilEvent(ActivityEvent.DESTROY), new WXDoorbellAPI.NetWorkAResultCallback<String>() {
            @Override
            public void callback(String nickname) {
                closeClient();
                displayPlayButtonOrLoading(0, String.format(getString(R.string.LiveViewLanguage6), nickname));
            }
        });
    }

    public void showNetWorkTipDialog() {
        // The dialog is built once and reused later, so its button handlers belong to the first
        // build.
        if (null == notificationDialog) {
            //创建Dialog
            this.notificationDialog = new AlertDialog.Builder(LiveViewBaseActivity.this)
                    .setTitle(R.string.LiveViewLanguage11)
                    .setMessage(R.string.LiveViewLanguage74)
                    .setNegativeButton(R.string.ConfigViewLanguage12, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel(); //隐藏Dialog
                        }
                    })
                    .setPositiveButton(R.string.ConfigViewLanguage1, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The positive button does nothing while a token fetch is pending;
                            // otherwise it closes the session and fetches a new token after one
                            // second.
                            if (isGetToken) return;
                            closeClient();
                            handler.sendEmptyMessageDelayed(TAG_DELAY_GET_TOKEN, 1000);
                            displayPlayButtonOrLoading(1, getString(R.string.LiveViewLanguage44));
                            dialog.cancel(); //隐藏Dialog
                        }
                    }).setCancelable(true).show();
        } else if (!notificationDialog.isShowing()) {
            notificationDialog.show();
        }
    }

    /**
     * The finish runs after one second unless release clears the handler first.
     */
    private void delayFinish() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                isFinishActivity = true;
                finish();
            }
        }, 1000);
    }

    /**
     * Ignores null or recycled bitmaps and screens already destroyed. It rotates the bitmap by
     * orientation, records and saves its size, and shows it in the image view.
     */
    public void showPreviewImg(Bitmap bitmap) {
        if (bitmap == null) return;
        if (bitmap.isRecycled()) return;
        if (!isCreate) return;
        bitmap = ImageUtils.getRotateBitmap(bitmap, orientation);
        videoWidth = bitmap.getWidth();
        videoHeight = bitmap.getHeight();
        saveVideoWidthAndHeight(videoWidth, videoHeight);
        ivLive.setImage(ImageSource.bitmap(bitmap));
    }

    /**
     * format is 1 for JPEG frames and 0 for the native path when LiveHandler calls it; the base
     * version only saves width and height.
     */
    public void onFirstPlay(int format, int width, int height) {
        saveVideoWidthAndHeight(width, height);
    }

    /**
     * The keys are uid + "_W" and uid + "_H", e.g. "abc_W"; a null sharedPreferences skips the
     * save.
     */
    private void saveVideoWidthAndHeight(int width, int height) {
        if (sharedPreferences != null) {
            sharedPreferences.edit()
                    .putInt(uid + "_W", width)
                    .putInt(uid + "_H", height)
                    .apply();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_play:
                int ret = requestAvStart();
                // Only a result of exactly -1 (no client, or the send returned -1) schedules a
                // token fetch after one second; other negative results leave the screen as it is.
                if (ret == -1) {
                    handler.sendEmptyMessageDelayed(TAG_DELAY_GET_TOKEN, 1000); //如果没有连接成功 则1s后重试
                    displayPlayButtonOrLoading(1, getString(R.string.LiveViewLanguage44));
                }
                break;
            case R.id.btn_back:
                // Command 132 is sent before the session is closed by finishing.
                sendNotifityTimeCmd();
                isFinishActivity = true;
                finish();
                break;
        }
        onClickToSubclass(v);
    }

    public void onClickToSubclass(View v) {
    }

    /**
     * No active network gives 0; a type other than Wi-Fi or mobile leaves wifitype unchanged.
     */
    public void initNetworkType() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info == null) {
            wifitype = 0;
            return;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            wifitype = 1;
        } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            wifitype = 2;
        }
    }

    /**
     * Requests storage write and audio record together when either is missing, and returns false
     * when either one was missing. onCreate ignores the return value.
     */
    private boolean checkPermission() {
        List<String> permissions = new ArrayList<>();
        boolean hasStoragePermission = true;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            hasStoragePermission = false;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.RECORD_AUDIO);
            hasStoragePermission = false;
        }
        if (!hasStoragePermission)
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), 1);
        return hasStoragePermission;
    }

    /**
     * Adds the same window flags that onResume adds and takes a screen-bright wake lock that
     * expires after 600000 ms (10 minutes) if releaseWakeLock never runs.
     */
    private void turnScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "livecam:bright"); //wake the screen
        wakeLock.acquire(600000);
    }

    private void releaseWakeLock() {
        if (wakeLock != null) {
            try {
                // Turning off reference counting lets one release free the lock however often it
                // was acquired; any exception is logged and the field keeps its value.
                wakeLock.setReferenceCounted(false);
                wakeLock.release();
                wakeLock = null;
            } catch (Exception e) {
                LogUtils.e(TAG, "releaseWakeLock: " + e);
            }
        }
    }

    public void sendNotifityTimeCmd() {
        if (client != null)
            client.send(132, new byte[1], 0);
    }

    /**
     * Needs free space and storage permission. A pending TAG_DELAY_HIDE blocks a new snapshot
     * until the last thumbnail is hidden, about 2 s later. JPEG mode saves cacheBitmap; otherwise
     * the current native frame is copied into the static buffer and decoded.
     */
    public void handlerPhotograph() {
        if (!FileManager.checkFreeSpace(10)) {
            showToast(getString(R.string.tv_not_enough_storage_space));
            return;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            if (handler.hasMessages(TAG_DELAY_HIDE)) return;
            playSound(soundIDShoot);

            if (isJpegVideoData) {
                Bitmap bitmap = cacheBitmap;
                if (bitmap == null) {
                    LogUtils.e(TAG, "handlerPhotograph: bitmap == null");
                    return;
                }
                try {
                    String path = Utils.saveImage(bitmap, MediaVo.folder(), MediaVo.formatFileName(uid, ".png"));
                    // Only a path that exists on disk is shown as a thumbnail; an IOException is
                    // printed and nothing is shown.
                    if (TextUtils.isEmpty(path)) return;
                    File file = new File(path);
                    if (!file.exists()) return;
                    displayThumbnail(path);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                if (buffer == null)
                    buffer = new byte[1440 * 1080 * 4];
                // The native call returns the byte count written. A count of 0 or less, or one
                // larger than the 6,220,800-byte buffer, skips the snapshot.
                int size = JNIInterface.getBitmapBufferP(buffer, 0);
                if (size <= 0) return;
                if (buffer.length < size) {
                    return;
                }
                Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, size);
                bitmap = ImageUtils.getRotateBitmap(bitmap, orientation);
                try {
                    if (bitmap != null) {
                        String path = Utils.saveImage(bitmap, MediaVo.folder(), MediaVo.formatFileName(uid, ".png"));
                        if (TextUtils.isEmpty(path)) return;
                        File file = new File(path);
                        if (!file.exists()) return;
                        displayThumbnail(path);
                    } else {
                        LogUtils.e(TAG, "handlerPhotograph: bitmap == null");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            showToast(getString(R.string.tv_get_write_permission_failed));
        }
    }

    /**
     * Needs free space; when space is short, recording stops. state true with a client starts a
     * recording; every other case, including state false, ends in handlerStopRecord.
     */
    public void localRecord(boolean state) {
        if (!FileManager.checkFreeSpace(100)) {
            handlerStopRecord();
            showToast(getString(R.string.tv_not_enough_storage_space));
            return;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            if (client != null) {
                playSound(state ? soundIDStartREC : soundIDStopREC);
                if (state) {
                    // In JPEG mode the flag makes onJpegCallback feed frames to a JpegToMp4Manager
                    // while the client caches PCM audio. Otherwise the client records itself, and
                    // a failed start stops at once.
                    if (isJpegVideoData) {
                        recording = true;
                        client.startCachePCM(this);
                    } else {
                        if (!client.startLocalRecord()) {
                            handlerStopRecord();
                            return;
                        } else {
                            recording = true;
                        }
                    }
                    Animation alpha = AnimationUtils.loadAnimation(this, R.anim.anim_record_alpha);
                    ivRec.startAnimation(alpha);
                    startRecTime = System.currentTimeMillis();
                    // Starts the once-per-second clock that also makes the recording status bar
                    // visible.
                    handler.sendEmptyMessage(TAG_UPDATE_REC_TIME);
                    return;
                }
            }
            handlerStopRecord();
        } else {
            handlerStopRecord();
            showToast(getString(R.string.tv_get_write_permission_failed));
        }
    }

    /**
     * Hides the recording UI and stops the clock. In JPEG mode the manager is taken under the lock
     * and handed the cached PCM to encode; its last path becomes the thumbnail, loaded and rotated
     * on an IO thread when orientation is not 0. Other modes just stop the client recording.
     */
    public void handlerStopRecord() {
        ivRec.clearAnimation();
        ltRecStatus.setVisibility(View.GONE);
        handler.removeMessages(TAG_UPDATE_REC_TIME);
        if (client != null) {
            if (isJpegVideoData && recording) {
                JpegToMp4Manager manager;
                synchronized (this) {
                    recording = false;
                    manager = jpegToMp4Manager;
                    jpegToMp4Manager = null;
                }
                if (manager != null) {
                    final String lastPath = manager.getLastPath();
                    manager.startEncode(client.stopCachePCM());

                    if (orientation == 0) {
                        displayThumbnail(lastPath);
                    } else {
                        // The load and rotation run on an IO thread, and the result is shown on
                        // the main thread; bindToLifecycle ends the chain with the activity. Load
                        // errors are printed and nothing is emitted.
                        Observable.create(new ObservableOnSubscribe<Bitmap>() {
                            @Override
                            public void subscribe(ObservableEmitter<Bitmap> emitter) throws Exception {
                                FutureTarget<Bitmap> futureTarget = Glide.with(LiveViewBaseActivity.this).asBitmap().load(lastPath).submit();
                                try {
                                    Bitmap bitmap = futureTarget.get();
                                    if (null != bitmap)
                                        emitter.onNext(ImageUtils.getRotateBitmap(bitmap, orientation));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).subscribeOn(Schedulers.io()).compose(bindToLifecycle()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Bitmap>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                            }

                            @Override
                            public void onNext(Bitmap bitmap) {
                                displayThumbnail(bitmap);
                            }

                            @Override
                            public void onError(Throwable e) {
                            }

                            @Override
                            public void onComplete() {

                            }
                        });
                    }
                }
            } else {
                this.client.stopLocalRecord();
            }
        }
        // Cleared on every path, including when there is no client.
        recording = false;
        closeRecordVideo();
    }

    public void closeRecordVideo() {
    }

    /**
     * Same as unLock(isAuto, true, true).
     */
    public void unLock(boolean isAuto) {
        unLock(isAuto, true, true);
    }

    /**
     * Auto unlock goes through LiveViewUnlockUtils.unlocked(showTip). A manual unlock with showTip
     * opens the tip dialog; without it the command is sent at once. checkStatus is passed on so
     * the send can refuse while loading.
     */
    public void unLock(boolean isAuto, boolean checkStatus, boolean showTip) {
        if (unlockUtils == null) initUnLocked();
        unlockUtils.setCheckStatus(checkStatus);
        if (isAuto) {
            unlockUtils.unlocked(showTip);
        } else {
            if (showTip)
                unlockUtils.showTipUnlockDialog();
            else
                requestUnlock(checkStatus);
        }
    }

    /**
     * Created on first use. Successful verification sends the unlock; a password request first
     * runs the hook and sets isEnterPasWord so the session survives the password screen.
     */
    private void initUnLocked() {
        unlockUtils = new LiveViewUnlockUtils(this, this, new LiveViewUnlockUtils.OnVerificationCallback() {
            @Override
            public void onSuccess(boolean checkStatus) {
                requestUnlock(checkStatus);
            }

            @Override
            public void onRequestPassword(Intent intent) {
                beforeGoToPassword();
                isEnterPasWord = true;
                startActivityForResult(intent, REQUEST_USER_PASSWORD);
            }
        });
    }

    public void beforeGoToPassword() {
    }

    private void requestUnlock() {
        requestUnlock(true);
    }

    /**
     * With checkStatus, nothing is sent while the loading spinner is visible. When a username
     * exists it is sent first as command 244 wrapped in command 1000, then command 100. A send
     * result of -1 clears the pending flag and shows the failure.
     */
    private void requestUnlock(boolean checkStatus) {
        if (checkStatus && pbLoading.getVisibility() == View.VISIBLE) return;
        if (client != null) {
            sendUnLockedCmd = true;
            Command command;
            if (!TextUtils.isEmpty(App.getInstance().getUserInfo().getUsername())) {
                command = new Command(244, App.getInstance().getUserInfo().getUsername().getBytes());
                byte[] msgData = command.getSendData();
                client.send(1000, msgData, msgData.length);
            }
            int ret = client.send(100, new byte[1], 0);
            if (ret == -1) {
                sendUnLockedCmd = false;
                showToast(getString(R.string.LiveViewLanguage8));
            }
        }
    }

    /**
     * Without record-audio permission, talk is closed and a toast is shown only on a start
     * attempt. Without an audio player talk is also closed; otherwise the hook runs before talk
     * starts or stops.
     */
    public void audioSpeak(boolean isStart) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            if (audioPlayer != null) {
                doBeforeStartOrStopSpeak(isStart);
                if (isStart) {
                    audioPlayer.startSpeak();
                } else {
                    audioPlayer.stopSpeak();
                }
            } else {
                closeAudioSpeak();
            }
        } else {
            if (isStart)
                showToast(getString(R.string.tv_get_talk_permission_failed));
            closeAudioSpeak();
        }
    }

    public void doBeforeStartOrStopSpeak(boolean isStart) {
    }

    public void closeAudioSpeak() {
    }

    /**
     * The flag blocks duplicate requests until either callback clears it. Any friends returned
     * open the transfer screen; an empty list shows a message.
     */
    public void getFriendsByUid() {
        if (getTransferFriends) return;
        getTransferFriends = true;
        WXDoorbellAPI.getAPIInstance().getFriendsByUid(uid, bindUntilEvent(ActivityEvent.DESTROY), new WXDoorbellAPI.NetWorkCallBack<List<ShareVo>, String>() {
            @Override
            public void onSuccess(List<ShareVo> data) {
                if (data != null && data.size() > 0)
                    transfer();
                else
                    showToast(getString(R.string.TransferViewLanguage6));
                getTransferFriends = false;
            }

            @Override
            public void onFailed(String errorMsg) {
                getTransferFriends = false;
            }
        });
    }

    /**
     * Sends command 144 with the single byte 1.
     */
    public void requestAlarm() {
        if (client != null) {
            client.send(144, new byte[]{0x01}, 0x01);
        }
    }

    /**
     * Only while resumed. isEnterPasWord is set first so onPause keeps the session; the child
     * extras are fixed to -1 and "".
     */
    private void transfer() {
        if (!isResume) return;
        isEnterPasWord = true;
        Intent intent = new Intent(this, TransferActivity.class);
        intent.putExtra("uid", uid);
        intent.putExtra("child_id", -1);
        intent.putExtra("child_name", "");
        intent.putExtra("orientation", orientation);
        startActivityForResult(intent, REQUEST_CODE_TRANSFER);
    }

    private void playSound(int soundId) {
        // Left and right volume 1, priority 1, no loop, normal rate.
        if (soundPool != null)
            soundPool.play(soundId, 1, 1, 1, 0, 1);
    }

    /**
     * Skipped while a thumbnail is already showing or the screen is paused. The image is scaled in
     * with its final state kept, and hidden after 2000 ms by TAG_DELAY_HIDE.
     */
    private void displayThumbnail(String path) {
        if (handler.hasMessages(TAG_DELAY_HIDE)) return;
        if (!isResume) return;
        ImageLoader.getInstance().loadImage(path, ivThumbnail);
        ivThumbnail.setVisibility(View.VISIBLE);
        Animation scale = AnimationUtils.loadAnimation(this, R.anim.anim_image_scale);
        scale.setFillAfter(true);
        ivThumbnail.startAnimation(scale);
        handler.sendEmptyMessageDelayed(TAG_DELAY_HIDE, 2000);
    }

    /**
     * Same flow as the path version, but it sets the bitmap as the view background instead of
     * loading a file.
     */
    private void displayThumbnail(Bitmap bitmap) {
        if (handler.hasMessages(TAG_DELAY_HIDE)) return;
        if (!isResume) return;
        ivThumbnail.setBackground(new BitmapDrawable(bitmap));
        ivThumbnail.setVisibility(View.VISIBLE);
        Animation scale = AnimationUtils.loadAnimation(this, R.anim.anim_image_scale);
        scale.setFillAfter(true);
        ivThumbnail.startAnimation(scale);
        handler.sendEmptyMessageDelayed(TAG_DELAY_HIDE, 2000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_TRANSFER:
                // A confirmed transfer sends command 210 wrapped in 1000 and leaves only if that
                // send returns 0 or more; with no client it leaves at once.
                if (resultCode == Activity.RESULT_OK) {//转让
                    if (client != null) {
                        byte[] cmdData = new Command(210).getSendData();
                        int ret = client.send(1000, cmdData, cmdData.length);
                        if (ret > -1) {
                            isFinishActivity = true;
                            doOnPause();
                            finish();
                        }
                    } else {
                        isFinishActivity = true;
                        doOnPause();
                        finish();
                    }
                }
                break;
            case REQUEST_USER_PASSWORD:
                // The hook runs for every password result, before it is checked.
                doPasswordbeforeResult();
                if (resultCode == Activity.RESULT_OK) {
                    if (unlockUtils != null)
                        unlockUtils.dismissFingerprintDialog();

                    //请求开锁
                    if (client == null || pbLoading.getVisibility() == View.VISIBLE) {
                        showToast(getString(R.string.SetgingViewLanguage27));
                    } else {
                        requestUnlock();
                    }
                } else {
                    if (unlockUtils != null)
                        unlockUtils.verificationFailedFingerprintDialog();
                }
                break;
        }
    }

    public void doPasswordbeforeResult() {
    }

    /**
     * Shows the low-power text with its newlines removed; the positive button closes the screen,
     * and the dialog cannot be cancelled by back or outside touches.
     */
    private void showLowPowerDialog() {
        new AlertDialogFragment.Builder()
                .setMessage(getString(R.string.LiveViewLanguage5).replace("\n", ""))
                .setNegativeButton(getString(R.string.ConfigViewLanguage12), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(getString(R.string.ConfigViewLanguage1), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        LiveViewBaseActivity.this.finish();
                    }
                })
                .setCancelable(false)
                .build()
                .show(getSupportFragmentManager(), "dialog");
    }

    /**
     * While the keyguard restricts input, messages are queued and shown one at a time in the
     * activity's own dialog. The queue keeps the two newest: with A and B queued, C drops A. A
     * display run starts only if none is already scheduled.
     */
    public void showToast(String msg) {
        KeyguardManager km = (KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
        if (km != null) {
            if (!km.inKeyguardRestrictedInputMode()) {
                App.showToast(msg);
            } else {
                if (msgs.size() >= 2)
                    msgs.poll();
                msgs.offer(msg);
                if (!handler.hasMessages(TAG_SHOW_TOAST))
                    handler.sendEmptyMessage(TAG_SHOW_TOAST);
            }
        } else {
            App.showToast(msg);
        }
    }

    /**
     * The dialog and its text view are built once. Later calls reuse them, and a dialog already
     * showing is dismissed and shown again with the new text. The cancel listener stops the queue
     * and clears it.
     */
    private void showWaitDialog(String msg) {
        if (toastDialog == null || tvMsg == null) {
            toastDialog = new AlertDialog.Builder(this, R.style.StyleUnDimDialog).create();
            View view = LayoutInflater.from(this).inflate(R.layout.item_toast, null);
            tvMsg = view.findViewById(R.id.tv_msg);
            tvMsg.setText(msg);
            toastDialog.setCanceledOnTouchOutside(false);

            toastDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    handler.removeMessages(TAG_SHOW_TOAST);
                    msgs.clear();
                }
            });
            if (!isDestroyed()) {
                toastDialog.show();
                toastDialog.setContentView(view);
                Window window = toastDialog.getWindow();
                if (window != null) {
                    // Touches outside the dialog pass through to the live view beneath it.
                    window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                }
            }
        } else if (!toastDialog.isShowing()) {
            tvMsg.setText(msg);
            toastDialog.show();
        } else {
            toastDialog.dismiss();
            tvMsg.setText(msg);
            toastDialog.show();
        }
    }

    /**
     * Holds the activity weakly and ignores messages once it is gone; release clears all pending
     * messages.
     */
    static class LiveHandler extends Handler {
        WeakReference<LiveViewBaseActivity> weakReference;

        LiveHandler(LiveViewBaseActivity liveViewActivity) {
            weakReference = new WeakReference<>(liveViewActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LiveViewBaseActivity liveViewActivity = weakReference.get();
            if (liveViewActivity == null) return;
            switch (msg.what) {
                case TAG_DELAY_GET_TOKEN:
                    liveViewActivity.doBeforeGetLiveToken();
                    liveViewActivity.getDeviceToken();
                    break;
                case TAG_UPDATE_REC_TIME:
                    liveViewActivity.ltRecStatus.setVisibility(View.VISIBLE);
                    // Elapsed seconds are split into minutes and seconds, e.g. 125 s shows
                    // "02:05"; the message reposts itself every second until handlerStopRecord
                    // removes it.
                    long recTime = (System.currentTimeMillis() - liveViewActivity.startRecTime) / 1000;
                    long minute = recTime / 60;
                    int second = Math.round(recTime % 60);
                    String time = String.format("%02d:%02d", minute, second);
                    liveViewActivity.tvRecTime.setText(time);
                    sendEmptyMessageDelayed(TAG_UPDATE_REC_TIME, 1000);
                    break;
                case TAG_DELAY_HIDE:
                    liveViewActivity.ivThumbnail.clearAnimation();
                    liveViewActivity.ivThumbnail.setVisibility(View.GONE);
                    break;
                case TAG_SHOW_TOAST:
                    // Each queued message stays for 2000 ms before the next one; an empty string
                    // is skipped at once, and an empty queue closes the dialog.
                    if (liveViewActivity.isCreate) {
                        if (liveViewActivity.msgs.isEmpty()) {
                            if (liveViewActivity.toastDialog.isShowing())
                                liveViewActivity.toastDialog.dismiss();
                            break;
                        }
                        String msgStr = liveViewActivity.msgs.poll();
                        if (!TextUtils.isEmpty(msgStr)) {
                            liveViewActivity.showWaitDialog(msgStr);
                            liveViewActivity.handler.sendEmptyMessageDelayed(TAG_SHOW_TOAST, 2000);
                        } else {
                            liveViewActivity.handler.sendEmptyMessage(TAG_SHOW_TOAST);
                        }
                    }
                    break;

                case TAG_P2P_CONNECTION_TIMEOUT:
                    // Stage 0 shows one text and waits 10 s, stage 1 shows another and waits 20 s,
                    // and stage 2 logs -2, closes the session and shows the failure.
                    int index = (int) msg.obj;
                    if (index == 0) {
                        liveViewActivity.showConnectInfo(liveViewActivity.getString(R.string.LiveViewLanguage44));
                        Message message = Message.obtain();
                        message.what = TAG_P2P_CONNECTION_TIMEOUT;
                        message.obj = 1;
                        sendMessageDelayed(message, 10000);
                    } else if (index == 1) {
                        liveViewActivity.showConnectInfo(liveViewActivity.getString(R.string.LiveViewLanguage45));
                        Message message = Message.obtain();
                        message.what = TAG_P2P_CONNECTION_TIMEOUT;
                        message.obj = 2;
                        sendMessageDelayed(message, 20000);
                    } else {
                        WXDoorbellAPI.getAPIInstance().recordLiveBroadcasts(liveViewActivity.uid, -2);
                        liveViewActivity.closeClient();
                        liveViewActivity.displayPlayButtonOrLoading(0, "");
                        liveViewActivity.showConnectInfo(liveViewActivity.getString(R.string.LiveViewLanguage46));
                        liveViewActivity.isGetToken = false;
                        liveViewActivity.doOnP2PTimeOut();
                    }
                    break;

                case TAG_SHOW_VIDEO_FAIL_TIMEOUT:
                    liveViewActivity.showConnectInfo(liveViewActivity.getString(R.string.LiveViewLanguage50));
                    liveViewActivity.closeClient();
                    break;
                case TAG_GET_PREVIEW_IMG:
                    // A failed load retries after one second with the same URL; a loaded image
                    // goes to showPreviewImg.
                    Glide.with(liveViewActivity).asBitmap().load(liveViewActivity.previewUrl).listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            liveViewActivity.handler.sendEmptyMessageDelayed(TAG_GET_PREVIEW_IMG, 1000);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }
                    }).into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            liveViewActivity.showPreviewImg(resource);
                        }
                    });
                    break;

                case TAG_VIDEO_PLAY:
                    // Runs only while resumed with a renderer and a client, and only while the
                    // loading, play or info view is visible. Showing state 2 with "" hides all
                    // three, so later posts do nothing. It cancels both timeouts and the preview
                    // retry.
                    if (liveViewActivity.renderer == null) return;
                    if (liveViewActivity.pbLoading == null) return;
                    if (!liveViewActivity.isResume) return;
                    if (liveViewActivity.client == null) return;
                    if (liveViewActivity.pbLoading.getVisibility() == View.VISIBLE ||
                            liveViewActivity.btnPlay.getVisibility() == View.VISIBLE
                            || liveViewActivity.tvShowInfo.getVisibility() == View.VISIBLE) {
                        removeMessages(TAG_P2P_CONNECTION_TIMEOUT);
                        removeMessages(TAG_SHOW_VIDEO_FAIL_TIMEOUT);
                        removeMessages(TAG_GET_PREVIEW_IMG);
                        liveViewActivity.displayPlayButtonOrLoading(2, "");
                        liveViewActivity.isGetToken = false;

                        // JPEG mode reports the cached frame size, or 0 x 0 when there is none;
                        // the native path decodes the current frame to learn its size.
                        if (liveViewActivity.isJpegVideoData) {
                            if (liveViewActivity.cacheBitmap != null) {
                                int width = liveViewActivity.cacheBitmap.getWidth();
                                int height = liveViewActivity.cacheBitmap.getHeight();
                                liveViewActivity.onFirstPlay(1, width, height);
                            } else {
                                liveViewActivity.onFirstPlay(1, 0, 0);
                            }
                        } else {
                            if (buffer == null)
                                buffer = new byte[1440 * 1080 * 4];
                            int size = JNIInterface.getBitmapBufferP(buffer, 0);
                            if (size <= 0 || buffer.length < size) {
                                liveViewActivity.onFirstPlay(0, 0, 0);
                                return;
                            }
                            Bitmap bitmap = Utils.getBitmapFromBytes(buffer, size, null, liveViewActivity.orientation);
                            if (bitmap != null) {
                                liveViewActivity.onFirstPlay(0, bitmap.getWidth(), bitmap.getHeight());
                                // The decoded frame is used only for its size, so it is recycled
                                // at once.
                                bitmap.recycle();
                            } else {
                                liveViewActivity.onFirstPlay(0, 0, 0);
                            }
                        }
                    }
                    break;
                default:
                    liveViewActivity.doOtherHandler(msg.what);
                    break;
            }
        }
    }

    /**
     * Runs right before each token request made by TAG_DELAY_GET_TOKEN.
     */
    public void doBeforeGetLiveToken() {
    }

    /**
     * Runs after authority and talkEnable are updated from command 10003, before the no-video
     * check.
     */
    public void doOnPermissionsBack() {
    }

    public void doOtherHandler(int what) {
    }

    /**
     * Runs after the stream is stopped and both timeouts cancelled because "live" is not 1; the
     * session stays open.
     */
    public void doNoVideoPermission() {
    }

    /**
     * Receives broadcasts whose action matches none of the cases in mReceiver.
     */
    public void doOtherReceiver(Intent intent) {
    }

    /**
     * Receives every command ID that commandCallback does not handle itself.
     */
    public void handleOtherCmd(String uid, int commandID, byte[] bytes, Object extra) {
    }

    /**
     * Runs after command 27 from this device has closed the session.
     */
    public void onDeviceDisconnect() {
    }

    /**
     * Receives the battery level as a fraction from command 115, e.g. 0.8 for 80.
     */
    public void showBattery(float battery) {
    }

}

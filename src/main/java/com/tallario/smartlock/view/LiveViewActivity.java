/*
 * Drives the live-view screen for a remote device. It builds the control buttons, enables them by
 * video state, switches between portrait and landscape layouts, and shows a day-by-day playback
 * timeline. Settings and queries go out through the client as numbered commands, most wrapped in
 * Command and sent under code 1000; replies come back through handleOtherCmd, which updates the
 * IR, resolution, rotation, music, Wi-Fi and record-list views. The record list arrives in pages
 * that displayVideoList chains by requesting the next page after the last clip's end. One handler
 * shared with the base activity runs the two-second flow refresh, the delayed toolbar hiding and
 * the talk-button lockout, while flags such as isRecHistory, isShowSoundChange and isFullScreen
 * record which overlay or layout mode is active.
 */
package com.tallario.smartlock.view;

import android.animation.ValueAnimator;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.AlignItems;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.renvovio.Lancensapp.JNIInterface;
import com.tallario.smartlock.App;
import com.tallario.smartlock.R;
import com.tallario.smartlock.api.AvClient;
import com.tallario.smartlock.model.BaseDevice;
import com.tallario.smartlock.model.ChildDevice;
import com.tallario.smartlock.model.Command;
import com.tallario.smartlock.model.ControlButtonVo;
import com.tallario.smartlock.model.MusicVo;
import com.tallario.smartlock.model.ResolutionVo;
import com.tallario.smartlock.model.SelectItemVo;
import com.tallario.smartlock.model.SoundCntrollerVo;
import com.tallario.smartlock.utils.AudioPlayer;
import com.tallario.smartlock.utils.FormatUtils;
import com.tallario.smartlock.utils.GridPagerSnapHelper;
import com.tallario.smartlock.utils.LiveViewUtils;
import com.tallario.smartlock.utils.LogUtils;
import com.tallario.smartlock.utils.OnStartDragListener;
import com.tallario.smartlock.utils.TimeUtils;
import com.tallario.smartlock.utils.Utils;
import com.tallario.smartlock.view.adapter.ControlAdapter;
import com.tallario.smartlock.view.adapter.ImageViewItemAdapter;
import com.tallario.smartlock.view.adapter.MusicAdapter;
import com.tallario.smartlock.view.adapter.ResolutionAdapter;
import com.tallario.smartlock.view.adapter.SelectStateInterface;
import com.tallario.smartlock.view.adapter.SoundControllerAdapter;
import com.tallario.smartlock.widget.BatteryLevelView;
import com.tallario.smartlock.widget.CircleView;
import com.tallario.smartlock.widget.DraggableControlView;
import com.tallario.smartlock.widget.LightVolumeTouchListener;
import com.tallario.smartlock.widget.PlaybackView;
import com.tallario.smartlock.widget.SmoothScrollGridLayoutmanager;
import com.tallario.smartlock.widget.SoundDecibelView;
import com.tallario.smartlock.widget.smartpopupwindow.SmartPopupWindow;
import com.zackratos.ultimatebarx.ultimatebarx.UltimateBarX;
import com.zackratos.ultimatebarx.ultimatebarx.bean.BarConfig;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LiveViewActivity extends LiveViewBaseActivity  implements View.OnClickListener, OnStartDragListener, PlaybackView.PlaybackViewListener, CompoundButton.OnCheckedChangeListener, View.OnFocusChangeListener {
    /**
     * Message codes for the inherited handler, dispatched in doOtherHandler: a self-repeating
     * flow-rate refresh, the delayed hiding of the landscape toolbar, and the end of the lockout
     * that follows a talk press.
     */
    private static final int TAG_UPDATE_FLOW = 11;
    private static final int TAG_DELAY_HIDE_CONTROL = 12;
    private static final int TAG_ITEM_CLICKED = 13;

    private RecyclerView rvControl;
    private ControlAdapter controlAdapter;
    private LinearLayout ltControl;     //主页面底部按钮的LinearLayout
    private CheckBox cbVoice;
    private CheckBox cbRecord, cbRotate;
    private CheckBox cbMic;
    private Button btnPhoto;
    private Button btnAlarm;
    private Button btnUnlock;
    private LinearLayout ltUnlock;
    private CheckBox cbPlay;
    private CheckBox cbOrientation;
    private Button btnLeft;
    private Button btnRight;
    private TextView tvDate;
    private TextView tvTime;
    /**
     * Clips of the day being browsed, in the order they arrived. The list is cleared on each new
     * day and when playback closes, and displayVideoList either extends it or replaces it with a
     * new page. It is set to null in release.
     */
    private List<PlaybackView.PlaybackVo> videos = new ArrayList<>();
    private LinearLayout ltPlayback;   //回放的LinearLayout
    private RelativeLayout rtControl;
    private PlaybackView pbvRule;
    private Button btnPlayback;
    /**
     * Visibility of the playback button saved when the voice-changer panel opens, so
     * removeSoundTouchView can put back whatever it was rather than forcing it visible.
     */
    private int btnPlaybackStatus;
    private BatteryLevelView blvLevel;   //显示电量的图标
    private CircleView cvStatus;
    private LinearLayout ltTitle;
    private LinearLayout ltInfo;
    private LinearLayout llRvRoot;
    private LinearLayout ltVoice;
    /**
     * Day shown by the playback ruler. The day buttons move it one day at a time, and
     * onValueChanged keeps it at the ruler position, which needUpdateView then compares against.
     */
    private Date date;
    /**
     * Both arrays get the same learned IR code when a learning reply reports success. While irData
     * is null, handlerIR asks the device to start learning instead of sending a code.
     */
    private byte[] iRData, irData;
    private Button btnIR, btnMusic;
    private ImageViewItemAdapter imageViewItemAdapter;
    private MusicAdapter musicAdapter;
    private TextView tvFlow;
    private ImageView ivWIFI;
    private ImageView ivOrder;
    private ImageView ivHistoryBack;
    /**
     * IR mode choices, built once on the first tap of the IR button and reused by the popup
     * adapter afterwards.
     */
    private List<SelectItemVo> listSelectItemVo;
    private List<ResolutionVo> resolutionVos;
    private LinearLayout ltRecord, ltIr;
    private LinearLayout ltPhoto;
    private LinearLayout ltAlarm, ltRotate, ltMic;
    private LinearLayout ltOrientation;
    private LinearLayout ltSpeakingStatus;
    private SoundDecibelView sdvSoundSize;
    private DraggableControlView dcv;

    private SmartPopupWindow popupWindow;

    private TextView tvResolution;
    private RelativeLayout ltMusic;
    private TextView tvDevice;
    private TextView tvMusicInfo;

    /**
     * Set by a talk press and cleared by TAG_ITEM_CLICKED after ON_CKICK_DELAYED ms. While it is
     * set, a second talk press is ignored, so two quick taps cannot switch talk on and straight
     * off again.
     */
    private boolean isItemClicked = false;
    private List<ControlButtonVo> buttonVos = new ArrayList<>();
    /**
     * True only while the playback panel is attached; back, pause and the 117 reply all check it.
     */
    private boolean isRecHistory = false;
    /**
     * True only while the voice-changer panel is attached.
     */
    private boolean isShowSoundChange = false;
    /**
     * Set when the orientation checkbox changes and cleared when the sensor sees a new quadrant.
     * setFullScreen reads it to decide whether to keep landscape fixed or hand the orientation
     * back to the system.
     */
    private boolean isFullScreen = false;
    /**
     * Height of one control row, and height available to the button area. allHeight stays 0 until
     * the area has been laid out, and setRecyclerViewLayoutManager treats 0 as unknown.
     */
    private int itemHeight = 0;
    private int allHeight = 0;
    //设备旋转方向
    private OrientationEventListener orientationListener;
    /**
     * Last sensor reading snapped to 0, 90, 180 or 270, or ORIENTATION_UNKNOWN. Readings that fall
     * outside the ten-degree windows leave the earlier value in place.
     */
    private int mOrientation = -1;
    private Button soundChangerCancelButton;
    private RecyclerView rvSoundChanger;
    private LinearLayout ltSoundChangerController;
    private SoundControllerAdapter soundControllerAdapter;

    /**
     * Non-null only while edit mode is on; the order icon creates it and drops it again.
     */
    private ItemTouchHelper helper;  //recyclerview拖动效果
    /**
     * Lets control buttons be dragged in all four directions, with swiping disabled. Because
     * long-press dragging is off, a drag starts only when the adapter calls onStartDrag.
     */
    private ItemTouchHelper.Callback callback = new ItemTouchHelper.Callback() {
        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // Each step of a drag moves the item in the adapter and saves the new order at once,
            // passing whether myPermission is empty and the device type, so the order survives
            // even if the drag is abandoned midway.
            if (controlAdapter != null) {
                controlAdapter.onMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
                controlAdapter.saveListOrder(TextUtils.isEmpty(myPermission), myDevice);
            }
            return true;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        }
    };
    /**
     * Cleared while a push-to-talk button is held, so the control list cannot scroll under the
     * finger; handlerControlButton also refuses to open the voice changer while it is false.
     */
    private boolean isScrollEnabled = true;

    /**
     * True once the day's record list has finished loading. Playback position replies (command
     * 119) are applied to the ruler only after that.
     */
    private boolean getRecDataOver = false;
    /**
     * -1 means no earlier IR value is saved (0 is the mode "off").
     */
    private byte lastIrImageId = -1;
    /**
     * Earlier tag kept so a failed set reply (command 135) can restore the resolution label and
     * tag.
     */
    private byte lastResolutionByte = 0;
    /**
     * Date string of the day being browsed; the 117 branch compares incoming pages against its
     * bounds.
     */
    private String currentDay = "";
    private boolean isIRLearning = false;
    /**
     * Page size for record-list requests. A page holding exactly this many clips is taken to mean
     * more may follow.
     */
    private int MAX_RECORD_LIST = 50;

    /**
     * Accumulated downward drag of the playback panel, in pixels.
     */
    private float translationY = 0;  //Y轴偏移量
    /**
     * Y of the last accepted touch point; it moves only when a step is applied.
     */
    private float downY = 0;
    /**
     * Offset of the last applied step. Its sign is compared with the next step to detect a change
     * of direction.
     */
    private float moveY = 0;
    /**
     * Lets the user pull the playback panel down. On release, a pull of at least a quarter of
     * rtControl's height closes the panel, and a shorter one snaps it back to 0.
     */
    private View.OnTouchListener playbackTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    translationY = 0;
                    downY = event.getY();
                    break;
                case MotionEvent.ACTION_MOVE: {
                    float offsetY = event.getY() - downY;
                    // A step whose sign differs from the previous one makes the product negative.
                    // The step is then skipped and moveY reset, so a reversal is absorbed for one
                    // event. Example: moveY 12 and offsetY −3 give −36, so nothing moves on this
                    // event; the next downward step is applied again.
                    if (moveY * offsetY < 0) {
                        moveY = 0;
                    } else {
                        moveY = offsetY;
                        translationY += offsetY;
                        // Clamped at 0, so pulling up never lifts the panel above its resting
                        // place.
                        if (translationY < 0) {
                            translationY = 0;
                        }
                        v.setTranslationY(translationY);
                        downY = event.getY();
                    }
                    break;
                }
                case MotionEvent.ACTION_UP:
                    // Integer division on the height. Example: rtControl 803 px high gives a
                    // threshold of 200 px; releasing at 200 px or more sets the offset to the full
                    // height and closes the panel.
                    if (translationY >= rtControl.getHeight() / 4) {
                        translationY = rtControl.getHeight();
                        removePlaybackView(translationY);
                    } else {
                        translationY = 0;
                        v.setTranslationY(translationY);
                    }
                    break;
            }
            return true;
        }
    };
    /**
     * Length of the talk-button lockout, in ms.
     */
    private final int ON_CKICK_DELAYED = 800;
    /**
     * Idle time in ms before the landscape toolbar hides itself.
     */
    private int delayHideControlMs = 5000;
    /**
     * Shared push-to-talk listener, put on the mic box and the talk button only for half-duplex
     * devices.
     */
    private SpeakOnTouchListener speakOnTouchListener = new SpeakOnTouchListener();

    @Override
    public int getContentViewId() {
        return R.layout.activity_live_view;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lays out the portrait video area without animation, before any frame has been decoded.
        setPortrat(false,false);

        //控制方向盘初始化
        initDragControlButton();

        //初始化Ultimatebar
        UltimateBarX.with(this).config(BarConfig.Companion.newInstance().color(Color.WHITE)).light(true).applyStatusBar();
    }
    @Override
    public void initView() {
        super.initView();

        itemHeight = this.getResources().getDimensionPixelSize(R.dimen.dimens_item_live_controller);
        // The adapter calls back each time it binds a button. On half-duplex devices the talk
        // button (type 3) gets the press-and-hold listener and loses its click listener; every
        // other button loses any touch listener and sends clicks to this activity. Clearing the
        // other listener matters because bound views are reused.
        controlAdapter = new ControlAdapter(buttonVos, this, this, (vo, button) -> {
            if (BaseDevice.audioHalfDuplex(myDevice) && vo.getType() == 3) {
                button.setOnClickListener(null);
                button.setOnTouchListener(speakOnTouchListener);
            } else {
                button.setOnTouchListener(null);
                button.setOnClickListener(this);
            }
        });
        dcv = findViewById(R.id.dcv);
        rvControl = (RecyclerView) findViewById(R.id.rv_control);
        llRvRoot = findViewById(R.id.ll_rv_root);
        // The root's height exists only after layout, so it is read in a posted runnable;
        // setRecyclerViewLayoutManager falls back to a grid while it is still 0.
        llRvRoot.post(new Runnable() {
            @Override
            public void run() {
                allHeight = llRvRoot.getHeight();
            }
        });
        ivOrder = findViewById(R.id.iv_order);
        btnAlarm = findViewById(R.id.btn_alarm);
        btnPhoto = findViewById(R.id.btn_photo);
        btnUnlock = findViewById(R.id.btn_unlock);
        //横屏控制栏
        cbVoice = (CheckBox) findViewById(R.id.cb_voice);
        ltRecord = findViewById(R.id.lt_record);
        cbRecord = (CheckBox) findViewById(R.id.cb_record);
        ltMic = findViewById(R.id.lt_mic);
        cbMic = (CheckBox) findViewById(R.id.cb_mic);
        ltPhoto = findViewById(R.id.lt_photo);
        ltVoice = findViewById(R.id.lt_voice);
        ltOrientation = findViewById(R.id.lt_orientation);
        ltUnlock = findViewById(R.id.lt_unlock);
        ltIr = findViewById(R.id.lt_ir);
        ltRotate = findViewById(R.id.lt_rotate);
        ltMusic = findViewById(R.id.lt_music);
        cbRotate = (CheckBox) findViewById(R.id.cb_rotate);
        btnIR = findViewById(R.id.btn_ir);
        btnMusic = findViewById(R.id.btn_music);
        ltControl = findViewById(R.id.lt_control);
        ltAlarm = findViewById(R.id.lt_alarm);
        cbOrientation = (CheckBox) findViewById(R.id.cb_orientation);
        ltSpeakingStatus = findViewById(R.id.lt_speaking_status);
        sdvSoundSize = findViewById(R.id.sdv_sound_size);
        rtControl = findViewById(R.id.rt_control);
        // The playback and voice-changer panels are inflated once, without a parent, and added to
        // rtControl only when shown. The display and remove methods check getParent so a panel is
        // never added twice.
        ltPlayback = (LinearLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_activity_live_view_playback_view, null);
        ltSoundChangerController = (LinearLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_sound_changer_controller, null);
        initPlayView(ltPlayback);
        initSoundChangerController(ltSoundChangerController);
        btnPlayback = (Button) findViewById(R.id.btn_playback);
        blvLevel = (BatteryLevelView) findViewById(R.id.blv_level);
        cvStatus = (CircleView) findViewById(R.id.cv_status);
        ltTitle = findViewById(R.id.lt_title);
        ltInfo = findViewById(R.id.lt_info);
        ivWIFI = findViewById(R.id.iv_wifi);
        tvFlow = (TextView) findViewById(R.id.tv_flow);
        tvResolution = (TextView) findViewById(R.id.tv_resolution);
        tvDevice = (TextView) findViewById(R.id.tv_device);
        tvMusicInfo = (TextView) findViewById(R.id.tv_music_info);
    }

    @Override
    public void initEvent() {
        super.initEvent();
        pbvRule.setOnPlaybackViewListener(this);
        btnLeft.setOnClickListener(this);
        btnRight.setOnClickListener(this);
        btnPlayback.setOnClickListener(this);
        tvResolution.setOnClickListener(this);
        ivOrder.setOnClickListener(this);
        tvDevice.setOnClickListener(this);
        // Unchecking pauses recorded playback. Checking resumes from the ruler position if it lies
        // before the last clip's end, and otherwise jumps to the first clip's start. Example: the
        // last clip ends at 10:00 and the ruler sits at 10:05, so play restarts at the first clip.
        // With no clips the box is turned back off.
        cbPlay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                LogUtils.d(TAG, "onCheckedChanged: " + b);
                if (b == false) {
                    requestPauseVideoRecord();
                } else {
                    if (videos != null && videos.size() > 0) {
                        if (videos.get(videos.size() - 1).getEndTime() > pbvRule.getValueInMicros()) {
                            requestVideoData(pbvRule.getValueInMicros());
                        } else {
                            pbvRule.setValue(videos.get(0).getStartTime());
                            requestVideoData(videos.get(0).getStartTime());
                        }
                    } else {
                        cbPlay.setChecked(false);
                    }
                }
            }
        });

        ltPlayback.setOnTouchListener(playbackTouchListener);
        // The playback button stays inert until the stream reaches the living state.
        btnPlayback.setClickable(false);
        btnPhoto.setOnClickListener(this);
        btnAlarm.setOnClickListener(this);
        btnUnlock.setOnClickListener(this);
        btnIR.setOnClickListener(this);
        btnMusic.setOnClickListener(this);
        tvMusicInfo.setOnClickListener(this);

        // All controls start disabled; onVideoStatusLiving enables them.
        setControlItem(false);
        cbOrientation.setOnCheckedChangeListener(this);
        cbVoice.setOnCheckedChangeListener(this);
        cbRecord.setOnCheckedChangeListener(this);


        // Snaps sensor readings to a quarter turn only inside ten-degree windows: 85 becomes 90,
        // while 45 keeps the previous value. With system auto-rotate off it only flips landscape
        // between its two sides and otherwise returns. With auto-rotate on, any change of quadrant
        // hands orientation back to the system and clears isFullScreen.
        orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Value before this reading, compared at the end to see whether the quadrant
                // really changed.
                int ori = mOrientation;
                if (orientation == ORIENTATION_UNKNOWN) {
                    mOrientation = ORIENTATION_UNKNOWN;
                    return;
                }
                if (orientation > 350 || orientation < 10) {
                    mOrientation = 0;
                } else if (orientation > 80 && orientation < 100) {
                    mOrientation = 90;
                } else if (orientation > 170 && orientation < 190) {
                    mOrientation = 180;
                } else if (orientation > 260 && orientation < 280) {
                    mOrientation = 270;
                }
                try {
                    int flag = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
                    if (flag == 0) {
                        // Display rotation plus 180, modulo 360, compared with the sensor
                        // quadrant. Example: display rotation 90 gives 270; a sensor value of 90
                        // differs by exactly 180, so reverse landscape is requested. Any other
                        // difference returns without change.
                        int retval = (Utils.getDisplayRotation(App.getInstance()) + 180) % 360;

                        if (retval == 90 || retval == 270) {
                            if (Math.abs(retval - mOrientation) != 180) {
                                return;
                            } else {
                                if (mOrientation == 90) {
                                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                                } else {
                                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                                }
                            }
                        }
                        // With auto-rotate off, the unlock step below never runs, so the screen
                        // stays in its current orientation.
                        return;
                    }
                } catch (Settings.SettingNotFoundException e) {
                    e.printStackTrace();
                }

                // Fires only when the snapped quadrant changed, so small shakes inside one window
                // do not keep resetting the orientation.
                if (ori != mOrientation) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    isFullScreen = false;
                }
            }
        };

        cbVoice.setOnFocusChangeListener(this);
        cbRecord.setOnFocusChangeListener(this);
        btnPhoto.setOnFocusChangeListener(this);
        cbRotate.setOnFocusChangeListener(this);
        btnAlarm.setOnFocusChangeListener(this);
        cbMic.setOnFocusChangeListener(this);
        tvResolution.setOnFocusChangeListener(this);
        tvDevice.setOnFocusChangeListener(this);
        btnUnlock.setOnFocusChangeListener(this);
        btnIR.setOnFocusChangeListener(this);
        btnMusic.setOnFocusChangeListener(this);
        cbOrientation.setOnFocusChangeListener(this);

        ltControl.setOnTouchListener(onTouchListener);
    }

    //初始化滑动控制的方向盘
    private void initDragControlButton() {
        // Each direction code from the pad is wrapped in command 216 and sent; nothing is sent
        // while there is no client.
        dcv.setClickCallback(new DraggableControlView.TouchEventCallback() {

            @Override
            public void onTouch(byte code) {
                if (client != null) {
                    Command command = new Command(216, code);
                    byte[] bytes = command.getSendData();
                    client.send(1000, bytes, bytes.length);
                }
            }
        });
    }
    @Override
    protected void onResume() {
        super.onResume();
        // On phones the screen is forced back to portrait on every resume; on TV the orientation
        // is left as it is.
        if (!Utils.isRunningTv(getApplicationContext())) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
    }
    @Override
    public void closeAudioSpeak() {
        // Clears the talk button and the mic box. If the activity is no longer resumed, rotation
        // tracking is stopped as well.
        updateControlStatus(3, false);
        cbMic.setChecked(false);
        if (isResume == false) {
            orientationListener.disable();
        }
    }

    @Override
    public void doOnPause() {
        super.doOnPause();
        // Disables and unchecks every control, closes any open overlay and stops rotation
        // tracking, so the screen returns in a neutral state.
        controlCouldClick(false);

        for (int i = 0; i < buttonVos.size(); i++) {
            buttonVos.get(i).setChecked(false);
        }
        notifyControlAdapter();

        isFullScreen = false;
        if (isRecHistory) {
            removePlaybackView(ltPlayback.getHeight());
        }
        if (isShowSoundChange) {
            removeSoundTouchView(rtControl.getHeight());
        }
        orientationListener.disable();
    }
    private void checkLandscapeOrPortrat() {
        // Applies the layout for the current configuration; used on TV, where orientation is not
        // forced.
        onOrientationChanged(getResources().getConfiguration());
    }

    /**
     * Sends the device queries that follow the first frame. Commands 114 and 154 carry an empty
     * payload (length 0). Command 212 goes to every device through Command, while 138, 204 and 218
     * go only to device types "6", "4" and "7". The replies are handled in handleOtherCmd.
     */
    private void getDeviceInfo() {    //获取设备信息
        if (client != null) {
            client.send(114, new byte[1], 0);
            client.send(154, new byte[1], 0);
            if (myDevice.equals("6")) {
                client.send(138, new byte[1], 0);
            }
            if ("4".equals(myDevice)) {
                Command cmd = new Command(204);
                byte[] bytes = cmd.getSendData();
                client.send(1000, bytes, bytes.length);
            }
            Command cmd;
            byte[] bytes;
            cmd = new Command(212);
            bytes = cmd.getSendData();
            client.send(1000, bytes, bytes.length);

            if ("7".equals(myDevice)) {
                cmd = new Command(218);
                bytes = cmd.getSendData();
                client.send(1000, bytes, bytes.length);
            }
        }
    }

    @Override
    public void onVideoStatusNormal() {
        // The normal and loading states both disable the controls and the playback button; only
        // onVideoStatusLiving enables them.
        controlCouldClick(false);
        setControlItem(false);
        btnPlayback.setClickable(false);
    }

    @Override
    public void onVideoStatusLoading() {
        controlCouldClick(false);
        setControlItem(false);
        btnPlayback.setClickable(false);
    }

    @Override
    public void onVideoStatusLiving() {
        controlCouldClick(true);
        setControlItem(true);
        btnPlayback.setClickable(true);
    }

    @Override
    public void doNoVideoPermission() {
        // Without video permission the unlock button is still made clickable.
        super.doNoVideoPermission();
        if (controlAdapter != null) {
            controlAdapter.setUnlockCanClick(true);
        }
        displayPlayButtonOrLoading(0, "");
    }
    /**
     * Sets whether adapter items respond to taps and redraws them.
     */
    private void controlCouldClick(boolean canClick) {
        if (controlAdapter != null) {
            controlAdapter.setIsitemCouldClick(canClick);
            controlAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        // Detaches adapters, callbacks and listeners that refer back to the activity.
        // rvSoundChanger, dcv and orientationListener are used without null checks, so initView
        // and initEvent must have run before this.
        super.onDestroy();
        rvControl.setLayoutManager(null);
        rvControl.setAdapter(null);
        rvSoundChanger.setAdapter(null);
        rvSoundChanger = null;

        dcv.setClickCallback(null);

        orientationListener.disable();
        orientationListener = null;
        playbackTouchListener = null;
        speakOnTouchListener = null;
        onClickListener = null;
        if (soundControllerAdapter != null) {
            soundControllerAdapter.setOnItemClick(null);
            soundControllerAdapter = null;
        }
        if (cbPlay != null) {
            cbPlay.setOnCheckedChangeListener(null);
        }
        if (cbMic != null) {
            cbMic.setOnTouchListener(null);
        }
        if (ltControl != null) {
            ltControl.setOnTouchListener(null);
        }
        if (imageViewItemAdapter != null) {
            imageViewItemAdapter.setOnItemClickListener(null);
            imageViewItemAdapter = null;
        }
        if (popupWindow != null) {
            popupWindow.setOnDismissListener(null);
            popupWindow = null;
        }
        if (ivHistoryBack != null) {
            ivHistoryBack.setOnClickListener(null);
        }
        if (soundChangerCancelButton != null) {
            soundChangerCancelButton.setOnClickListener(null);
        }
        if (controlAdapter != null) {
            controlAdapter.setControlModel(null);
            controlAdapter = null;
        }

    }

    @Override
    public void release() {
        // After this, videos and buttonVos are null; updateControlStatus checks buttonVos for
        // that.
        super.release();
        videos = null;
        buttonVos = null;
        ltPlayback.setOnTouchListener(null);
        ltPlayback = null;
        pbvRule.setOnPlaybackViewListener(null);
        pbvRule = null;
    }

    @Override
    public void closeClient() {
        // Stops the flow refresh and shows a zero rate. It also resets any voice-changer button
        // (type 6) to its default icon and label and turns voice change off, so a new session
        // starts without a voice effect.
        super.closeClient();
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
        handler.removeMessages(TAG_UPDATE_FLOW);
        tvFlow.setText("0KB/s");
        for (int i = 0; i < buttonVos.size(); i++) {
            if (buttonVos.get(i).getType() == 6) {
                buttonVos.get(i).setNormalRid(R.drawable.bg_button_soundchange);
                buttonVos.get(i).setCheckedRid(R.drawable.bg_button_soundchange);
                buttonVos.get(i).setStringRid(R.string.LiveViewLanguage55);
                if (audioPlayer != null) {
                    audioPlayer.closeVoiceChange();
                }
            }
        }
    }

    @Override
    public void showPreviewImg(Bitmap bmp) {
        super.showPreviewImg(bmp);
        if (isCreate) {
            setRecyclerViewLayoutManager(false);

        }
    }
    /**
     * Rebuilds the button list for the device and permission with the last flag false
     * (doOnPermissionsBack rebuilds it with true when talkEnable is 1). It then reattaches the
     * adapter, stops local recording and clears talk.
     */
    private void initControlButton() {

        buttonVos = LiveViewUtils.getDefaultControlButton(myDevice, myPermission, null, false);

        if (controlAdapter != null) {
            controlAdapter.setALine(false);
            controlAdapter.setButtonVos(buttonVos);
            setRecyclerViewLayoutManager(false);
            rvControl.setAdapter(controlAdapter);
            controlAdapter.notifyDataSetChanged();
        }
        handlerStopRecord();
        cbMic.setChecked(false);
        updateControlStatus(3, false);//设置说话按钮为没有选中状态
    }
    /**
     * Fewer than 3 buttons are laid out as that many. Otherwise, if the known space is taller than
     * two rows, a wrapping flex grid is used; if not, one horizontal row showing 3 at a time, with
     * the adapter marked as one line. Example: allHeight 300 and itemHeight 120 give 300 > 240, so
     * the grid is used; at 200 the single row is used. Unknown heights fall back to the grid.
     */
    private void setRecyclerViewLayoutManager(boolean isRefresh) {
        if (buttonVos.size() < 3) {
            rvControl.setLayoutManager(getGridLayoutManager(buttonVos.size(), buttonVos.size(), GridLayoutManager.VERTICAL));
        } else {
            // While the playback button shows, the top bar's height is taken off the space
            // available to the buttons.
            if (btnPlayback.getVisibility() == View.VISIBLE) {
                allHeight = llRvRoot.getHeight() - getResources().getDimensionPixelSize(R.dimen.dimens_item_main_top);
            }
            if (allHeight != 0 && itemHeight != 0) {
                if (allHeight > itemHeight * 2) {
                    rvControl.setLayoutManager(getGridLayoutManager(3, 3, GridLayoutManager.VERTICAL));
                } else {
                    if (controlAdapter != null) {
                        controlAdapter.setALine(true);
                    }
                    rvControl.setLayoutManager(getGridLayoutManager(1, 3, LinearLayoutManager.HORIZONTAL));
                }
            } else {
                rvControl.setLayoutManager(getGridLayoutManager(3, 3, GridLayoutManager.VERTICAL));
            }
        }
        controlAdapter.notifyDataSetChanged();
    }
    @Override
    public void doOnPermissionsBack() {
        super.doOnPermissionsBack();
        // Only when talk is allowed is the list rebuilt, with the talk flag true.
        if (talkEnable == 1) {
            if (controlAdapter != null) {
                buttonVos = LiveViewUtils.getDefaultControlButton(myDevice, myPermission, null, true);
                if (controlAdapter != null) {
                    controlAdapter.setButtonVos(buttonVos);
                    setRecyclerViewLayoutManager(false);
                    controlAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * An item count of 1 gives a single-span grid in the given orientation whose children each
     * take 1/div of its width. Any other count gives a wrapping, evenly spaced flexbox that
     * ignores div and orientation. Both refuse to scroll while isScrollEnabled is false.
     */
    public RecyclerView.LayoutManager getGridLayoutManager(final int item, final int div, int orientation) {
        if (item == 1) {
            return new SmoothScrollGridLayoutmanager(this, item, orientation, false) {
                @Override
                public boolean canScrollHorizontally() {
                    return isScrollEnabled && super.canScrollHorizontally();
                }

                @Override
                public boolean canScrollVertically() {
                    return isScrollEnabled && super.canScrollVertically();

                }

                @Override
                public boolean checkLayoutParams(RecyclerView.LayoutParams lp) {
                    // Forces every child's width to width/div whenever its params are checked.
                    // Example: width 1080 and div 3 give 360 px per button, so three buttons fill
                    // one page of the row.
                    lp.width = getWidth() / div;
                    return true;
                }
            };
        } else {
            FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(this) {
                @Override
                public boolean canScrollHorizontally() {
                    return isScrollEnabled && super.canScrollHorizontally();
                }

                @Override
                public boolean canScrollVertically() {
                    return isScrollEnabled && super.canScrollVertically();
                }
            };
            flexboxLayoutManager.setFlexDirection(FlexDirection.ROW);
            flexboxLayoutManager.setFlexWrap(FlexWrap.WRAP);
            flexboxLayoutManager.setAlignItems(AlignItems.CENTER);
            flexboxLayoutManager.setJustifyContent(JustifyContent.SPACE_EVENLY);
            return flexboxLayoutManager;
        }
    }

    /**
     * Binds the playback panel's views and starts the ruler at the current time. The ruler works
     * in microseconds, hence milliseconds × 1000. The back arrow closes the panel.
     */
    private void initPlayView(View v) {
        btnLeft = (Button) v.findViewById(R.id.btn_left);
        ivHistoryBack = (ImageView) v.findViewById(R.id.iv_history_back);
        btnRight = (Button) v.findViewById(R.id.btn_right);
        tvDate = (TextView) v.findViewById(R.id.tv_date);
        tvTime = (TextView) v.findViewById(R.id.tv_time);
        cbPlay = (CheckBox) v.findViewById(R.id.cb_play);
        pbvRule = (PlaybackView) v.findViewById(R.id.pbv_rule);
        date = new Date();
        currentDay = TimeUtils.getDateString(date);
        tvDate.setText(TimeUtils.getDateString(date));
        pbvRule.setValue(date.getTime() * 1000);
        rtControl.post(new Runnable() {
            @Override
            public void run() {
                setAnimation(0, rtControl);
            }
        });
        ivHistoryBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removePlaybackView(rtControl.getHeight());
            }
        });
    }

    /**
     * Picking a voice option closes the panel and restyles the first type-6 button. Option type 1
     * restores the default icon and turns voice change off. Types 2 and 3 take the option's icon
     * and label and turn on the matching changer. Any other type only closes the panel and
     * redraws.
     */
    private void initSoundChangerController(View view) {
        rvSoundChanger = (RecyclerView) view.findViewById(R.id.rv_sound_controller);
        LinearLayout modeItem = (LinearLayout) view.findViewById(R.id.lt_playback);
        // Even a null listener makes the view clickable, so taps on the panel's background are
        // consumed rather than reaching views beneath it.
        modeItem.setOnClickListener(null);
        soundChangerCancelButton = view.findViewById(R.id.bt_sound_cancel);
        rvSoundChanger.setLayoutManager(new GridLayoutManager(this, 3));
        soundControllerAdapter = new SoundControllerAdapter(new SoundControllerAdapter.OnItemClick() {
            @Override
            public void onItemClick(int position, SoundCntrollerVo vo) {

                removeSoundTouchView(rtControl.getHeight());
                for (int i = 0; i < buttonVos.size(); i++) {
                    if (buttonVos.get(i).getType() == 6) {
                        int type = vo.getType();
                        switch (type) {
                            case 1: {
                                buttonVos.get(i).setNormalRid(R.drawable.bg_button_soundchange);
                                buttonVos.get(i).setCheckedRid(R.drawable.bg_button_soundchange);
                                buttonVos.get(i).setStringRid(R.string.LiveViewLanguage55);
                                if (audioPlayer != null) {
                                    audioPlayer.closeVoiceChange();
                                }
                                break;
                            }
                            case 2: {
                                buttonVos.get(i).setNormalRid(vo.getImageId());
                                buttonVos.get(i).setCheckedRid(vo.getImageId());
                                buttonVos.get(i).setStringRid(vo.getStringId());
                                if (audioPlayer != null) {
                                    audioPlayer.openVoiceChanger_Lolita();
                                }
                                break;
                            }
                            case 3: {
                                buttonVos.get(i).setNormalRid(vo.getImageId());
                                buttonVos.get(i).setCheckedRid(vo.getImageId());
                                buttonVos.get(i).setStringRid(vo.getStringId());
                                if (audioPlayer != null) {
                                    audioPlayer.openVoiceChanger_Uncle();
                                }
                                break;
                            }
                        }
                        notifyControlAdapter();
                        break;
                    }
                }
            }
        });
        rvSoundChanger.setAdapter(soundControllerAdapter);
        soundChangerCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeSoundTouchView(rtControl.getHeight());
            }
        });
        rtControl.post(new Runnable() {
            @Override
            public void run() {
                setAnimation(0, rtControl);

            }
        });
    }
    /**
     * 显示语言变声器的布局
     */
    private void displaySoundTouchView() {
        // Records the open state and saves the playback button's visibility before hiding it, so
        // removeSoundTouchView can restore it.
        isShowSoundChange = true;
        btnPlaybackStatus = btnPlayback.getVisibility();
        btnPlayback.setVisibility(View.GONE);
        soundControllerAdapter.notifyDataSetChanged();
        if (ltSoundChangerController.getParent() == null) {
            final RelativeLayout.LayoutParams playBackLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            rtControl.addView(ltSoundChangerController, playBackLayoutParams);
        }
    }

    /**
     * 移除语言布局
     */
    private void removeSoundTouchView(float h) {
        // Restores the saved playback-button visibility and detaches the panel only if it is
        // attached.
        isShowSoundChange = false;
        btnPlayback.setVisibility(btnPlaybackStatus);
        if (ltSoundChangerController.getParent() != null) {
            setAnimation(0, rtControl);
            rtControl.removeView(ltSoundChangerController);
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys go first to the base activity's touch listener; default handling runs only when
        // that listener does not consume them.
        if (touchListener != null) {
            if (touchListener.onKeyDown(keyCode, event)) {
                return true;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    public LightVolumeTouchListener.OnViewTouchListener getLightVolumeTouchListener() {


        // In landscape (orientation box checked) a tap toggles the toolbar: showing it restarts
        // the hide timer, hiding it cancels the timer. In portrait a tap does nothing.
        return new LightVolumeTouchListener.OnViewTouchListener() {
            @Override
            public void onClick() {
                if (cbOrientation.isChecked()) {
                    if (ltControl.getVisibility() != View.VISIBLE) {
                        ltControl.setVisibility(View.VISIBLE);
                        handler.removeMessages(TAG_DELAY_HIDE_CONTROL);
                        handler.sendEmptyMessageDelayed(TAG_DELAY_HIDE_CONTROL, delayHideControlMs);
                    } else {
                        handler.removeMessages(TAG_DELAY_HIDE_CONTROL);
                        ltControl.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onDoubleClick() {

            }
        };
    }

    @Override
    public View.OnClickListener getRxScaleImageViewClick() {
        // Returns the same landscape toolbar toggle as the light/volume listener.
        return onClickListener;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Focused controls grow to 120% over 300 ms and shrink back when focus leaves, which marks
        // the current control during key navigation.
        if (hasFocus) {
            v.animate().scaleX(1.2f).scaleY(1.2f).setDuration(300).start();
        } else {
            v.animate().scaleX(1f).scaleY(1f).setDuration(300).start();
        }
    }

    /**
     * Sets the checked state of the first button of the given type only, then redraws on a later
     * pass of the main loop. new Handler() binds to the calling thread's looper, so this must be
     * called on a thread that has one.
     */
    private void updateControlStatus(int type, boolean isready) {
        //1.朋友，2.解锁，3.对讲，4.录像，5.拍照，6.变声
        if (buttonVos == null) {
            return;
        }
        for (int i = 0; i < buttonVos.size(); i++) {
            final ControlButtonVo buttonVo = buttonVos.get(i);
            if (buttonVo.getType() == type) {
                buttonVo.setChecked(isready);
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        notifyControlAdapter();
                    }
                });
                break;
            }
        }
    }

    /**
     * Pushes the current list to the adapter before redrawing, because buttonVos may have been
     * replaced by a new list.
     */
    public void notifyControlAdapter() {
        if (controlAdapter != null) {
            controlAdapter.setButtonVos(buttonVos);
            controlAdapter.notifyDataSetChanged();
        }
    }
    @Override
    public void closeRecordVideo() {
        // Clears the record button (type 4) and the landscape record box.
        updateControlStatus(4, false);
        cbRecord.setChecked(false);
    }
    @Override
    public void doBeforeStartOrStopSpeak(boolean value) {
        // On half-duplex devices the talk button follows the press-and-hold listener, so its state
        // is not changed here.
        if (!BaseDevice.audioHalfDuplex(myDevice)) {
            updateControlStatus(3, value);//设置说话按钮的选中状态
        }
    }
    private void requestPauseVideoRecord() {
        // The pause request runs on a new thread, keeping the client call off the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (client != null) {
                    client.requestPauseVideoRecord();
                }
            }
        }).start();
    }
    @Override
    public void doCreateClient() {
        client.setOnLiveStartListener(new AvClient.OnLiveStartListener() {
            @Override
            public void onLiveStart() {
                if (handler != null && client != null
                        && pbLoading.getVisibility() != View.VISIBLE
                        && btnPlay.getVisibility() != View.VISIBLE) {
                    tvShowInfo.getVisibility();
                }
            }
        });

        // Chooses the talk mode for the mic box: half-duplex devices use press-and-hold, others
        // toggle through onCheckedChanged. The other listener is removed so the two modes never
        // both fire.
        if (BaseDevice.audioHalfDuplex(myDevice)) {
            cbMic.setOnCheckedChangeListener(null);
            cbMic.setOnTouchListener(speakOnTouchListener);
        } else {
            cbMic.setOnTouchListener(null);
            cbMic.setOnCheckedChangeListener(this);
        }
        if (Utils.isRunningTv(this)) {
            checkLandscapeOrPortrat();
        } else {
            setPortrat(false, false);
        }
    }
    @Override
    public void doAfterCreateAudioPlayer() {
        // Device type "4" follows the sound box as it stands. For other devices the owner always
        // gets sound. A shared user gets it only when the permission string contains
        // "Video_intercom", and a null permission turns it off.
        if ("4".equals(myDevice)) {
            audioPlayer.setEnable(cbVoice.isChecked());

        } else {
            if (!isMyDevice) {
                if (myPermission == null) {
                    audioPlayer.setEnable(false);
                    cbVoice.setChecked(false);
                } else {
                    if (myPermission.contains("Video_intercom")) {
                        audioPlayer.setEnable(true);
                        cbVoice.setChecked(true);
                    } else {
                        audioPlayer.setEnable(false);
                        cbVoice.setChecked(false);
                    }
                }
            } else {
                cbVoice.setChecked(true);
                audioPlayer.setEnable(true);
            }

            // Half-duplex devices feed the mic level to the decibel meter, posted to the UI thread
            // before touching the view.
            if (BaseDevice.audioHalfDuplex(myDevice)) {
                audioPlayer.setOnVolumeCallback(new AudioPlayer.OnVolumeCallback() {
                    @Override
                    public void onVolume(final double volume) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                sdvSoundSize.setDecibelSize(volume);
                            }
                        });

                    }
                });
            }
        }
    }
    @Override
    public void doUpdateConnectionStatus(int connectioState) {
        super.doUpdateConnectionStatus(connectioState);
        // The status dot takes the connection state as its colour value.
        cvStatus.setColor(connectioState);
    }

    @Override
    public void onClickToSubclass(View v) {
        switch (v.getId()) {
            case R.id.btn_music:
            case R.id.tv_music_info: {
                // The music adapter exists only after a 219 reply with at least one entry.
                if (musicAdapter == null) {
                    return;
                }
                showPopWindows(musicAdapter, ltMusic, btnMusic);
                break;
            }
            case R.id.tv_device: {
                // The child-device picker opens only for device type "7" with at least one child,
                // and not while recording, when a toast is shown instead.
                if (childDevices == null || childDevices.size() == 0) {
                    return;
                }
                if (!"7".equals(myDevice)) {
                    return;
                }
                if (recording) {
                    showToast(getString(R.string.LiveViewLanguage54));
                    return;
                }
                {
                    ResolutionAdapter resolutionAdapter = new ResolutionAdapter(childDevices, this);
                    resolutionAdapter.setOnItemClickListener(new ResolutionAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(int position) {
                            handlerOnResolutionSelectedDevice(childDevices.get(position));
                        }
                    });
                    showPopWindows(resolutionAdapter, tvDevice, tvDevice);
                }
                break;
            }
            case R.id.btn_ir: {
                // The IR popup offers values 1, 0 and 2 with their own icons.
                if (listSelectItemVo == null) {
                    listSelectItemVo = new ArrayList<>();
                    listSelectItemVo.add(new SelectItemVo((byte) 1, R.mipmap.ic_ir_on, R.mipmap.ic_ir_on_select));
                    listSelectItemVo.add(new SelectItemVo((byte) 0, R.mipmap.ic_ir_off, R.mipmap.ic_ir_off_select));
                    listSelectItemVo.add(new SelectItemVo((byte) 2, R.mipmap.ic_ir_auto, R.mipmap.ic_ir_auto_select));
                }
                if (imageViewItemAdapter == null) {
                    imageViewItemAdapter = new ImageViewItemAdapter(listSelectItemVo, new ImageViewItemAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(int position, SelectItemVo selectItemVo) {
                            // Choosing an IR mode stops any recording, saves the previous tag in
                            // lastIrImageId for a 207 rollback, shows the new icon at once, closes
                            // the popup and sends command 206 with the chosen value.
                            if (recording) {
                                handlerStopRecord();
                            }
                            if (btnIR.getTag() != null) {
                                // The cast expects a Byte tag, as set by this handler and by the
                                // 205 reply.
                                lastIrImageId = (byte) btnIR.getTag();
                            }
                            btnIR.setTag(selectItemVo.getValue());
                            btnIR.setBackgroundResource(ResolutionAdapter.getBackgroundByIr(selectItemVo.getValue()));
                            btnIR.getBackground().setAlpha(255);//255:不透明
                            if (popupWindow != null) {
                                popupWindow.dismiss();
                            }
                            if (client != null) {
                                Command command = new Command(206, 1, new byte[]{selectItemVo.getValue()});
                                byte[] data = command.getSendData();
                                LogUtils.d(TAG, "" + Utils.bytesToHexString(data));
                                client.send(1000, data, data.length);
                            }
                        }
                    });
                }
                showPopWindows(imageViewItemAdapter, ltIr, btnIR);
                break;
            }

            case R.id.btn_alarm: {
                requestAlarm();
                break;
            }
            case R.id.btn_unlock: {
                unLock(false);
                break;
            }
            case R.id.btn_left: {
                // Going back a day always makes a later day reachable again.
                btnRight.setEnabled(true);
                date = TimeUtils.getLastDay(date);
                updateRuleAndList(date);
                break;
            }
            case R.id.btn_playback: {
                // Opening playback resets the date label and currentDay to today and sets the
                // next-day button from that.
                tvDate.setText(TimeUtils.getDateString(new Date()));
                currentDay = TimeUtils.getDateString(new Date());
                if (tvDate.getText().toString().equals(TimeUtils.getDateString(new Date()))) {
                    btnRight.setEnabled(false);
                } else {
                    btnRight.setEnabled(true);
                }
                displayPlaybackView();
                break;
            }

            case R.id.btn_right: {
                doRightDay();
                break;
            }
            case R.id.btn_photo: {
                handlerPhotograph();
                break;
            }
            case R.id.tv_resolution: {
                // Only device type "6" has resolution choices, built once in the order 2, 1, 0.
                // Choosing one stops any recording, then applies it.
                if ("6".equals(myDevice)) {
                    if (resolutionVos == null) {
                        resolutionVos = new ArrayList<>();
                        resolutionVos.add(new ResolutionVo((byte) 2));
                        resolutionVos.add(new ResolutionVo((byte) 1));
                        resolutionVos.add(new ResolutionVo((byte) 0));
                    }
                    ResolutionAdapter resolutionAdapter = new ResolutionAdapter(resolutionVos, this, true, myDevice, ResolutionAdapter.TYPE_RESOLUTION);
                    resolutionAdapter.setOnItemClickListener(new ResolutionAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(int position) {
                            if (recording) {
                                handlerStopRecord();
                            }
                            handlerOnResolutionSelected(resolutionVos.get(position));
                        }
                    });
                    showPopWindows(resolutionAdapter, tvResolution, tvResolution);
                }
                break;
            }
            case R.id.btn_control: {
                handlerControlButton(v);
                break;
            }
            case R.id.iv_order: {
                // Toggles edit mode. Entering it swaps the icon, makes the adapter editable and
                // attaches a new drag helper; leaving it detaches and drops the helper.
                if (helper != null) {
                    ivOrder.setImageResource(R.mipmap.ic_live_order2);
                    controlAdapter.setEditable(false);
                    helper.attachToRecyclerView(null);
                    helper = null;
                } else {
                    ivOrder.setImageResource(R.mipmap.ic_live_order_ok2);
                    controlAdapter.setEditable(true);
                    helper = new ItemTouchHelper(callback);
                    helper.attachToRecyclerView(rvControl);
                }
                break;
            }
        }
    }

    @Override
    public void doAfterGetFireflyChildList(String name) {
        super.doAfterGetFireflyChildList(name);
        // Shows the default child's name and tags the label with its id as a byte, so the picker
        // can mark it as selected.
        tvDevice.setText(name);
        tvDevice.setTag((byte) defaultPlayID);
        setChildDevicesEnable(true, 0xFF);
    }
    /* 设置子设备列表是否可用 */
    private void setChildDevicesEnable(boolean isShowImage, int intEndAlpha) {
        if (childDevices == null || childDevices.isEmpty()) {
            tvDevice.setEnabled(isShowImage);
            tvDevice.setTextColor(Color.argb(intEndAlpha, 0xFF, 0xFF, 0xFF));
        } else {
            tvDevice.setEnabled(true);
            tvDevice.setTextColor(Color.argb(0xFF, 0xFF, 0xFF, 0xFF));
        }
    }
    /**
     * 切换到后一天，不超过今天
     */
    private void doRightDay() {
        // Moves one day later but never past today. A next day that lies after now is used only
        // when spacedWithTwoDate returns 0, in which case date becomes now; otherwise nothing
        // changes. Example: date yesterday at 23:00 and now today at 10:00 gives today at 23:00,
        // after now, so date becomes now if the spacing is 0.
        Date tempDate = TimeUtils.getNextDay(date);
        Date currentDate = new Date();
        if (TimeUtils.isToday(tempDate)) {
            btnRight.setEnabled(false);
        }
        if (tempDate.after(currentDate)) {
            try {
                int spacedDays = TimeUtils.spacedWithTwoDate(currentDate, tempDate);
                if (spacedDays != 0) {
                    return;
                }
                date = currentDate;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            date = tempDate;
        }
        updateRuleAndList(date);
    }
    /**
     * Picking the child already shown only closes the popup. The old tag, if any, is saved in
     * lastResolutionByte, which is the same field used for resolution rollback.
     */
    private void handlerOnResolutionSelectedDevice(ChildDevice childDevice) {
        if (childDevice == null || childDevice.getName().equals(tvDevice.getText().toString())) {
            if (popupWindow != null) {
                popupWindow.dismiss();
            }
            return;
        }
        tvDevice.setText(childDevice.getName());
        if (tvDevice.getTag() != null)
            lastResolutionByte = (byte) tvDevice.getTag();//点击之前保存本地分辨率设定.
        tvDevice.setTag((byte) childDevice.getId());
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
        // The choice becomes the saved default and is sent with command 148 as a one-byte id.
        defaultPlayID = childDevice.getId();
        saveDefaultPlayId(defaultPlayID);

        if (client != null) {
            client.send(148, new byte[]{Utils.intToByte(childDevice.getId())}, 1);
        }
    }
    /**
     * Only one popup exists at a time, so an open one is dismissed first. Adapters that support
     * selection get the anchor's byte tag as the current choice. The toolbar hide timer is paused
     * while the popup shows and restarted on dismiss in landscape.
     */
    private void showPopWindows(RecyclerView.Adapter adapter, View parent, View view) {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
        final View contentView = LayoutInflater.from(this).inflate(R.layout.popup_window_live_view_activity_resolution, null);
        RecyclerView rvPop = (RecyclerView) contentView.findViewById(R.id.pop_list);
        rvPop.setLayoutManager(new LinearLayoutManager(this));
        rvPop.setAdapter(adapter);
        if (view != null && view.getTag() != null && adapter instanceof SelectStateInterface) {
            ((SelectStateInterface) adapter).setSelect((byte) view.getTag());
        }

        popupWindow = SmartPopupWindow.Builder.build(this,contentView).createPopupWindow();
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (cbOrientation.isChecked()) {
                    //菜单框消失后再延时隐藏控件
                    handler.removeMessages(TAG_DELAY_HIDE_CONTROL);
                    handler.sendEmptyMessageDelayed(TAG_DELAY_HIDE_CONTROL, delayHideControlMs);
                }
            }
        });
        handler.removeMessages(TAG_DELAY_HIDE_CONTROL);
        popupWindow.showAtAnchorView(parent,1,0);
    }
    /**
     * Updates the label at once and keeps the previous tag for rollback should the 135 reply
     * report failure.
     */
    private void handlerOnResolutionSelected(ResolutionVo resolutionVo) {
        if (resolutionVo == null) {
            return;
        }
        if (tvResolution.getTag() != null) {
            lastResolutionByte = (byte) tvResolution.getTag();//点击之前保存本地分辨率设定.
        }
        tvResolution.setTag((byte) resolutionVo.getResolution());
        tvResolution.setText(ResolutionAdapter.getTextByResolution(resolutionVo.getResolution(), this, myDevice));
        if (popupWindow != null) {
            popupWindow.dismiss();
        }

        if (client != null) {
            client.requestSetResolution(resolutionVo);
        }
    }
    /**
     * The view's tag is the button's index in buttonVos. For talk (type 3), turning it on starts
     * the lockout and turning it off is ignored during it. Example: on at 0 ms, a second tap at
     * 300 ms is dropped, a tap at 900 ms turns it off. The checked flag is then flipped and the
     * action for the type runs.
     */
    private void handlerControlButton(View v) {
        Object obj = v.getTag();
        if (obj instanceof Integer) {
            int pos = (int) obj;
            final ControlButtonVo buttonVo = buttonVos.get(pos);
            if (buttonVo.getType() == 3) {
                if (buttonVo.isChecked() == false) {
                    isItemClicked = true;
                    handler.sendEmptyMessageDelayed(TAG_ITEM_CLICKED, ON_CKICK_DELAYED);
                } else {
                    if (isItemClicked == true) {
                        return;
                    }
                }
            }
            buttonVo.setChecked(!buttonVo.isChecked());
            if (controlAdapter != null) {
                controlAdapter.notifyDataSetChanged();
            }

            switch (buttonVo.getType()) {
                case 1: {
                    getFriendsByUid();
                    break;
                }
                case 2: {
                    unLock(true);
                    break;
                }
                case 3: {
                    // Talk and record work through their checkboxes, so their listeners do the
                    // actual work.
                    cbMic.setChecked(buttonVo.isChecked());
                    break;
                }
                case 4: {
                    cbRecord.setChecked(buttonVo.isChecked());
                    break;
                }
                case 5: {
                    handlerPhotograph();
                    break;
                }
                case 6: {
                    // The voice changer opens only when no push-to-talk press is blocking
                    // scrolling.
                    if(isScrollEnabled) {
                        displaySoundTouchView();
                    }
                    break;
                }

            }
        }

    }
    private void sendIRData() {
        // Sends the learned code with command 0x82 and logs the client's return value.
        if (client != null && iRData != null) {
            int ret = client.send(0x82, iRData, iRData.length);
            LogUtils.d(TAG, "sendIRData: " + ret);
        }
    }
    /**
     * With no learned code it sends command 0x80 with 3 while learning is in progress, or 1
     * otherwise; once a code exists it sends that code with 0x82.
     */
    private void handlerIR() {

        if (client != null) {
            //发送红外指令
            if (irData == null) {
                if (isIRLearning == true) {
                    client.send(0x80, new byte[]{(byte) 3}, 1);
                } else {
                    client.send(0x80, new byte[]{(byte) 1}, 1);
                }
            } else {
                client.send(0x82, irData, irData.length);
            }
        }
    }
    /**
     * Switches playback to a day: moves the ruler and date label, disables play, shows loading,
     * clears the clips and requests the first page of that day in microseconds.
     */
    private void updateRuleAndList(Date date) {
        currentDay = TimeUtils.getDateString(date);
        pbvRule.setValue(date.getTime() * 1000);
        tvDate.setText(TimeUtils.getDateString(date));
        cbPlay.setChecked(false);
        cbPlay.setClickable(false);
        pbLoading.setVisibility(View.VISIBLE);
        getRecDataOver = false;
        videos.clear();
        requestVideoList(TimeUtils.getMinMicrosInDay(date), TimeUtils.getMaxMicrosInDay(date), MAX_RECORD_LIST);
    }

    /**
     * Returns −1 when there is no client, otherwise whatever the client's list request returns.
     */
    private int requestVideoList(long beginTime, long endTime, int count) {
        if (client != null) {
            return client.getVideoRecordList(beginTime, endTime, count);
        } else {
            return -1;
        }
    }

    /**
     * 移除回放布局
     */
    private void removePlaybackView(float h) {
        // Closes playback, stops play and clears the clips on the ruler. If the activity is
        // resumed, the live stream is requested again.
        btnPlayback.setVisibility(View.VISIBLE);
        cbPlay.setChecked(false);
        isRecHistory = false;
        videos.clear();
        pbvRule.setVideos(videos);
        if (ltPlayback.getParent() != null) {
            setAnimation(0, rtControl);
            rtControl.removeView(ltPlayback);
        }
        if (isResume) {
            requestAvStart();
        }
    }

    /**
     * 显示回放布局
     */
    private void displayPlaybackView() {
        // Opening playback stops recording and talk, then asks for today's clips with a page size
        // of 50.
        btnPlayback.setVisibility(View.GONE);
        if (ltPlayback.getParent() == null) {
            final RelativeLayout.LayoutParams playBackLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            rtControl.addView(ltPlayback, playBackLayoutParams);
        }
        handlerStopRecord();
        isRecHistory = true;
        cbMic.setChecked(false);
        updateControlStatus(3, false);//设置说话按钮为没有选中状态
        if (client != null) {
            client.getVideoRecordList(TimeUtils.getMinMicrosInDay(new Date()), TimeUtils.getMaxMicrosInDay(new Date()), 50);
        }

    }
    @Override
    public void onBackPressed() {
        // On phones, back first leaves landscape, then closes playback, then the voice changer,
        // and only then leaves the screen. On TV it always leaves.
        if (Utils.isRunningTv(this)) {
            super.onBackPressed();
        } else {
            if (cbOrientation.isChecked()) {
                cbOrientation.setChecked(false);
                return;
            }
            if (isRecHistory) {
                removePlaybackView(ltPlayback.getHeight());
                return;
            }
            if (isShowSoundChange) {
                removeSoundTouchView(0);
                return;
            }
            super.onBackPressed();
        }
    }

    @Override
    public void handleOtherCmd(String uid, int cmd, byte[] msg, Object obj) {
        // Replies from the client by command code. Branches that read msg check its length before
        // reading msg[0].
        switch (cmd) {
            // obj carries one page of clips, and null marks the end of the list. A page that
            // reaches outside the day held in currentDay, or any page arriving while playback is
            // closed, ends loading without being merged. An empty page also ends the list.
            case 117: {    //录像列表
                if (obj != null && !((List<?>) obj).isEmpty()) {
                    ArrayList<PlaybackView.PlaybackVo> current_videos = (ArrayList<PlaybackView.PlaybackVo>) obj;
                    // Bounds of currentDay in microseconds, used to reject a page whose first
                    // start or last end falls outside it.
                    long end = TimeUtils.getMaxMicrosInDay(TimeUtils.stringToDate(currentDay));
                    long begin = TimeUtils.getMinMicrosInDay(TimeUtils.stringToDate(currentDay));
                    if (!isRecHistory || (current_videos.get(0).getStartTime() < begin || current_videos.get(current_videos.size() - 1).getEndTime() > end)) {
                        cbPlay.setClickable(false);
                        getRecDataOver = true;
                        pbLoading.setVisibility(View.GONE);
                        break;
                    }
                    displayVideoList(current_videos);
                } else {
                    if (!isRecHistory) {
                        return;
                    }
                    getRecDataOver = true;
                    cbPlay.setClickable(true);
                    pbvRule.setVideos(videos);
                    if (!videos.isEmpty()) {
                        // The ruler is parked 2000 µs before the first clip, and play stays off
                        // until the user starts it.
                        pbvRule.setValue(videos.get(0).getStartTime() - 2000);
                        cbPlay.setChecked(false);
                    } else {
                        requestPauseVideoRecord();
                        cbPlay.setChecked(false);
                    }
                    pbLoading.setVisibility(View.GONE);
                    LogUtils.d(TAG, "onReceive: just a log");
                    showToast(String.format(getString(R.string.LiveViewLanguage9), videos.size()));
                }
                break;
            }
            case 119: {
                // obj is the current playback time in microseconds, or null when no more video
                // exists. A time is applied only after the list has finished loading and
                // needUpdateView accepts it; a time on another day sends the ruler back to the
                // first clip and stops play.
                if (obj != null) {
                    long time = (long) obj;
                    if (getRecDataOver) {
                        if (time > 0 && needUpdateView(time)){
                            if (currentDay.equals(TimeUtils.getDateString(new Date(time / 1000)))) {
                                pbvRule.setValue(time);
                            } else {
                                pbvRule.setValue(videos.get(0).getStartTime());
                                cbPlay.setChecked(false);
                            }
                        }
                    }
                    break;
                }
                cbPlay.setChecked(false);
                showToast(getString(R.string.tv_tip_no_more_video));
                break;
            }
            case 129: {    //收到学习红外码的返回
                // obj carries the learning status (0 when absent) and msg the learned code.
                handlerLearnIRResp(obj != null ? (Integer) obj : 0, msg);
                break;
            }
            case 135: {
                if (msg != null && msg.length > 0) {
                    // A first byte of 1 means the set succeeded; any other value puts back the
                    // previous resolution label and tag.
                    if ((((short) msg[0]) & 0xff) == 1) {
                        LogUtils.d("分辨率", "设置成功");
                    } else {
                        LogUtils.d("分辨率", "设置失败");
                        tvResolution.setText(ResolutionAdapter.getTextByResolution(lastResolutionByte, this, myDevice));
                        tvResolution.setTag((byte) lastResolutionByte);

                    }
                }
                break;
            }
            case 139: {          //收到获得分辨率的回复执行这里
                // Two bytes are needed to build the resolution reply.
                if (msg != null && msg.length >= 2) {
                    handlerResolutionResp(new ResolutionVo(msg[0], msg[1]));
                }
                break;
            }
            case 149: {
                if (msg != null && msg.length > 0) {
                    int result = msg[0] & 0xff;
                    if (result == 1) {
                        LogUtils.d(TAG, "萤火虫   设置子设备成功 ");
                    } else {
                        LogUtils.d(TAG, "萤火虫   设置子设备失败 ");
                    }
                }
                break;
            }
            case 155: {
                if (msg != null && msg.length > 0) {
                    ivWIFI.setVisibility(View.VISIBLE);
                    byte signal = msg[0];
                    // The first byte is read as signed: −45 and above uses ic_wifi_4, −65 and
                    // above ic_wifi_3, −85 and above ic_wifi_2, anything lower ic_wifi_1. Example:
                    // −70 fails the first two tests and picks ic_wifi_2.
                    if (signal >= -45) {
                        ivWIFI.setImageResource(R.mipmap.ic_wifi_4);
                    } else if (signal >= -65) {
                        ivWIFI.setImageResource(R.mipmap.ic_wifi_3);
                    } else if (signal >= -85) {
                        ivWIFI.setImageResource(R.mipmap.ic_wifi_2);
                    } else {
                        ivWIFI.setImageResource(R.mipmap.ic_wifi_1);
                    }
                }
                break;
            }
            case 205: {
                if (msg != null && msg.length > 0) {
                    byte value = msg[0];
                    // Reveals the IR control and tags it with the reported mode, drawn fully
                    // opaque.
                    ltIr.setVisibility(View.VISIBLE);
                    btnIR.setTag(value);
                    btnIR.setBackgroundResource(ResolutionAdapter.getBackgroundByIr(value));
                    btnIR.getBackground().setAlpha(255);//255:不透明
                }
                break;
            }
            // Result 0 rolls the IR button back to the value saved in lastIrImageId. A saved value
            // of -1 is treated as nothing to restore.
            case 207: {
                if (msg != null && msg.length > 0) {
                    int result = msg[0] & 0xff;
                    if (result == 0) {
                        byte cLastIrImageId = lastIrImageId;
                        if (cLastIrImageId == -1) {
                            return;
                        }
                        btnIR.setBackgroundResource(ResolutionAdapter.getBackgroundByIr(cLastIrImageId));
                        btnIR.setTag(cLastIrImageId);
                    }
                }
                break;
            }
            case 213: {
                if (msg != null && msg.length > 0) {
                    // Any non-zero status checks the rotate box. The box's listener is attached
                    // only here, so the first reply sets the state without sending command 214;
                    // later replies that change the state do reach onCheckedChanged.
                    int status = msg[0] & 0xff;
                    if (status == 0) {
                        cbRotate.setChecked(false);
                    } else {
                        cbRotate.setChecked(true);
                    }
                    ltRotate.setVisibility(View.VISIBLE);
                    cbRotate.setOnCheckedChangeListener(this);
                }
                break;
            }
            case 215:
            case 221: {
                if (msg != null && msg.length > 0) {
                    int result = msg[0] & 0xff;
                    if (result == 0) {
                        LogUtils.d(TAG, "onReceive: 设置失败:指令" + cmd);
                    } else {
                        LogUtils.d(TAG, "onReceive: 设置成功:指令" + cmd);
                    }
                }
                break;
            }
            case 219: {
                if (msg != null) {
                    // The payload is parsed as text into music entries, and a non-empty list
                    // reveals the music control. Choosing an entry sends command 220 with its id.
                    // Id 0 shows the music button, while any other id shows the id as text in its
                    // place.
                    List<MusicVo> musicVos = MusicVo.getMusicListWithStopFromString(new String(msg));
                    if (musicVos.size() > 0) {
                        ltMusic.setVisibility(View.VISIBLE);
                        musicAdapter = new MusicAdapter(musicVos, new MusicAdapter.MusicSelectCallBack() {
                            @Override
                            public void callback(MusicVo vo) {
                                if (popupWindow != null) {
                                    popupWindow.dismiss();
                                }
                                byte[] setMessage = new Command(220, vo.getId()).getSendData();
                                if (client != null) {
                                    client.send(1000, setMessage, setMessage.length);
                                    if (vo.getId() == 0) {
                                        btnMusic.setVisibility(View.VISIBLE);
                                        tvMusicInfo.setVisibility(View.INVISIBLE);
                                    } else {
                                        btnMusic.setVisibility(View.INVISIBLE);
                                        tvMusicInfo.setVisibility(View.VISIBLE);
                                        tvMusicInfo.setText(vo.getId() + "");
                                    }
                                }
                            }
                        });
                    }

                }
                break;
            }
        }
    }

    private void handlerLearnIRResp(final int status, final byte[] bytes) {
        // Status 1 stores the learned code in both fields; status 2 marks learning in progress; 3,
        // 4 and 5 end learning. Any other status does nothing.
        switch (status) {
            case 1: { //学习成功
                iRData = bytes;
                irData = bytes;
                isIRLearning = false;
                showToast("红外学习成功," + (bytes != null ? bytes.length : 0));
                break;
            }
            case 2: { //学习中
                isIRLearning = true;
                showToast("正在学习红外中...");
                break;
            }
            case 3: { //学习超时
                isIRLearning = false;
                showToast("红外学习超时");
                break;
            }
            case 4: { //学习失败
                isIRLearning = false;
                showToast("红外学习失败");
                break;
            }
            case 5:
                isIRLearning = false;
                showToast("不在红外学习模式...");
                break;
        }
    }

    /**
     * Merges one page. It is appended if it starts at or after the last clip's end on the same
     * day, and otherwise replaces the list. A full page requests the next one from 1000 µs after
     * its last end to the end of that day; a shorter page finishes loading and parks the ruler.
     * Example: 50 clips ending at E ask for E+1000 onward.
     */
    private void displayVideoList(ArrayList<PlaybackView.PlaybackVo> current_videos) {
        synchronized (this) {
            if (current_videos == null || current_videos.isEmpty()) {
                return;
            }

            if (videos.isEmpty()) {
                videos = current_videos;
            } else {
                if ((videos.get(videos.size() - 1).getEndTime() <= current_videos.get(0).getStartTime()) && PlaybackView.TimeAlgorithm.isSameDay(videos.get(videos.size() - 1).getEndTA(), current_videos.get(0).getStartTA())) {
                    videos.addAll(current_videos);
                } else {
                    videos = current_videos;
                }
            }

            if (current_videos.size() == MAX_RECORD_LIST) {
                long startTime = current_videos.get(current_videos.size() - 1).getEndTime() + 1000;
                // startTime is in microseconds, so it is divided by 1000 to get the milliseconds
                // Date takes.
                long endTime = TimeUtils.getMaxMicrosInDay(new Date(startTime / 1000));
                requestVideoList(startTime, endTime, MAX_RECORD_LIST);
            } else {
                showToast(String.format(getString(R.string.LiveViewLanguage9), videos.size()));
                cbPlay.setClickable(true);
                getRecDataOver = true;
                pbvRule.setVideos(videos);
                if (!videos.isEmpty()) {
                    pbvRule.setValue(videos.get(0).getStartTime() - 2000);
                    cbPlay.setChecked(false);
                } else {
                    requestPauseVideoRecord();
                    cbPlay.setChecked(false);
                }
                pbLoading.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void showBattery(float level) {       //更新电量
        super.showBattery(level);
        // The battery icon stays hidden until the first level arrives.
        blvLevel.setVisibility(View.VISIBLE);
        blvLevel.setBatteryLevel(level);

    }
    @Override
    public void onValueChanged(final String time, final long micros) {
        tvTime.setText(time);
        // Ruler values are microseconds and Date takes milliseconds; for example, 5 000 000 µs
        // becomes 5000 ms.
        date.setTime(micros / 1000);
        tvDate.setText(TimeUtils.getDateString(date));
    }
    @Override
    public void onVideoStart(final String time, final long micros) {
        tvTime.setText(time);
        if (videos.size() != 0 && getRecDataOver) {
            videos.get(videos.size() - 1).getEndTime();
        }
    }
    @Override
    public void onTouchDown(final String time, final long micros) {
        // Touching the ruler unchecks play, which pauses recorded playback through cbPlay's
        // listener.
        cbPlay.setChecked(false);
    }

    @Override
    public void onNoneVideo(final String time, final long micros) {

    }

    /**
     * Accepts a playback time (µs) that is later than date, the ruler position, and only while the
     * last clip ends no earlier than one second before date. Example: date at t ms, last clip
     * ending at t−500 ms passes; ending at t−1500 ms fails. With no clips or no date it is false.
     */
    private boolean needUpdateView(long playbackTime){
        boolean isNeed = false;
        if (date != null && videos != null && !videos.isEmpty()){
            List<PlaybackView.PlaybackVo> pbVideos = videos;
            PlaybackView.PlaybackVo vo = pbVideos.get(pbVideos.size() -1);
            if (playbackTime > (date.getTime() * 1000)
                    && (vo.getEndTime()/  1000 + 1000 - date.getTime() )>= 0 ){
                isNeed = true;
            }
        }
        return isNeed;
    }

    private void requestVideoData(long currentPosition) {
        if (client != null) {
            // Calls JNIInterface.initVideo(0) before requesting data from the position, then shows
            // the loading state.
            JNIInterface.initVideo(0);
            client.getVideoRecordData(new PlaybackView.PlaybackVo(currentPosition, new PlaybackView.TimeAlgorithm(currentPosition).getCurrentMaxTimeInMillis(), 1024, (byte) 1));
            displayPlayButtonOrLoading(0x01, "");
        }
    }

    private void handlerResolutionResp(ResolutionVo response2PointVo) {
        // Only device type "6" shows resolution; the label is revealed with the reported value as
        // its tag.
        if (!"6".equals(myDevice)) {
            return;
        }
        tvResolution.setText(ResolutionAdapter.getTextByResolution(response2PointVo.getResolution(), this, myDevice));
        tvResolution.setVisibility(View.VISIBLE);
        tvResolution.setTag(response2PointVo.getResolution());
    }
    @Override
    public void onP2PFailed() {
        // Tears down the client, stops rotation tracking and forces portrait on phones.
        super.onP2PFailed();
        closeClient();
        orientationListener.disable(); //关闭屏幕旋转监听
        if (!Utils.isRunningTv(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setPortrat(false, false);
        }
    }
    @Override
    public void onDeviceDisconnect() {
        // Also disables the day buttons until the next first frame re-enables them.
        super.onDeviceDisconnect();
        closeClient();
        btnLeft.setClickable(false);
        btnRight.setClickable(false);
        orientationListener.disable(); //关闭屏幕旋转监听
        if (!Utils.isRunningTv(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setPortrat(false, false);
        }
    }
    @Override
    public void beforeGoToPassword() {
        // Rotation is frozen in portrait while the password step runs; doPasswordbeforeResult
        // releases it again.
        super.beforeGoToPassword();
        orientationListener.disable(); //关闭屏幕旋转监听
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setPortrat(false, false);
    }
    @Override
    public void doPasswordbeforeResult() {
        super.doPasswordbeforeResult();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        orientationListener.enable(); //开启屏幕旋转监听
    }
    @Override
    public void doAfterGetLiveToken() {
        // Once the token arrives, the buttons are built, then the toolbar for the current
        // orientation.
        initControlButton();
        showControl(Utils.isLandscape(this), myDevice, isMyDevice, myPermission);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The layout switch runs before the base handler.
        onOrientationChanged(newConfig);
        super.onConfigurationChanged(newConfig);
    }

    private void onOrientationChanged(Configuration configuration) {
        if (configuration == null) {
            return;
        }
        // Open popups are dismissed because their anchors move with the layout.
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
        int orientation = configuration.orientation;
        // Changing the box fires onCheckedChanged, which sets isFullScreen and requests the
        // matching fixed orientation, so setFullScreen below keeps landscape locked. If the box
        // already matched, nothing fires.
        cbOrientation.setChecked(orientation == Configuration.ORIENTATION_LANDSCAPE);
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            setPortrat(false, true);
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // In landscape the video fills the screen, the toolbar is pinned to the bottom over
            // it, the info, title and control areas are hidden, fullscreen is entered and the hide
            // timer starts.
            RelativeLayout.LayoutParams videoLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            svLive.setLayoutParams(videoLayoutParams);
            ivLive.setLayoutParams(videoLayoutParams);
            ivLive.reset(true);
            ivThumbnail.setLayoutParams(videoLayoutParams);
            RelativeLayout.LayoutParams controlLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // The toolbar is removed and added back so it takes the new bottom-aligned params
            // inside the video container.
            rtVideo.removeView(ltControl);
            controlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            rtVideo.addView(ltControl, controlLayoutParams);
            LinearLayout.LayoutParams offParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            rtVideo.setLayoutParams(offParams);
            ltInfo.setVisibility(View.GONE);
            ltTitle.setVisibility(View.GONE);
            rtControl.setVisibility(View.GONE);
            showControl(true, myDevice, isMyDevice, myPermission);
            setFullScreen();
            handler.removeMessages(TAG_DELAY_HIDE_CONTROL);
            handler.sendEmptyMessageDelayed(TAG_DELAY_HIDE_CONTROL, delayHideControlMs);
            adjustLiveView();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.cb_mic: {

                audioSpeak(isChecked);
                break;
            }
            case R.id.cb_orientation: {
                // Marks the orientation as chosen by the user, so setFullScreen keeps it fixed
                // instead of handing it back to the system.
                isFullScreen = true;
                setRequestedOrientation(isChecked ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            }
            case R.id.cb_rotate:
                if (client != null) {
                    Command command;
                    byte[] bytes;
                    // Checked sends value 3 with command 214, unchecked sends 0; nothing is sent
                    // without a client.
                    if (isChecked) {
                        command = new Command(214, 1, new byte[]{(byte) 3});
                        bytes = command.getSendData();
                    } else {
                        command = new Command(214, 1, new byte[]{(byte) 0});
                        bytes = command.getSendData();
                    }
                    client.send(1000, bytes, bytes.length);
                }
                break;
            case R.id.cb_record: {
                // Only checking updates the type-4 button here; unchecking leaves that button as
                // it is.
                if (isChecked) {
                    updateControlStatus(4, true);
                }
                localRecord(isChecked);
                break;
            }
            case R.id.cb_voice: {
                // A null permission lets the box control sound. With a permission string, only
                // Video_intercom allows it, and otherwise sound stays off whatever the box shows.
                if (myPermission == null) {
                    if (audioPlayer != null) {
                        audioPlayer.setEnable(isChecked);
                    }

                } else {
                    if (myPermission.contains("Video_intercom")) {
                        if (audioPlayer != null) {
                            audioPlayer.setEnable(isChecked);
                        }
                    } else {
                        if (audioPlayer != null) {
                            audioPlayer.setEnable(false);
                        }

                    }
                }
                break;
            }
        }
    }



    @Override
    public void onFirstPlay(int index, int videoWidth, int videoHeight) {
        // Runs on the first decoded frame. It re-enables the day buttons, sends the device
        // queries, stores the video size for getVideoHeight, lays out, attaches paging when the
        // buttons sit in one row, starts rotation tracking, focuses a first control on TV and
        // starts the flow refresh.
        super.onFirstPlay(index, videoWidth, videoHeight);
        btnLeft.setClickable(true);
        btnRight.setClickable(true);
        getDeviceInfo();
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        if (Utils.isRunningTv(this))
            checkLandscapeOrPortrat();
        else
            setPortrat(true,false);         //竖屏

        ivOrder.setVisibility(View.VISIBLE);
        setRecyclerViewLayoutManager(true);
        if (controlAdapter != null && controlAdapter.isALine()) {
            // Snaps the one-line row to pages of one row by three columns over all buttons.
            GridPagerSnapHelper snapHelper = new GridPagerSnapHelper(1, 3, buttonVos.size());
            snapHelper.attachToRecyclerView(rvControl);
        }
        orientationListener.enable(); //开启屏幕旋转监听
        if (Utils.isRunningTv(this)) {
            if ("7".equals(myDevice) || "6".equals(myDevice) || "4".equals(myDevice)) {
                cbVoice.setFocusable(true);
                cbVoice.setFocusableInTouchMode(true);
                cbVoice.requestFocus();
            } else {
                cbRecord.setFocusable(true);
                cbRecord.setFocusableInTouchMode(true);
                cbRecord.requestFocus();
            }
        }
        // Any pending refresh is removed first, so only one refresh loop ever runs.
        handler.removeMessages(TAG_UPDATE_FLOW);
        handler.sendEmptyMessage(TAG_UPDATE_FLOW);
    }
    @Override
    public void doOtherHandler(int what) {
        switch (what) {
            case TAG_UPDATE_FLOW:
                if (client != null) {
                    tvFlow.setText(FormatUtils.formatFileSize(client.getFlow() / 2) + "/s");  //每两秒刷新一次，除以2换算成每秒
                } else {
                    tvFlow.setText("0KB/s");
                }
                // Re-posts itself every 2000 ms; closeClient's removeMessages ends the loop.
                handler.sendEmptyMessageDelayed(TAG_UPDATE_FLOW, 2000);
                break;
            case TAG_DELAY_HIDE_CONTROL:
                ltControl.setVisibility(View.GONE);
                break;
            case TAG_ITEM_CLICKED:
                isItemClicked = false;
                break;
        }
    }

    @Override
    public void doOnP2PTimeOut() {
        // On timeout during playback, play is stopped and the play button made clickable again.
        if (isRecHistory) {
            cbPlay.setChecked(false);
            btnPlay.setClickable(true);
        }
    }

    /**
     * Portrait hides the landscape-only controls and shows per-device extras: resolution for "6",
     * alarm for "4", picker for "7". For 1, 2, 3 and 5 a GONE rotate slot becomes INVISIBLE so it
     * still takes its space. Landscape shows sound, record and photo, plus the orientation toggle
     * on phones.
     */
    public void showControl(boolean isLandscape, String device, boolean isMine, String friendToken) {
        // A null or empty token becomes "" so the contains checks below never meet null.
        if (TextUtils.isEmpty(friendToken)) {
            friendToken = "";
        }
        if (!isLandscape) {
            ltRecord.setVisibility(View.GONE);
            ltPhoto.setVisibility(View.GONE);
            ltMic.setVisibility(View.GONE);
            ltAlarm.setVisibility(View.GONE);
            tvResolution.setVisibility(View.GONE);
            tvDevice.setVisibility(View.GONE);
            ltUnlock.setVisibility(View.GONE);
            dcv.setVisibility(View.GONE);
            ltVoice.setVisibility(View.VISIBLE);
            ltControl.setVisibility(View.VISIBLE);

            switch (device) {
                case "1":
                case "2":
                case "3":
                case "5":
                    if (ltRotate.getVisibility() == View.GONE) {
                        ltRotate.setVisibility(View.INVISIBLE);
                    }
                    break;
                case "6":
                    tvResolution.setVisibility(View.VISIBLE);
                    break;
                case "4":
                    ltAlarm.setVisibility(View.VISIBLE);
                    break;
                case "7":
                    tvDevice.setVisibility(View.VISIBLE);
                    break;
                case "8":
                case "9":
                    break;
            }
        } else {
            ltControl.setVisibility(View.VISIBLE);
            if (Utils.isRunningTv(this)) {
                ltOrientation.setVisibility(View.GONE);
            } else {
                ltOrientation.setVisibility(View.VISIBLE);
            }
            ltMic.setVisibility(View.GONE);
            ltAlarm.setVisibility(View.GONE);
            tvResolution.setVisibility(View.GONE);
            tvDevice.setVisibility(View.GONE);
            ltUnlock.setVisibility(View.GONE);
            dcv.setVisibility(View.GONE);
            ltVoice.setVisibility(View.VISIBLE);
            ltRecord.setVisibility(View.VISIBLE);
            ltPhoto.setVisibility(View.VISIBLE);

            // The mic shows in landscape only when talkEnable is 1 and the user is the owner or
            // holds Video_intercom.
            if (isMine && talkEnable == 1) {
                ltMic.setVisibility(View.VISIBLE);
            } else if (friendToken.contains("Video_intercom") && talkEnable == 1) {
                ltMic.setVisibility(View.VISIBLE);
            }

            // Unlock shows for 2, 8, 9 and 13 to the owner or a Video_intercom holder. Types 6, 7,
            // 4 and any unknown type return early, so only 1, 2, 3, 5, 8, 9 and 13 reach the
            // rotate step. Type 7 also shows the direction pad.
            switch (device) {
                case "2":
                case "8":
                case "9":
                case "13":
                    if (isMine || friendToken.contains("Video_intercom")) {
                        ltUnlock.setVisibility(View.VISIBLE);
                    }
                    break;
                case "1":
                case "3":
                case "5":
                    break;
                case "6":
                    tvResolution.setVisibility(View.VISIBLE);
                    return;
                case "7":
                    tvDevice.setVisibility(View.VISIBLE);
                    dcv.setVisibility(View.VISIBLE);
                    return;
                case "4":
                    ltAlarm.setVisibility(View.VISIBLE);
                    return;
                default:
                    return;
            }
            // In landscape an INVISIBLE rotate slot goes back to GONE, reversing what portrait
            // did.
            if (ltRotate.getVisibility() == View.INVISIBLE) {
                ltRotate.setVisibility(View.GONE);
            }
        }
    }
    private void setControlItem(boolean enabled) {
        // Disabled controls are drawn at alpha 155 of 255. The sound box is enabled only when the
        // permission is null or includes Video_intercom.
        int endAlpha = enabled ? 0xFF : 155;
        setViewState(btnAlarm, enabled, endAlpha);
        setViewState(btnUnlock, enabled, endAlpha);
        setViewState(btnPhoto, enabled, endAlpha);
        setViewState(cbOrientation, enabled, endAlpha);
        setViewState(btnIR, enabled, endAlpha);
        setViewState(btnMusic, enabled, endAlpha);
        setViewState(cbRotate, enabled, endAlpha);
        if (enabled) {
            if (myPermission == null || myPermission.contains("Video_intercom")) {
                setViewState(cbVoice, true, 0xFF);
            } else {
                setViewState(cbVoice, false, 155);
            }
        } else {
            setViewState(cbVoice, false, 155);
        }
        setViewState(cbRecord, enabled, endAlpha);
        setViewState(cbMic, enabled, endAlpha);
        tvResolution.setEnabled(enabled);
        tvResolution.setTextColor(Color.argb(endAlpha, 0xFF, 0xFF, 0xFF));
        setChildDevicesEnable(enabled, endAlpha);
    }
    private void setViewState(View view, boolean enabled, int endAlpha) {
        view.setEnabled(enabled);
        view.getBackground().setAlpha(endAlpha);
    }

    @Override
    public void onP2PSuccess() {
    }

    public void setPortrat(boolean isEnableAnimator,boolean isFirstPlay){
        // Types 4, 6 and 7 put the toolbar below the video and size the container to the video
        // height plus 40 dp. Other types size the video, animated over 100 ms from the current
        // height when asked, and pin the toolbar to the bottom of a container as tall as the
        // video. Info, title and control areas return, and fullscreen ends.
        int videoHeight = getVideoHeight(uid);
        handler.removeMessages(TAG_DELAY_HIDE_CONTROL);
        ltControl.setVisibility(View.VISIBLE);
        if ("4".equals(myDevice) || "6".equals(myDevice) || "7".equals(myDevice)) {
            RelativeLayout.LayoutParams videoLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, videoHeight);
            RelativeLayout.LayoutParams controlLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            svLive.setLayoutParams(videoLayoutParams);
            controlLayoutParams.addRule(RelativeLayout.BELOW, svLive.getId());
            ivLive.setLayoutParams(videoLayoutParams);
            if (isFirstPlay){
                ivLive.reset(true);
            }
            ivThumbnail.setLayoutParams(videoLayoutParams);
            controlLayoutParams.addRule(RelativeLayout.BELOW, ivLive.getId());
            rtVideo.removeView(ltControl);
            rtVideo.addView(ltControl, controlLayoutParams);
            LinearLayout.LayoutParams offParams = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (videoHeight + Utils.dip2px(this, 40)));
            rtVideo.setLayoutParams(offParams);
        } else {
            if (isEnableAnimator){
                //创建动画过渡
                ValueAnimator valueAnimator = ValueAnimator.ofInt(svLive.getHeight(),videoHeight);
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        final int changeH = (Integer) animation.getAnimatedValue();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setPortratLayout(changeH,isFirstPlay);
                            }
                        });
                    }
                });
                valueAnimator.setDuration(100);
                valueAnimator.start();
            }else {
                setPortratLayout(videoHeight,isFirstPlay);
            }


        }
        ltInfo.setVisibility(View.VISIBLE);
        rtControl.setVisibility(View.VISIBLE);
        ltTitle.setVisibility(View.VISIBLE);
        showControl(false, myDevice, isMyDevice, myPermission);
        quitFullScreen();
        adjustLiveView();

    }
    private void adjustLiveView() {
        // Until live data is confirmed the image view stays visible; afterwards it shows only for
        // JPEG data.
        if (liveDataConfirmed) {
            if (isJpegVideoData) {
                ivLive.setVisibility(View.VISIBLE);  //如果是jpeg
            } else {
                ivLive.setVisibility(View.INVISIBLE);  //如果不是jpeg
            }
        } else {
            ivLive.setVisibility(View.VISIBLE);
        }
    }

    private void setPortratLayout(int absVideoHeight,boolean isFirstPlay) {
        RelativeLayout.LayoutParams videoLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, absVideoHeight);
        svLive.setLayoutParams(videoLayoutParams);
        ivLive.setLayoutParams(videoLayoutParams);
        ivThumbnail.setLayoutParams(videoLayoutParams);
        if (isFirstPlay){
            ivLive.reset(true);
        }

        RelativeLayout.LayoutParams controlLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rtVideo.removeView(ltControl);
        // −1 is RelativeLayout.TRUE, so the toolbar is pinned to the container's bottom.
        controlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
        rtVideo.addView(ltControl, controlLayoutParams);
        LinearLayout.LayoutParams offParams = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, absVideoHeight);
        rtVideo.setLayoutParams(offParams);
    }
    private int getVideoHeight(String uid) {
        // Scales the screen width by a height-to-width ratio: first one stored per uid under uid_W
        // and uid_H, then the first frame's size, then 9/16 for types 7, 4 and 6, else 4/5. Only
        // the last three are capped at 1000 px. Example: width 1080 with 1920×1080 video gives
        // 607.
        int width = Utils.getScreenWidth(this);
        int absVideoHeight;
        if (sharedPreferences != null) {
            int W = sharedPreferences.getInt(uid + "_W", 0);
            int H = sharedPreferences.getInt(uid + "_H", 0);
            if (H != 0 && W != 0) {
                absVideoHeight = (int) (width * 1.0f * H / W);
                return absVideoHeight;
            }
        }

        if (videoHeight > 0 && videoWidth > 0) {
            absVideoHeight = (int) (width * 1.0f * videoHeight / videoWidth);
        } else if ("7".equals(myDevice) || "4".equals(myDevice) || "6".equals(myDevice)) {
            absVideoHeight = (int) (width * 1.0f * 9 / 16);
        } else {
            absVideoHeight = (int) (width * 1.0f * 4 / 5);
        }
        if (absVideoHeight > 1000) {
            absVideoHeight = 1000;
        }
        return absVideoHeight;
    }

    /*
    横屏时候的全屏显示
     */
    private void setFullScreen() {
        // Sets the fullscreen flag and locks landscape to the side mOrientation gives, with 90
        // meaning reverse. If the change was not chosen by the user, the lock is released to
        // UNSPECIFIED so the system keeps control.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);//设置全屏
        //获取屏幕方向
        if (mOrientation == 90) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);//反向横屏
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);//正向横屏
        }
        if (!isFullScreen) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /*
    竖屏时退出全屏
     */
    private void quitFullScreen() {
        // Clears both the fullscreen and the no-limits window flags.
        final WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(attrs);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    /**
     * Same landscape toolbar toggle as getLightVolumeTouchListener, handed out for taps on the
     * video image.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (cbOrientation.isChecked()) {
                if (ltControl.getVisibility() != View.VISIBLE) {
                    ltControl.setVisibility(View.VISIBLE);
                    handler.removeMessages(TAG_DELAY_HIDE_CONTROL);
                    handler.sendEmptyMessageDelayed(TAG_DELAY_HIDE_CONTROL, delayHideControlMs);
                } else {
                    handler.removeMessages(TAG_DELAY_HIDE_CONTROL);
                    ltControl.setVisibility(View.GONE);
                }
            }
        }
    };
    @Override
    public void doBeforeGetLiveToken() {
        // On TV the layout follows the configuration; on phones portrait is laid out before the
        // token arrives.
        if (Utils.isRunningTv(this))
            checkLandscapeOrPortrat();
        else{
            setPortrat(false,false);
        }

    }
    /**
     * Push-to-talk for half-duplex devices. A press mutes playback sound after saving its state in
     * isEnable, starts talking, shows the speaking indicator and blocks scrolling. Release or
     * cancel undoes each of these. Any local recording is stopped on every touch event.
     */
    class SpeakOnTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent event) {

            if (recording) {
                handlerStopRecord();
            }
            int event_action = event.getAction();
            switch (event_action) {
                case MotionEvent.ACTION_DOWN:
                    // A press during the lockout is consumed without starting talk.
                    if (isItemClicked == true) {
                        return true;
                    }
                    isItemClicked = true;
                    if (audioPlayer != null) {
                        // Saves whether sound was on, so release can restore it and avoid hearing
                        // one's own voice while talking.
                        isEnable = audioPlayer.isEnable();
                        audioPlayer.setEnable(false);
                    }
                    handler.sendEmptyMessageDelayed(TAG_ITEM_CLICKED, ON_CKICK_DELAYED);
                    isScrollEnabled = false;

                    if (view instanceof CheckBox) {
                        ((CheckBox) view).setChecked(true);
                    } else if (view instanceof Button) {
                        view.setPressed(true);
                    }

                    audioSpeak(true);
                    ltSpeakingStatus.setVisibility(View.VISIBLE);

                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    if (view instanceof CheckBox) {
                        ((CheckBox) view).setChecked(false);
                    } else if (view instanceof Button) {
                        view.setPressed(false);
                    }
                    if (audioPlayer != null) {
                        audioPlayer.setEnable(isEnable);
                    }
                    audioSpeak(false);
                    ltSpeakingStatus.setVisibility(View.GONE);
                    isScrollEnabled = true;

                    break;
            }
            return true;
        }
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        if (helper != null) {
            helper.startDrag(viewHolder);
        }
    }
}

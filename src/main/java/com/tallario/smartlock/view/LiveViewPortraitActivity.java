/*
 * Drives the portrait live-video screen. It sizes the video area from a stored, reported or
 * default aspect ratio. The screen height left below the video becomes a bottom sheet holding a
 * wrapping, reorderable grid of control buttons; when too little height is left, the video goes
 * full screen and a control bar slides in and out over it instead. Taps on the video, grid items,
 * checkboxes and popups converge on doVideoOnClick, onClickToSubclass and handlerControlButton,
 * which mutate the shared buttonVos list and call base-class actions such as record, photo, talk,
 * unlock and resolution change. Device replies about resolution come back through handleOtherCmd.
 * A delayed-message handler serves two purposes: it debounces the talk button and it
 * auto-collapses the sheet.
 */
package com.tallario.smartlock.view;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.AlignItems;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.tallario.smartlock.App;
import com.tallario.smartlock.R;
import com.tallario.smartlock.model.BaseDevice;
import com.tallario.smartlock.model.Command;
import com.tallario.smartlock.model.ControlButtonVo;
import com.tallario.smartlock.model.ResolutionVo;
import com.tallario.smartlock.model.SelectItemVo;
import com.tallario.smartlock.model.SoundCntrollerVo;
import com.tallario.smartlock.utils.AudioPlayer;
import com.tallario.smartlock.utils.ImageUtils;
import com.tallario.smartlock.utils.LiveViewUtils;
import com.tallario.smartlock.utils.LogUtils;
import com.tallario.smartlock.utils.OnStartDragListener;
import com.tallario.smartlock.utils.Utils;
import com.tallario.smartlock.view.adapter.ImageViewItemAdapter;
import com.tallario.smartlock.view.adapter.PortraitControlAdapter;
import com.tallario.smartlock.view.adapter.ResolutionAdapter;
import com.tallario.smartlock.view.adapter.SelectStateInterface;
import com.tallario.smartlock.view.adapter.SoundControllerAdapter;
import com.tallario.smartlock.widget.LightVolumeTouchListener;
import com.tallario.smartlock.widget.SoundDecibelView;
import com.tallario.smartlock.widget.smartpopupwindow.SmartPopupWindow;

import java.util.ArrayList;
import java.util.List;

import net.arvin.selector.utils.PSScreenUtil;

public class LiveViewPortraitActivity extends LiveViewBaseActivity implements OnStartDragListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Message code that doOtherHandler answers by clearing isItemClicked, which ends the
     * ON_CKICK_DELAYED debounce window opened by a talk press.
     */
    private static final int TAG_ITEM_CLICKED = 11;
    /**
     * Message code that collapses the bottom sheet. setScreen posts it with a delay of
     * ON_CKICK_DELAYED + 1200 = 2000 ms. Video taps, sheet slides, grid clicks, the order icon and
     * talk presses remove it, so the sheet does not close while the user is working with it.
     */
    private static final int TAG_ITEM_HIDE_CONTROL_MENU = 12;
    private RecyclerView rvControl;
    private RelativeLayout rlToobar;
    private RelativeLayout rtControl;
    private CheckBox cbRecord;
    private Button btnPhoto;
    private Button btnTone;
    private ImageView ivResolution;
    private CheckBox cbMic;
    private Button btnTransfer;
    private Button btnUnlock;
    /**
     * Models behind controlAdapter. LiveViewUtils.getDefaultControlButton replaces the list
     * wholesale after permissions, the live token and command 139; otherwise it is mutated in
     * place for checked state, icons and labels. After a replacement the adapter needs
     * setButtonVos again, or it keeps rendering the old list.
     */
    private List<ControlButtonVo> buttonVos = new ArrayList<>();
    /**
     * Assigned only on the non-full-screen path of setScreen. It stays null while the video has
     * been full screen since start, which is why the toggling code checks it first.
     */
    private BottomSheetBehavior behavior;
    private PortraitControlAdapter controlAdapter;
    /**
     * True while the sound-changer panel sits in rtControl in place of rvControl.
     * removeControlChildView clears it, and back presses and video taps close the panel before
     * doing anything else.
     */
    private boolean isShowSoundChange = false;
    /**
     * Same role as isShowSoundChange, for the resolution panel.
     */
    private boolean isShowResolution = false;
    private LinearLayout ltSoundChangerController;
    private LinearLayout ltResolutionController;
    private Button soundChangerCancelButton;
    private ConstraintLayout clControl;
    private ImageView ivOrder;
    private SoundControllerAdapter soundControllerAdapter;
    /**
     * Measured height of the root layout, read after the first layout pass. While it is 0,
     * setScreen falls back to the display's real height.
     */
    private int rootHeight = 0;
    /**
     * Set by setScreen when the leftover height is below the dimens_item_live_height threshold.
     * showControl(boolean) only animates the overlay bar in this mode.
     */
    private boolean videoFullScreen = false;
    private ImageView ivDrayLine;
    private CoordinatorLayout clLiveRoot;
    /**
     * False while a push-to-talk press is held. The flexbox layout manager then refuses to scroll
     * and the sound-changer grid button is ignored, so a finger dragging on the talk item cannot
     * scroll the grid or open a panel.
     */
    private boolean isScrollEnabled = true;
    private LinearLayout ltSpeakingStatus;
    private List<ResolutionVo> resolutionVos;
    private SoundDecibelView sdvSoundSize;
    private ImageViewItemAdapter imageViewItemAdapter;
    private CheckBox cbRotate;
    private List<SelectItemVo> listSelectItemVo;
    private SmartPopupWindow popupWindow;
    /**
     * Kept so setScreen can unregister the previous callback before adding a new one. setScreen
     * runs many times on the same behavior, and without the removal callbacks would pile up.
     */
    private BottomSheetBehavior.BottomSheetCallback sheetCallback;
    /**
     * Handed to the zoomable video view through getRxScaleImageViewClick, so a tap on the video
     * runs the same menu toggle as the light/volume touch listener.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            doVideoOnClick();
        }
    };
    /**
     * 800 ms debounce window for the talk button, and the base of the 2000 ms auto-collapse delay.
     */
    private final int ON_CKICK_DELAYED = 800;
    /**
     * Resolution that was active before the latest request. handleOtherCmd restores it to the icon
     * and tag when command 135 reports a status other than 1.
     */
    private byte lastResolutionByte = 0;
    /**
     * True during the debounce window after a talk press starts. It is cleared by the
     * TAG_ITEM_CLICKED message.
     */
    private boolean isItemClicked = false;
    /**
     * One shared push-to-talk listener. It is attached to cbMic and to the talk grid item only for
     * half-duplex devices.
     */
    private SpeakOnTouchListener speakOnTouchListener = new SpeakOnTouchListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.setImmersiveStatusBar(this);
        super.onCreate(savedInstanceState);
    }


    @Override
    public void initView() {
        super.initView();
        clLiveRoot = ((CoordinatorLayout) findViewById(R.id.cl_live_root));
        rvControl = ((RecyclerView) findViewById(R.id.rv_control));
        rlToobar = ((RelativeLayout) findViewById(R.id.rl_toobar));
        rtControl = ((RelativeLayout) findViewById(R.id.rt_control));
        cbRecord = ((CheckBox) findViewById(R.id.cb_record));
        btnPhoto = ((Button) findViewById(R.id.btn_photo));
        btnTone = ((Button) findViewById(R.id.btn_tone));
        ivResolution = ((ImageView) findViewById(R.id.iv_resolution));
        ivDrayLine = ((ImageView) findViewById(R.id.iv_dray_line));
        ivOrder = ((ImageView) findViewById(R.id.iv_order));
        cbMic = ((CheckBox) findViewById(R.id.cb_mic));
        cbRotate = ((CheckBox) findViewById(R.id.cb_rotate));
        btnTransfer = ((Button) findViewById(R.id.btn_transfer));
        btnUnlock = ((Button) findViewById(R.id.btn_unlock));
        clControl = ((ConstraintLayout) findViewById(R.id.cl_control));
        ltSpeakingStatus = ((LinearLayout) findViewById(R.id.lt_speaking_status));
        sdvSoundSize = ((SoundDecibelView) findViewById(R.id.sdv_sound_size));
        // Both panels are inflated without a parent and kept in fields. They appear on screen only
        // when displayControlChildView swaps one of them into rtControl in place of rvControl.
        ltSoundChangerController = ((LinearLayout) LayoutInflater.from(this).inflate(R.layout.item_sound_changer_controller, null));
        initSoundChangerController(ltSoundChangerController);
        ltResolutionController = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.item_resolution_controller, null);
        initResolutionController(ltResolutionController);
        ivLive.setMinimumScaleType(2);
        ivLive.setIsUprightImageVideo(true);
        // Pushes the toolbar below the status bar, because the window was made immersive in
        // onCreate.
        adjustmentTitleHeight();
        initRvControl();
        // The root's height is only known after layout, so it is read in a posted Runnable. Any
        // setScreen call before then uses the display height instead.
        clLiveRoot.post(new Runnable() {
            @Override
            public void run() {
                rootHeight = clLiveRoot.getHeight();
            }
        });
        // First layout with controls not yet clickable: the sheet opens expanded with rounded
        // corners, and the order icon stays hidden.
        setScreen(false, videoWidth, videoHeight);

    }

    /**
     * Routes the panel's HD button, UHD button and background area to this activity. In
     * onClickToSubclass, btn_hd requests resolution 1, btn_uhd requests 2, and a tap on
     * lt_resolution just closes the panel.
     */
    private void initResolutionController(LinearLayout ltResolutionController) {
        Button btnHd = ((Button) ltResolutionController.findViewById(R.id.btn_hd));
        Button btnUhd = ((Button) ltResolutionController.findViewById(R.id.btn_uhd));
        LinearLayout ltResolution = ((LinearLayout) ltResolutionController.findViewById(R.id.lt_resolution));
        btnHd.setOnClickListener(this);
        btnUhd.setOnClickListener(this);
        ltResolution.setOnClickListener(this);

    }

    @Override
    public void initEvent() {
        super.initEvent();
        btnPhoto.setOnClickListener(this);
        ivResolution.setOnClickListener(this);
        btnTransfer.setOnClickListener(this);
        btnUnlock.setOnClickListener(this);
        pbLoading.setOnClickListener(this);
        btnTone.setOnClickListener(this);
        ivOrder.setOnClickListener(this);
        ivDrayLine.setOnClickListener(this);
        // The zoom text and the touch listener are both offset by the status bar height plus
        // dimens_item_main_top, so their top edge starts below the toolbar.
        rxScaleImageViewManager.setTextMarginTop((int) (Utils.getStatusBarHeight(this) + getResources().getDimension(R.dimen.dimens_item_main_top)));
        touchListener.setmMarginTop((int) (Utils.getStatusBarHeight(this) + getResources().getDimension(R.dimen.dimens_item_main_top)));
        cbRecord.setOnCheckedChangeListener(this);
        cbRotate.setOnCheckedChangeListener(this);
        // Lets the base touch handling act on the overlay control bar. onDestroy detaches it
        // again.
        clControl.setOnTouchListener(onTouchListener);
    }

    @Override
    public void showPreviewImg(Bitmap preview) {
        super.showPreviewImg(preview);
        // Each new preview re-runs the layout with the current video size, in the not-clickable
        // state.
        setScreen(false, videoWidth, videoHeight);
    }

    @Override
    public View.OnClickListener getRxScaleImageViewClick() {
        return onClickListener;
    }

    @Override
    public LightVolumeTouchListener.OnViewTouchListener getLightVolumeTouchListener() {
        // Single taps go to the same toggle as a video click; double taps do nothing here.
        return new LightVolumeTouchListener.OnViewTouchListener() {
            @Override
            public void onClick() {
                doVideoOnClick();
            }

            @Override
            public void onDoubleClick() {
            }
        };
    }

    /**
     * Handles a tap on the video, trying these in order. First, an open sound panel is closed, but
     * only when its cancel button is hidden; with little room the tap is then the way out. Second,
     * an open resolution panel is closed. Third, a visible sheet flips between expanded and
     * collapsed. Last, in full screen the overlay bar is toggled, provided neither the loading
     * spinner nor the play button is showing. Any pending auto-collapse is cancelled first so it
     * cannot undo the user's choice.
     */
    private void doVideoOnClick() {
        //点击视频区域，切换控制菜单
        handler.removeMessages(TAG_ITEM_HIDE_CONTROL_MENU);
        if (isShowSoundChange && soundChangerCancelButton.getVisibility() == View.GONE) {
            removeControlChildView(ltSoundChangerController);
        } else if (isShowResolution) {
            removeControlChildView(ltResolutionController);
        } else {
            if (rtControl.getVisibility() == View.VISIBLE && behavior != null) {
                //展开与收起状态切换
                if (behavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                    behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                } else {
                    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }

            } else {
                if (pbLoading.getVisibility() != View.VISIBLE //加载动画没有显示
                        && btnPlay.getVisibility() != View.VISIBLE //播放按钮没有显示
                        ) {//切换 隐藏或是显示状态
                    showControl(clControl.getVisibility() != View.VISIBLE);
                }
            }
        }

    }

    /**
     * Builds the sound panel as a three-column grid. Picking an effect closes the panel, switches
     * the audio effect, and stamps the effect's icon and label onto the first button of type 6.
     * Type 1 puts back the default sound-changer icon and label instead of the effect's own.
     */
    private void initSoundChangerController(LinearLayout ltSoundChangerController) {
        final RecyclerView rvSoundController = ((RecyclerView) ltSoundChangerController.findViewById(R.id.rv_sound_controller));
        LinearLayout ltPlayback = ((LinearLayout) ltSoundChangerController.findViewById(R.id.lt_playback));
        ltPlayback.setOnClickListener(null);
        soundChangerCancelButton = (Button) ltSoundChangerController.findViewById(R.id.bt_sound_cancel);
        GridLayoutManager layoutManager = new GridLayoutManager(LiveViewPortraitActivity.this, 3);
        rvSoundController.setLayoutManager(layoutManager);
        soundControllerAdapter = new SoundControllerAdapter(new SoundControllerAdapter.OnItemClick() {
            @Override
            public void onItemClick(int position, SoundCntrollerVo soundCntrollerVo) {
                removeControlChildView(ltSoundChangerController);
                //改变声音
                for (int i = 0; i < buttonVos.size(); i++) {
                    if (buttonVos.get(i).getType() == 6) {
                        switch (soundCntrollerVo.getType()) {
                            case 1://关闭变声
                                buttonVos.get(i).setNormalRid(R.drawable.bg_button_soundchange);
                                buttonVos.get(i).setCheckedRid(R.drawable.bg_button_soundchange);
                                buttonVos.get(i).setStringRid(R.string.LiveViewLanguage55);
                                if (audioPlayer != null) {
                                    audioPlayer.closeVoiceChange();
                                }
                                break;
                            case 2://萝莉音
                                buttonVos.get(i).setNormalRid(soundCntrollerVo.getImageId());
                                buttonVos.get(i).setCheckedRid(soundCntrollerVo.getImageId());
                                buttonVos.get(i).setStringRid(soundCntrollerVo.getStringId());
                                if (audioPlayer != null) {
                                    audioPlayer.openVoiceChanger_Lolita();
                                }
                                break;
                            case 3://大叔音
                                buttonVos.get(i).setNormalRid(soundCntrollerVo.getImageId());
                                buttonVos.get(i).setCheckedRid(soundCntrollerVo.getImageId());
                                buttonVos.get(i).setStringRid(soundCntrollerVo.getStringId());
                                if (audioPlayer != null) {
                                    audioPlayer.openVoiceChanger_Uncle();
                                }
                                break;
                        }
                        // The list object is unchanged, but it is handed back and refreshed so the
                        // grid redraws the updated type 6 button.
                        controlAdapter.setButtonVos(buttonVos);
                        controlAdapter.notifyDataSetChanged();
                        // Only the first type 6 button is updated. The loop stops here.
                        break;
                    }
                }
            }
        });
        rvSoundController.setAdapter(soundControllerAdapter);
        soundChangerCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The explicit way to close the panel; setScreen hides this button when the
                // leftover height is small.
                removeControlChildView(ltSoundChangerController);
            }
        });
    }

    /**
     * Closes a panel. The flag is cleared for whichever panel is passed; anything other than the
     * sound panel counts as the resolution panel. The sheet background is re-rounded to match its
     * state: 45 when expanded, square when collapsed, untouched in other states. rvControl is then
     * put back with a 14 dp top margin.
     */
    private void removeControlChildView(LinearLayout ltChild) {
        if (ltSoundChangerController == ltChild) {
            isShowSoundChange = false;
        } else {
            isShowResolution = false;
        }
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = Utils.dip2px2(this, 14);

        if (behavior != null) {
            if (behavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                rtControl.setBackground(ImageUtils.createRectangleDrawable(45));
            } else if (behavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                rtControl.setBackground(ImageUtils.createRectangleDrawable(0));
            }
        }
        rtControl.removeAllViews();
        // The tag holds the visibility that checkViewVisibility last computed. If it was never
        // computed, the drag line keeps whatever visibility it has.
        if (ivDrayLine.getTag() != null) {
            ivDrayLine.setVisibility((Integer) ivDrayLine.getTag());
        }
        rtControl.addView(rvControl, layoutParams);
    }

    /**
     * Shows a panel at exactly the sheet's peek height, so it fills the collapsed sheet. Needs
     * behavior to be set, meaning setScreen has already taken the sheet path. The drag line is
     * hidden while a panel is shown.
     */
    private void displayControlChildView(LinearLayout ltChild) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, behavior.getPeekHeight());
        rtControl.removeAllViews();
        ivDrayLine.setVisibility(View.GONE);
        rtControl.addView(ltChild, layoutParams);
    }


    /***
     * 调整标题栏高度
     */

    private void adjustmentTitleHeight() {
        int status = Utils.getStatusBarHeight(this);
        ConstraintLayout.LayoutParams layoutParam = (ConstraintLayout.LayoutParams) rlToobar.getLayoutParams();
        layoutParam.setMargins(0, status, 0, 0);
        rlToobar.setLayoutParams(layoutParam);
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void closeAudioSpeak() {
        cbMic.setChecked(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (clControl != null) {
            // Drops the touch listener set in initEvent.
            clControl.setOnTouchListener(null);
        }
    }

    @Override
    public void doOnPause() {
        super.doOnPause();
        for (int i = 0; i < buttonVos.size(); i++) {
            buttonVos.get(i).setChecked(false);
        }
        controlCouldClick(false);
        if (!isFinishActivity) {
            showControl(false);
        }
        setControlEnable(false, false, false);
        if (renderer != null) {
            renderer.setAlwaysRefresh(false);
        }
        if (isShowSoundChange) {
            removeControlChildView(ltSoundChangerController);
        }
        if (isShowResolution) {
            removeControlChildView(ltResolutionController);
        }

    }

    /***
     * 设置控制区域按钮可点击状态
     */
    private void controlCouldClick(boolean isitemCouldClick) {
        controlAdapter.setIsitemCouldClick(isitemCouldClick);
        controlAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
        // cb_mic only arrives here in full-duplex mode; doCreateClient registers this listener for
        // cbMic only in that mode.
        switch (buttonView.getId()) {
            case R.id.cb_record://本地视频录制
                localRecord(checked);
                break;
            case R.id.cb_mic://语音
                audioSpeak(checked);
                break;
            case R.id.cb_rotate://旋转
                if (client != null) {
                    Command command = null;
                    if (checked) {
                        // The rotate command uses the same command id and length for both states.
                        // Only its one-byte payload differs between checked and unchecked.
                        command = new Command(214, 1, new byte[]{0x03});
                    } else {
                        command = new Command(214, 1, new byte[]{0x00});
                    }
                    byte[] data = command.getSendData();
                    client.send(1000, data, data.length);
                }
                break;
        }
    }


    @Override
    public void doOtherHandler(int what) {
        switch (what) {
            case TAG_ITEM_CLICKED:
                isItemClicked = false;
                break;
            case TAG_ITEM_HIDE_CONTROL_MENU:
                if (behavior != null) behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                break;
        }
    }

    @Override
    public void doCreateClient() {
        // Half-duplex devices use press-and-hold talk. The checked listener is removed there,
        // because SpeakOnTouchListener calls setChecked itself and then audioSpeak; with the
        // listener still attached, audioSpeak would run twice.
        if (BaseDevice.audioHalfDuplex(myDevice)) {
            cbMic.setOnCheckedChangeListener(null);
            cbMic.setOnTouchListener(speakOnTouchListener);
        } else {
            cbMic.setOnTouchListener(null);
            cbMic.setOnCheckedChangeListener(this);
        }
    }

    @Override
    public void onFirstPlay(int h, final int width, final int height) {
        super.onFirstPlay(h, width, height);
        // Sends command 138, but only for some device types.
        createHeartTimer();
        // Stores the real video size, so later setScreen calls from previews, permissions and the
        // live token lay out with it instead of falling back.
        this.videoWidth = width;
        this.videoHeight = height;
        // Clickable layout: in sheet mode this schedules the 2000 ms auto-collapse and shows the
        // order icon.
        setScreen(true, width, height);
        setControlEnable(false, true, false);
    }

    @Override
    public void doOnPermissionsBack() {
        super.doOnPermissionsBack();
        // The list is rebuilt with talk included, and only when the device reports talk as
        // enabled.
        if (talkEnable == 1) {
            buttonVos = LiveViewUtils.getDefaultControlButton(myDevice, myPermission, true, false, false);
            setScreen(false, videoWidth, videoHeight);
            showControl(myDevice, myPermission);
        }
    }

    @Override
    public void doNoVideoPermission() {
        super.doNoVideoPermission();
        // Without video, unlock stays usable. setControlEnable(false, false, true) dims the other
        // buttons but leaves unlock enabled at full alpha.
        controlAdapter.setUnlockCanClick(true);
        setControlEnable(false, false, true);
        showControl(true);
        displayPlayButtonOrLoading(0, "");
    }

    /**
     * Splits the screen between video and controls. videoShowHeight comes from getVideoHeight, and
     * the rest is controlViewHeight. Example: a root of 2340 px and a video height of 607 px leave
     * 1733 px. If that is at least the dimens_item_live_height threshold, the sheet path runs with
     * a 1733 px peek. Otherwise the video fills the screen and the overlay bar is used.
     */
    private void setScreen(boolean controlCouldClick, int videoWidth, int videoHeight) {
        int videoShowHeight = getVideoHeight(videoWidth, videoHeight, uid);//View高度（视屏+标题）
        // Holds the dimens_item_live_height size, which is the least room the sheet layout is
        // allowed.
        int statusBarHeight = getResources().getDimensionPixelSize(R.dimen.dimens_item_live_height);
        int heightPixels;

        if (rootHeight == 0) {
            DisplayMetrics outMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getRealMetrics(outMetrics);
            heightPixels = outMetrics.heightPixels;
        } else {
            heightPixels = rootHeight;
        }
        int controlViewHeight = heightPixels - videoShowHeight;//空出来的高度（底部控制区域）
        controlAdapter.setALine(false);
        if (controlViewHeight < statusBarHeight) {//显示区域高的话，全屏显示
            setViewHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            videoFullScreen = true;
            renderer.setVideoFullScreen(videoFullScreen);
            touchListener.setVideoFullScreen(videoFullScreen);
            // Float division, so a zero height cannot throw: a positive width over zero gives
            // Infinity, and zero over zero gives NaN. Both end in the else branch.
            float videoRatio = videoWidth * 1.0f / videoHeight;
            //屏幕比率
            float screenRatio = PSScreenUtil.getScreenWidth() * 1.0f / PSScreenUtil.getScreenHeight();
            if (videoRatio <= screenRatio) {
                ivLive.setGestureType(false);
            } else {
                ivLive.setGestureType(true);
            }
            // The sheet is hidden in full screen. The overlay bar is shown only if controls are
            // clickable.
            rtControl.setVisibility(View.GONE);
            showControl(controlCouldClick);

        } else {
            setViewHeight(videoShowHeight);
            videoFullScreen = false;
            renderer.setVideoFullScreen(videoFullScreen);
            touchListener.setVideoFullScreen(videoFullScreen);
            rtControl.setVisibility(View.VISIBLE);
            // A fresh layout manager is made each time, bound to isScrollEnabled for push-to-talk.
            FlexboxLayoutManager layoutManager = getLayoutManager();


            rvControl.setLayoutManager(layoutManager);
            // BottomSheetBehavior.from needs rtControl to be a direct child of the
            // CoordinatorLayout with a bottom-sheet behavior in its layout params.
            behavior = BottomSheetBehavior.from(rtControl);
            if (sheetCallback != null) {
                behavior.removeBottomSheetCallback(sheetCallback);
            }
            sheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    switch (newState) {
                        case BottomSheetBehavior.STATE_COLLAPSED:
                            ivDrayLine.setImageResource(R.mipmap.ic_drag_top);
                            break;
                        case BottomSheetBehavior.STATE_EXPANDED:
                            ivDrayLine.setImageResource(R.mipmap.ic_drag_line);
                            break;
                    }

                }

                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                    handler.removeMessages(TAG_ITEM_HIDE_CONTROL_MENU);
                    // The corner radius follows how far the sheet is open, from 0 fully collapsed
                    // to 45 fully expanded. Example: half open, 0.5 × 45 = 22.5.
                    float radius = 45 * slideOffset;
                    if (radius > 45) {
                        radius = 45;
                    }
                    rtControl.setBackground(ImageUtils.createRectangleDrawable(radius));
                }
            };
            behavior.addBottomSheetCallback(sheetCallback);
            // The peek height equals the leftover height, so the collapsed sheet fills exactly the
            // area below the video. The minimum height keeps the sheet from shrinking below that.
            behavior.setPeekHeight(controlViewHeight);
            rtControl.setMinimumHeight(controlViewHeight);
            if (controlCouldClick) {
                handler.sendEmptyMessageDelayed(TAG_ITEM_HIDE_CONTROL_MENU, ON_CKICK_DELAYED + 1200);
                ivOrder.setVisibility(View.VISIBLE);
            } else {
                ivOrder.setVisibility(View.GONE);
                rtControl.setBackground(ImageUtils.createRectangleDrawable(45));
                // Not-clickable state: the sheet is forced open with rounded corners and the
                // reorder icon is hidden.
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                ivDrayLine.setImageResource(R.mipmap.ic_drag_line);
            }
            checkViewVisibility();

        }
        // With less room than the threshold plus the toolbar's top dimension, the cancel button is
        // hidden, and doVideoOnClick closes the sound panel on a video tap instead.
        if (controlViewHeight < statusBarHeight + getResources().getDimensionPixelSize(R.dimen.dimens_item_main_top)) {
            soundChangerCancelButton.setVisibility(View.GONE);
        } else {
            soundChangerCancelButton.setVisibility(View.VISIBLE);
        }
        // The adapter is re-attached so the newly installed layout manager lays out the current
        // buttons.
        controlAdapter.setButtonVos(buttonVos);
        rvControl.setAdapter(controlAdapter);
        controlAdapter.notifyDataSetChanged();
    }

    /**
     * 控制列表底部到达屏幕底部时显示拖动条，否则隐藏
     */
    public void checkViewVisibility() {
        Rect scrollBounds = new Rect();
        rvControl.getLocalVisibleRect(scrollBounds);
        int location[] = new int[2];
        rvControl.getLocationOnScreen(location);
        if (Utils.getScreenHeight(App.getInstance()) <= (location[1] + scrollBounds.bottom)) {
            ivDrayLine.setVisibility(View.VISIBLE);
        } else {
            ivDrayLine.setVisibility(View.GONE);
        }
        ivDrayLine.setTag(ivDrayLine.getVisibility());
    }

    /**
     * The video container, image view and surface all get the same height. The image translation
     * is reset so a pan from the old size is not carried over.
     */
    private void setViewHeight(int height) {
        CoordinatorLayout.LayoutParams layoutParams = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        RelativeLayout.LayoutParams layoutParamsOL = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        rtVideo.setLayoutParams(layoutParams);

        ivLive.setLayoutParams(layoutParamsOL);
        svLive.setLayoutParams(layoutParamsOL);
        ivLive.resetTranslate();
    }

    /***
     * 获取视屏框的高度
     */
    private int getVideoHeight(int videoWidth, int videoHeight, String uid) {
        int rootWidth = Utils.getScreenWidth(this);
        int resultHeight = 0;
        int width = 0;
        if (sharedPreferences != null) {
            //获取本地是否有存储过高宽，没有的话高宽等于0
            width = sharedPreferences.getInt(uid + "_W", 0);
            int height = sharedPreferences.getInt(uid + "_H", 0);
            if (height != 0 && width != 0) {//防止除数为0崩溃
                resultHeight = (int) (((height * 1.0f) / width) * rootWidth);
                return resultHeight;
            }
        }

        if (videoWidth > 0 && videoHeight > 0) {//按视频的高宽换算显示框的高度
            resultHeight = (int) (((videoHeight * 1.0f) / videoWidth) * rootWidth);
        } else {
            float tempRatio = 1.25f;//默认高宽比例
            if ("7".equals(myDevice) || "4".equals(myDevice) || "6".equals(myDevice)) {
                tempRatio = 1.7777778f;
            } else if ("8".equals(myDevice) || "9".equals(myDevice)) {
                tempRatio = 1.3333334f;
            }
            resultHeight = (int) (((tempRatio) * rootWidth));
        }
        return resultHeight;
    }

    public FlexboxLayoutManager getLayoutManager() {
        // Buttons flow in wrapping rows, centred and evenly spaced. Scrolling in either direction
        // is allowed only while isScrollEnabled is true.
        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(this) {
            @Override
            public boolean canScrollHorizontally() {
                return isScrollEnabled && super.canScrollHorizontally();
            }

            @Override
            public boolean canScrollVertically() {
                return isScrollEnabled && super.canScrollVertically();
            }
        };
        layoutManager.setFlexDirection(FlexDirection.ROW);
        layoutManager.setFlexWrap(FlexWrap.WRAP);
        layoutManager.setAlignItems(AlignItems.CENTER);
        layoutManager.setJustifyContent(JustifyContent.SPACE_EVENLY);
        return layoutManager;
    }


    @Override
    public void onVideoStatusNormal() {//视频初始状态
        // Grid items are not clickable until the stream is playing; onVideoStatusLiving re-enables
        // them.
        controlCouldClick(false);
    }

    @Override
    public void onVideoStatusLoading() {//正在加载中
        controlCouldClick(false);
    }

    @Override
    public void onVideoStatusLiving() {//正在播放中
        controlCouldClick(true);
    }

    @Override
    public void onDeviceDisconnect() {
        super.onDeviceDisconnect();
        // A disconnect runs the same teardown as a P2P failure.
        closeClient();
    }

    /**
     * Only acts in full-screen mode; there is no client, the bar is always hidden. The early
     * returns keep a bar that is already in the target state from replaying its animation. Showing
     * slides the bar up from one bar-height below over 500 ms, and hiding runs the reverse.
     */
    public void showControl(boolean clickEnable) {
        if (client == null) clickEnable = false;

        if (videoFullScreen) {
            if (clickEnable) {//显示
                if (clControl.getVisibility() == View.VISIBLE) {
                    return;
                }
                TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
                translateAnimation.setDuration(500);
                clControl.startAnimation(translateAnimation);
                clControl.setVisibility(View.VISIBLE);
            } else {//隐藏
                if (clControl.getVisibility() == View.GONE) {
                    return;
                }
                TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
                translateAnimation.setDuration(500);
                clControl.startAnimation(translateAnimation);
                clControl.setVisibility(View.GONE);
            }
        }
    }

    /**
     * After the live token arrives, this sets the optional buttons from device and permission.
     * Outside full screen it presizes the video using only the stored or default ratio, since 0×0
     * skips the real size. It then builds the default grid without talk or resolution and lays out
     * the screen.
     */
    @Override
    public void doAfterGetLiveToken() {
        showControl(myDevice, myPermission);
        if (!videoFullScreen) {
            setViewHeight(getVideoHeight(0, 0, uid));
        }
        buttonVos = LiveViewUtils.getDefaultControlButton(myDevice, myPermission, false, false, false);
        controlAdapter.setALine(false);

        setScreen(false, videoWidth, videoHeight);
        controlAdapter.setButtonVos(buttonVos);
        rvControl.setAdapter(controlAdapter);
        controlAdapter.notifyDataSetChanged();
    }

    private void initRvControl() {
        // Called for each bound item to choose its listener. On half-duplex devices the talk item
        // (type 3) gets the push-to-talk touch listener. Every other item sends its clicks to this
        // activity.
        controlAdapter = new PortraitControlAdapter(buttonVos, this, this, (controlButtonVo, itemView) -> {
            //半双工时对讲按钮按住说话，其余按钮点击响应
            if (BaseDevice.audioHalfDuplex(myDevice) && controlButtonVo.getType() == 3) {
                itemView.setOnClickListener(null);
                itemView.setOnTouchListener(speakOnTouchListener);
            } else {
                itemView.setOnTouchListener(null);
                itemView.setOnClickListener(this);
            }
        });
        rvControl.setAdapter(controlAdapter);
    }

    @Override
    public void doAfterCreateAudioPlayer() {
        // Playback is enabled for the user's own device. For other devices it is enabled only when
        // the permission string contains "Video_intercom"; a null permission disables it.
        if (!isMyDevice) {
            if (myPermission == null) {
                audioPlayer.setEnable(false);
            } else {
                if (myPermission.contains("Video_intercom")) {
                    audioPlayer.setEnable(true);
                } else {
                    audioPlayer.setEnable(false);
                }
            }
        } else {
            audioPlayer.setEnable(true);
        }

        // The volume callback is registered only for half-duplex devices. It updates sdvSoundSize
        // through runOnUiThread, so the view is changed on the main thread whichever thread calls
        // back.
        if (BaseDevice.audioHalfDuplex(myDevice)) {
            //设置音量回调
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

    @Override
    public void onP2PFailed() {
        // Treats a P2P failure like a disconnect and resets the UI.
        closeClient();
    }

    /**
     * Tears down the UI state after the base closes the client. Grid clicks are disabled, the
     * popup is dismissed, the tone reverts to original and the overlay bar is hidden.
     * setControlEnable(true, ...) touches only the record checkbox. Every type 6 button gets back
     * its default icon and label.
     */
    @Override
    public void closeClient() {
        super.closeClient();
        controlCouldClick(false);
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
        closeSoundChange();
        showControl(false);
        setControlEnable(true, false, false);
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

    private void closeSoundChange() {
        //关闭变声
        if (audioPlayer != null) {
            audioPlayer.closeVoiceChange();
        }

        if (imageViewItemAdapter != null) {
            // -1 clears the highlighted entry in the tone popup.
            imageViewItemAdapter.setSelect((byte) -1);
        }
        btnTone.setBackgroundResource(R.mipmap.ic_mini_tone_line);
    }

    @Override
    public void closeRecordVideo() {
        // The grid button and the record checkbox are synced. If the checkbox changes,
        // onCheckedChanged calls localRecord(false).
        updateControlStatus(4, false);
        cbRecord.setChecked(false);
    }

    @Override
    public void doBeforeStartOrStopSpeak(boolean speak) {
        // Only in full duplex does the talk grid button mirror the speaking state; half duplex
        // shows it through the press state instead.
        if (!BaseDevice.audioHalfDuplex(myDevice)) {
            updateControlStatus(3, speak);
        }
    }

    private void createHeartTimer() {
        if (client != null && ("6".equals(myDevice) || "8".equals(myDevice) || "9".equals(myDevice))) {
            // Sends command 138 with length 0, even though a one-byte buffer is passed. It goes
            // only to device types "6", "8" and "9".
            client.send(138, new byte[1], 0);
        }
    }

    @Override
    public void onClickToSubclass(View view) {
        switch (view.getId()) {
            case R.id.btn_hd:
                removeControlChildView(ltResolutionController);
                // Any running recording is stopped before the resolution change is requested.
                if (recording) {
                    handlerStopRecord();
                }
                handlerOnResolutionSelected(new ResolutionVo((byte) 1));
                break;
            case R.id.btn_uhd:
                removeControlChildView(ltResolutionController);
                if (recording) {
                    handlerStopRecord();
                }
                handlerOnResolutionSelected(new ResolutionVo((byte) 2));
                break;
            case R.id.btn_photo:
                handlerPhotograph();
                break;
            case R.id.btn_transfer:
                getFriendsByUid();
                break;
            case R.id.btn_unlock:
                unLock(true);
                break;
            case R.id.btn_tone:
                // The tone list is built once. Values 0, 1 and 2 are original voice, Lolita voice
                // and uncle voice, matching the cases below.
                if (listSelectItemVo == null) {
                    listSelectItemVo = new ArrayList<>();
                    listSelectItemVo.add(new SelectItemVo((byte) 0, R.drawable.cb_mini_original, R.mipmap.ic_mini_original));
                    listSelectItemVo.add(new SelectItemVo((byte) 1, R.drawable.cb_mini_lolita, R.mipmap.ic_mini_lolita));
                    listSelectItemVo.add(new SelectItemVo((byte) 2, R.drawable.cb_mini_uncle, R.mipmap.ic_mini_uncle));
                }
                // The adapter is created once. On first creation it preselects 0 (original) when
                // nothing is selected.
                if (imageViewItemAdapter == null) {
                    imageViewItemAdapter = new ImageViewItemAdapter(listSelectItemVo, new ImageViewItemAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(int pos, SelectItemVo data) {
                            imageViewItemAdapter.setSelect(data.getValue());
                            switch (data.getValue()) {
                                case 0://关闭变声
                                    if (audioPlayer != null) {
                                        audioPlayer.closeVoiceChange();
                                        btnTone.setBackgroundResource(R.mipmap.ic_mini_tone_line);
                                    }
                                    break;
                                case 1://萝莉音
                                    if (audioPlayer != null) {
                                        audioPlayer.openVoiceChanger_Lolita();
                                        btnTone.setBackgroundResource(R.mipmap.ic_mini_lolita);
                                    }
                                    break;
                                case 2://大叔音
                                    if (audioPlayer != null) {
                                        audioPlayer.openVoiceChanger_Uncle();
                                        btnTone.setBackgroundResource(R.mipmap.ic_mini_uncle);
                                    }
                                    break;
                            }
                            // Dismissing the popup triggers the onDismiss set in
                            // showTonePopWindows, which resets the tone icon if no effect is
                            // active.
                            popupWindow.dismiss();
                        }
                    });
                    if (imageViewItemAdapter.getChooseByte() == -1) {
                        imageViewItemAdapter.setSelect((byte) 0);
                    }
                }
                showTonePopWindows(imageViewItemAdapter, btnTone);
                break;
            case R.id.lt_resolution:
                if (isShowResolution) {
                    removeControlChildView(ltResolutionController);
                }
                break;
            case R.id.btn_control:
                // Grid item clicks arrive here, and handlerControlButton reads the item position
                // from the view tag.
                handlerControlButton(view);
                break;

            case R.id.iv_dray_line:
                if (rtControl.getVisibility() == View.VISIBLE && behavior != null) {
                    //展开与收起状态切换
                    if (behavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                        behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    } else {
                        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }

                }
                break;
            case R.id.iv_order:
                // Toggles reorder mode. Attaching an ItemTouchHelper enables drag, and detaching
                // it and setting helper to null ends it. onStartDrag checks helper, so drags start
                // only in this mode. The sheet is expanded so every button can be reached while
                // reordering.
                handler.removeMessages(TAG_ITEM_HIDE_CONTROL_MENU);
                if (helper != null) {
                    ivOrder.setImageResource(R.mipmap.ic_live_order);
                    controlAdapter.setEditable(false);
                    helper.attachToRecyclerView(null);
                    helper = null;
                } else {
                    ivOrder.setImageResource(R.mipmap.ic_live_order_ok);
                    controlAdapter.setEditable(true);
                    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    helper = new ItemTouchHelper(callback);
                    helper.attachToRecyclerView(rvControl);
                }
                break;
            case R.id.iv_resolution:
                // The list is built once with 2 before 1. A new adapter is created on each tap,
                // and showPopWindows marks the current choice from ivResolution's tag.
                if (resolutionVos == null) {
                    resolutionVos = new ArrayList<>();
                    resolutionVos.add(new ResolutionVo((byte) 2));
                    resolutionVos.add(new ResolutionVo((byte) 1));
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
                showPopWindows(resolutionAdapter, ivResolution, ivResolution);
                break;
        }
    }

    /**
     * Shows a list popup under the trigger view, raised by 10 dp. Any earlier popup is dismissed
     * first because the field holds only one. The tag on resolutionView is unboxed as a byte,
     * which matches how handlerOnResolutionSelected and command 139 store it.
     */
    private void showPopWindows(RecyclerView.Adapter adapter, View triggerView, View resolutionView) {
        if (popupWindow != null) {
            popupWindow.dismiss();

        }
        View root = LayoutInflater.from(this).inflate(R.layout.popup_window_live_view_activity_resolution, null);
        RecyclerView popList = ((RecyclerView) root.findViewById(R.id.pop_list));
        popList.setLayoutManager(new LinearLayoutManager(this));
        popList.setAdapter(adapter);
        if (resolutionView != null && resolutionView.getTag() != null && adapter instanceof SelectStateInterface) {
            ((SelectStateInterface) adapter).setSelect((byte) resolutionView.getTag());//将当前选择的分辨率标记出来
        }
        popupWindow = SmartPopupWindow.Builder.build(this, root)
                .createPopupWindow();
        popupWindow.showAtAnchorView(triggerView, 1, 0, 0, -Utils.dip2px2(this, 10));
    }

    /**
     * Remembers the old resolution for rollback, records the new one in ivResolution's tag, and
     * sends the request. Example: UHD (2) is showing and the user picks HD (1). lastResolutionByte
     * becomes 2 and the tag becomes 1. If command 135 then reports failure, icon and tag go back
     * to 2.
     */
    private void handlerOnResolutionSelected(ResolutionVo resolutionVo) {
        if (resolutionVo == null) return;
        if (ivResolution.getTag() != null) {
            lastResolutionByte = (byte) ivResolution.getTag();
        }
        //记录当前选择的分辨率
        ivResolution.setTag(resolutionVo.getResolution());
        if (popupWindow != null) {
            popupWindow.dismiss();
        }

        sendSetResolutionCmd(resolutionVo);

    }

    private void sendSetResolutionCmd(ResolutionVo resolutionVo) {
        // The icon and grid are updated before the device confirms; handleOtherCmd rolls back on
        // failure.
        setResolutionViewStatus(resolutionVo.getResolution());
        if (client != null) {
            client.requestSetResolution(resolutionVo);
        }
    }

    /**
     * Handles a grid item tap; the view tag is the item's position in buttonVos. For the talk item
     * (type 3), starting opens an 800 ms window and stopping inside that window is ignored. The
     * resolution item (type 8) is not toggled because setResolutionViewStatus ties its checked
     * state to UHD. Record, talk and rotate are mirrored into their checkboxes so the checked
     * listeners perform the action. Unlock goes through btnUnlock.performClick.
     */
    private void handlerControlButton(View view) {
        Object tag = view.getTag();
        handler.removeMessages(TAG_ITEM_HIDE_CONTROL_MENU);
        if (tag instanceof Integer) {
            int pos = ((int) tag);
            ControlButtonVo vo = buttonVos.get(pos);
            if (vo.getType() == 3) {//对讲按钮防止快速重复点击
                if (!vo.isChecked()) {
                    isItemClicked = true;
                    handler.sendEmptyMessageDelayed(TAG_ITEM_CLICKED, ON_CKICK_DELAYED);
                } else {
                    if (isItemClicked) return;
                }
            }
            if (vo.getType() != 8) {
                vo.setChecked(!vo.isChecked());
            }
            controlAdapter.notifyDataSetChanged();
            switch (vo.getType()) {
                case 4://本地录制
                    cbRecord.setChecked(vo.isChecked());
                    break;
                case 1://转发
                    getFriendsByUid();
                    break;
                case 2://开锁
                    btnUnlock.performClick();
                    break;
                case 5://拍照
                    handlerPhotograph();
                    break;
                case 3://点击对讲按钮
                    cbMic.setChecked(vo.isChecked());
                    break;
                case 6://点击变声按钮
                    // The sound panel does not open while a push-to-talk press is held.
                    if (isScrollEnabled) {
                        isShowSoundChange = true;
                        soundControllerAdapter.notifyDataSetChanged();
                        displayControlChildView(ltSoundChangerController);
                    }
                    break;
                case 7://旋转
                    cbRotate.setChecked(vo.isChecked());
                    break;
                case 8://分辨率
                    isShowResolution = true;
                    displayControlChildView(ltResolutionController);
                    break;
            }
        }
    }

    /**
     * Shows the tone popup. While it is open and no effect is active, the tone button shows the
     * highlighted icon. onDismiss sets it back to the line icon if an effect is still not active.
     */
    private void showTonePopWindows(ImageViewItemAdapter adapter, View triggerView) {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
        View root = LayoutInflater.from(this).inflate(R.layout.popup_window_live_view_activity_resolution, null);
        RecyclerView popList = ((RecyclerView) root.findViewById(R.id.pop_list));
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        popList.setLayoutManager(linearLayoutManager);
        popList.setAdapter(adapter);
        popupWindow = SmartPopupWindow.Builder.build(this, root)
                .createPopupWindow();

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (audioPlayer != null && !audioPlayer.hasOpenVoiceChange()) {
                    btnTone.setBackgroundResource(R.mipmap.ic_mini_tone_line);
                }
            }
        });
        popupWindow.showAtAnchorView(triggerView, 1, 0, 0, -Utils.dip2px2(this, 10));
        if (audioPlayer != null && !audioPlayer.hasOpenVoiceChange()) {
            btnTone.setBackgroundResource(R.mipmap.ic_mini_tone);
        }
    }

    /**
     * Hides the optional overlay buttons so that showControl(String, String) can re-show only
     * those the device and permission allow.
     */
    private void initControl() {
        btnTransfer.setVisibility(View.GONE);
        btnTone.setVisibility(View.GONE);
        cbMic.setVisibility(View.GONE);
        btnUnlock.setVisibility(View.GONE);
        cbRotate.setVisibility(View.GONE);
    }

    public void setControlEnable(boolean onlyRecord, boolean enable, boolean unlock) {
        // Alpha 255 draws a button fully opaque and 155 dims it.
        int mask = enable ? 255 : 155;
        // onlyRecord disables just the record checkbox and leaves the other buttons alone.
        if (onlyRecord) {
            cbRecord.setEnabled(false);
            cbRecord.getBackground().setAlpha(mask);
        } else {
            cbRecord.setEnabled(enable);
            cbRecord.getBackground().setAlpha(mask);
            btnPhoto.setEnabled(enable);
            btnPhoto.getBackground().setAlpha(mask);
            btnTone.setEnabled(enable);
            btnTone.getBackground().setAlpha(mask);
            cbMic.setEnabled(enable);
            cbMic.getBackground().setAlpha(mask);
            btnTransfer.setEnabled(enable);
            btnTransfer.getBackground().setAlpha(mask);
            // With unlock set, the unlock button stays enabled at full opacity even when
            // everything else is disabled.
            if (unlock) {
                btnUnlock.setEnabled(true);
                btnUnlock.getBackground().setAlpha(255);
            } else {
                btnUnlock.setEnabled(enable);
                btnUnlock.getBackground().setAlpha(mask);
            }
            cbRotate.setEnabled(enable);
            cbRotate.getBackground().setAlpha(mask);
        }
    }

    /**
     * Chooses which overlay buttons to show. Record and photo are always visible. With an empty
     * permission string, every device type gets the voice buttons (still gated by talkEnable),
     * plus transfer, unlock or rotate by type. With a permission string, voice and unlock need
     * "Video_intercom". Device "2" shows rotate and then falls through into the shared "8", "9"
     * and "13" branch.
     */
    public void showControl(String device, String myPermission) {
        initControl();
        cbRecord.setVisibility(View.VISIBLE);
        btnPhoto.setVisibility(View.VISIBLE);
        if (TextUtils.isEmpty(myPermission)) {
            switch (device) {
                case "1":
                case "5":
                case "6":
                    addMiniVoice();
                    btnTransfer.setVisibility(View.VISIBLE);
                    break;
                case "2":
                    addMiniVoice();
                    btnTransfer.setVisibility(View.VISIBLE);
                    btnUnlock.setVisibility(View.VISIBLE);
                    cbRotate.setVisibility(View.VISIBLE);
                    break;
                case "8":
                case "9":
                case "13":
                    addMiniVoice();
                    btnUnlock.setVisibility(View.VISIBLE);
                    break;
                default:
                    addMiniVoice();
                    break;
            }
        } else {
            switch (device) {
                case "2":
                    cbRotate.setVisibility(View.VISIBLE);
                case "8":
                case "9":
                case "13":
                    if (myPermission.contains("Video_intercom")) {
                        addMiniVoice();
                        btnUnlock.setVisibility(View.VISIBLE);
                    }
                    break;
                default:
                    if (myPermission.contains("Video_intercom")) {
                        addMiniVoice();
                    }
                    break;
            }
        }
    }

    private void addMiniVoice() {
        // The tone and mic buttons are shown only when the device reports talk as enabled.
        if (talkEnable == 1) {
            btnTone.setVisibility(View.VISIBLE);
            cbMic.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // Set first so that doOnPause skips the hide animation while leaving. An open panel takes
        // the back press instead of leaving the screen.
        isFinishActivity = true;
        if (isShowSoundChange) {
            removeControlChildView(ltSoundChangerController);
        } else if (isShowResolution) {
            removeControlChildView(ltResolutionController);
        } else {
            sendNotifityTimeCmd();
            super.onBackPressed();
        }
    }

    /**
     * Sets the checked state of the first button of the given type. The redraw is posted to the
     * current thread's looper rather than run inline, so it happens after the current callback
     * returns.
     */
    private void updateControlStatus(int type, boolean checked) {
        if (buttonVos == null) return;
        for (int i = 0; i < buttonVos.size(); i++) {
            ControlButtonVo controlButtonVo = buttonVos.get(i);
            if (controlButtonVo.getType() == type) {
                controlButtonVo.setChecked(checked);
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        controlAdapter.setButtonVos(buttonVos);
                        controlAdapter.notifyDataSetChanged();
                    }
                });
                break;
            }
        }
    }

    /**
     * Non-null only while reorder mode is on.
     */
    private ItemTouchHelper helper = null;
    private ItemTouchHelper.Callback callback = new ItemTouchHelper.Callback() {
        // Items can be dragged in any direction; swiping is turned off with 0.
        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            //拖拽的方向：上下左右
            final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            //侧滑的方向：暂不设置侧滑的方向，传0
            return makeMovementFlags(dragFlags, 0);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            if (controlAdapter != null) {
                // Moves the item in the adapter and saves the new order, keyed by device and by
                // whether a permission string is present.
                controlAdapter.onMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
                controlAdapter.saveListOrder(TextUtils.isEmpty(myPermission), myDevice);
            }
            // Returning true tells ItemTouchHelper the move was accepted, so it keeps tracking the
            // drag.
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        }
    };

    /**
     * Called through OnStartDragListener. It is ignored unless reorder mode has created helper.
     */
    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        if (helper != null) helper.startDrag(viewHolder);
    }

    @Override
    public void handleOtherCmd(String key, int cmd, byte[] data, Object o) {
        switch (cmd) {
            case 135:
                if (data != null && data.length > 0) {
                    // Masks with 0xff to read the status as an unsigned value.
                    int status = data[0] & 0xff;
                    if (status == 1) {
                        LogUtils.d("分辨率", "设置成功");
                    } else {
                        LogUtils.d("分辨率", "设置失败");
                        setResolutionViewStatus(lastResolutionByte);
                        ivResolution.setTag(lastResolutionByte);
                    }
                }
                break;
            case 139:
                if (data != null && data.length > 1) {
                    ivResolution.setVisibility(View.VISIBLE);
                    byte currentResolution = 1;
                    if (data[0] == 2) {
                        currentResolution = 2;
                    } else {
                        currentResolution = 1;
                    }
                    ivResolution.setTag(currentResolution);
                    buttonVos = LiveViewUtils.getDefaultControlButton(myDevice, myPermission, talkEnable == 1, true, data[0] == 2);
                    controlAdapter.setButtonVos(buttonVos);
                    controlAdapter.notifyDataSetChanged();
                    setResolutionViewStatus(data[0]);
                }
                break;
        }
    }

    /**
     * A value of 2 selects the UHD icon and any other value selects HD. Each type 8 button's
     * checked state and label follow the same value.
     */
    private void setResolutionViewStatus(byte data) {
        if (data == 2) {
            ivResolution.setImageResource(R.mipmap.ic_mini_uhd);
        } else {
            ivResolution.setImageResource(R.mipmap.ic_mini_hd);
        }
        for (ControlButtonVo controlButtonVo : buttonVos) {
            if (controlButtonVo.getType() == 8) {
                controlButtonVo.setChecked(data == 2);
                controlButtonVo.setStringRid(data == 2 ? R.string.LiveViewLanguage31 : R.string.LiveViewLanguage32);
            }
        }
        controlAdapter.notifyDataSetChanged();
    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_live_view_portrait;
    }


    /***
     * 讲话动作事件
     */
    class SpeakOnTouchListener implements View.OnTouchListener {

        /**
         * Push-to-talk handler; it stops any running recording on each touch event it receives. On
         * press, within the debounce window it does nothing. Otherwise it cancels auto-collapse,
         * locks scrolling, saves the player's enabled state and mutes playback, marks the view
         * pressed and starts speaking. Release or cancel reverses all of this and restores the
         * saved state. It returns true on every event, so the view never fires a click.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (recording) handlerStopRecord();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A new press within 800 ms of the last one is ignored.
                    if (isItemClicked) return true;
                    isItemClicked = true;
                    handler.removeMessages(TAG_ITEM_HIDE_CONTROL_MENU);
                    handler.sendEmptyMessageDelayed(TAG_ITEM_CLICKED, ON_CKICK_DELAYED);
                    isScrollEnabled = false;
                    if (audioPlayer != null) {
                        isEnable = audioPlayer.isEnable();
                        audioPlayer.setEnable(false);
                    }
                    // CheckBox is tested before Button because CheckBox is itself a Button
                    // subclass.
                    if (v instanceof CheckBox) {
                        ((CheckBox) v).setChecked(true);
                    } else if (v instanceof Button) {
                        v.setPressed(true);
                    }
                    audioSpeak(true);
                    ltSpeakingStatus.setVisibility(View.VISIBLE);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (v instanceof CheckBox) {
                        ((CheckBox) v).setChecked(false);
                    } else if (v instanceof Button) {
                        v.setPressed(false);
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
}

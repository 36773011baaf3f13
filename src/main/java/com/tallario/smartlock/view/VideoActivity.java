/*
 * Plays one video, read from the launching intent's path, in full screen through an IjkMediaPlayer
 * whose frames a GLVideoRenderer draws on a GLSurfaceView. It overlays a play/pause button and a
 * seek bar that hide on their own. A main-looper Handler runs two jobs: a progress refresh that
 * reposts itself every second, and a hide of the controls five seconds after they are scheduled.
 * The lifecycle callbacks pause and resume the player, and `playing` records whether to resume;
 * onDestroy releases the player, the touch listener and any pending messages. Gestures on the
 * video area arrive through VideoTouchListener: a tap toggles the controls and a long press opens
 * a bottom share dialog.
 */
package com.tallario.smartlock.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.media.AudioManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.tallario.smartlock.R;
import com.tallario.smartlock.utils.GLVideoRenderer;
import com.tallario.smartlock.utils.Utils;
import com.tallario.smartlock.widget.VideoTouchListener;

import java.util.Formatter;
import java.util.Locale;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class VideoActivity extends AppCompatActivity
        implements VideoTouchListener.OnViewTouchListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener,
        IMediaPlayer.OnVideoSizeChangedListener, IMediaPlayer.OnCompletionListener, IMediaPlayer.OnPreparedListener {

    protected GLSurfaceView svLive;

    public static final String EXTRA_PATH = "EXTRA_PATH";

    private String path;
    private IMediaPlayer mediaPlayer;
    /**
     * Starts true so the first onResume after onCreate begins playback without a tap; onPause and
     * onStartTrackingTouch later overwrite it with the player's real state.
     */
    private boolean playing = true;
    protected GLVideoRenderer renderer;
    protected RelativeLayout rtVideo;
    private VideoTouchListener touchListener;
    private ImageView ivPlay;
    private LinearLayout llProgress;
    private TextView tvCurrentTime, tvAllTime;
    private SeekBar sbProgress;

    /**
     * Shared buffer behind mFormatter; stringForTime clears it before each format, so the returned
     * string holds only the newest time.
     */
    StringBuilder mFormatBuilder;

    Formatter mFormatter;
    /**
     * Message codes for the handler: 1 runs the progress refresh and 2 hides the controls.
     */
    private final int TAG_TIME_PROGRESS = 1;
    private final int TAG_TIME_HIDE = 2;

    private final int delay = 1000; // ms
    private final int delay_hide = 5000; // ms


    /**
     * Bound to the main looper, so every message updates views on the UI thread. Returning false
     * has no effect here, because a Handler built with a Callback does no further handling of its
     * own.
     */
    private Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case TAG_TIME_PROGRESS:
                    if (mediaPlayer != null) {
                        // The position is in milliseconds, the same unit onPrepared uses for the
                        // seek bar maximum, so it can go straight into setProgress.
                        int progress = (int) mediaPlayer.getCurrentPosition();
                        tvCurrentTime.setText(stringForTime(progress));
                        sbProgress.setProgress(progress);
                    }
                    // Reposts itself even when there is no player, so the loop runs until
                    // setVideoPlay(false), onStartTrackingTouch or onDestroy removes the message.
                    handler.sendEmptyMessageDelayed(TAG_TIME_PROGRESS, delay);
                    break;
                case TAG_TIME_HIDE:
                    setViewStatus(View.GONE, false);
                    break;
            }
            return false;
        }
    });

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_video);
        initView();
        initData();
    }

    /**
     * All setup sits in one try block. If any step throws, for example setDataSource on a bad
     * path, the steps after it are skipped and the exception is only printed, so the renderer and
     * touch listener can stay null.
     */
    private void initData() {
        try {
            path = getIntent().getStringExtra(EXTRA_PATH);
            mediaPlayer = new IjkMediaPlayer();
            mediaPlayer.setDataSource(this, Uri.parse(path));
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setLooping(false);
            mediaPlayer.setOnVideoSizeChangedListener(this);
            // Preparation runs in the background; onPrepared later sets the seek bar maximum and
            // the duration labels.
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnCompletionListener(this);
            renderer = new GLVideoRenderer(this, mediaPlayer);
            mediaPlayer.setOnPreparedListener(this);
            touchListener = new VideoTouchListener().setRenderer(renderer).setOnClickListener(this);
            rtVideo.setOnTouchListener(touchListener);
            // GLSurfaceView requires the client version to be set before setRenderer, which also
            // starts its render thread.
            svLive.setEGLContextClientVersion(2);
            svLive.setRenderer(renderer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes only if the video was playing at the last pause, or on the first start because
        // `playing` begins true.
        if (mediaPlayer != null && playing) {
            setVideoPlay(true);
            setViewStatus(View.VISIBLE, true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mediaPlayer != null) {
            // Records the state before pausing, so a video the user paused stays paused when the
            // screen returns.
            playing = mediaPlayer.isPlaying();
            if (mediaPlayer.isPlaying()) {
                setVideoPlay(false);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the share dialog so its window does not outlive the destroyed activity.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
        }
        if (touchListener != null) {
            touchListener.release();
        }
        // Clears both the repeating progress message and any pending hide, so neither runs against
        // the released player or the destroyed views.
        handler.removeCallbacksAndMessages(null);
    }

    private void initView() {
        // The vibrator gives feedback when a long press opens the dialog.
        vibrator = (Vibrator)this.getApplication().getSystemService(this.VIBRATOR_SERVICE);
        mFormatBuilder = new StringBuilder();
        mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
        rtVideo = findViewById(R.id.rt_video);
        llProgress = findViewById(R.id.ll_progress);
        svLive = findViewById(R.id.sv_live);
        ImageButton ibBack = findViewById(R.id.ib_back);
        Button btMore = findViewById(R.id.bt_more);
        ivPlay = findViewById(R.id.iv_play);
        tvCurrentTime = findViewById(R.id.tv_current_time);
        sbProgress = findViewById(R.id.sb_progress);
        tvAllTime = findViewById(R.id.tv_all_time);
        ibBack.setOnClickListener(this);
        btMore.setOnClickListener(this);
        ivPlay.setOnClickListener(this);
        sbProgress.setOnSeekBarChangeListener(this);
    }

    private Vibrator vibrator;
    private AlertDialog alertDialog;


    /**
     * Called by VideoTouchListener on a tap. The play button's visibility serves as the state of
     * the whole overlay, because setViewStatus always sets both control views together.
     */
    @Override
    public void onClick() {
        if (ivPlay.getVisibility() == View.VISIBLE) {
            setViewStatus(View.GONE, false);
        } else {
            setViewStatus(View.VISIBLE, true);
        }
    }

    /**
     * Shows or hides the play button and the progress row together. When it shows them with
     * needDelay set, it first removes any pending hide, so only one five-second timer is ever
     * queued.
     */
    private void setViewStatus(int status, boolean needDelay) {
        ivPlay.setVisibility(status);
        llProgress.setVisibility(status);
        if (needDelay && status == View.VISIBLE) {
            handler.removeMessages(TAG_TIME_HIDE);
            handler.sendEmptyMessageDelayed(TAG_TIME_HIDE, delay_hide);
        }
    }

    /**
     * The check stops repeated long presses from stacking a second dialog over one still on
     * screen; the "more" button reaches the dialog through this same path.
     */
    @Override
    public void onLongPress() {
        if (alertDialog == null || !alertDialog.isShowing()) {
            showShareAndSaveImageDialog();
            vibrate();
        }
    }

    @Override
    public void onDoubleClick() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_back:
                finish();
                break;
            case R.id.bt_more:
                onLongPress();
                break;
            case R.id.iv_play:
                if (mediaPlayer != null) {
                    // Toggles against the player's live state instead of the `playing` field,
                    // which is only updated on pause and on drag start.
                    setVideoPlay(!mediaPlayer.isPlaying());
                }
                break;
        }
    }

    private void vibrate() {
        vibrator.vibrate(100);
    }

    @SuppressLint("InflateParams")
    private void showShareAndSaveImageDialog() {
        AlertDialog dialog;
        TextView btnShare, btnSave, btnCancel;
        dialog = new AlertDialog.Builder(this, R.style.StyleDimDialog).create();
        final LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_share_and_save_image, null);
        btnShare = view.findViewById(R.id.btn_share);
        btnSave = view.findViewById(R.id.btn_save);
        btnCancel = view.findViewById(R.id.btn_cancel);

        btnShare.setTag(dialog);
        btnSave.setTag(dialog);
        btnCancel.setTag(dialog);

        btnSave.setVisibility(View.GONE);
        btnShare.setText(R.string.HistoryViewLanguage40);
        btnShare.setOnClickListener(v -> {
            shareVideo(path);
            dialog.cancel();
        });
        btnSave.setOnClickListener(v -> {
            dialog.cancel();
        });
        btnCancel.setOnClickListener(v -> {
            AlertDialog da = (AlertDialog) v.getTag();
            if (da != null) {
                da.cancel();
            }
        });

        dialog.setCanceledOnTouchOutside(true);
        // Returning false leaves every key, including back, to the dialog's default handling.
        dialog.setOnKeyListener((dialog1, keyCode, event) -> {

            return false;
        });
        dialog.show();
        Window win = dialog.getWindow();

        // If show() gives no window, the method returns before the custom view is set and before
        // alertDialog is stored.
        if (win == null) {
            return;
        }
        win.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = win.getAttributes();
        final DisplayMetrics metrics = new DisplayMetrics();
        final Display display = this.getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);
        // Stretches the sheet to the full display width in pixels.
        lp.width = metrics.widthPixels;
        win.setAttributes(lp);
        win.setWindowAnimations(R.style.Anim_bottom_dialog);
        dialog.setContentView(view);

        // Kept so onLongPress can tell whether a dialog is already showing and onDestroy can
        // dismiss it.
        alertDialog = dialog;
    }

    private void shareVideo(String path) {
        // Hands the current path to Utils.shareVideo, using the same string resource as the share
        // button's label for the title.
        Utils.shareVideo(this, getString(R.string.HistoryViewLanguage40), "", "", path);
    }

    /**
     * 是否播放
     */
    private void setVideoPlay(boolean b) {
        // Starting posts the progress refresh at once and schedules a fresh five-second hide.
        // Pausing removes both messages, so the controls stay visible and frozen while the video
        // is paused.
        if (mediaPlayer != null) {
            if (b) {
                mediaPlayer.start();
                ivPlay.setImageResource(R.mipmap.ic_video_pause);
                handler.sendEmptyMessage(TAG_TIME_PROGRESS);
                handler.removeMessages(TAG_TIME_HIDE);
                handler.sendEmptyMessageDelayed(TAG_TIME_HIDE, delay_hide);
            } else {
                mediaPlayer.pause();
                ivPlay.setImageResource(R.mipmap.ic_video_play);
                handler.removeMessages(TAG_TIME_PROGRESS);
                handler.removeMessages(TAG_TIME_HIDE);
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags between onStartTrackingTouch and onStopTrackingTouch seek the player. Without
        // this check, the setProgress calls from the progress loop would feed seeks back into the
        // player.
        if (isTouchSeekBar) {
            if (mediaPlayer != null) {
                mediaPlayer.seekTo(progress);
                tvCurrentTime.setText(stringForTime(progress));
            }
        }
    }

    /**
     * True only while the user holds the seek bar thumb.
     */
    private boolean isTouchSeekBar = false;

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Stops the progress loop during the drag so its updates do not pull the thumb back. It
        // also records whether the video was playing so the loop can resume afterwards.
        isTouchSeekBar = true;
        if (mediaPlayer != null) {
            playing = mediaPlayer.isPlaying();
            if (playing) {
                handler.removeMessages(TAG_TIME_PROGRESS);
            }
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Restarts the progress loop only if playback was running when the drag began; a paused
        // video keeps the dragged position on screen.
        isTouchSeekBar = false;
        if (mediaPlayer != null) {
            if (playing) {
                handler.sendEmptyMessage(TAG_TIME_PROGRESS);
            }
        }
    }

    /**
     * Formats milliseconds as mm:ss, or h:mm:ss from one hour up. Adding 250 rounds up when the
     * remainder is 750 ms or more: 1749 ms shows 00:01 and 1750 ms shows 00:02. For example,
     * 65,800 ms gives 66 s, shown as "01:06", and 3,725,000 ms gives 3725 s, shown as "1:02:05".
     */
    private String stringForTime(int timeMs) {
        int totalSeconds = (timeMs + 250) / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        // The Formatter appends to mFormatBuilder, so it must be emptied before each call.
        mFormatBuilder.setLength(0);
        return hours > 0 ? mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
                : mFormatter.format("%02d:%02d", minutes, seconds).toString();
    }

    @Override
    public void onVideoSizeChanged(IMediaPlayer iMediaPlayer, int width, int height, int sarNum, int sarDen) {

        // Passes the new frame size on to the renderer; the sample aspect ratio values are not
        // used.
        if (renderer != null) {
            renderer.onVideoSizeChanged(width, height);
        }
    }

    @Override
    public void onCompletion(IMediaPlayer iMediaPlayer) {
        // Pausing stops the progress loop, and the controls are shown without an auto-hide. The
        // seek bar and time are then set to the full duration, because the last one-second refresh
        // may have landed short of the end.
        setVideoPlay(false);
        setViewStatus(View.VISIBLE, false);
        sbProgress.setProgress((int) iMediaPlayer.getDuration());
        tvCurrentTime.setText(stringForTime((int) iMediaPlayer.getDuration()));
    }

    @Override
    public void onPrepared(IMediaPlayer iMediaPlayer) {
        // The duration in milliseconds becomes the seek bar maximum, matching the unit of
        // getCurrentPosition in the progress loop.
        tvCurrentTime.setText(stringForTime(0));
        sbProgress.setMax((int) iMediaPlayer.getDuration());
        tvAllTime.setText(stringForTime((int) iMediaPlayer.getDuration()));
    }
}

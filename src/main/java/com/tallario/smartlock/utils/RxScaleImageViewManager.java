/*
 * Connects a RxScaleImageView to on-screen feedback inside a RelativeLayout. Zoom changes show a
 * rounded "N.NX" label. Drags reported through onTouchChanged step the window brightness or the
 * music volume while a centered progress overlay shows the level. Both overlays are created
 * lazily, added to the layout once, and hidden by a Handler message 500 ms after onTouchUp. Drag
 * direction comes from comparing each distance with the previous one, and onTouchUp resets that to
 * zero. Clicks go to the stored listener, and release detaches everything.
 */
package com.tallario.smartlock.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tallario.smartlock.R;
import com.tallario.smartlock.widget.scaleimage.RxScaleImageView;

public class RxScaleImageViewManager implements RxScaleImageView.OnStateChangedListener, View.OnClickListener {


    private Activity activity;
    private RxScaleImageView rxScaleImageView;
    private TextView tvScale;
    private RelativeLayout relativeLayout;
    private int mTextMarginTop = 0;
    private View.OnClickListener onClickListener;
    private int screenBrightness;
    private View progressView;

    private ImageView iv;

    //最大亮度
    private int maxMaxBrightness = 255;

    public RxScaleImageViewManager(RxScaleImageView rxScaleImageView,
                                   Activity activity,
                                   RelativeLayout relativeLayout,
                                   View.OnClickListener onClickListener) {
        // The system maximum is read once and clamps the brightness steps. The start level comes
        // from the system brightness setting, so the first drag continues from the current level.
        maxMaxBrightness = (int) Utils.getSystemMaxBrightness();
        this.activity = activity;
        this.relativeLayout = relativeLayout;
        this.rxScaleImageView = rxScaleImageView;
        this.onClickListener = onClickListener;
        this.rxScaleImageView.setOnStateChangedListener(this);
        this.rxScaleImageView.setOnClickListener(this);
        this.rxScaleImageView.setDoubleTapZoomScale(4);
        screenBrightness = getScreenBrightness(activity);
    }


    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public View.OnClickListener getOnClickListener() {
        return onClickListener;
    }

    /**
     * Extra top offset in pixels for the scale label. It is read only when the label is first
     * added, so set it before the first zoom.
     */
    public void setTextMarginTop(int mTextMarginTop) {
        this.mTextMarginTop = mTextMarginTop;
    }

    @Override
    public void onScaleChanged(float newScale, int origin) {
        View view = relativeLayout;
        showScaleText(view, newScale);
    }

    @Override
    public void onCenterChanged(PointF newCenter, int origin) {


    }

    /**
     * @param isFirst 是否是第一次调用
     */
    @Override
    public void onTouchChanged(int type, int touchCount, float distance, boolean isFirst) {
        // On the first event type 0 selects brightness; on later events type 2 does. Every other
        // type goes to volume.
        if (isFirst) {
            if (type == 0) {
                showLight(distance);
            } else {
                showSound(distance);
            }
        } else {
            if (type == 2) {
                showLight(distance);
            } else {
                showSound(distance);
            }
        }

    }

    /**
     * Last distances seen for brightness and volume; zeroed on touch-up so each drag starts fresh.
     */
    private float lastRightMoveDistance = 0.0f;
    private float lastLeftMoveDistance = 0.0f;

    //调整音量
    private float volume = 7.0f;

    /**
     * volume is a float so 0.4 steps build up between whole system levels. From 7, three increases
     * give 7.4, 7.8 and 8.2, and the stream is set to 7, 7 and 8.
     */
    private void showSound(float distance) {

        AudioManager mAudioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        //定义一个变量，作为模拟的手机当前音量，定义为float避免整除
        //最大音量通过mAudioManager.getStreamMaxVolume获得
        int maxVolume = 15;
        // 15 is only a fallback; with no AudioManager nothing is set or shown.
        if (mAudioManager != null) {
            maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // Resyncs only when the whole level differs from the system, so outside changes are
            // picked up without dropping the stored fraction.
            if ((int) volume != currentVolume) {
                volume = currentVolume;
            }
        }

        // An equal distance counts as a decrease.
        if (lastRightMoveDistance < distance) {
            //音量增大
            volume += 0.4;
            if (volume > maxVolume) {
                volume = maxVolume;
            }
        } else {
            //音量减小
            volume -= 0.4;
            if (volume < 0) {
                volume = 0;
            }
        }
        lastRightMoveDistance = distance;

        //控制手机音量,并显示音量
        if (mAudioManager != null) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (volume), 0);
            // Scales the stream maximum to 255, the top of the progress range.
            int progress = (int) (volume * 255 / maxVolume);
            // Example: volume 8.2 with a maximum of 15 gives 8.2*255/15 = 139.4, cast to 139.
            if (progress > 255) {
                progress = 255;
            }
            showProgressView(relativeLayout, 1, progress);
        }
    }

    private void showLight(float distance) {
        // Steps by 6 per event, clamps to 0..maxMaxBrightness, and applies the level to this
        // window.
        if (lastLeftMoveDistance < distance) {//亮度增大
            screenBrightness += 6;
            if (screenBrightness > maxMaxBrightness) {
                screenBrightness = maxMaxBrightness;
            }
        } else {//亮度减小
            screenBrightness -= 6;
            if (screenBrightness < 0) {
                screenBrightness = 0;
            }
        }
        showProgressView(relativeLayout, 0, screenBrightness);
        //显示当前大小
        setScreenBrightness(activity, screenBrightness);
        lastLeftMoveDistance = distance;
    }

    @Override
    public void onTouchUp() {
        lastLeftMoveDistance = 0.0f;
        lastRightMoveDistance = 0.0f;
        // Removing before sending restarts the 500 ms hide timer on each touch-up instead of
        // queuing several hides. The null check covers calls after release.
        if (myHandler != null) {
            myHandler.removeMessages(TAG_DELAY_CANCEL_STEP1);
            myHandler.sendEmptyMessageDelayed(TAG_DELAY_CANCEL_STEP1, 500);
        }

    }

    @Override
    public void onClick(View view) {
        if (onClickListener != null) {
            onClickListener.onClick(view);
        }
    }

    /**
     * The Handler(Callback) constructor binds to the Looper of the constructing thread, so the
     * manager must be created on a thread that has one, normally the main thread.
     */
    private Handler myHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == TAG_DELAY_CANCEL_STEP1) {
                hideView();
            }
            return false;
        }
    });
    private static final int TAG_DELAY_CANCEL_STEP1 = 0;

    /**
     * The label leaves the layout entirely, while the progress overlay keeps its space.
     */
    private void hideView() {
        if (tvScale != null) {
            tvScale.setVisibility(View.GONE);
        }
        if (progressView != null) {
            progressView.setVisibility(View.INVISIBLE);
        }
    }

    private void showScaleText(View root, final float scale) {
        // Nothing is shown unless root is a RelativeLayout, which also covers null after release.
        if (!(root instanceof RelativeLayout)) {
            return;
        }
        View backIconView = root;
        float newScale = scale;
        // Rounds to one decimal: 2.36 becomes Math.round(23.6) = 24, then 2.4, shown as "2.4X".
        newScale = Math.round(newScale * 10) / 10f;

        if (tvScale == null) {
            tvScale = new TextView(activity);
            tvScale.setTextColor(Color.WHITE);
            tvScale.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setCornerRadius(dip2px(backIconView.getContext(), 15));// 设置矩形的圆角半径
            gradientDrawable.setStroke(1, Color.parseColor("#50000000"));
            gradientDrawable.setColor(Color.parseColor("#50000000"));// 设置矩形的填充颜色
            tvScale.setBackground(gradientDrawable);
            tvScale.setPadding(20, 3, 20, 3);
        }
        tvScale.setVisibility(View.VISIBLE);
        tvScale.setText(newScale + "X");
        // getParent is null only before the first add, so the label is attached once and later
        // calls only update its text and visibility.
        if (tvScale.getParent() == null) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.leftMargin = (int) (dip2px(backIconView.getContext(), 10));
            layoutParams.topMargin = (int) (dip2px(backIconView.getContext(), 10)) + mTextMarginTop;
            ((RelativeLayout) root).addView(tvScale, layoutParams);
        }
    }


    /**
     * @param type 0 亮度 1音量
     */
    private void showProgressView(RelativeLayout relativeLayout, int type, int progress) {
        // The overlay is inflated once and its icon cached; the progress bar is looked up on each
        // call.
        if (progressView == null) {
            progressView = LayoutInflater.from(activity).inflate(R.layout.dialog_live_activity_light_and_volume, null);
            iv = progressView.findViewById(R.id.iv_progress_type);
        }
        progressView.setVisibility(View.VISIBLE);
        if (progressView.getParent() == null) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            relativeLayout.addView(progressView, layoutParams);
        }
        if (type == 0) {
            iv.setBackgroundResource(R.mipmap.ic_light);
        } else {
            iv.setBackgroundResource(R.mipmap.ic_volume);
        }
        ProgressBar progressBar = progressView.findViewById(R.id.progress_bar);
        progressBar.setProgress(progress);

    }

    private int getScreenBrightness(Activity activity) {
        // Falls back to 125 when the setting is missing.
        return Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 125);
    }

    /**
     * 设置当前activity的屏幕亮度
     *
     * @param activity 要设置的activity
     * @param value    0 到系统最大亮度
     */
    public static void setScreenBrightness(Activity activity, int value) {
        // Dividing by the system maximum gives the 0..1 fraction the window expects, so 131 of 255
        // is about 0.51. Only this window changes; the system setting does not.
        final float v = Utils.getSystemMaxBrightness();
        float brightness = value / v;
        Window window = activity.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.screenBrightness = brightness;
        window.setAttributes(lp);
    }


    public static float dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Not rounded: 10 dp at density 3 is 30.0 px.
        return dpValue * scale;
    }


    /**
     * Detaches from the image view and drops the activity, layout and listener. With the handler
     * gone, onTouchUp no longer schedules a hide.
     */
    public void release() {

        if (rxScaleImageView != null) {
            rxScaleImageView.setOnStateChangedListener(null);
            rxScaleImageView.setOnClickListener(null);
        }
        rxScaleImageView = null;
        activity = null;
        relativeLayout = null;
        onClickListener = null;
        myHandler = null;
    }
}

/*
 * Turns touches on a video view into gestures: quick taps become single or double clicks, and a
 * held finger becomes a long press. Two fingers pinch-zoom the renderer, and one finger pans a
 * zoomed video or, when it is not zoomed, drags brightness or media volume. onTouch keeps the
 * gesture state in fields (down points, pointer count, move and pan latches) and hands moves to
 * handlerMove. handlerMove chooses between renderer calls and updateLightVolume. Delayed messages
 * on one Handler drive the timed parts: the click and long-press timeouts, the pause after a
 * finger lifts, and hiding the overlays.
 */
package com.tallario.smartlock.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tallario.smartlock.R;
import com.tallario.smartlock.utils.GLInterface;
import com.tallario.smartlock.utils.Utils;

/**
 * 自定义regionView的滑动操作，包括缩放，移动，调节亮度，音量
 */
public class LightVolumeTouchListener implements View.OnTouchListener, GLInterface.OnDoubleClickCallback {
    /**
     * Message codes for the handler below; each one marks a delayed step of a gesture.
     */
    private static final int TAG_POINTER_UP = 1;
    private static final int TAG_DELAY_CANCEL = 2;
    private static final int TAG_SHOW_SCALE_TEXT = 3;
    private static final int TAG_HIDE_SCALE_TEXT = 4;
    private static final int TAG_TOUCH = 5;
    private static final int TAG_LONG_PRESS = 6;
    private Activity activity;
    private GLInterface.IRenderer mRenderer;
    private OnViewTouchListener onViewTouchListener = null;
    private float downX;
    private float downY;
    private float down2X;
    private float down2Y;
    private float height;
    private float width;
    /**
     * Extra top offset in pixels, added below the scale label's 10dp margin.
     */
    private int mMarginTop = 0;
    /**
     * The first view seen by onTouch; the scale label is added to it.
     */
    private View localView = null;
    /**
     * Full-screen mode changes how a one-finger drag is split between panning and brightness or
     * volume.
     */
    private boolean videoFullScreen = false;
    private int maxMaxBrightness = 255;
    private boolean isMove = false;
    /**
     * Time of the last ACTION_DOWN, used both for the renderer's double tap and for measuring how
     * long a tap lasted.
     */
    private long downTime = 0;
    private boolean pointerUp = false; // 多点触摸抬起后再滑动容易跳动，增加延迟
    private String TAG = "TouchListener>>";
    private TextView tvScale;
    private ImageView iv;
    /**
     * Counts quick taps inside the 200 ms window; a second one turns them into a double click.
     */
    private int clickNum = 0;
    /**
     * Most pointers seen in the current gesture, reset on up or cancel.
     */
    private int pointerCount = 0;
    private View progressView;
    /**
     * Set once a full-screen drag starts panning, so it keeps panning until the next down.
     */
    private boolean isMoveVideo = false;
    private AudioManager mAudioManager;
    private int screenBrightness = 255;
    /**
     * Media volume as tracked here: read once in the constructor, then changed only by
     * setStreamVolume and onKeyDown.
     */
    private int volume = 7;
    private Handler handler;

    public LightVolumeTouchListener(Activity activity) {
        this.activity = activity;
        maxMaxBrightness = (int) Utils.getSystemMaxBrightness();
        mAudioManager = (AudioManager) this.activity.getSystemService(Context.AUDIO_SERVICE);
        if (mAudioManager != null) {
            volume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        // The Handler is bound to the constructing thread's looper, so every delayed step runs
        // there. Returning false only lets Handler's default handleMessage follow.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case TAG_POINTER_UP:
                        pointerUp = false;
                        break;
                    case TAG_DELAY_CANCEL:
                        if (progressView != null) {
                            progressView.setVisibility(View.INVISIBLE);
                        }
                        break;
                    case TAG_SHOW_SCALE_TEXT:
                        // msg.obj carries the boxed Float set in doubleClickCallback.
                        float scale = (float) msg.obj;
                        if (scale > 0) {
                            showScaleText(scale);
                        }
                        break;
                    case TAG_HIDE_SCALE_TEXT:
                        handlerCancel();
                        break;
                    // Fires 200 ms after the last quick tap, so a single click is reported only
                    // when no second tap arrived in time.
                    case TAG_TOUCH:
                        clickNum = 0;
                        if (onViewTouchListener != null) {
                            onViewTouchListener.onClick();
                        }
                        break;
                    case TAG_LONG_PRESS:
                        if (onViewTouchListener != null && onViewTouchListener instanceof OnViewTouchListener2) {
                            ((OnViewTouchListener2) onViewTouchListener).onLongPress();
                        }
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        // Falls back to 125 when the system setting is missing.
        screenBrightness = getScreenBrightness(activity);
    }

    /**
     * Registers this listener with the renderer, so its double-tap zoom can report the scale back
     * through doubleClickCallback.
     */
    public LightVolumeTouchListener setRenderer(GLInterface.IRenderer renderer) {
        mRenderer = renderer;
        mRenderer.setDoubleClickCallback(this);
        return this;
    }

    public LightVolumeTouchListener setOnClickListener(OnViewTouchListener onViewTouchListener){
        this.onViewTouchListener = onViewTouchListener;
        return this;
    }

    public void setVideoFullScreen(boolean videoFullScreen) {
        this.videoFullScreen = videoFullScreen;
    }

    private int getScreenBrightness(Activity activity) {
        return Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 125);
    }

    /**
     * Drops the activity, renderer, callback and view references this listener holds.
     */
    public void release() {
        activity = null;
        mRenderer = null;
        onViewTouchListener = null;
        localView = null;
        progressView = null;
        tvScale = null;
        iv = null;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only the first view is kept; the scale label always goes onto that one.
        if (localView == null) {
            localView = v;
        }
        if (pointerCount < event.getPointerCount()) {
            pointerCount = event.getPointerCount();
        }
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                isMoveVideo = false;
                // Stops an earlier pending hide from closing the progress panel while a new touch
                // is under way.
                handler.removeMessages(TAG_DELAY_CANCEL);
                width = v.getWidth();
                height = v.getHeight();
                downX = event.getX();
                downY = event.getY();
                isMove = false;
                long currentTimeMillis = System.currentTimeMillis();
                if (videoFullScreen) {
                    mRenderer.removeAdaptScreen();
                }
                // Two downs within 200 ms trigger the renderer's own double-tap zoom, separate
                // from the click counting done on up.
                if (currentTimeMillis - downTime <= 200) { // 双击判断
                    if (mRenderer != null) {
                        mRenderer.onDoubleClick(downX, downY);
                    }
                }
                downTime = currentTimeMillis;

                // Long press is scheduled only for OnViewTouchListener2. Moving past 5 px, lifting
                // or cancelling removes it before the 1000 ms have passed.
                if (onViewTouchListener != null && onViewTouchListener instanceof OnViewTouchListener2) {
                    handler.sendEmptyMessageDelayed(TAG_LONG_PRESS, 1000);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                return handlerMove(v, event);
            case MotionEvent.ACTION_POINTER_DOWN:
                // 多点触摸,记录第2个点的起始位置
                down2X = event.getX(1);
                down2Y = event.getY(1);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // While this is set, one-finger moves are ignored for 200 ms, so a pan does not
                // jump after a pinch.
                pointerUp = true;
                // Rebase the pan start on a finger that stays down.
                int keepIndex = event.getActionIndex() == 0 ? 1 : 0;
                downX = event.getX(keepIndex);
                downY = event.getY(keepIndex);
                // Restarting the timer measures the 200 ms from the last finger lifted.
                handler.removeMessages(TAG_POINTER_UP);
                handler.sendEmptyMessageDelayed(TAG_POINTER_UP, 200);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (onViewTouchListener != null && onViewTouchListener instanceof OnViewTouchListener2) {
                    handler.removeMessages(TAG_LONG_PRESS);
                }
                isMoveVideo = false;
                long upTime = System.currentTimeMillis();
                // A tap is an up within 200 ms of its down with no move past 5 px. For example, a
                // down at 0 ms and an up at 120 ms, followed by a second such tap before TAG_TOUCH
                // fires, give clickNum 2 and call onDoubleClick instead of onClick.
                if (upTime - downTime <= 200 && !isMove) {
                    clickNum++;
                    handler.removeMessages(TAG_TOUCH);
                    handler.sendEmptyMessageDelayed(TAG_TOUCH, 200);
                    if (clickNum == 2) {
                        clickNum = 0;
                        handler.removeMessages(TAG_TOUCH);
                        if (onViewTouchListener != null) {
                            onViewTouchListener.onDoubleClick();
                        }
                    }
                } else {
                    // In full screen, a gesture that used two or more fingers ends by calling
                    // checkIsAdaptScreen on the renderer.
                    if (videoFullScreen && pointerCount >= 2) {
                        mRenderer.checkIsAdaptScreen();
                    }
                }
                pointerCount = 0;
                // Hides the scale label at once and the progress panel 200 ms later.
                handlerCancel();
                break;
            default:
                break;
        }
        return false;
    }

    public void setmMarginTop(int mMarginTop) {
        this.mMarginTop = mMarginTop;
    }

    private void handlerCancel() {
        hideScale();
        if (progressView != null) {
            handler.sendEmptyMessageDelayed(TAG_DELAY_CANCEL, 200);
        }
    }

    private boolean handlerMove(View v, MotionEvent event) {
        float moveX = event.getX();
        float moveY = event.getY();
        // Movement under 5 px on both axes since the down point is consumed as jitter. The first
        // larger move sets isMove and cancels the pending long press.
        if (!isMove) {
            if (Math.abs(downX - moveX) < 5.0f && Math.abs(downY - moveY) < 5.0f) { // 避免误操作跳动
                return true;
            } else {
                isMove = true;
                handler.removeMessages(TAG_LONG_PRESS);
            }
        }
        if (event.getPointerCount() > 1) { // 多点触摸缩放
            float x2 = event.getX(1);
            float y2 = event.getY(1);
            // The zoom centre is the midpoint of both fingers' previous positions.
            float cx = (downX + down2X) / 2f;
            float cy = (downY + down2Y) / 2f;
            float offX = x2 - moveX;
            float offY = y2 - moveY;
            float l = (float) Math.sqrt(offX * offX + offY * offY);
            float oldL = (float) Math.sqrt((down2X - downX) * (down2X - downX) + (down2Y - downY) * (down2Y - downY));
            // Fingers on the same spot would divide by zero, so the event is left unconsumed.
            if (oldL == 0) {
                return false;
            }
            // s is relative to the previous move event, not to the start of the pinch, because the
            // four down coordinates are replaced below. For example, fingers 100 px apart moving
            // to 110 px give s = 1.1.
            float s = l / oldL;
            if (mRenderer != null) {
                mRenderer.scaleVideo(s, cx, cy, 0);
                if (mRenderer.getScale() > 1) {
                    showScaleText(mRenderer.getScale());
                }
            }
            downX = moveX;
            downY = moveY;
            down2X = x2;
            down2Y = y2;
        } else {
            if (pointerUp) { // 多点触摸抬起后再滑动容易跳动，增加延迟
                return false;
            }
            if (!videoFullScreen) { // regionView
                if (mRenderer != null && mRenderer.getScale() > 1) { // 缩放状态下视频滑动
                    // The vertical delta is passed as downY - moveY, so dragging up gives a
                    // positive value. The start point then follows the finger, so each call moves
                    // by the step since the last event.
                    mRenderer.moveVideo(moveX - downX, downY - moveY, false);
                    downX = moveX;
                    downY = moveY;
                    showScaleText(mRenderer.getScale());
                } else {
                    updateLightVolume(v, event); // 正常状态下音量和亮度
                }
            } else {
                if (mRenderer != null) {
                    boolean isFlag = false;
                    // isFlag is true when the drag runs mostly along the renderer's sliding axis:
                    // vertical when getSlidingDirection is true, horizontal otherwise.
                    if (mRenderer.getSlidingDirection()) {
                        isFlag = Math.abs(downX - moveX) < Math.abs(downY - moveY);
                    } else {
                        isFlag = Math.abs(downX - moveX) > Math.abs(downY - moveY);
                    }
                    //左右滑动超过y滑动相当时调节亮度和音量
                    if (mRenderer.getScale() <= mRenderer.getAdaptScale() && isFlag && !isMoveVideo) {
                        updateLightVolume(v, event); // 正常状态下音量和亮度
                    } else {
                        // A drag that has already shown the progress panel stays a brightness or
                        // volume drag, even if it turns toward the other axis.
                        if (progressView != null && progressView.getVisibility() == View.VISIBLE && !isMoveVideo) {
                            updateLightVolume(v, event);
                        } else {
                            // From here the gesture is latched as a pan until the next down clears
                            // isMoveVideo.
                            isMoveVideo = true;
                            mRenderer.moveVideo(moveX - downX, downY - moveY, false);
                            downX = moveX;
                            downY = moveY;
                            showScaleText(mRenderer.getScale());
                        }
                    }
                } else {
                    isMoveVideo = true;
                    mRenderer.moveVideo(moveX - downX, downY - moveY, false);
                    downX = moveX;
                    downY = moveY;
                    showScaleText(mRenderer.getScale());
                }

            }
        }
        return true;
    }
    /**
     * Picks brightness or volume by which half of the view the current start point lies in. The
     * step is the drag as a fraction of the view size, scaled to the brightness maximum or to 30
     * volume steps.
     */
    private void updateLightVolume(View v, MotionEvent event) {
        int offsetScreenBrightness;
        int offsetStreamVolume;
        if (mRenderer != null) {
            if (mRenderer.getSlidingDirection()) {
                if (downX <= width / 2f) {
                    // Example: with a height of 1000 px, dragging up 100 px with a maximum of 255
                    // gives +25 brightness; the same drag on the right half gives +3 volume.
                    offsetScreenBrightness = (int) (((downY - event.getY()) / height) * maxMaxBrightness);// 向上递增
                    // When the step truncates to 0 the start point is kept, so slow drags add up
                    // until they reach a whole step.
                    if (offsetScreenBrightness == 0) {
                        return;
                    }
                    downY = (int) event.getY();
                    setScreenBrightness(v, offsetScreenBrightness);
                } else {
                    offsetStreamVolume = (int) (((downY - event.getY()) / height) * 30);
                    if (offsetStreamVolume == 0) {
                        return;
                    }
                    downY = (int) event.getY();
                    setStreamVolume(v, offsetStreamVolume);
                }

            } else {
                // With the other sliding direction, the top half sets brightness and the bottom
                // half sets volume, both driven by horizontal drag.
                if (downY <= height / 2f) {
                    offsetScreenBrightness = (int) (((event.getX() - downX) * 1f / width) * maxMaxBrightness);// 向右递增
                    if (offsetScreenBrightness == 0) {
                        return;
                    }
                    downX = (int) event.getX();
                    setScreenBrightness(v, offsetScreenBrightness);
                } else {
                    offsetStreamVolume = (int) (((event.getX() - downX) / width) * 30);
                    if (offsetStreamVolume == 0) {
                        return;
                    }
                    downX = (int) event.getX();
                    setStreamVolume(v, offsetStreamVolume);
                }
            }
        } else {
            if (downX <= width / 2f) {
                offsetScreenBrightness = (int) (((downY - event.getY()) / height) * maxMaxBrightness);// 向上递增
                if (offsetScreenBrightness == 0) {
                    return;
                }
                downY = (int) event.getY();
                setScreenBrightness(v, offsetScreenBrightness);
            } else {
                offsetStreamVolume = (int) (((downY - event.getY()) / height) * 30);
                if (offsetStreamVolume == 0) {
                    return;
                }
                downY = (int) event.getY();
                setStreamVolume(v, offsetStreamVolume);
            }
        }

    }

    private void setStreamVolume(View v, int offset) {
        AudioManager mStreamVolumeManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        //offset值的正负，决定了音量的增加或减小
        volume += offset;
        // Volume is clamped to 0..the stream maximum, which is scaled onto 0..255 for the
        // progress bar.
        int maxVolume = mStreamVolumeManager != null ? mStreamVolumeManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) : 15;
        if (volume > maxVolume) {
            volume = maxVolume;
        }
        if (volume < 0) {
            volume = 0;
        }
        if (mStreamVolumeManager != null) {
            // Flag 0 changes the volume without the system volume UI; this class's own panel shows
            // it instead.
            mStreamVolumeManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);//设置媒体音量

        }
        // The cast requires the touched view to be a RelativeLayout. For example, volume 7 of a
        // maximum of 15 shows 7 * 255 / 15 = 119.
        showProgressView((RelativeLayout) v, 1, volume * 255 / maxVolume);
    }

    private void setScreenBrightness(View v, int offsetBrightness) {
        // Brightness is kept within 0..maxMaxBrightness and is applied only to this activity's
        // window, not to the system setting.
        screenBrightness += offsetBrightness;
        if (screenBrightness > maxMaxBrightness) {
            screenBrightness = maxMaxBrightness;
        }
        if (screenBrightness < 0) {
            screenBrightness = 0;
        }
        // The progress bar gets the raw brightness level, unlike volume, which is scaled onto
        // 0..255 first.
        showProgressView((RelativeLayout) v, 0, screenBrightness);
        setScreenBrightness(activity, screenBrightness);
    }

    /**
     * Must be called from the activity's key handling. It steps the tracked volume by one within
     * the stream's range, flag 1 shows the system volume UI, and true tells the caller the key was
     * handled.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (mAudioManager == null) {
            return false;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {//音量增大
            volume = Math.min(volume + 1, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 1);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {//音量减小
            volume = Math.max(volume - 1, 0);
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 1);
            return true;
        }
        return false;
    }

    private void hideScale() {
        if (tvScale != null) {
            tvScale.setVisibility(View.GONE);
        }
    }

    /**
     * Shown only when the tracked view is a RelativeLayout, since the label is added to it with
     * RelativeLayout params.
     */
    private void showScaleText(float scale) {
        if (localView != null) {
            if (!(localView instanceof RelativeLayout)) {
                return;
            }
        }
        // Rounds to one decimal: 1.26 becomes Math.round(12.6) / 10.0 = 1.3, shown as "1.3X".
        scale = Math.round(scale * 10) / 10.0f;
        if (tvScale == null) {
            tvScale = new TextView(activity);
            tvScale.setTextColor(0xffffffff);
            tvScale.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setCornerRadius(dip2px(localView.getContext(), 15));
            gradientDrawable.setStroke(1, Color.parseColor("#50000000"));
            gradientDrawable.setColor(Color.parseColor("#50000000"));
            tvScale.setBackground(gradientDrawable);
            tvScale.setPadding(20, 3, 20, 3);
        }
        tvScale.setVisibility(View.VISIBLE);
        tvScale.setText(scale + "X");
        // Added only once; later calls only update the text and visibility.
        if (tvScale.getParent() == null) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.leftMargin = (int) dip2px(localView.getContext(), 10);
            layoutParams.topMargin = (int) dip2px(localView.getContext(), 10) + mMarginTop;
            ((RelativeLayout) localView).addView(tvScale, layoutParams);
        }
    }

    /**
     * Multiplies a dp value by the display density; 10 at density 3.0 gives 30 px.
     */
    public static float dip2px(Context context, float px) {
        float scale = context.getResources().getDisplayMetrics().density;
        return px * scale;
    }

    private void showProgressView(RelativeLayout suParent, int type, int progress) {
        // Inflated once and reused; its icon view is cached in iv.
        if (progressView == null) {
            progressView = LayoutInflater.from(activity).inflate(R.layout.dialog_live_activity_light_and_volume, null);
            iv = progressView.findViewById(R.id.iv_progress_type);
        }
        progressView.setVisibility(View.VISIBLE);
        // Added, centred in the given parent, only while it has no parent yet.
        if (progressView.getParent() == null) {
           RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            suParent.addView(progressView, layoutParams);
        }
        //0代表亮度，1代表声音
        if (type == 0) {
            iv.setBackgroundResource(R.mipmap.ic_light);
        } else {
            iv.setBackgroundResource(R.mipmap.ic_volume);
        }
        ProgressBar progressBar = progressView.findViewById(R.id.progress_bar);
        progressBar.setProgress(progress);
    }


    /**
     * 设置屏幕亮度
     *
     * @param activity  上下文
     * @param birghtess 亮度（0到系统最大亮度）
     */
    public static void setScreenBrightness(Activity activity, int birghtess) {//设置屏幕亮度
        // Sets this window's own brightness override from the level divided by the system maximum
        // reported by Utils.
        Window window = activity.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.screenBrightness = birghtess / Utils.getSystemMaxBrightness();
        window.setAttributes(lp);
    }

    /**
     * Called by the renderer after its double-tap zoom. upDown true hides the label 300 ms later;
     * otherwise the scale is sent as a message, so the label is updated on the handler's thread.
     */
    @Override
    public void doubleClickCallback(float scale, boolean upDown) {
        if (handler != null) {
            if (upDown) {
                handler.sendEmptyMessageDelayed(TAG_HIDE_SCALE_TEXT, 300);
            } else {
                Message message = Message.obtain();
                message.what = TAG_SHOW_SCALE_TEXT;
                message.obj = scale;
                handler.sendMessage(message);
            }
        }
    }

    /**
     * Receives the clicks that onTouch resolves from tap timing.
     */
    public interface OnViewTouchListener {
        void onDoubleClick();
        void onClick();
    }

    /**
     * Implementing this variant is what turns on long-press detection in onTouch.
     */
    public interface OnViewTouchListener2 extends OnViewTouchListener{
        void onLongPress();
    }

}

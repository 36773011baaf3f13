/*
 * Adds a long-press callback to ScaleImageView. A runnable is posted with the long-press delay
 * when the first finger goes down. It is removed if the finger moves past the touch slop, a second
 * finger lands, or the gesture ends. Every event still reaches ScaleImageView, so zoom and pan
 * work as before.
 */
package com.tallario.smartlock.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * 可缩放图片（见 ScaleImageView），另外长按时通知 LongClickListener
 */
public class ScaleView extends ScaleImageView {

    private LongClickListener longClickListener;
    private float downX, downY;
    /**
     * The listener is looked up when the delay runs, so setting it during a press still takes
     * effect.
     */
    private final Runnable longPress = new Runnable() {
        @Override
        public void run() {
            if (longClickListener != null) {
                longClickListener.onLongClick(ScaleView.this);
            }
        }
    };

    public ScaleView(Context context) {
        super(context);
    }

    public ScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScaleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setLongClickListener(LongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A press held still for the long-press time is a long click; moving, a second finger or
        // lifting cancels it.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw coordinates measure the movement on screen rather than inside the view.
                downX = event.getRawX();
                downY = event.getRawY();
                postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
                break;
            case MotionEvent.ACTION_MOVE:
                // Example: moving 3 px across and 4 px down is 5 px, so the long press survives
                // while the slop is larger than that.
                if (Math.hypot(event.getRawX() - downX, event.getRawY() - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    removeCallbacks(longPress);
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(longPress);
                break;
        }
        // The super result is returned, so this class never claims or drops an event on its own.
        return super.onTouchEvent(event);
    }

    public interface LongClickListener {
        void onLongClick(ScaleView scaleView);
    }
}

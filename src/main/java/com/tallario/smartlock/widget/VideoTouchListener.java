/*
 * Touch listener for a video view that turns raw motion events into taps, double taps, long
 * presses, two-finger pinch zoom and one-finger panning. ACTION_DOWN records the start point and
 * arms a delayed long-press message. Moves go to handlerMove, which scales or pans the renderer by
 * the change since the last event and then rebases the stored points. ACTION_UP counts quick taps
 * and uses delayed handler messages to tell a single tap from a double tap. Scale and pan go to
 * the renderer, taps and long press to the OnViewTouchListener, and release clears both plus all
 * pending messages.
 */
package com.tallario.smartlock.widget;

import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

import com.tallario.smartlock.utils.GLInterface;

public class VideoTouchListener implements View.OnTouchListener {
    private GLInterface.IRenderer renderer;
    private OnViewTouchListener onViewTouchListener = null;
    /**
     * Becomes true once the primary pointer has moved 5 px or more on either axis since the down;
     * while true, a release is not counted as a tap.
     */
    private boolean isMove = false;
    private float downX;
    private float downY;
    private float down2X;
    private float down2Y;
    private long downTime = 0;
    private static final int TAG_POINTER_UP = 1;
    private static final int TAG_TOUCH = 5;
    private static final int TAG_LONG_PRESS = 6;
    /**
     * Stays set for 200 ms after a secondary finger lifts, so the remaining finger does not start
     * panning right away.
     */
    private boolean pointerUp = false;
    private String TAG = "TouchListener>>";
    private int clickNum = 0;
    private int pointerCount = 0;

    public VideoTouchListener setRenderer(GLInterface.IRenderer renderer) {
        this.renderer = renderer;
        return this;
    }

    public VideoTouchListener setOnClickListener(OnViewTouchListener onViewTouchListener) {
        this.onViewTouchListener = onViewTouchListener;
        return this;
    }

    public void release(){
        renderer = null;
        onViewTouchListener = null;
        handler.removeCallbacksAndMessages(null);
    }

    public interface OnViewTouchListener {
        void onClick();

        void onDoubleClick();

        void onLongPress();
    }

    /**
     * Bound to the looper of the thread that creates the listener. Its delayed messages clear
     * pointerUp, deliver a single tap once no second tap came within 200 ms, or deliver a long
     * press 1 s after down unless cancelled.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case TAG_POINTER_UP:
                    pointerUp = false;
                    break;
                case TAG_TOUCH:
                    clickNum = 0;
                    if (onViewTouchListener != null) {
                        onViewTouchListener.onClick();
                    }
                    break;
                case TAG_LONG_PRESS:
                    if (onViewTouchListener != null) {
                        onViewTouchListener.onLongPress();
                    }
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (pointerCount < event.getPointerCount()) {
            pointerCount = event.getPointerCount();
        }
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                isMove = false;
                // Two downs no more than 200 ms apart also send the second down's point to the
                // renderer's own double-click handler, separate from the listener's onDoubleClick
                // fired on up.
                long c_time = System.currentTimeMillis();
                if (c_time - downTime <= 200) {
                    if (renderer != null) {
                        renderer.onDoubleClick(downX, downY);
                    }
                }
                downTime = c_time;
                handler.sendEmptyMessageDelayed(TAG_LONG_PRESS, 1000);
                // Returning true claims the gesture, so the view keeps receiving the following
                // move and up events.
                return true;
            case MotionEvent.ACTION_MOVE:
                return handlerMove(event);
            case MotionEvent.ACTION_POINTER_DOWN:
                handler.removeMessages(TAG_LONG_PRESS);
                // Index 1 is taken as the second finger, matching the index the pinch math in
                // handlerMove reads.
                down2X = event.getX(1);
                down2Y = event.getY(1);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                handler.removeMessages(TAG_LONG_PRESS);
                pointerUp = true;
                // Rebase the pan start on a finger that stays down.
                int keepIndex = event.getActionIndex() == 0 ? 1 : 0;
                downX = event.getX(keepIndex);
                downY = event.getY(keepIndex);
                // Restarts the 200 ms window, so a second lift extends it rather than letting an
                // earlier message end it early.
                handler.removeMessages(TAG_POINTER_UP);
                handler.sendEmptyMessageDelayed(TAG_POINTER_UP, 200);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handler.removeMessages(TAG_LONG_PRESS);
                long d_time = System.currentTimeMillis();
                // A release within 200 ms of the down with no movement counts as a tap. The first
                // tap arms a 200 ms single-tap message, and a second tap before it fires cancels
                // it and reports a double tap instead.
                if (d_time - downTime <= 200 && !isMove) {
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
                }
                pointerCount = 0;
                break;
            default:
                break;
        }
        return false;
    }


    private boolean handlerMove(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        if (!isMove) {
            // Movements under 5 px on both axes are treated as jitter and do not start a gesture.
            if (Math.abs(downX - x) < 5f && Math.abs(downY - y) < 5f) {
                return true;
            }
            isMove = true;
        }
        int num = event.getPointerCount();
        if (num > 1) {
            float x2 = event.getX(1);
            float y2 = event.getY(1);
            // The pivot is the midpoint of the two points stored at the previous event, and the
            // scale is the current finger distance over the previous one, so each call applies an
            // incremental factor; e.g. 100 px apart then 120 px gives 1.2.
            float px = (downX + down2X) / 2f;
            float py = (downY + down2Y) / 2f;

            float d = (float) Math.sqrt((x2 - x) * (x2 - x) + (y2 - y) * (y2 - y));
            float level_in = (float) Math.sqrt((down2X - downX) * (down2X - downX) + (down2Y - downY) * (down2Y - downY));
            // Coincident previous points would divide by zero, so the event is left unhandled.
            if (level_in == 0) {
                return false;
            }

            float level = d / level_in;
            if (renderer != null) {
                renderer.scaleVideo(level, px, py, 0);
            }
            // Storing the current points makes the next move scale relative to this one.
            downX = x;
            downY = y;
            down2X = x2;
            down2Y = y2;
        } else {
            if (pointerUp) {
                return false;
            }

            // Panning happens only when the video is zoomed in. The y delta is reversed, so moving
            // the finger up gives a positive value, and the start point is rebased so each call
            // passes only the step since the last event.
            if (renderer != null && renderer.getScale() > 1) {
                handler.removeMessages(TAG_LONG_PRESS);
                renderer.moveVideo(x - downX, downY - y, false);
                downX = x;
                downY = y;
            }
        }
        return true;
    }
}

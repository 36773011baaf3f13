/*
 * Draws a pill-shaped on/off switch whose round thumb slides between the two ends, and reports
 * finished changes to a listener. A touch UP or a setChecked call puts mStatus into the scrolling
 * state and starts a chain of main-looper Handler messages. Each message moves the thumb centre
 * moveX by 5 pixels and requests a redraw. When moveX reaches or passes an end, dispatchDraw
 * settles mStatus, isChecked and moveX there. It then calls the listener, unless changeFromSet
 * marks the change as coming from setChecked. The size comes from the height, with the width
 * forced to at least twice it.
 */
package com.tallario.smartlock.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.tallario.smartlock.R;
import com.tallario.smartlock.utils.LogUtils;

public class CustomSwitchView extends View {
    private String TAG = "CustomSwitchView>>";
    private float mWidth = 40;
    private float mHeight = 20;
    /**
     * Half the height, used as the track's corner radius, the thumb radius and the thumb's centre
     * y.
     */
    private float mRadius = 10;
    private int mUnCheckedColor = 0xFFF5F5F5;
    private int mCheckedColor;
    private int mLineColor = 0xFFA1A1A1;
    private int mThumbColor = 0xFFFFFFFF;

    private Paint mPaint;
    private boolean isChecked = false;
    /**
     * These codes serve both as the draw state in mStatus and as Handler message types with their
     * own meanings in handleMessage.
     */
    private static final int SWITCH_UNCHECKED = 0;
    private static final int SWITCH_CHECKED = 1;
    private static final int SWITCH_SCROLLING = 2;
    private int mStatus;
    private OnStatusChangedListener onStatusChangedListener;
    /**
     * x of the thumb centre. It starts at 0, and after a scroll settles it rests at mRadius when
     * unchecked or at mWidth - mRadius when checked.
     */
    private float moveX = 0;

    /**
     * Set by setChecked and cleared by dispatchDraw when the thumb settles; while it is set, that
     * settle calls no listener and isChecked() reports the opposite of the field.
     */
    private boolean changeFromSet = false;

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        // The width is at least twice the height; for example, height 30 and width 20 give mWidth
        // 60 and mRadius 15.
        mHeight = params.height;
        if (params.height >= params.width) {
            mWidth = params.height * 2;
        } else {
            mWidth = params.width;
        }
        mRadius = params.height / 2;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Same rule as setLayoutParams, applied to the laid-out size; h / 2 is integer division,
        // so an odd height of 31 gives radius 15.
        mHeight = h;
        if (h >= w) {
            mWidth = h * 2;
        } else {
            mWidth = w;
        }
        mRadius = h / 2;
    }

    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Each message moves the thumb 5 px away from the side isChecked names, toward the
                // other end, and re-sends itself only while the thumb is strictly between the two
                // rest positions. The redraw after it crosses one lets dispatchDraw settle the
                // state.
                case SWITCH_SCROLLING:
                    if (isChecked) {
                        moveX -= 5;
                    } else {
                        moveX += 5;
                    }
                    invalidate();
                    if (moveX > mRadius && moveX < mWidth - mRadius) {
                        handler.sendEmptyMessage(SWITCH_SCROLLING);
                    }
                    break;
                // Same step, but the next step goes through a SWITCH_UNCHECKED message, which
                // re-sends SWITCH_CHECKED, so each 5 px step takes two messages.
                case SWITCH_CHECKED:
                    if (isChecked) {
                        moveX -= 5;
                    } else {
                        moveX += 5;
                    }
                    invalidate();
                    if (moveX > mRadius && moveX < mWidth - mRadius) {
                        handler.sendEmptyMessage(SWITCH_UNCHECKED);
                    }
                    break;
                case SWITCH_UNCHECKED:
                    handler.sendEmptyMessage(SWITCH_CHECKED);

                    break;
                default:
                    break;
            }
        }

    };

    public CustomSwitchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setClickable(true);
        // The checked colour comes from the style attribute, with a fixed default when it is
        // absent; the array is recycled right after reading.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.CustomSwitchViewStyle, defStyleAttr, 0);
        mCheckedColor = typedArray.getInt(R.styleable.CustomSwitchViewStyle_mCheckedColor, 0xFF00BF00);
        typedArray.recycle();

        // Default listener just mirrors the state. A listener set later replaces it; a null one
        // clears it, and dispatchDraw then calls none.
        onStatusChangedListener = new OnStatusChangedListener() {
            @Override
            public void onStatusChanged(View view, boolean isChecked) {
                CustomSwitchView.this.isChecked = isChecked;
            }
        };
    }

    public CustomSwitchView(Context context) {
        this(context, null);
        this.setClickable(true);
    }

    public CustomSwitchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.setClickable(true);
    }

    /**
     * Insets every track and thumb shape by 1 px so that the outlines are drawn inside the view's
     * edges.
     */
    private int strokeInset = 1;

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // A new Paint is made on each draw; each branch draws the filled track and its outline,
        // then a filled thumb and its outline.
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        if (mStatus == SWITCH_UNCHECKED) {//关闭状态
            mPaint.setColor(mUnCheckedColor);
            mPaint.setStyle(Paint.Style.FILL);
            RectF rectF = new RectF(strokeInset, strokeInset, mWidth - strokeInset, mHeight - strokeInset);
            canvas.drawRoundRect(rectF, mRadius - strokeInset, mRadius - strokeInset, mPaint);

            mPaint.setColor(mLineColor);
            RectF rectFStroke = new RectF(strokeInset, strokeInset, mWidth - strokeInset, mHeight - strokeInset);
            mPaint.setStyle(Paint.Style.STROKE);
            canvas.drawRoundRect(rectFStroke, mRadius - strokeInset, mRadius - strokeInset, mPaint);

            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(mThumbColor);
            // The thumb rests at the left end; its centre y is mRadius, the middle of a track
            // 2·mRadius high.
            canvas.drawCircle(mRadius, mRadius, mRadius - strokeInset, mPaint);
            mPaint.setColor(mLineColor);
            mPaint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(mRadius, mRadius, mRadius - strokeInset, mPaint);
        } else if (mStatus == SWITCH_CHECKED) {//开启状态
            mPaint.setColor(mCheckedColor);
            mPaint.setStyle(Paint.Style.FILL);
            RectF rectF = new RectF(strokeInset, strokeInset, mWidth - strokeInset, mHeight - strokeInset);
            canvas.drawRoundRect(rectF, mRadius - strokeInset, mRadius - strokeInset, mPaint);

            mPaint.setColor(mLineColor);
            RectF rectFStroke = new RectF(strokeInset, strokeInset, mWidth - strokeInset, mHeight - strokeInset);
            mPaint.setStyle(Paint.Style.STROKE);
            canvas.drawRoundRect(rectFStroke, mRadius - strokeInset, mRadius - strokeInset, mPaint);

            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(mThumbColor);
            canvas.drawCircle(mWidth - mRadius, mRadius, mRadius - strokeInset, mPaint);
            mPaint.setColor(mLineColor);
            mPaint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(mWidth - mRadius, mRadius,mRadius - strokeInset, mPaint);
        } else if (mStatus == SWITCH_SCROLLING) {//滑动中状态
            // Reaching or passing an end fixes the state there and clamps moveX; for example, a
            // thumb stepped to 42 with mWidth 50 and mRadius 12 is set back to 38. The drawing
            // below then already shows the settled position.
            if (moveX <= mRadius) {//滑到关闭位置
                isChecked = false;//未选中
                mStatus = SWITCH_UNCHECKED;
                moveX = mRadius;
                // Settling from a setChecked call only clears the flag; a settle after a touch
                // calls the listener with the new state.
                if (changeFromSet) {
                    changeFromSet = false;
                } else if (onStatusChangedListener != null) {
                    onStatusChangedListener.onStatusChanged(this, false);
                }
            } else if (moveX >= mWidth - mRadius) {//滑到开启位置
                isChecked = true;
                moveX = mWidth - mRadius;
                mStatus = SWITCH_CHECKED;
                if (changeFromSet) {
                    changeFromSet = false;
                } else if (onStatusChangedListener != null) {
                    onStatusChangedListener.onStatusChanged(this, true);
                }
            }
            // The checked colour fills from the left edge to the thumb's right side, and the
            // unchecked colour from the thumb's left side to the right edge, so the colour
            // boundary moves with the thumb beneath it.
            mPaint.setColor(mCheckedColor);
            mPaint.setStyle(Paint.Style.FILL);
            RectF rectF = new RectF(strokeInset, strokeInset, moveX + mRadius - strokeInset, mHeight - strokeInset);
            canvas.drawRoundRect(rectF, mRadius - strokeInset, mRadius - strokeInset, mPaint);

            mPaint.setColor(mUnCheckedColor);
            mPaint.setStyle(Paint.Style.FILL);
            RectF rectF2 = new RectF(moveX - mRadius + strokeInset, strokeInset, mWidth - strokeInset, mHeight - strokeInset);
            canvas.drawRoundRect(rectF2, mRadius - strokeInset, mRadius - strokeInset, mPaint);

            mPaint.setColor(mLineColor);
            RectF rectFStroke = new RectF(strokeInset, strokeInset, mWidth - strokeInset, mHeight - strokeInset);
            mPaint.setStyle(Paint.Style.STROKE);
            canvas.drawRoundRect(rectFStroke, mRadius - strokeInset, mRadius - strokeInset, mPaint);

            mPaint.setColor(mThumbColor);
            mPaint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(moveX, mRadius, mRadius - strokeInset, mPaint);
            mPaint.setColor(mLineColor);
            mPaint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(moveX, mRadius, mRadius - strokeInset, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // While animating, or while setSwitchClickable(false) holds, DOWN is not consumed,
                // so this gesture gets no ACTION_UP and cannot flip the switch.
                return mStatus != SWITCH_SCROLLING && isClickable();
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
                LogUtils.d(TAG, "ACTION_UP ");
                mStatus = SWITCH_SCROLLING;
                // A thumb between the ends keeps moving from where it is, through the two-message
                // loop of SWITCH_CHECKED and SWITCH_UNCHECKED; the event is consumed here without
                // reaching super.
                if ((moveX > mRadius && moveX < mWidth - mRadius)) {
                    handler.sendEmptyMessage(SWITCH_UNCHECKED);
                    return true;
                } else {
                    // From rest, moveX is first snapped to the end isChecked names, and the
                    // scrolling messages step it toward the other end; unchecked with mRadius 15
                    // and mWidth 60 goes 15, 20, … 45 and then settles as checked.
                    if (isChecked) {
                        moveX = mWidth - mRadius;
                    } else {
                        moveX = mRadius;
                    }
                    handler.sendEmptyMessage(SWITCH_SCROLLING);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                LogUtils.d(TAG, "ACTION_CANCEL: ");
                break;
        }
        // Other actions, and UP from a rest position, also pass to View's default handling.
        return super.onTouchEvent(event);
    }

    public void setOnStatusChangedListener(OnStatusChangedListener onStatusChangedListener) {
        this.onStatusChangedListener = onStatusChangedListener;
    }

    /**
     * 设置是否可操作
     *
     * @param clickable 是否可点击
     */
    public void setSwitchClickable(boolean clickable) {
        // ACTION_DOWN checks clickability, so false stops touches from flipping the switch but
        // does not stop setChecked.
        this.setClickable(clickable);
    }

    public boolean isChecked() {
        // A change from setChecked settles at the next draw; until then isChecked holds the state
        // being left, so the state asked for is returned.
        return changeFromSet ? !isChecked : isChecked;
    }

    /**
     * During a scroll, a request equal to isChecked flips the field, because handler steps move
     * away from the side isChecked names. For example, a touch heading to checked (isChecked
     * false) followed by setChecked(false) makes isChecked true, so the steps go left toward
     * mRadius, and isChecked() returns false meanwhile. At rest, a request for the current state
     * is ignored.
     */
    public void setChecked(boolean isChecked) {
        if (mStatus == SWITCH_SCROLLING) {
            if (this.isChecked == isChecked) {
                this.isChecked = !this.isChecked;
            }
        } else {
            if (this.isChecked == isChecked) {
                return;
            }
        }
        // The thumb jumps to the target end, so the first handler step moves it 5 px past that end
        // and ends the loop; dispatchDraw then settles there without animating across.
        if (isChecked) {
            moveX = mWidth - mRadius;
        } else {
            moveX = mRadius;
        }
        mStatus = SWITCH_SCROLLING;
        changeFromSet = true;
        handler.sendEmptyMessage(SWITCH_SCROLLING);
    }

    /**
     * Called from dispatchDraw when a change not started by setChecked settles, with the new
     * state.
     */
    public interface OnStatusChangedListener {
        void onStatusChanged(View view, boolean isChecked);
    }

}

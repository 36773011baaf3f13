/*
 * Draws one line of text inside the padding. setContent stores and measures the text and moves the
 * scroll back to the start. onDraw then either draws the text still at the left padding or, when
 * it is wider than that room, draws it at offset, moves offset left by step and asks for the next
 * frame.
 */
package com.tallario.smartlock.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * 单行滚动公告：文字放得下时静止显示，放不下时从右向左循环滚动
 */
public class MarqueeView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Never null; setContent turns null into "".
     */
    private String content = "";
    /**
     * Measured once in setContent with the fixed 14 sp paint, not on every frame.
     */
    private float textWidth;
    /**
     * The x where scrolling text starts, in view pixels.
     */
    private float offset;
    /** Pixels moved per frame, about 60 dp a second. */
    private final float step;

    public MarqueeView(Context context) {
        this(context, null);
    }

    public MarqueeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MarqueeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
        paint.setColor(0xFFE65100);
        step = getResources().getDisplayMetrics().density;
    }

    public void setContent(String content) {
        this.content = content == null ? "" : content;
        textWidth = paint.measureText(this.content);
        // Scrolling restarts at the left padding, where static text would sit.
        offset = getPaddingLeft();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        // The height is one text line plus vertical padding; the width takes what the parent
        // offers.
        int height = (int) (fm.descent - fm.ascent) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (content.isEmpty()) {
            return;
        }
        int left = getPaddingLeft();
        int right = getWidth() - getPaddingRight();
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Centres the text vertically (ascent is negative). Example: height 60, ascent -30,
        // descent 8 gives baseline (60+30-8)/2 = 41.
        float baseline = (getHeight() - fm.ascent - fm.descent) / 2f;
        canvas.save();
        // Clipping keeps the scrolling text out of the padding.
        canvas.clipRect(left, 0, right, getHeight());
        if (textWidth <= right - left) {
            canvas.drawText(content, left, baseline, paint);
        } else {
            canvas.drawText(content, offset, baseline, paint);
            offset -= step;
            // Once the text has left on the left it comes in again from the right.
            if (offset < left - textWidth) {
                // Example: left 0 and textWidth 300 wrap once offset drops below -300, bringing
                // the text back at the right edge.
                offset = right;
            }
            // Only scrolling text schedules frames; short text is drawn once.
            postInvalidateOnAnimation();
        }
        canvas.restore();
    }
}

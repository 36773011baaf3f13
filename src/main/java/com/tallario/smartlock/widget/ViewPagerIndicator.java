/*
 * Relative layout that draws a row of page-indicator dots over its children: a gray dot for every
 * page plus a slightly larger dot in the selected colour whose position follows the pager's scroll
 * offset. Dot positions are computed from the view size in onSizeChanged, and onPageScrolled only
 * updates the offset used by the next draw.
 */
package com.tallario.smartlock.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ViewPagerIndicator extends RelativeLayout {

    private String TAG = "ViewPagerIndicator>>>>";
    private int indicatorNum = 3;
    private int radius = 10;
    private float firstX;
    private float firstY;
    private float scrollX;
    private int indicatorDefaultColor = 0xFF9C9C9C;
    private int indicatorSelectedColor = 0xFF1A98D5;
    private int spaceScale = 6;
    private int spaceBottomScale = 6;

    public ViewPagerIndicator(Context context) {
        super(context);
    }

    public ViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewPagerIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        initXY(w, h);
    }

    /**
     * Centres the row horizontally, since the dots span 2·radius plus spaceScale·radius per gap;
     * e.g. width 1080 with three dots gives (1080 - 140)/2 + 10 = 480, placing centres at 480, 540
     * and 600. The row sits radius·spaceBottomScale (60 px) above the bottom edge.
     */
    private void initXY(int w, int h) {
        firstX = (w - (radius + radius + spaceScale * radius * (indicatorNum - 1))) / 2f + radius;
        firstY = h - radius * spaceBottomScale;
    }

    /**
     * Drawing after the children puts the dots on top of them.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        drawIndicator(canvas);
    }

    private void drawIndicator(Canvas canvas) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(indicatorDefaultColor);
        paint.setStyle(Paint.Style.FILL);

        for (int i = 0; i < indicatorNum; i++) {
            canvas.drawCircle(firstX + spaceScale * radius * i, firstY, radius, paint);
        }
        paint.setColor(indicatorSelectedColor);
        // The selected dot has one pixel more radius than the gray dots, so it fully covers the
        // dot beneath it.
        canvas.drawCircle(firstX + scrollX, firstY, radius + 1, paint);
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (indicatorNum == 0) {
            return;
        }
        // The offset in pixels grows with the fractional page; e.g. page 1 at offset 0.5 gives
        // 60·1.5 = 90, halfway between the second and third dots.
        scrollX = spaceScale * radius * (position + positionOffset);
    }
}

/*
 * Custom view that draws eight stacked horizontal bars, each shorter than the one above. It
 * colours the bottom ones white and the rest gray according to the last decibel value passed to
 * setDecibelSize. Each set call clamps the value and invalidates, and onDraw recomputes every
 * bar's colour from it.
 */
package com.tallario.smartlock.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * 音量分贝控制，根据分贝大小进行控制白色箭头color
 */

public class SoundDecibelView extends View {
    private Paint mPaint;

    private Path path;

    private int width;

    private int height;

    private int COLOR_WHITE = Color.WHITE;

    private int COLOR_GRAY = 0xFF707070;

    private double decibelSize = 0;

    private final int MAXDECIBEL = 60;

    private final int MINDECIBEL = 20;

    public SoundDecibelView(Context context) {
        this(context, null);
    }

    public SoundDecibelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SoundDecibelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mPaint = new Paint();
        path = new Path();
    }

    /**
     * Takes the sizes from the specs regardless of mode, so under wrap_content the view fills
     * whatever space the parent offers.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        height = MeasureSpec.getSize(heightMeasureSpec);
        width = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The height is cut into 16 rows; odd rows i = 1,3,...,15 hold bars and even rows are
        // gaps. Each bar runs from the left edge to width - i·itemWidth on top and one itemWidth
        // less on the bottom, giving a slanted right end.
        int itemWidth = width / 24;
        int itemHeight = height / 16;
        for (int i = 1; i < 16; i += 2) {
            // A bar is white when 60 - decibel < 2.5·i; e.g. decibel 40 gives 20 < 2.5·i, so bars
            // 9 to 15 (the lowest four) turn white; values above 57.5 light every bar and 22.5 or
            // less light none.
            if (MAXDECIBEL - decibelSize < i * 2.5f) {
                mPaint.setColor(COLOR_WHITE);
            } else {
                mPaint.setColor(COLOR_GRAY);
            }
            path.reset();
            path.moveTo(0, itemHeight * (i + 1));
            path.lineTo(0, itemHeight * i);
            path.lineTo(width - i * itemWidth, itemHeight * i);
            path.lineTo(width - (i + 1) * itemWidth, itemHeight * (i + 1));
            path.close();
            canvas.drawPath(path, mPaint);
        }
    }

    /**
     * 设置音量分贝大小，如范围在{@code 20到60}之间
     *
     * @param decibelSize 当前分贝大小
     */
    public void setDecibelSize(double decibelSize) {
        // Clamps to 0..100 and requests a redraw; any value above 60 already lights every bar.
        if (decibelSize < 0) {
            decibelSize = 0;
        }
        if (decibelSize > 100) {
            decibelSize = 100;
        }
        this.decibelSize = decibelSize;
        invalidate();
    }

}

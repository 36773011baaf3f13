/*
 * Draws a round-capped 270-degree arc in a fixed colour and turns it 8 degrees on every drawn
 * frame. onDraw schedules the next frame itself, so the spin needs no animator. onMeasure gives a
 * 40 dp square unless the layout says otherwise.
 */
package com.tallario.smartlock.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 加载中的转圈动画：一段圆弧一直旋转，控件可见时才重绘
 */
public class LoadingView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float startAngle;

    public LoadingView(Context context) {
        this(context, null);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(dp2px(context, 3));
        paint.setColor(0xFF01CAC3);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 40 dp square unless the layout gives a size.
        int size = dp2px(getContext(), 40);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Keeps a full stroke width of margin so the round caps stay inside the view. Example: 80
        // px square, 6 px stroke gives radius 34.
        float radius = Math.min(getWidth(), getHeight()) / 2f - paint.getStrokeWidth();
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawArc(oval, startAngle, 270, false, paint);
        // An invisible view is not drawn, so the animation stops by itself while hidden.
        startAngle = (startAngle + 8) % 360;
        postInvalidateOnAnimation();
    }

    public static int dp2px(Context context, float dp) {
        // Adds 0.5 to round to the nearest pixel: 3 dp at density 2.625 is 7.875, which becomes 8.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}

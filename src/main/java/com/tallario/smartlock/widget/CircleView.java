/*
 * Fills a circle of one color, taken from the circle_color attribute or from setColor, centred in
 * the view and as large as its shorter side allows.
 */
package com.tallario.smartlock.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.tallario.smartlock.R;

public class CircleView extends View {

    private Paint paint;
    private int width;
    private int height;

    //半径
    private float radius;

    public CircleView(Context context) {
        this(context, null);
    }

    public CircleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // init runs before the attributes are read so that the paint exists; with no attribute the
        // color stays transparent.
        init();

        TypedArray styledAttributes = getContext().obtainStyledAttributes(attrs, R.styleable.CircleViewStyle, defStyleAttr, 0);

        int color = styledAttributes.getInt(R.styleable.CircleViewStyle_circle_color, Color.TRANSPARENT);

        styledAttributes.recycle();

        if (paint != null) {
            paint.setColor(color);
        }
    }

    private void init() {

        paint = new Paint();

        // Color 0 is fully transparent until the constructor applies the attribute color.
        paint.setColor(0);

        paint.setStyle(Paint.Style.FILL);

        paint.setDither(true);

        paint.setAntiAlias(true);

    }

    public CircleView setColor(int color) {

        if (paint != null) {

            paint.setColor(color);

            // postInvalidate makes this callable from a background thread; the returned view
            // allows chained calls.
            postInvalidate();
        }

        return this;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
        // The radius is half the shorter side, so the circle fits inside a non-square view.
        // For example, 100x60 gives radius 30 in a 60 px height.
        radius = width < height ? width : height;
        radius /= 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Integer division puts the centre of a 101 px wide view at x 50.
        canvas.drawCircle(width / 2, height / 2, radius, paint);
    }
}

/*
 * Draws a semicircular gauge of radial ticks with a percentage label in its centre, and animates
 * it toward the value given to setProgress. The constructor reads the start value, two gradient
 * colours and the sizes from XML attributes, and init builds the paints. onMeasure then fixes the
 * radius, the vertical padding and the sweep-gradient shader from the measured size, so drawing
 * depends on it having run. Each onDraw paints the label, then the full row of grey ticks, then a
 * gradient-coloured run of ticks over them. The run's length follows mProgressNow, which
 * setProgress's ValueAnimator steps while posting redraws.
 */
package com.tallario.smartlock.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

import com.tallario.smartlock.R;

public class CustomProgressBar extends View {

    private int mWidth;
    private int mHeight;

    /**
     * Margin in pixels kept between the outer tick ends and the view's edge when onMeasure sizes
     * the radius.
     */
    private int mCompatible = 10;

    private int mProgressMax = 100;
    private int mProgressNow = 0;

    /**
     * Distance from the arc centre to the inner end of each tick; each tick then runs outward by
     * mDottedLineWidth.
     */
    private int innerRadius;
    private Paint mDottedLinePaint;
    private Paint mDottedLineGreyPaint;
    private int mDottedDefaultColor = 0xFFDDDDDD;
    private int mDottedRunColor = Color.parseColor("#333333");
    /**
     * mDottedLineWidth is the radial length of a tick and mDottedLineHeight is its stroke
     * thickness, both read from XML attributes.
     */
    private int mDottedLineWidth;
    private int mDottedLineHeight;

    //文本画笔
    private Paint mProgressPaint;

    //进度文字
    private float mProgressTextSize;

    private int[] mColors;


    private ValueAnimator valueAnimator;
    /**
     * Top padding computed in onMeasure that centres the arc vertically; every y coordinate in the
     * draw methods is offset by it.
     */
    private int blankSize;
    private int centerPointX = 0;
    private int centerPointY = 0;

    /**
     * Label text; it changes only in setProgress's animation updates, not in the constructor.
     */
    private String centerText = "0%";

    /**
     * Duration in milliseconds of a full 0 to 100 animation; setProgress scales it by the size of
     * the change.
     */
    private int mTimeMax = 1500;
    private Shader mShader;


    public CustomProgressBar(Context context) {
        this(context, null);
    }

    public CustomProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomProgressBar);
        // The attribute value is clamped to 0..100, so 130 becomes 100 and -5 becomes 0.
        int progress = typedArray.getInt(R.styleable.CustomProgressBar_ProgressNow, 0);
        if (progress > 100) {
            mProgressNow = 100;
        } else if (progress < 0) {
            mProgressNow = 0;
        } else {
            mProgressNow = progress;
        }
        // The end colour comes first, so onMeasure's gradient puts it at the left end of the arc
        // and the start colour at the right end.
        mColors = new int[]{
                typedArray.getColor(R.styleable.CustomProgressBar_codeColorEnd, Color.parseColor("#37C3FF")),
                typedArray.getColor(R.styleable.CustomProgressBar_codeColorStart, Color.parseColor("#FF1713"))
        };

        mProgressTextSize = typedArray.getDimension(R.styleable.CustomProgressBar_progressTextSize, 30);
        mDottedLineWidth = (int) typedArray.getDimension(R.styleable.CustomProgressBar_codeLineWidth, 40);
        mDottedLineHeight = (int) typedArray.getDimension(R.styleable.CustomProgressBar_codeLineHeight, 10);

        init();
    }


    /**
     * Both tick paints use the configured thickness with round caps; the coloured one gets its
     * gradient shader only in onMeasure, once the centre is known.
     */
    private void init() {
        mDottedLineGreyPaint = new Paint();
        mDottedLineGreyPaint.setAntiAlias(true);
        mDottedLineGreyPaint.setStrokeWidth(mDottedLineHeight);
        mDottedLineGreyPaint.setColor(mDottedDefaultColor);
        mDottedLineGreyPaint.setStrokeCap(Paint.Cap.ROUND);

        mDottedLinePaint = new Paint();
        mDottedLinePaint.setAntiAlias(true);
        mDottedLinePaint.setStrokeWidth(mDottedLineHeight);
        mDottedLinePaint.setStrokeCap(Paint.Cap.ROUND);

        mProgressPaint = new Paint();
        mProgressPaint.setAntiAlias(true);
        mProgressPaint.setColor(mDottedRunColor);
        mProgressPaint.setTextSize(mProgressTextSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        String text = centerText;
        // x centres the text horizontally. The y below uses sin(π), which is essentially zero,
        // leaving about blankSize + mDottedLineWidth + innerRadius, the arc centre; subtracting
        // half of ascent plus descent puts the text's vertical middle on that line.
        float x = centerPointX - mProgressPaint.measureText(text) / 2;
        //基线中间点的y轴计算公式
        float y = blankSize + (int) (mDottedLineWidth + innerRadius - (innerRadius) * Math.abs(Math.sin(Math.PI))) - (mProgressPaint.descent() + mProgressPaint.ascent()) / 2f;
        // The label is drawn first, then the grey ticks, and last the coloured ticks on top of the
        // grey ones at the same positions.
        canvas.drawText(text, x, y, mProgressPaint);//绘制进度

        //绘制灰色虚线
        drawDottedLine(canvas);

        //绘制进度虚线
        drawRunDottedLine(canvas);
    }

    private void drawRunDottedLine(Canvas canvas) {
        // For progress above 0 this is progress / 5 + 1, so 1 gives 1 tick, 50 gives 11 and 100
        // gives 21, which is every grey tick; 0 draws none.
        int lineCount = 0;
        if (mProgressNow == 0) {
            lineCount = 0;
        } else {
            lineCount = (mProgressNow + 5) / 5;
        }
        for (int i = 0; i < lineCount; i++) {
            // Angle in degrees, counter-clockwise from the right as in standard maths: i = 0 gives
            // 190° (10° below the left horizontal), i = 9 gives 100°, and i = 20 gives -10°, which
            // is wrapped to 350° (10° below the right).
            int roates = (int) (190 - i * (180f / 18));
            if (roates < 0) {
                roates = roates + 360;
            }
            int startX;
            int startY;
            int stopX;
            int stopY;
            // The cosine's sign is applied by hand: angles between 90° and 270° lie left of the
            // centre, so |cos| is subtracted from mWidth / 2, and the rest add it.
            if (roates > 90 && roates < 270) {
                startX = (int) (mWidth / 2 - innerRadius * Math.abs(Math.cos(Math.PI * roates / 180)));
                stopX = (int) (mWidth / 2 - (innerRadius + mDottedLineWidth) * Math.abs(Math.cos(Math.PI * roates / 180)));

            } else {
                startX = (int) (mWidth / 2 + innerRadius * Math.abs(Math.cos(Math.PI * roates / 180)));
                stopX = (int) (mWidth / 2 + (innerRadius + mDottedLineWidth) * Math.abs(Math.cos(Math.PI * roates / 180)));

            }
            // Screen y grows downward, so angles from 0° to 180° (upper half) subtract |sin| from
            // the centre y, blankSize + mDottedLineWidth + innerRadius, while the two dipping end
            // ticks add it.
            if (roates >= 0 && roates <= 180) {
                startY = blankSize + (int) (mDottedLineWidth + innerRadius - (innerRadius) * Math.abs(Math.sin(Math.PI * roates / 180)));
                stopY = blankSize + (int) (innerRadius + mDottedLineWidth - ((innerRadius + mDottedLineWidth) * Math.abs(Math.sin(Math.PI * roates / 180))));
            } else {
                startY = blankSize + (int) (mDottedLineWidth + innerRadius + (innerRadius) * Math.abs(Math.sin(Math.PI * roates / 180)));
                stopY = blankSize + (int) (innerRadius + mDottedLineWidth + ((innerRadius + mDottedLineWidth) * Math.abs(Math.sin(Math.PI * roates / 180))));
            }
            canvas.drawLine(startX, startY, stopX, stopY, mDottedLinePaint);
        }
    }

    private void drawDottedLine(Canvas canvas) {
        // Always 21 ticks at the same angles drawRunDottedLine uses, so each coloured tick exactly
        // covers a grey one.
        for (int i = 0; i < 21; i++) {
            int startY;
            int startX;
            int stopY;
            int stopX;
            int roates = (int) (190 - i * (180f / 18));
            if (roates < 0) {
                roates = roates + 360;
            }
            if (roates > 90 && roates < 270) {
                startX = (int) (mWidth / 2 - innerRadius * Math.abs(Math.cos(Math.PI * roates / 180)));
                stopX = (int) (mWidth / 2 - (innerRadius + mDottedLineWidth) * Math.abs(Math.cos(Math.PI * roates / 180)));

            } else {
                startX = (int) (mWidth / 2 + innerRadius * Math.abs(Math.cos(Math.PI * roates / 180)));
                stopX = (int) (mWidth / 2 + (innerRadius + mDottedLineWidth) * Math.abs(Math.cos(Math.PI * roates / 180)));
            }
            if (roates >= 0 && roates <= 180) {
                startY = blankSize + (int) (mDottedLineWidth + innerRadius - (innerRadius) * Math.abs(Math.sin(Math.PI * roates / 180)));
                stopY = blankSize + (int) (innerRadius + mDottedLineWidth - ((innerRadius + mDottedLineWidth) * Math.abs(Math.sin(Math.PI * roates / 180))));
            } else {
                startY = blankSize + (int) (mDottedLineWidth + innerRadius + (innerRadius) * Math.abs(Math.sin(Math.PI * roates / 180)));
                stopY = blankSize + (int) (innerRadius + mDottedLineWidth + ((innerRadius + mDottedLineWidth) * Math.abs(Math.sin(Math.PI * roates / 180))));
            }
            canvas.drawLine(startX, startY, stopX, stopY, mDottedLineGreyPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Sizes are read without looking at the spec mode and passed straight to
        // setMeasuredDimension.
        mWidth = MeasureSpec.getSize(widthMeasureSpec);
        mHeight = MeasureSpec.getSize(heightMeasureSpec);


        // 0.1745… rad is 10°, the dip of the end ticks below horizontal, so the arc needs R +
        // R·sin 10° of height. For example, mHeight 300 gives 290 / 1.1736 ≈ 247, and with the
        // default sizes innerRadius = 247 - (40 + 10) = 197.
        int maxRadius = (int) ((mHeight - 10) / (1 + Math.abs(Math.sin(0.17453292519943295))));
        innerRadius = maxRadius - (mDottedLineWidth + mCompatible);

        // In a narrow view the radius is limited by half the width instead, again leaving room for
        // a tick plus the margin.
        if (innerRadius > mWidth / 2) {
            innerRadius = mWidth / 2 - (mDottedLineWidth + mCompatible);
        }

        centerPointX = mWidth / 2;
        centerPointY = (mDottedLineWidth + mCompatible) + innerRadius;


        // Splits the height left below the lowest tick evenly above and below the arc; with the
        // numbers above, (300 - 247 - 197·0.1736) / 2 ≈ 9, so centerPointY becomes 9 + 40 + 197 =
        // 246.
        blankSize = (int) ((mHeight - (centerPointY) - (innerRadius) * Math.abs(Math.sin(0.17453292519943295))) / 2);
        centerPointY = blankSize + mDottedLineWidth + innerRadius;


        // Positions 0.222 and 0.778 are 80° and 280° of the sweep. After the 90° rotation below,
        // they fall 170° and 370° clockwise from the right, on the first and last ticks, so the
        // gradient spans exactly the arc.
        mShader = new SweepGradient(centerPointX, centerPointY, mColors, new float[]{0.22222222f, 0.7777778f});

        Matrix matrix = new Matrix();
        matrix.postRotate(90, centerPointX, centerPointY);
        mShader.setLocalMatrix(matrix);

        // The shader is rebuilt on every measure, so the gradient follows any change of centre.
        mDottedLinePaint.setShader(mShader);
        setMeasuredDimension(mWidth, mHeight);
    }

    /**
     * 设置进度
     *
     * @param progress 进度
     */
    public void setProgress(int progress) {

        // The target is clamped to 0..mProgressMax, and a running animation is cancelled, so the
        // new one starts from the value now shown.
        if (progress < 0) progress = 0;
        if (progress > mProgressMax) progress = mProgressMax;
        if (valueAnimator != null) valueAnimator.cancel();
        valueAnimator = ValueAnimator.ofInt(mProgressNow, progress);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // mProgressNow tracks the animated value, so the tick count and a later
                // setProgress both start from what is on screen.
                mProgressNow = (int) animation.getAnimatedValue();
                centerText = (int) animation.getAnimatedValue() + "%";
                postInvalidate();
            }
        });
        // The duration scales with the change: 0 → 100 takes 1500 ms and 0 → 50 takes 750 ms. 0 →
        // 20 gives 300, and any decrease gives a negative value; both are raised to the 500 ms
        // floor.
        long time = mTimeMax * (progress - mProgressNow) / mProgressMax;
        if (time < 500) time = 500;
        valueAnimator.setDuration(time);
        valueAnimator.start();
    }
}

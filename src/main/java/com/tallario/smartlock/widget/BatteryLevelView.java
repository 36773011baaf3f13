/*
 * Draws a battery icon made of a rounded outline and a small head on the right. Inside it draws
 * either a fill bar sized by the level or a lightning bolt when the level is negative. Colors come
 * from layout attributes. The fill, and optionally the outline, take the high, middle or low color
 * by comparing the level with two thresholds. Sizes are derived in onSizeChanged and read by each
 * drawing step.
 */
package com.tallario.smartlock.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.tallario.smartlock.R;

public class BatteryLevelView extends View {

    private float WIDTH = 0;
    private float HEIGHT = 0;

    private Paint mPaint;

    private float BATTERY_SHELL_WIDTH = 100;
    private float BATTERY_SHELL_HEIGHT = 100;

    private float BATTERY_LEVEL_WIDTH = 100;
    private float BATTERY_LEVEL_HEIGHT = 100;

    private float BATTERY_HEAD_HEIGHT = 100;

    //电池电量
    private float batteryLevel = 0f;

    //电池电量标准
    //低- 中间-高
    private float LEVEL_LOW = 0.1f;

    private float LEVEL_MIDDLE = 0.2f;

    //电池外壳颜色
    private int COLOR_SHELL = 0X55000000;

    /**
     * Keeps the configured shell color so dispatchDraw can restore COLOR_SHELL after
     * resetShellColor has overwritten it.
     */
    private int COLOR_SHELL_DEFAULT = 0X55000000;

    //电池电量颜色 绿
    private int COLOR_LEVEL_HIGH = 0XFF04FF00;

    //黄
    private int COLOR_LEVEL_MIDDLE = 0XFFFF7F00;

    //红
    private int COLOR_LEVEL_LOW = 0XFFFF0000;

    //充电 绿色
    private int COLOR_CHARGING = 0XFF00BF00;

    /**
     * When true, the outline and head take the same color as the charge state instead of the
     * configured shell color.
     */
    private boolean shellColorSameAsInside = false;

    private float SHELL_STROKE_WIDTH = 2;

    private float SHELL_MARGIN = 2;

    private float LEVEL_MARGIN = 4;

    //圆角半径
    private float radius = 4;

    public BatteryLevelView(Context context) {
        this(context, null);
    }

    public BatteryLevelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BatteryLevelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray styledAttributes = getContext().obtainStyledAttributes(attrs, R.styleable.BatteryLevelViewStyle, defStyleAttr, 0);

        COLOR_LEVEL_HIGH = styledAttributes.getInt(R.styleable.BatteryLevelViewStyle_color_level_high, 0XFF04FF00);

        COLOR_LEVEL_MIDDLE = styledAttributes.getInt(R.styleable.BatteryLevelViewStyle_color_level_middle, 0XFFFF7F00);

        COLOR_LEVEL_LOW = styledAttributes.getInt(R.styleable.BatteryLevelViewStyle_color_level_low, 0XFFFF0000);

        COLOR_CHARGING = styledAttributes.getInt(R.styleable.BatteryLevelViewStyle_color_charging, 0XFF00BF00);

        COLOR_SHELL_DEFAULT = styledAttributes.getInt(R.styleable.BatteryLevelViewStyle_color_shell, 0X55000000);

        // Both fields read the same attribute: one keeps the configured value, and the other is
        // the color actually used for drawing.
        COLOR_SHELL = styledAttributes.getInt(R.styleable.BatteryLevelViewStyle_color_shell, 0X55000000);

        shellColorSameAsInside = styledAttributes.getBoolean(R.styleable.BatteryLevelViewStyle_shell_same_as_inside, false);

        styledAttributes.recycle();
        init();
    }

    //[0-1]
    public void setBatteryLevel(float value) {
        //负数为充电,0表示0,1表示满
        batteryLevel = value;
        // postInvalidate lets this be called from a background thread; the value is only clamped
        // later, when the fill bar is drawn.
        postInvalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        WIDTH = w;

        HEIGHT = h;

        // The shell takes ten elevenths of the width left after the margins, and the rest goes to
        // the head; a 112 x 54 view gives a shell of about 98.2 x 50 and a fill area of about 90.2
        // x 42.
        BATTERY_SHELL_WIDTH = ((WIDTH - SHELL_MARGIN * 2) * 10) / 11;

        BATTERY_SHELL_HEIGHT = HEIGHT - SHELL_MARGIN * 2;

        BATTERY_LEVEL_WIDTH = BATTERY_SHELL_WIDTH - LEVEL_MARGIN * 2;

        BATTERY_LEVEL_HEIGHT = BATTERY_SHELL_HEIGHT - LEVEL_MARGIN * 2;

        //电池头的高度为控件高度的1/2
        BATTERY_HEAD_HEIGHT = h/2;
    }

    private void init() {

        mPaint = new Paint();

        mPaint.setAntiAlias(true);

        mPaint.setDither(true);

    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        //画电池壳
        if (shellColorSameAsInside) {
            resetShellColor();
        } else {
            // COLOR_SHELL is chosen again on every draw, so a change of level can alter the
            // outline color.
            COLOR_SHELL = COLOR_SHELL_DEFAULT;
        }

        drawShell(canvas);

        drawHead(canvas);

        if (batteryLevel < 0) {

            drawCharging(canvas);

        } else {

            drawLevel(canvas);
        }

    }

    private void resetShellColor() {

        if (batteryLevel < 0) {

            COLOR_SHELL = COLOR_CHARGING;

        } else {
            if (batteryLevel > LEVEL_MIDDLE) {
                COLOR_SHELL = COLOR_LEVEL_HIGH;
            } else if (batteryLevel > LEVEL_LOW) {
                COLOR_SHELL = COLOR_LEVEL_MIDDLE;
            } else {
                COLOR_SHELL = COLOR_LEVEL_LOW;
            }
        }
    }

    //绘制充电
    private void drawCharging(Canvas canvas) {

        Path path = new Path();

        // The bolt is laid out in twelfths of the shell width around the shell's horizontal
        // centre: its top point sits 2 units right and its bottom point 2 units left, with 3 unit
        // and 1 unit notches forming the zigzag.
        float batteryHeight = BATTERY_SHELL_WIDTH/12;//总共12份

        // Used as a y coordinate: two thirds of the shell height, where the upper half of the bolt
        // ends; the lower half mirrors it from the bottom edge.
        float width = BATTERY_SHELL_HEIGHT* 2f/3;//5-12

        // Top and bottom inset of the bolt, a sixth of the head height.
        float height = BATTERY_HEAD_HEIGHT/6;//0-6

        path.moveTo(BATTERY_SHELL_WIDTH/2+batteryHeight*2,height);

        path.lineTo(BATTERY_SHELL_WIDTH/2-batteryHeight*3,width);

        path.lineTo(BATTERY_SHELL_WIDTH/2-batteryHeight,width);

        path.lineTo(BATTERY_SHELL_WIDTH/2-batteryHeight*2,HEIGHT-height);

        path.lineTo(BATTERY_SHELL_WIDTH/2+batteryHeight*3,HEIGHT-width);

        path.lineTo(BATTERY_SHELL_WIDTH/2+batteryHeight,HEIGHT-width);

        path.close();

        mPaint.setColor(COLOR_CHARGING);

        mPaint.setStrokeWidth(2);

        mPaint.setStyle(Paint.Style.FILL);

        canvas.drawPath(path, mPaint);

    }


    //画电池壳
    private void drawShell(Canvas canvas) {
        canvas.save();
        mPaint.setStyle(Paint.Style.STROKE);//空心
        mPaint.setColor(COLOR_SHELL);
        mPaint.setStrokeWidth(SHELL_STROKE_WIDTH);
        RectF rectF = new RectF(SHELL_MARGIN, SHELL_MARGIN, SHELL_MARGIN + BATTERY_SHELL_WIDTH, SHELL_MARGIN + BATTERY_SHELL_HEIGHT);
        canvas.drawRoundRect(rectF,radius,radius, mPaint);
        canvas.restore();
    }

    //画电池头部
    private void drawHead(Canvas canvas) {
        canvas.save();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(COLOR_SHELL);
        mPaint.setStrokeWidth(SHELL_STROKE_WIDTH);
        RectF rectF = new RectF(SHELL_MARGIN+BATTERY_SHELL_WIDTH, (HEIGHT-BATTERY_HEAD_HEIGHT)/2,WIDTH-SHELL_MARGIN, (HEIGHT+BATTERY_HEAD_HEIGHT)/2);
        canvas.drawRect(rectF, mPaint);
        canvas.restore();
    }

    //画放电
    private void drawLevel(Canvas canvas) {
        canvas.save();

        // Clamping writes back to batteryLevel, so an out-of-range value such as 1.4 is stored as
        // 1 from here on.
        checkBatteryLevel();

        mPaint.setStyle(Paint.Style.FILL);

        if (batteryLevel > LEVEL_MIDDLE) {

            mPaint.setColor(COLOR_LEVEL_HIGH);

        } else if (batteryLevel > LEVEL_LOW) {

            mPaint.setColor(COLOR_LEVEL_MIDDLE);

        } else {

            mPaint.setColor(COLOR_LEVEL_LOW);

        }

        mPaint.setStrokeWidth(SHELL_STROKE_WIDTH);

        // The bar's right edge grows with the level: at 0.5 with a 90 px fill area, it ends 45 px
        // to the right of its start.
        RectF rectF = new RectF(SHELL_MARGIN + LEVEL_MARGIN, SHELL_MARGIN + LEVEL_MARGIN,
                SHELL_MARGIN + LEVEL_MARGIN + BATTERY_LEVEL_WIDTH * batteryLevel, SHELL_MARGIN + LEVEL_MARGIN + BATTERY_LEVEL_HEIGHT);

        canvas.drawRoundRect(rectF,radius,radius, mPaint);

        canvas.restore();
    }

    private void checkBatteryLevel() {
        if(batteryLevel<0.f){
            batteryLevel = 0.f;
        }else if(batteryLevel>1){
            batteryLevel =1.f;
        }
    }
}

/*
 * Draws an animated circular play button on a translucent SurfaceView, with a background thread
 * doing all the drawing. surfaceCreated, startMoving and onResume each start run(), which calls
 * drawCanvas in a loop while isMoving is set and isPause is clear. Each frame is drawn in one of
 * two ways: the first-play look with a filled circle, two text lines and a wait ring, or expanding
 * ripple rings from updateCircles around the button with text or a bitmap and a rotating edge
 * bitmap. onMeasure sets maxRadius and destRect, which the drawing and the touch hit test both
 * read. The UI thread sets the flags and texts that the draw thread reads on its next frame, and a
 * short tap inside the circle fires OnPlayClickCallback.
 */
package com.tallario.smartlock.widget;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.tallario.smartlock.R;
import com.tallario.smartlock.model.Circle;
import com.tallario.smartlock.utils.LogUtils;
import com.tallario.smartlock.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class WaterRippleView extends SurfaceView implements SurfaceHolder.Callback,
        Runnable {
    /**
     * 浏览调试信息
     */
    private String TAG = "WRV";
    /**
     * SurfaceView的宽高
     */
    private int mWidth, mHeight;
    /**
     * SurfaceHolder
     */
    private SurfaceHolder mSurfaceHolder;
    /**
     * 波纹画布
     */
    private Canvas canvas;
    /**
     * 画笔
     */
    private Paint mPaint = new Paint(), mPaintCircle = new Paint(), mTextPaint = new TextPaint(), mWaitCircle = new Paint();
    /**
     * 用来储存波纹,自定义
     */
    private List<Circle> circles = new ArrayList<>();
    /**
     * 用来控制绘制循环
     */
    private volatile boolean isMoving;
    /**
     * 控制波纹扩散速度
     */
    private int distance = 2;
    /**
     * 控制波纹扩散的大小
     */
    private int maxRadius, minRadius = 50;
    /**
     * 控制波纹扩散的密集度
     */
    private int intervalDistance = 38;

    /**
     * 绘制旋转动画
     */
    private int angle = 0;

    /**
     * 控制动画是否旋转
     */
    private boolean isStop = false;
    /**
     * 中心按钮区域
     */
    private RectF destRect;

    /**
     * 单击
     */
    public interface OnPlayClickCallback {

        /**
         * Called on the UI thread from onTouchEvent once for each qualifying short tap inside the
         * circle.
         */
        void onPlayClick();

    }

    /**
     * Stays null until set, and the tap check skips the call while it is null.
     */
    private OnPlayClickCallback callback = null;

    /**
     * 设置播放按钮的回调
     *
     * @param callback
     */
    public void setOnPlayClickCallback(OnPlayClickCallback callback) {
        this.callback = callback;
    }


    /**
     * 按钮按下和抬起的时间
     */
    private long startTime = 0, endTime = 0;

    /**
     * 是否可以点击
     */
    private boolean canClick = true;

    /**
     * 是否可以点击
     *
     * @param canClick
     */
    public void setCanClick(boolean canClick) {
        this.canClick = canClick;
    }

    // ======================为第一次显示绘制的==========================

    //  第一个文字
    private String text1 = "";
    //  第二个文字
    private String text2 = "";
    //  第三个文字
    private String text = "";

    //文字大小
    private final int scaledSize;

    /**
     * While true, drawCanvas draws the static first-play look instead of ripples; play() clears
     * it.
     */
    private boolean isFirstPlay = false;

    /**
     * Set true when run() leaves its loop, so onResume can tell that no draw thread is still
     * running.
     */
    private volatile boolean isRunOver = false;

    /**
     * Tracks the surface lifetime so onResume only starts a thread when there is a surface to
     * lock.
     */
    private boolean isSurfaceDestroy = true;

    /**
     * Volatile because the UI thread writes it and the draw thread checks it in its loop
     * condition.
     */
    private volatile boolean isPause = false;

    public WaterRippleView(Context context) {
        this(context, null);
    }

    public WaterRippleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WaterRippleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The text size is read once here, before init() applies it to mTextPaint.
        scaledSize = getResources().getDimensionPixelSize(R.dimen.waterRippleViewTextSize);
        init();
    }

    /**
     * 初始设置
     */
    private void init() {
        mSurfaceHolder = getHolder();
        mSurfaceHolder.addCallback(this);
        // Together with the translucent format, this lets the per-frame clear show what lies under
        // the view.
        setZOrderOnTop(true);//设置画布 背景透明
        mSurfaceHolder.setFormat(PixelFormat.TRANSLUCENT);
        // A clickable view makes super.onTouchEvent consume ACTION_DOWN, so the ACTION_UP that
        // completes a tap is delivered.
        setClickable(true);

        mWaitCircle.setColor(0x55ffffff);
        mWaitCircle.setAntiAlias(true);
        mWaitCircle.setStyle(Paint.Style.STROKE);

        mPaint.setAntiAlias(true);
        mPaintCircle.setAntiAlias(true);
        mPaintCircle.setColor(0xff009999);

        mTextPaint.setAntiAlias(true);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextSize(scaledSize);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * 计算尺寸和中心按钮区域
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mWidth = getMeasuredWidth();
        mHeight = getMeasuredHeight();
        // Rings stop at half the smaller side, so they never grow past the view's edge.
        maxRadius = Math.min(mWidth / 2, mHeight / 2);
        // A square of side 2×minRadius dp centred in the view; it is the button circle's bounding
        // box for hit tests, text placement and bitmap drawing.
        destRect = new RectF(mWidth / 2 - Utils.dip2px2(getContext(), minRadius),
                mHeight / 2 - Utils.dip2px2(getContext(), minRadius),
                mWidth / 2 + Utils.dip2px2(getContext(), minRadius),
                mHeight / 2 + Utils.dip2px2(getContext(), minRadius));
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Sets the loop flag before the thread starts, so run() doesn't exit at once.
        isMoving = true;
        isSurfaceDestroy = false;
        new Thread(this).start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The draw loop exits after its current frame; the thread is not joined here.
        isMoving = false;
        isSurfaceDestroy = true;
    }

    /**
     * 是否点击到，动画
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While disabled, the press alpha and the callback are skipped and only default handling
        // runs.
        if (!canClick) {
            return super.onTouchEvent(event);
        }

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                // Records the press time only if it lands inside the circle; otherwise -1 marks
                // the tap invalid.
                if (isWithinTheScope((int) event.getX(), (int) event.getY(), 1)) {
                    mPaintCircle.setAlpha(185);
                    startTime = System.currentTimeMillis();
                } else {
                    startTime = -1;
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                mPaintCircle.setAlpha(255);
                break;

            case MotionEvent.ACTION_UP:
                mPaintCircle.setAlpha(255);
                if (isWithinTheScope((int) event.getX(), (int) event.getY(), 1)) {
                    endTime = System.currentTimeMillis();
                } else {
                    // -1 marks a release outside the circle, so the check below rejects the tap.
                    endTime = -1;
                }

                // A tap counts only if both down and up are inside and under 300 ms apart, for
                // example down at 1000 and up at 1250.
                if (startTime != -1 && endTime != -1 && endTime - startTime < 300 && callback != null) {
                    callback.onPlayClick();
                }
        }
        // Returning the default result keeps the normal click handling and event delivery of a
        // clickable view.
        return super.onTouchEvent(event);
    }

    /**
     * 坐标是否在图片范围内
     *
     * @param XPointF
     * @param YPointF
     * @param type    0 是矩形区域； 1 是圆形区域
     * @return true   在图片内      false 不在图片内
     */
    private boolean isWithinTheScope(int XPointF, int YPointF, int type) {

        boolean flag = false;
        //矩形区域
        if (0 == type) {
            //判断XY坐标是否在原图内
            if (XPointF > destRect.left &&
                    XPointF < destRect.right &&
                    YPointF > destRect.top &&
                    YPointF < destRect.bottom) {
                flag = true;
            }
            //园形区域
        } else if (1 == type) {
            //半径
            float r = (destRect.right - destRect.left) / 2;
            //圆心
            float dx = destRect.left + r, dy = destRect.top + r;

            // Inclusive distance test from the rect centre; with destRect 100..300, r=100 and the
            // centre at 200, the point (260,280) is exactly 100 away and counts as inside.
            flag = (float) Math.sqrt(Math.abs(dx - XPointF) * Math.abs(dx - XPointF) + Math.abs(dy - YPointF) * Math.abs(dy - YPointF)) <= r;
        }
        return flag;
    }

    /**
     * NOTE:绘图过程
     */
    @Override
    public void run() {
        // Cleared first so onResume can't start a second thread while this one is drawing.
        isRunOver = false;

        // Either flag ends the loop; stopMoving clears isMoving and onPause sets isPause.
        while (isMoving && !isPause) {
            drawCanvas();
        }

        isRunOver = true;
    }

    private void drawCanvas() {
        mPaint.setColor(Color.WHITE);
        try {
            // lockCanvas returns null when no surface is available, and then the frame is skipped.
            canvas = mSurfaceHolder.lockCanvas();
            if (canvas != null) {
                // The whole surface is cleared each frame, or the rings and rotated bitmaps of
                // earlier frames would pile up.
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                if (isFirstPlay) {
                    canvas.drawCircle(mWidth / 2, mHeight / 2, Utils.dip2px2(getContext(), minRadius), mPaintCircle);
                    mPaint.setColor(0xff009999);

                    //文字居中对齐方式计算
                    Paint.FontMetrics fontMetrics = mTextPaint.getFontMetrics();
                    //正方向向下
                    float top = fontMetrics.top;
                    float bottom = fontMetrics.bottom;
                    // The first line sits half a text height above the centre and the second a
                    // full height below it, so the two lines bracket the centre.
                    int baseY1 = (int) (destRect.centerY() - (bottom - top) / 2);
                    int baseY2 = (int) (destRect.centerY() + (bottom - top));
                    canvas.drawText(text1, destRect.centerX(), baseY1, mTextPaint);
                    canvas.drawText(text2, destRect.centerX(), baseY2, mTextPaint);
                    mWaitCircle.setStrokeWidth(Utils.dip2px2(getContext(), 4f));
                    canvas.drawCircle(mWidth / 2, mHeight / 2, Utils.dip2px2(getContext(), minRadius), mWaitCircle);
                } else {
                    updateCircles();
                    for (int i = 0; i < circles.size(); i++) {
                        Circle circle = circles.get(i);
                        mPaint.setAlpha(circle.alpha);
                        canvas.drawCircle(circle.centeX, circle.centerY, circle.radius, mPaint);
                    }
                    canvas.drawCircle(mWidth / 2, mHeight / 2, Utils.dip2px2(getContext(), minRadius), mPaintCircle);
                    mPaint.setColor(0xff009999);

                    //文字居中对齐方式计算
                    Paint.FontMetrics fontMetrics = mTextPaint.getFontMetrics();
                    //正方向向下
                    float top = fontMetrics.top;
                    float bottom = fontMetrics.bottom;
                    if (isStop) {
                        int baseY1 = (int) (destRect.centerY() - (bottom - top) / 2);
                        int baseY2 = (int) (destRect.centerY() + (bottom - top));
                        canvas.drawText(text1, destRect.centerX(), baseY1, mTextPaint);
                        canvas.drawText(text2, destRect.centerX(), baseY2, mTextPaint);
                    } else {
                        canvas.drawBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_transparent), null, destRect, mPaint);
                        // top is negative, so this centres one line; with top -40 and bottom 10
                        // the baseline is centerY + 15.
                        int baseY = (int) (destRect.centerY() - top / 2 - bottom / 2);
                        canvas.drawText(text, destRect.centerX(), baseY, mTextPaint);
                    }
                    // Rotating after everything else means only the edge bitmap drawn next turns,
                    // by 2 degrees more each frame.
                    canvas.rotate(angle % 360, mWidth / 2, mHeight / 2);
                    canvas.drawBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.rotated_edge), null, destRect, mPaint);
                }
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "drawCanvas: error");
        } finally {
            if (canvas != null) {
                // Posting in finally releases the surface lock even when drawing threw.
                mSurfaceHolder.unlockCanvasAndPost(canvas);
            }
        }
    }

    /**
     * 计算每层水波纹每一帧的半径
     */
    private void updateCircles() {
        // Skipped until measured; before that maxRadius and destRect are not set.
        if (mWidth == 0 && mHeight == 0)
            return;
        // The spin angle advances at the same per-frame step as the ring radius.
        angle += distance;
        //遍历，控制改变圆的半径，使圆半径扩大，达到一定范围就移除
        for (int i = circles.size() - 1; i >= 0; i--) {
            Circle circle = circles.get(i);
            circle.radius += distance;
            circle.alpha = updataCircleAlpha(circle.radius);
            // Iterating from the end keeps the earlier indices valid when a ring is removed.
            if (circle.radius >= maxRadius) {
                circles.remove(circle);
            }
        }
        //增加到一定时候，就在添加一层波纹
        if (circles.size() == 0 ||
                circles.get(circles.size() - 1).radius - Utils.dip2px2(getContext(), minRadius) >= Utils.dip2px2(getContext(), intervalDistance)) {
            // A new ring starts when the list is empty or the newest (last) ring has moved
            // intervalDistance dp past the button edge.
            circles.add(new Circle(mWidth / 2, mHeight / 2, Utils.dip2px2(getContext(), minRadius), updataCircleAlpha(minRadius)));
        }
    }

    /**
     * 动态改变透明度
     *
     * @param raduis
     */
    private int updataCircleAlpha(int raduis) {
        // Alpha fades linearly from about 51 at radius 0 to 0 at maxRadius; with maxRadius 300 and
        // radius 50 it is 250×0.2×255/300 = 42.
        int alpha = (int) ((maxRadius - raduis) * 0.2 * 255 / (float) maxRadius);
        return alpha < 0 ? 0 : alpha;
    }

    /**
     * NOTE:控制开始或是停止线程
     */
    public void startMoving() {
        isMoving = true;
        isStop = false;
        // Each call starts another thread, so any running loop should already have ended.
        new Thread(this).start();
    }

    public void stopMoving() {
        isMoving = false;
    }

    public void stop() {
        // Only swaps the centre content to two text lines; the rings and rotation keep moving.
        isStop = true;
    }

    public void onResume() {
        isPause = false;
        // Restarts only when the old loop has finished and the surface still exists.
        if (isRunOver && !isSurfaceDestroy) {
            new Thread(this).start();
        }
    }

    public void onPause() {
        // The loop ends after its current frame; onResume restarts it.
        isPause = true;

    }

    public void play() {
        isStop = false;
        // From the next frame on, the ripple mode is drawn with the centre bitmap and single text.
        isFirstPlay = false;
    }

    /**
     * 设置显示的文字
     *
     * @param text1
     * @param text2
     * @param text
     */
    public void setText(String text1, String text2, String text) {
        // No locking is used; the draw thread picks up the new strings on its next frame.
        this.text = text;
        this.text1 = text1;
        this.text2 = text2;
    }
}

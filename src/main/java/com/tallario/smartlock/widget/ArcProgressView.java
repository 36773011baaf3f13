/*
 * Draws a circular download indicator driven by a status and a 0 to 1 scale. In the normal status
 * it shows an image. While downloading it draws a ring and a filled wedge that grows clockwise
 * from the top. At scale 1 the status becomes finished and only a play image remains. Each draw
 * pass runs the background, progress and status steps in that order, and some steps erase the
 * canvas first, so the later steps decide what is left.
 */
package com.tallario.smartlock.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.tallario.smartlock.R;

public class ArcProgressView extends View {

    private String TAG = "ArcProgressView>>";

    /**
     * Status values passed to setStatus; dispatchDraw also switches to STATUS_DOWNLOAD_FINISH by
     * itself once scale reaches 1, whatever status was set.
     */
    public static final int STATUS_NORMAL = 0;
    public static final int STATUS_DOWNLOADING = 1;
    public static final int STATUS_DOWNLOAD_FINISH = 2;

    //进度和背景的颜色
    private int COLOR_PROGRESS = 0xFF01CAC4;
    private int COLOR_BACKGROUND = 0xFF01CAC4;

    //进度（已下载）
    private float scale = 0.5f;

    private Bitmap bitmap;
    private Bitmap playBitmap;
    private Paint paint;
    private float width;
    private float height;
    private float strokeWidth;

    //从哪里开始，画多少扫过的角度
    private float startAngle = 0f;
    private float sweepAngle = 360f;

    private int status = STATUS_NORMAL;

    public ArcProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public ArcProgressView(Context context) {
        this(context, null, 0);
    }

    public ArcProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
        // The stroke is a tenth of the width, and shapes are inset by half of it: a 200 px view
        // gives a 20 px stroke and a 10 px inset.
        strokeWidth = width / 10;
    }

    private void init(Context context) {

        // Drawing into a hardware layer lets the CLEAR erase in clearBackground make this view's
        // pixels transparent.
        setLayerType(LAYER_TYPE_HARDWARE, null);

        startAngle = 0.f;

        sweepAngle = startAngle + 360.f;

        paint = new Paint();

        paint.setColor(COLOR_BACKGROUND);
        paint.setAntiAlias(true);
        paint.setDither(true);

        bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.apv_play);//play
        playBitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_play_normal);
    }

    public ArcProgressView setScale(float scale) {
        //只限制下限为0
        this.scale = (scale > 1 ? 1 : scale) < 0 ? 0 : scale;
        invalidate();
        return this;
    }

    public ArcProgressView setStatus(int status) {
        this.status = status;
        invalidate();
        return this;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        if (scale >= 1) {//下载完成

            status = STATUS_DOWNLOAD_FINISH;

        }

        drawImageBackground(canvas);

        drawArcProgress(canvas);

        drawStatus(canvas);
    }

    private void clearBackground(Canvas canvas) {
        Paint eraser = new Paint();
        eraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawPaint(eraser);

        eraser.setXfermode(new android.graphics.PorterDuffXfermode(PorterDuff.Mode.SRC));
        canvas.drawColor(Color.TRANSPARENT);
    }

    //绘制图片背景
    private void drawImageBackground(Canvas canvas) {

        if(status == STATUS_NORMAL){

            clearBackground(canvas);

            float size = strokeWidth/2;

            RectF rectF = new RectF(size, size, width - size, height - size);

            canvas.drawBitmap(bitmap,null,rectF,paint);

        }else{
            clearBackground(canvas);

        }
    }

    //只有弧形背景曲线
    private void drawArcBackground(Canvas canvas){

        paint.setStyle(Paint.Style.STROKE);

        float size = strokeWidth/2;//留出

        // With the stroke centred on a rect inset by half its width, the ring's outer edge touches
        // the view bounds.
        RectF rectF = new RectF(size, size, width - size, height - size);

        paint.setColor(COLOR_BACKGROUND);

        paint.setStrokeWidth(strokeWidth);

        //第一个参数传递封装好的rectf实例。第二个是起始位置。第三个是以第二个参数为起点的扫过角度。第四个表示是否连接圆心。第五个是paint工具实例。
        canvas.drawArc(rectF, startAngle, sweepAngle, false, paint);
    }

    //绘制弧形下载进度
    private void drawArcProgress(Canvas canvas) {

        if(status == STATUS_NORMAL){
            return;
        }

        float size = strokeWidth/2;//留出空间

        RectF rectF = new RectF(size, size, width - size, height - size);

        if(scale>=1){
            rectF = new RectF(0, 0, width, height);
        }else{

            // The ring background is drawn only while downloading below full scale, underneath the
            // wedge drawn next.
            if(status == STATUS_DOWNLOADING){
                //画背景
                drawArcBackground(canvas);
            }

        }

        paint.setStyle(Paint.Style.FILL);

        paint.setColor(COLOR_PROGRESS);

        paint.setStrokeWidth(strokeWidth);

        float scale = this.scale >1? 1 : this.scale;//控制0-1

        scale                                                        = scale < 0 ? 0 : this.scale;

        // sweepAngle is 360, so a scale of 0.25 gives a 90 degree wedge that starts at -90, the
        // top, and runs clockwise to the right side.
        float arcScale = sweepAngle * scale;

        RectF rectF2;

        // size minus half the stroke is 0, so this rect is the full view bounds and the wedge
        // reaches the view edge, over the ring within its angle range.
        rectF2 = new RectF(size-strokeWidth/2,size-strokeWidth/2,width-size+strokeWidth/2,height-size+strokeWidth/2);

        //true 画扇形
        canvas.drawArc(rectF2, -90f, arcScale, true, paint);
    }

    private void drawStatus(Canvas canvas) {
        // The icon step is skipped while downloading, and it draws only when scale has reached 1.
        if(status != STATUS_DOWNLOADING){

            drawCenterIcon(canvas);

        }

    }

    //绘制中心图标
    private void drawCenterIcon(Canvas canvas) {

        if(scale>=1){
            drawPlayImage(canvas);
        }
    }

    private void drawPlayImage(Canvas canvas){

        // Erasing first removes the wedge drawn earlier in the pass, so a finished view shows only
        // the play image.
        clearBackground(canvas);

        float size = strokeWidth/2;

        RectF rectF = new RectF(size, size, width - size, height - size);

        canvas.drawBitmap(playBitmap,null,rectF,paint);
    }

}

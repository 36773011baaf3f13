/*
 * Shows a bitmap cropped to a circle, with a grey ring at its edge. The bitmap comes from the
 * first styleable attribute or from setDrawable or setBitmap. Measuring fixes a radius. Each draw
 * then scales the bitmap to cover the circle's square, masks it round and draws it centred.
 */
package com.tallario.smartlock.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.tallario.smartlock.R;

public class CircleImageView extends View {

    private Bitmap mBitmap;

    private Paint mPaint;

    private int mWidth;

    private int mHeight;

    private int mRadius;

    private Rect src;

    private Rect dst;

    private int NORMAL_COLOR = Color.WHITE;

    private int CIRCLE_COLOR = 0XFF9C9C9C;

    public CircleImageView(Context context) {
        this(context,null);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray typedArray= context.obtainStyledAttributes(attrs,R.styleable.CircleImageView);
        int n=typedArray.getIndexCount();
        for (int i = 0; i < n; i++) {
            int attr=typedArray.getIndex(i);
            switch (attr){
                case 0:
                    // Index 0 is the first attribute of the CircleImageView styleable; the
                    // drawable must be a BitmapDrawable or the cast throws.
                    mBitmap=((BitmapDrawable)typedArray.getDrawable(attr)).getBitmap();
                    break;
            }
        }
        typedArray.recycle();

        mPaint=new Paint();
        mPaint.setColor(NORMAL_COLOR);
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mWidth=getMeasuredWidth();
        mHeight=getMeasuredHeight();
        // The radius leaves 5 px inside the shorter half: a 100 x 80 view gives min(35, 45) = 35.
        mRadius=Math.min((mHeight/2)-5,(mWidth/2)-5);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(mBitmap==null){
            return;
        }
        // A new circle bitmap is built on every draw from the current mBitmap and radius.
        Bitmap bitmap=getCircleBitmap(mBitmap);
        canvas.drawBitmap(bitmap,mWidth/2-mRadius,mHeight/2-mRadius,mPaint);
    }

    public void setDrawable(Drawable drawable){
        if(drawable==null){
            return;
        }
        // The same rule as for the attribute applies: only a BitmapDrawable works here, and null
        // is ignored and keeps the current image.
        mBitmap=((BitmapDrawable)drawable).getBitmap();
        invalidate();
    }

    public void setBitmap(Bitmap bitmap){
        if(bitmap==null){
            return;
        }
        mBitmap=bitmap;
        invalidate();
    }

    private Bitmap getCircleBitmap(Bitmap bitmap){
        final Paint paint=new Paint();
        final Matrix matrix=new Matrix();
        // The larger factor makes the bitmap cover the whole square; because scaling starts from
        // the top-left corner, a 200 x 100 bitmap with radius 35 becomes 140 x 70 and its right
        // part falls outside.
        float scale=Math.max((mRadius*2.0f)/bitmap.getWidth(),(mRadius*2.0f)/bitmap.getHeight());
        matrix.postScale(scale,scale);
        Bitmap bitmap1=Bitmap.createBitmap(mRadius*2,mRadius*2, Bitmap.Config.ARGB_8888);
        Canvas canvas=new Canvas(bitmap1);
        canvas.drawBitmap(bitmap,matrix,paint);

        Bitmap output=Bitmap.createBitmap(mRadius*2,mRadius*2,Bitmap.Config.ARGB_8888);
        final Canvas canvas1=new Canvas(output);
        paint.setColor(CIRCLE_COLOR);
        paint.setDither(true);
        paint.setAntiAlias(true);
        final Rect rect=new Rect(0,0,mRadius*2,mRadius*2);
        final RectF rectF=new RectF(rect);

        canvas1.drawARGB(0,0,0,0);
        // A rounded rect whose corner radius equals half its side is a full circle, and it serves
        // as the mask.
        canvas1.drawRoundRect(rectF,mRadius,mRadius,paint);

        // SRC_IN keeps the bitmap only where the circle was drawn and leaves the corners
        // transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas1.drawBitmap(bitmap1,rect,rect,paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5);
        // The paint still has SRC_IN, so this 5 px ring only colours pixels already inside the
        // circle, drawing a grey border along its edge.
        canvas1.drawRoundRect(rectF,mRadius,mRadius,paint);

        return output;
    }

}

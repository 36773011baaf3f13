/*
 * Lets an image be pinched to zoom and dragged sideways, using the view's own scale, pivot and
 * translation properties. onTouchEvent keeps gesture state in fields across events: pinching
 * multiplies lastScale by the change in finger spread, and single-finger moves add to lastMoveX,
 * which checkEdge clamps to the zoomed width before applying it as translationX. Lifting one of
 * two fingers snaps a shrunk image back to scale 1 and ignores dragging for 200 ms, and a double
 * tap restores scale, pivot and translation. Each scale change is reported through the optional
 * OnScaleCallback.
 */
package com.tallario.smartlock.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.tallario.smartlock.utils.LogUtils;

/**
 * 可双指缩放、单指横向拖动的图片控件
 */
public class ScaleImageView extends ImageView {

    private      String TAG          ="ScaleImageView>>";

    /**
     * Scale built up over all pinches: each pinch step multiplies it, then it is clamped to
     * miniSaleSize and, unless maxSaleSize is -1, to maxSaleSize.
     */
    private float lastScale    = 1.0f;

    /**
     * Set when one of two fingers lifts and cleared 200 ms later; while set, single-finger moves
     * are ignored.
     */
    private boolean     isDelay       = false;
    private boolean isDlayMove=false;
    // 记录按下的坐标(第一个触点)
    private float   downFirstX, downFirstY;
    // 记录按下的坐标(第二个触点)
    private float   downSecondX, downSecondY;
    /**
     * mX holds the built-up horizontal offset as it stood before the previous move, and it decides
     * whether checkEdge runs during a drag.
     */
    private float   mX, mY;
    /**
     * Finger position at the previous event, used to turn each move into a delta.
     */
    private float moveX,moveY;
    /**
     * Built-up drag offset; only lastMoveX reaches the view, through checkEdge.
     */
    private float lastMoveX,lastMoveY;
    /**
     * lastS is the finger spread at the previous pinch event and is the divisor of each scale
     * step.
     */
    private float   lastS, lastSM;// 两触点距离
    private float   miniSaleSize=0.5f;
    private long lastDownTime;
    private float   maxSaleSize=-1f;//最大缩放比例，-1 表示不限制
    private float maxTranX;


    private long lastClickTime;

    public ScaleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    public ScaleImageView(Context context) {
        this(context, null);
    }

    public ScaleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            // 手指按下屏幕
            case MotionEvent.ACTION_DOWN:
                downFirstX = event.getX();
                downFirstY = event.getY();

                moveX=downFirstX;
                moveY=downFirstY;

                // Zeroing mX means the first move after a press only adds its delta and does not
                // apply translation.
                mX=0;
                mY=0;

                LogUtils.d(TAG, "ACTION_DOWN: " + downFirstX+">>"+downFirstY);

                lastDownTime=System.currentTimeMillis();

                // Returning true claims the gesture, so the move and up events that follow are
                // delivered here.
                return true;
            // 有非主要的手指按下(即第二个手指按下)
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() > 1) {

                    try {
                        downSecondX = event.getX(1);
                        downSecondY = event.getY(1);
                    }catch (Exception e){

                        LogUtils.e(TAG,"onTouch: ACTION_POINTER_DOWN" );
                        downSecondX = event.getX(0);
                        downSecondY = event.getY(0);
                    }

                    // Zoom is anchored at the first finger's x and at the vertical centre.
                    setPivotX(downFirstX);
                    setPivotY(getHeight()/2);
                    // Starting spread between the two fingers; for example, (0,0) and (30,40) give
                    // 50.
                    lastS = (float) Math.sqrt((downSecondX - downFirstX)
                            * (downSecondX - downFirstX)
                            + (downSecondY - downFirstY)
                            * (downSecondY - downFirstY));
                    LogUtils.d(TAG,"onTouch: "+ downSecondX+">>"+downSecondY);
                }
                break;
            // 有手指离开屏幕，但屏幕还有手指触点
            case MotionEvent.ACTION_POINTER_UP:
                LogUtils.d(TAG, "ACTION_POINTER_UP: ");
                isDelay = true;
                // Rebase the pan start on a finger that stays down.
                int keepIndex = event.getActionIndex() == 0 ? 1 : 0;
                this.moveX = event.getX(keepIndex);
                this.moveY = event.getY(keepIndex);

                // A scale below 1 lasts only while both fingers are down, and lifting one restores
                // full size.
                if(lastScale<1.0f){
                    lastScale=1.0f;
                    setScaleX(lastScale);
                    setScaleY(lastScale);
                    if(onScaleCallback!=null)
                        onScaleCallback.onScaleCallback(lastScale);
                }


                // 短时间内不响应单指拖动
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isDelay = false;
                    }
                }, 200);


                return super.onTouchEvent(event);
            // 手指离开屏幕
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Running the double-tap check first means that after a reset to scale 1,
                // checkEdge also snaps the stored offset to 0.
                checkDoubleClick();
                checkEdge();
                LogUtils.d(TAG, "ACTION_UP: "+getTranslationX()+">>>"+getTranslationY()+">>"+getPivotX());
                return super.onTouchEvent(event);

            // 随着事件处理
            case MotionEvent.ACTION_MOVE:
                // These locals shadow the fields, so this.moveX and this.moveY still hold the
                // previous event's position.
                float moveX,moveY;
                int pointerCount=event.getPointerCount();
                moveX=event.getX();
                moveY=event.getY();

                if (pointerCount > 1) {
                    // Spread is measured between pointers 0 and 1, and any further fingers are
                    // ignored.
                    moveX = event.getX(1);
                    moveY = event.getY(1);
                    float x1 = downSecondX - downFirstX;
                    float y1 = downSecondY - downFirstY;
                    float s = (float) Math.sqrt(x1 * x1 + y1 * y1);// 前两个手指距离
                    float x = moveX - event.getX();
                    float y = moveY - event.getY();
                    float t = (float) Math.sqrt(x * x + y * y);// 后两个手指距离
                    // Skips scaling when the two fingers went down at the same point.
                    if (s != 0) {
                        // This is the ratio to the spread at the previous event. For example, 100 px
                        // then and 150 px now gives 1.5.
                        float scale = lastS != 0 ? t / lastS : 1f;// 当前比上一次缩放情况
                        if (lastSM * (t - lastS) >= 0) {
                            LogUtils.d(TAG,"onTouch: "+event.getRawY()+">>"+event.getY());

                                // With lastScale 1.2 and a step of 1.5 this gives 1.8, which
                                // becomes 1.5 if maxSaleSize is 1.5.
                                lastScale = lastScale * scale;

                                lastScale = (lastScale < miniSaleSize)?miniSaleSize:lastScale;
                                if(maxSaleSize!=-1f){
                                    lastScale = (lastScale > maxSaleSize)?maxSaleSize:lastScale;
                                }
                                setScaleX(lastScale);
                                setScaleY(lastScale);
                                if(onScaleCallback!=null)
                                    onScaleCallback.onScaleCallback(lastScale);



                        }
                    }
                    // Storing the new spread makes the next step relative to this event, so the
                    // small ratios of each event multiply into the total zoom.
                    lastS = t;
                    lastSM = lastS - t;
                } else if (pointerCount == 1&&!isDelay) {

                    float upX=event.getRawX();
                    float upY=event.getRawY();
                    int width=getWidth();
                    int height=getHeight();
                    // This adds how far the finger moved since the previous event.
                    lastMoveX+=moveX-this.moveX;
                    lastMoveY+=moveY-this.moveY;

                    // Translation is applied only when the offsets before the previous move and
                    // before this move are both nonzero with the same sign; otherwise the delta is
                    // only added up.
                    if(mX*(lastMoveX-(moveX-this.moveX))>0)
                    {
                        LogUtils.e(TAG,"MOVE: "+lastMoveX);
                        checkEdge();
                    }
                    else {
                        LogUtils.e(TAG,"onTouch: "+this.mX+">>"+lastMoveX+">>"+(moveX-this.moveX));
                    }
                    mX=lastMoveX-(moveX-this.moveX);
                    mY=lastMoveY-(moveY-this.moveY);
                    // Saving the position makes the next delta relative to this event.
                    this.moveX=moveX;
                    this.moveY=moveY;
                }

                return true;
        }




        return super.onTouchEvent(event);
    }
    // 限制横向平移不超出缩放后的边界
    private void checkEdge() {


        int width=getWidth();
        int height=getHeight();
        float pivotX=getPivotX();
        LogUtils.d(TAG,"checkEdge: "+pivotX+">>"+width/2f+"\n\r>>"+lastMoveX+">>"+lastScale);


        // Bounds are ±width*(lastScale-1)/2: a width of 1000 at scale 1.5 allows -250 to 250, and
        // at scale 1 both bounds are 0, so any offset snaps to 0.
        if(lastMoveX>=width*(lastScale-1)/2){
            LogUtils.e(TAG,"checkEdge: "+pivotX+">>"+width/2f+"\n\r>>"+lastMoveX+">>"+lastScale);
            this.lastMoveX=width*(lastScale-1)/2;

            // Once the offset is clamped, the pivot moves back to the view centre.
            setPivotX(width/2f);
            setPivotY(height/2f);
        }else if(lastMoveX<=width*(1-lastScale)/2){
            this.lastMoveX=width*(1-lastScale)/2;
            setPivotX(width/2f);
            setPivotY(height/2f);
        }

        // Only the horizontal offset is applied; the vertical drag is tracked but not used here.
        setTranslationX(lastMoveX);
    }

    // 双击还原缩放和位置
    private void checkDoubleClick() {
        long current = System.currentTimeMillis();
        // Two releases less than 200 ms apart count as a double tap, and lastClickTime updates on
        // every release, so a third quick release resets again.
        if (current - lastClickTime < 200) {
            lastScale=1f;
            setPivotX(getWidth()/2);
            setPivotY(getHeight()/2);
            setTranslationY(0);
            setTranslationX(0);
            setScaleY(1f);
            setScaleX(1f);
            if(onScaleCallback!=null)
                onScaleCallback.onScaleCallback(lastScale);
        }
        lastClickTime = current;
    }

    public void setMiniSaleSize(float miniSaleSize) {
        this.miniSaleSize = miniSaleSize;
    }
    /**
     * -1 turns off the upper clamp, and any other value caps lastScale.
     */
    public void setMaxSaleSize(float maxSaleSize){this.maxSaleSize=maxSaleSize;}
    private OnScaleCallback onScaleCallback;
    public void setOnScaleCallback(OnScaleCallback onScaleCallback) {
        this.onScaleCallback = onScaleCallback;
    }
    /**
     * Receives lastScale after each pinch step, after the snap back to 1 and after a double-tap
     * reset.
     */
    public interface OnScaleCallback {
        void onScaleCallback(float scale);
    }
}

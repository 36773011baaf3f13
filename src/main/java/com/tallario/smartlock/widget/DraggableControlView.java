/*
 * Draws a round four-way control pad and turns touches into direction presses and releases,
 * reported through TouchEventCallback; the wedges, center hole and arrow icons are all scaled from
 * the measured width. A press in a wedge is classified in getJudgeTouchEvent and reported at once.
 * Its release (CLICK_NONE) is sent when the finger lifts or slides outside the pad, but not before
 * miniTouchTimeInterval has passed since the press; a delayed Handler message covers that wait and
 * blocks further touches meanwhile. A touch in the center circle instead drags the view within its
 * parent or, on a tap, animates it between full size and the center-circle size. Size and position
 * are kept separately for portrait and landscape and are re-applied after each measure.
 */
package com.tallario.smartlock.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.tallario.smartlock.App;
import com.tallario.smartlock.R;

public class DraggableControlView extends View {
    private String TAG = "DraggableControlView";
    private TouchEventCallback touchEventCallback;

    /**
     * Current size per orientation. Both pairs start as the first measured size and are changed by
     * the zoom animation; onMeasure, onDraw and touch handling read the pair for the present
     * orientation.
     */
    private int widthPortrait = 0;
    private int heightPortrait = 0;

    private int widthLandscape = 0;
    private int heightLandscape = 0;

    /**
     * Base size from the first measure. Zero means not yet measured, and this is the full size the
     * zoom returns to.
     */
    private int viewWidth = 0;
    private int viewHeight = 0;

    /**
     * Set only when a press lands in the center circle, so only those presses move the view.
     */
    private boolean canDrag = false;

    /**
     * Starts at -1, which equals CLICK_CENTER. Until the first touch, onDraw takes the CENTER
     * branch, which paints all four wedges in the normal color just as CLICK_NONE does.
     */
    private byte currentClick = -1;
    /**
     * UP, DOWN, LEFT and RIGHT are sent to the callback on a press and CLICK_NONE on release;
     * CLICK_CENTER is never sent.
     */
    public static final byte CLICK_NONE = 0;
    public static final byte CLICK_CENTER = -1;
    public static final byte CLICK_UP = 1;
    public static final byte CLICK_DOWN = 2;
    public static final byte CLICK_LEFT = 4;
    public static final byte CLICK_RIGHT = 8;

    public interface TouchEventCallback {
        void onTouch(byte eventType);
    }

    private Paint mPaint;
    /**
     * ARGB colors: the pressed wedge is half-transparent black, the normal wedges lighter black,
     * and the inner circle translucent grey.
     */
    private int pressColor = 0x80000000;
    private int normalColor = 0x40000000;
    private int innerCircleColor = 0x40B9B9B9;

    /**
     * Derived in onMeasure from the first measured width.
     */
    private int innerCircleRadius = 0;
    private int iconWidth = 0;
    private int iconHeight = 0;
    private int distanceWithIconAndOutside = 0;

    /**
     * Arrow icons in index order up, down, left, right; onDraw places each icon by its index.
     */
    private Bitmap[] bitmaps;
    /**
     * Area the view may be dragged within: the parent's size, or the screen size when there is no
     * parent. Set by the runnable that onMeasure posts.
     */
    private int removableWidth;
    private int removableHeight;
    /**
     * Last bounds set by dragging or zooming, per orientation. All -1 means nothing is saved, so
     * the parent's layout position is kept.
     */
    private int lastLeftPortrait = -1;
    private int lastRightPortrait = -1;
    private int lastTopPortrait = -1;
    private int lastBottomPortrait = -1;

    private int lastLeftLandscape = -1;
    private int lastRightLandscape = -1;
    private int lastTopLandscape = -1;
    private int lastBottomLandscape = -1;

    /**
     * Screen size, read once at the first measure as a fallback drag area.
     */
    private Point point;

    public DraggableControlView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Renders through a software layer; onDraw relies on clipPath with a PorterDuff CLEAR to
        // punch the center hole.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        // Handles the delayed release scheduled when a press ends before miniTouchTimeInterval: it
        // re-enables touches, sends the pending CLICK_NONE and clears the highlight.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                canClick = true;
                if (currentClick != CLICK_NONE) {
                    callTouchEventCallback(CLICK_NONE, true);
                    currentClick = CLICK_NONE;
                    invalidate();
                }
                return false;
            }
        });
        bitmaps = new Bitmap[]{
                BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_control_up),
                BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_control_down),
                BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_control_left),
                BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_control_right)};
    }

    public DraggableControlView(Context context) {
        this(context, null);
    }

    public DraggableControlView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Returns the width for the present orientation, which the zoom animation may have changed
     * from the base width.
     */
    public int getViewCurrentWidth() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            return widthPortrait;
        else return widthLandscape;
    }

    public int getViewCurrentHeight() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            return heightPortrait;
        else return heightLandscape;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(widthMeasureSpec, widthMeasureSpec);
        // Only the first measure fixes the base size and the derived sizes. Later measures report
        // the current per-orientation size, so a zoomed view keeps its zoomed size.
        if (viewWidth == 0) {
            viewWidth = this.getMeasuredWidth();
            viewHeight = this.getMeasuredHeight();
            widthPortrait = widthLandscape = viewWidth;
            heightPortrait = heightLandscape = viewHeight;
            mPaint = new Paint();
            mPaint.setAntiAlias(true);
            // Proportions of a 94-unit-wide design. For a width of 188, the inner radius is
            // 188*34/94/2 = 34, the icon is 20 by 12, and its inset from the edge is 20.
            innerCircleRadius = (int) (viewWidth * 34.0d / 94.0d) / 2;
            iconWidth = (int) (viewWidth * 10.0d / 94.0d);
            iconHeight = (int) (viewWidth * 6.0d / 94.0d);
            distanceWithIconAndOutside = (int) (viewWidth * 10.0d / 94.0d);
            point = getScreenWidthAndHeight(App.getInstance());
        } else {
            setMeasuredDimension(getViewCurrentWidth(), getViewCurrentHeight());
        }
        // Runs after the current layout pass, when the parent has its size.
        this.post(new Runnable() {
            @Override
            public void run() {
                ViewGroup parent = (ViewGroup) getParent();
                if (parent != null) {
                    removableWidth = parent.getWidth();
                    removableHeight = parent.getHeight();
                } else {
                    removableWidth = point.x;
                    removableHeight = point.y;
                }
                // A layout pass puts the view back where its parent places it, so any saved
                // dragged or zoomed bounds for the current orientation are applied again.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    if (lastLeftPortrait != -1 || lastRightPortrait != -1 || lastTopPortrait != -1 || lastBottomPortrait != -1)
                        DraggableControlView.this.layout(lastLeftPortrait, lastTopPortrait, lastRightPortrait, lastBottomPortrait);
                } else {
                    if (lastLeftLandscape != -1 || lastRightLandscape != -1 || lastTopLandscape != -1 || lastBottomLandscape != -1)
                        DraggableControlView.this.layout(lastLeftLandscape, lastTopLandscape, lastRightLandscape, lastBottomLandscape);
                }
            }
        });
    }

    private RectF oval = new RectF();
    private Path path = new Path();
    private Rect rect = new Rect();
    private RectF rectf = new RectF();

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getViewCurrentWidth();
        int h = getViewCurrentHeight();
        // Each case paints four 90-degree wedges. Canvas angles run clockwise from the right, so
        // the wedge starting at -45 is right, 45 is down, 135 is left and 225 is up.
        oval.set(0, 0, w, h);
        switch (currentClick) {
            case CLICK_NONE:
                mPaint.setColor(normalColor);
                canvas.drawArc(oval, -45, 90, true, mPaint);
                canvas.drawArc(oval, 45, 90, true, mPaint);
                canvas.drawArc(oval, 135, 90, true, mPaint);
                canvas.drawArc(oval, 225, 90, true, mPaint);
                break;
            case CLICK_CENTER:
                mPaint.setColor(normalColor);
                canvas.drawArc(oval, -45, 90, true, mPaint);
                canvas.drawArc(oval, 45, 90, true, mPaint);
                canvas.drawArc(oval, 135, 90, true, mPaint);
                canvas.drawArc(oval, 225, 90, true, mPaint);
                break;
            // The pressed wedge is drawn last in pressColor; the other three keep normalColor.
            case CLICK_UP:
                mPaint.setColor(normalColor);
                canvas.drawArc(oval, -45, 90, true, mPaint);
                canvas.drawArc(oval, 45, 90, true, mPaint);
                canvas.drawArc(oval, 135, 90, true, mPaint);
                mPaint.setColor(pressColor);
                canvas.drawArc(oval, 225, 90, true, mPaint);
                break;
            case CLICK_RIGHT:
                mPaint.setColor(normalColor);
                canvas.drawArc(oval, 45, 90, true, mPaint);
                canvas.drawArc(oval, 135, 90, true, mPaint);
                canvas.drawArc(oval, 225, 90, true, mPaint);
                mPaint.setColor(pressColor);
                canvas.drawArc(oval, -45, 90, true, mPaint);
                break;
            case CLICK_LEFT:
                mPaint.setColor(normalColor);
                canvas.drawArc(oval, -45, 90, true, mPaint);
                canvas.drawArc(oval, 45, 90, true, mPaint);
                canvas.drawArc(oval, 225, 90, true, mPaint);
                mPaint.setColor(pressColor);
                canvas.drawArc(oval, 135, 90, true, mPaint);
                break;
            case CLICK_DOWN:
                mPaint.setColor(normalColor);
                canvas.drawArc(oval, -45, 90, true, mPaint);
                canvas.drawArc(oval, 135, 90, true, mPaint);
                canvas.drawArc(oval, 225, 90, true, mPaint);
                mPaint.setColor(pressColor);
                canvas.drawArc(oval, 45, 90, true, mPaint);
                break;
        }
        // Clears everything inside the inner circle to transparent, then fills it with the
        // translucent inner color, so the wedges show as a ring.
        path.reset();
        canvas.save();
        path.addCircle(w / 2.0f, h / 2.0f, innerCircleRadius, Path.Direction.CW);
        canvas.clipPath(path);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvas.restore();
        mPaint.setColor(innerCircleColor);
        canvas.drawCircle(w / 2.0f, h / 2.0f, innerCircleRadius, mPaint);

        // Up and down icons are iconWidth wide and iconHeight tall, inset
        // distanceWithIconAndOutside from the top and bottom edges. The source rect is the whole
        // bitmap, so it is scaled into rectf.
        rect.set(0, 0, bitmaps[0].getWidth(), bitmaps[0].getHeight());
        rectf.set(w / 2.0f - iconWidth / 2.0f, distanceWithIconAndOutside,
                w / 2.0f + iconWidth / 2.0f, distanceWithIconAndOutside + iconHeight);
        canvas.drawBitmap(bitmaps[0], rect, rectf, null);

        rect.set(0, 0, bitmaps[1].getWidth(), bitmaps[1].getHeight());
        rectf.set(w / 2.0f - iconWidth / 2.0f, h - distanceWithIconAndOutside - iconHeight,
                w / 2.0f + iconWidth / 2.0f, h - distanceWithIconAndOutside);
        canvas.drawBitmap(bitmaps[1], rect, rectf, null);

        rect.set(0, 0, bitmaps[2].getWidth(), bitmaps[2].getHeight());
        // Left and right icons swap the two sizes, iconHeight wide and iconWidth tall, and are
        // inset from the side edges.
        rectf.set(distanceWithIconAndOutside, h / 2.0f - iconWidth / 2.0f,
                distanceWithIconAndOutside + iconHeight, h / 2.0f + iconWidth / 2.0f);
        canvas.drawBitmap(bitmaps[2], rect, rectf, null);

        rect.set(0, 0, bitmaps[3].getWidth(), bitmaps[3].getHeight());
        rectf.set(w - distanceWithIconAndOutside - iconHeight, h / 2.0f - iconWidth / 2.0f,
                w - distanceWithIconAndOutside, h / 2.0f + iconWidth / 2.0f);
        canvas.drawBitmap(bitmaps[3], rect, rectf, null);
    }

    /**
     * Minimum time in ms a direction press stays active before its release is sent; 0 unless set.
     */
    private long miniTouchTimeInterval = 0;
    /**
     * Time of the last direction press; center presses do not update it.
     */
    private long downTime = 0;
    /**
     * False while a delayed release is pending. Every touch event is ignored until the handler
     * message sets it back.
     */
    private boolean canClick = true;
    private Handler handler;
    private float downX;
    private float downY;
    /**
     * False while a zoom animation runs, so a center tap during it does not start another.
     */
    private boolean canZoomInOrOut = true;
    /**
     * Whether the current center press dragged the view; a dragged center press does not zoom on
     * release.
     */
    private boolean hasMove = false;

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        super.onTouchEvent(ev);
        // If this returns false on a down event, the rest of that gesture is not delivered to this
        // view.
        if (!isEnabled() || !canClick) return false;
        int w = getViewCurrentWidth();
        int h = getViewCurrentHeight();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                hasMove = false;
                getJudgeTouchEvent(downX, downY, w / 2, h / 2);
                break;
            case MotionEvent.ACTION_MOVE:
                float moveX = ev.getX() - downX;
                float moveY = ev.getY() - downY;
                // Sliding beyond the pad's outer radius ends a direction press as if the finger
                // had lifted.
                cancelTouchEvent(ev.getX(), ev.getY(), w / 2, h / 2);
                // Moves of 10 px or less on both axes do not move the view, so a plain center tap
                // leaves it in place.
                if (canDrag && (Math.abs(moveX) > 10 || Math.abs(moveY) > 10)) {
                    // getX is relative to the view, so the offset from the down point is how far
                    // the view must move to stay under the finger. That offset is added to the
                    // current position.
                    int left = (int) (getLeft() + moveX);
                    int right = left + w;
                    int top = (int) (getTop() + moveY);
                    int bottom = top + h;
                    // Clamps to the drag area while keeping the size. With width 188 and area
                    // width 1080, left 950 gives right 1138, so right becomes 1080 and left 892.
                    if (left < 0) {
                        left = 0;
                        right = left + w;
                    } else if (right > removableWidth) {
                        right = removableWidth;
                        left = right - w;
                    }
                    if (top < 0) {
                        top = 0;
                        bottom = top + h;
                    } else if (bottom > removableHeight) {
                        bottom = removableHeight;
                        top = bottom - h;
                    }
                    hasMove = true;
                    // Saved so the position survives later layout passes in this orientation.
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        lastLeftPortrait = left;
                        lastRightPortrait = right;
                        lastTopPortrait = top;
                        lastBottomPortrait = bottom;
                    } else {
                        lastLeftLandscape = left;
                        lastRightLandscape = right;
                        lastTopLandscape = top;
                        lastBottomLandscape = bottom;
                    }
                    layout(left, top, right, bottom);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A press held longer than miniTouchTimeInterval is released now; a shorter one is
                // released by the handler after the remaining time.
                long currentMillis = System.currentTimeMillis();
                if (currentMillis - downTime > miniTouchTimeInterval) {
                    // A center press zooms only when no zoom is running and the view was not
                    // dragged; a direction press sends its release.
                    if (currentClick != CLICK_CENTER || (canZoomInOrOut && !hasMove)) {
                        if (currentClick == CLICK_CENTER) {
                            doAnimationZoomInOrOut();
                        } else if (currentClick != CLICK_NONE)
                            callTouchEventCallback(CLICK_NONE, true);
                    }
                    currentClick = CLICK_NONE;
                    invalidate();
                } else {
                    if (currentClick != CLICK_CENTER || (canZoomInOrOut && !hasMove)) {
                        if (currentClick == CLICK_CENTER) {
                            doAnimationZoomInOrOut();
                            currentClick = CLICK_NONE;
                            invalidate();
                        } else {
                            // currentClick keeps the direction, so the wedge stays highlighted
                            // until the handler clears it. For example, with an interval of 200 ms
                            // and a release after 50 ms, the delay is 150 ms.
                            canClick = false;
                            long delayTime = miniTouchTimeInterval - (currentMillis - downTime);
                            if (handler != null) {
                                handler.sendEmptyMessageDelayed(1, delayTime);
                            }
                        }
                    }
                }
                break;
        }
        // Consumes every event while enabled and clickable, so the pad receives the whole gesture.
        return true;
    }

    /**
     * Toggles between the base size and the inner circle's diameter. A 188 px view animates to 68
     * over 300 ms, and the next call animates it back to 188.
     */
    public void doAnimationZoomInOrOut() {
        canZoomInOrOut = false;
        final int w = getViewCurrentWidth();
        ValueAnimator valueAnimator;
        if (w == viewWidth) {
            valueAnimator = ValueAnimator.ofInt(w, innerCircleRadius * 2);
        } else {
            valueAnimator = ValueAnimator.ofInt(w, viewHeight);
        }
        // The center is captured once, so the view grows and shrinks about a fixed point.
        final int centerX = getLeft() + (getRight() - getLeft()) / 2;
        final int centerY = getTop() + (getBottom() - getTop()) / 2;
        valueAnimator.setDuration(300);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                // Stored per orientation so onMeasure and onDraw use the animated size.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    widthPortrait = value;
                    heightPortrait = value;
                } else {
                    widthLandscape = value;
                    heightLandscape = value;
                }
                int left = centerX - value / 2;
                int right = centerX + value / 2;
                int top = centerY - value / 2;
                int bottom = centerY + value / 2;
                // Same clamp as in dragging, so a pad near an edge stays inside the drag area as
                // it grows.
                if (left < 0) {
                    left = 0;
                    right = left + value;
                } else if (right > removableWidth) {
                    right = removableWidth;
                    left = right - value;
                }
                if (top < 0) {
                    top = 0;
                    bottom = top + value;
                } else if (bottom > removableHeight) {
                    bottom = removableHeight;
                    top = bottom - value;
                }
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    lastLeftPortrait = left;
                    lastRightPortrait = right;
                    lastTopPortrait = top;
                    lastBottomPortrait = bottom;
                } else {
                    lastLeftLandscape = left;
                    lastRightLandscape = right;
                    lastTopLandscape = top;
                    lastBottomLandscape = bottom;
                }
                layout(left, top, right, bottom);
            }
        });
        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Zooming is re-enabled only when the animation ends.
                canZoomInOrOut = true;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        valueAnimator.start();
    }

    /**
     * Sets currentClick and canDrag from a down point; cx also serves as the pad's outer radius.
     */
    private void getJudgeTouchEvent(float eventX, float eventY, int cx, int cy) {
        float diffX = eventX - cx;
        float absX = Math.abs(diffX);
        float diffY = eventY - cy;
        float absY = Math.abs(diffY);
        double distance = Math.sqrt(absX * absX + absY * absY);
        canDrag = false;
        // Outside the outer circle nothing is pressed.
        if (distance > cx) {
            currentClick = CLICK_NONE;
        } else {
            if (distance < innerCircleRadius) {
                canDrag = true;
                currentClick = CLICK_CENTER;
            } else {
                downTime = System.currentTimeMillis();
                // asin of |dy|/distance gives the angle from the horizontal, 0 to 90 degrees;
                // above 45 the press is more vertical than horizontal. For offset (10, -30),
                // distance is about 31.6 and the angle about 72 degrees; that is the upper right
                // quadrant, so the result is UP.
                double angle = Math.asin(absY / distance);
                long degrees = Math.round((angle / Math.PI) * 180);
                // Screen y grows downward, so -diffY > 0 means above the center.
                if (diffX > 0 && -diffY > 0) {
                    if (degrees > 45) currentClick = CLICK_UP;
                    else currentClick = CLICK_RIGHT;
                } else if (diffX < 0 && -diffY > 0) {
                    if (degrees > 45) currentClick = CLICK_UP;
                    else currentClick = CLICK_LEFT;
                } else if (diffX < 0 && -diffY < 0) {
                    if (degrees > 45) currentClick = CLICK_DOWN;
                    else currentClick = CLICK_LEFT;
                } else if (diffX > 0 && -diffY < 0) {
                    if (degrees > 45) currentClick = CLICK_DOWN;
                    else currentClick = CLICK_RIGHT;
                }
            }
        }
        // Only direction presses are reported on down, and hasSendControlCmd marks that a release
        // is owed.
        if (currentClick != CLICK_NONE && currentClick != CLICK_CENTER) {
            hasSendControlCmd = true;
            callTouchEventCallback(currentClick, false);
        }
        invalidate();
    }

    private boolean hasSendControlCmd = false;

    /**
     * With cleanup true, a call is forwarded only when a press was sent and not yet released, and
     * it clears that mark. This way the several release paths send CLICK_NONE once per press. With
     * no callback set, nothing is sent and the mark is left as it is.
     */
    private void callTouchEventCallback(byte currentClick, boolean cleanup) {
        if (touchEventCallback != null) {
            if (cleanup) {
                if (hasSendControlCmd) hasSendControlCmd = false;
                else return;
            }
            touchEventCallback.onTouch(currentClick);
        }
    }

    /**
     * Called on every move. When the pointer is beyond the outer radius, it ends the press as a
     * lift does, either at once or through the delayed handler message.
     */
    private void cancelTouchEvent(float eventX, float eventY, int cx, int cy) {
        float absX = Math.abs(eventX - cx);
        float absY = Math.abs(eventY - cy);
        double distance = Math.sqrt(absX * absX + absY * absY);
        if (distance > cx) {
            long currentMillis = System.currentTimeMillis();
            if (currentMillis - downTime > miniTouchTimeInterval) {
                if (currentClick != CLICK_NONE) callTouchEventCallback(CLICK_NONE, true);
                currentClick = CLICK_NONE;
            } else {
                canClick = false;
                long delayTime = miniTouchTimeInterval - (currentMillis - downTime);
                if (handler != null) {
                    handler.sendEmptyMessageDelayed(1, delayTime);
                }
            }
        }
        invalidate();
    }

    public void setClickCallback(TouchEventCallback clickCallback) {
        this.touchEventCallback = clickCallback;
    }

    public void setMiniTouchTimeInterval(long miniTouchTimeInterval) {
        this.miniTouchTimeInterval = miniTouchTimeInterval;
    }

    /**
     * Default display size, used as the drag area only when the view has no parent.
     */
    private Point getScreenWidthAndHeight(Context context) {
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        return point;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Icons recycled at a previous detach are decoded again in the same order.
        if (bitmaps[0].isRecycled()) {
            bitmaps = new Bitmap[]{
                    BitmapFactory.decodeResource(getResources(), R.mipmap.ic_control_up),
                    BitmapFactory.decodeResource(getResources(), R.mipmap.ic_control_down),
                    BitmapFactory.decodeResource(getResources(), R.mipmap.ic_control_left),
                    BitmapFactory.decodeResource(getResources(), R.mipmap.ic_control_right)};
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops a pending delayed release so the handler does not fire after detach. The icons are
        // recycled here and decoded again on attach.
        handler.removeCallbacksAndMessages(null);
        for (int i = 0; i < bitmaps.length; i++) {
            if (!bitmaps[i].isRecycled()) bitmaps[i].recycle();
        }
    }
}

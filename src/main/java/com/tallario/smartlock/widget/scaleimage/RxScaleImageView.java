package com.tallario.smartlock.widget.scaleimage;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * 可缩放的画面（实时视频帧或预览图）
 * <p>
 * The picture is scaled into the view (or, with setMinimumScaleType(2), to fill it), and the user
 * zooms it (1x up to 8x on top of that) with a pinch or a double tap and pans it with one finger.
 * On the unzoomed picture a mostly vertical one-finger swipe is reported through
 * {@link OnStateChangedListener#onTouchChanged} instead (left half: type 0 on the first move, 2
 * later; right half: 1, then 3), unless setGestureType(false) lets vertical drags pan. A single
 * tap is a click. A new frame of the same size keeps the zoom and pan.
 */
public class RxScaleImageView extends View {

    public static final int SCALE_TYPE_CENTER_INSIDE = 1;
    public static final int SCALE_TYPE_CENTER_CROP = 2;
    private static final int ORIGIN_TOUCH = 1;
    private static final int ORIGIN_DOUBLE_TAP = 2;
    private static final float MAX_ZOOM = 8f;

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private Bitmap bitmap;
    private int minimumScaleType = SCALE_TYPE_CENTER_INSIDE;
    private float doubleTapZoomScale = 2f;
    private boolean uprightImageVideo;
    private boolean gestureType = true;
    private OnStateChangedListener listener;
    /** The user's zoom on top of the base scale, and the picture centre's offset from the view centre (px). */
    private float zoom = 1f, panX, panY;
    /** 0 = not decided yet, 1 = pan, 2 = swipe. */
    private int dragMode;
    private boolean swiped;
    private ValueAnimator animator;

    public RxScaleImageView(Context context) {
        this(context, null);
    }

    public RxScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomTo(zoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY(), ORIGIN_TOUCH);
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                zoomTo(zoom > 1f ? 1f : doubleTapZoomScale, e.getX(), e.getY(), ORIGIN_DOUBLE_TAP);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent down, MotionEvent e, float dx, float dy) {
                return drag(down, e, dx, dy);
            }
        });
    }

    public void setImage(ImageSource source) {
        Bitmap b = source.bitmap;
        if (bitmap == null || b.getWidth() != bitmap.getWidth() || b.getHeight() != bitmap.getHeight()) {
            zoom = 1f;
            panX = 0;
            panY = 0;
        }
        bitmap = b;
        clampAndDraw();
    }

    /** 1 = whole picture inside the view, 2 = fill the view and crop. */
    public void setMinimumScaleType(int scaleType) {
        minimumScaleType = scaleType;
        clampAndDraw();
    }

    public void setDoubleTapZoomScale(float scale) {
        doubleTapZoomScale = scale;
    }

    /** Upright (portrait) frames are always shown whole, even with the crop scale type. */
    public void setIsUprightImageVideo(boolean upright) {
        uprightImageVideo = upright;
        clampAndDraw();
    }

    /** true: vertical swipes on the unzoomed picture are brightness/volume gestures; false: they pan. */
    public void setGestureType(boolean swipes) {
        gestureType = swipes;
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        this.listener = listener;
    }

    /** Back to no zoom, centred; animated over 200 ms if asked. */
    public void reset(boolean animate) {
        if (animator != null) {
            animator.cancel();
        }
        if (!animate) {
            zoom = 1f;
            resetTranslate();
            return;
        }
        final float z0 = zoom, x0 = panX, y0 = panY;
        animator = ValueAnimator.ofFloat(1f, 0f).setDuration(200);
        animator.addUpdateListener(a -> {
            float f = (float) a.getAnimatedValue();
            zoom = 1f + (z0 - 1f) * f;
            panX = x0 * f;
            panY = y0 * f;
            clampAndDraw();
        });
        animator.start();
    }

    /** Centres the picture, keeping the zoom. */
    public void resetTranslate() {
        panX = 0;
        panY = 0;
        clampAndDraw();
    }

    private float baseScale() {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return 1f;
        }
        float sx = getWidth() / (float) bitmap.getWidth();
        float sy = getHeight() / (float) bitmap.getHeight();
        boolean crop = minimumScaleType == SCALE_TYPE_CENTER_CROP
                && !(uprightImageVideo && bitmap.getHeight() > bitmap.getWidth());
        return crop ? Math.max(sx, sy) : Math.min(sx, sy);
    }

    /** Keeps the picture covering the view where it can, then redraws. */
    private void clampAndDraw() {
        if (bitmap != null) {
            float s = baseScale() * zoom;
            float mx = Math.max(0f, (bitmap.getWidth() * s - getWidth()) / 2f);
            float my = Math.max(0f, (bitmap.getHeight() * s - getHeight()) / 2f);
            panX = Math.max(-mx, Math.min(mx, panX));
            panY = Math.max(-my, Math.min(my, panY));
        }
        invalidate();
    }

    private void zoomTo(float newZoom, float focusX, float focusY, int origin) {
        newZoom = Math.max(1f, Math.min(newZoom, Math.max(MAX_ZOOM, doubleTapZoomScale)));
        // The picture point under the focus stays where it is.
        float ratio = newZoom / zoom;
        float fx = focusX - getWidth() / 2f;
        float fy = focusY - getHeight() / 2f;
        panX = fx - (fx - panX) * ratio;
        panY = fy - (fy - panY) * ratio;
        zoom = newZoom;
        clampAndDraw();
        if (listener != null) {
            listener.onScaleChanged(zoom, origin);
        }
    }

    private boolean drag(MotionEvent down, MotionEvent e, float dx, float dy) {
        if (down == null || e.getPointerCount() > 1 || scaleDetector.isInProgress()) {
            return false;
        }
        if (dragMode == 0) {
            boolean vertical = Math.abs(e.getY() - down.getY()) > Math.abs(e.getX() - down.getX());
            dragMode = zoom <= 1f && gestureType && vertical ? 2 : 1;
        }
        if (dragMode == 1) {
            panX -= dx;
            panY -= dy;
            clampAndDraw();
            if (listener != null && bitmap != null) {
                float s = baseScale() * zoom;
                listener.onCenterChanged(new PointF(bitmap.getWidth() / 2f - panX / s, bitmap.getHeight() / 2f - panY / s), ORIGIN_TOUCH);
            }
        } else if (listener != null) {
            // distance grows as the finger moves up.
            int type = (down.getX() < getWidth() / 2f ? 0 : 1) + (swiped ? 2 : 0);
            listener.onTouchChanged(type, e.getPointerCount(), down.getY() - e.getY(), !swiped);
            swiped = true;
        }
        return true;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            dragMode = 0;
            swiped = false;
            if (animator != null) {
                animator.cancel();
            }
        } else if (action == MotionEvent.ACTION_POINTER_DOWN) {
            // After a pinch the remaining finger pans.
            dragMode = 1;
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && listener != null) {
            listener.onTouchUp();
        }
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        clampAndDraw();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        float s = baseScale() * zoom;
        matrix.setTranslate(-bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f);
        matrix.postScale(s, s);
        matrix.postTranslate(getWidth() / 2f + panX, getHeight() / 2f + panY);
        canvas.drawBitmap(bitmap, matrix, paint);
    }

    public interface OnStateChangedListener {
        /** newScale is the zoom on top of the base scale (1 = unzoomed). */
        void onScaleChanged(float newScale, int origin);

        /** newCenter is the picture point (in picture pixels) at the view centre. */
        void onCenterChanged(PointF newCenter, int origin);

        /**
         * A one-finger swipe on the unzoomed picture. type: 0/1 on the first move (left/right
         * half), 2/3 on later moves; distance: how far the finger has moved up since it went down.
         */
        void onTouchChanged(int type, int touchCount, float distance, boolean isFirst);

        void onTouchUp();
    }
}

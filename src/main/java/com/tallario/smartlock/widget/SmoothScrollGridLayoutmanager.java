/*
 * Grid layout manager whose programmatic smooth scrolls bring the target item to the centre of the
 * list rather than just into view, at a fixed speed per inch of screen. Its child layout pass also
 * swallows any exception thrown by the standard grid layout, logging it instead of letting it
 * propagate.
 */
package com.tallario.smartlock.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.tallario.smartlock.utils.LogUtils;

public class SmoothScrollGridLayoutmanager extends GridLayoutManager {

    public SmoothScrollGridLayoutmanager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public SmoothScrollGridLayoutmanager(Context context, int spanCount) {
        super(context, spanCount);
    }

    public SmoothScrollGridLayoutmanager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }

    /**
     * Any exception from the grid layout pass is caught, logged and its stack trace printed, so it
     * does not propagate to the RecyclerView.
     */
    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        }catch (Exception e){
            LogUtils.d("TAG","当对讲权限变化后，特别是重新加载时，存在绘制出现问题，导致出现异常，这里对该异常进行捕捉，实际测试对功能无影响");
            e.printStackTrace();
        }
    }

    /**
     * Every smoothScrollToPosition call on this manager uses the centring scroller below instead
     * of the default one.
     */
    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        RecyclerView.SmoothScroller smoothScroller = new CenterSmoothScroller(recyclerView.getContext());
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }


    private static class CenterSmoothScroller extends LinearSmoothScroller {

        public CenterSmoothScroller(Context context) {
            super(context);
        }

        /**
         * Returns the offset that moves the view's centre onto the box centre, ignoring
         * snapPreference; e.g. box 0..1000 and view 100..300 give 500 - 200 = 300.
         */
        @Override
        public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
            return boxStart + (boxEnd - boxStart) / 2 - (viewStart + (viewEnd - viewStart) / 2);
        }

        /**
         * 150 ms per inch divided by the screen dpi gives ms per pixel; at 480 dpi that is 0.3125
         * ms per pixel, so the speed in inches is the same on every density.
         */
        @Override
        protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
            return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
        }
    }

    private static final float MILLISECONDS_PER_INCH = 150f;
}

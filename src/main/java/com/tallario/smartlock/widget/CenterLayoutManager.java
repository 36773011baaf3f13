/*
 * A linear layout manager whose smooth scroll stops with the target item centred in the list,
 * rather than just brought into view, at a fixed pace per inch.
 */
package com.tallario.smartlock.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class CenterLayoutManager extends LinearLayoutManager {
    public CenterLayoutManager(Context context) {
        super(context);
    }

    public CenterLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public CenterLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Time to scroll one inch; divided by the screen density it gives milliseconds per pixel, for
     * example 0.25 ms at 400 dpi.
     */
    private static final float MILLISECONDS_PER_INCH = 100F;

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // Each call builds a new scroller from the RecyclerView's context.
        CenterSmoothScroller linearSmoothScroller = new CenterSmoothScroller(recyclerView.getContext());
        //设置滑动的下标
        linearSmoothScroller.setTargetPosition(position);
        //使用我们自定义的CenterSmoothScroller
        startSmoothScroll(linearSmoothScroller);
    }

    private static class CenterSmoothScroller extends LinearSmoothScroller {

        public CenterSmoothScroller(Context context) {
            super(context);
        }

        /**
         * 计算滑到中间的Offset
         */
        @Override
        public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
            // Returns the shift that lines up the item's centre with the box centre and ignores
            // snapPreference: a box from 0 to 1000 and an item from 100 to 300 give 500 - 200 =
            // 300.
            return (boxStart + (boxEnd - boxStart) / 2) - (viewStart + (viewEnd - viewStart) / 2);
        }

        /**
         * 修改Scroller的速度
         */
        @Override
        protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
            return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
        }


    }
}

/*
 * Adds a switch that turns off swiping on a ViewPager. While setNoScroll(true) is in effect, both
 * touch hooks return false, so the pager neither takes touches from its children nor consumes them
 * itself. Otherwise touches go to ViewPager as usual.
 */
package com.tallario.smartlock.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import com.tallario.smartlock.utils.LogUtils;

/**
 * 不可、可以滑动
 */
public class NoScrollViewPager extends ViewPager {



    private String TAG="NoScrollViewPager>>";
    public NoScrollViewPager(Context context) {
        super(context);
    }

    public NoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Defaults to false, so the pager swipes normally until setNoScroll(true) is called.
     */
    private boolean isNoScroll=false;


    public void setNoScroll(boolean isNoScroll) {
        this.isNoScroll = isNoScroll;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if(isNoScroll)
            return false;
        boolean isIntercept=false;
        try {
            isIntercept= super.onInterceptTouchEvent(ev);
        }catch (Exception e){
            LogUtils.e(TAG,"onInterceptTouchEvent: "+e );
        }

        return isIntercept;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if(isNoScroll)
            return false;
        return super.onTouchEvent(ev);
    }

}

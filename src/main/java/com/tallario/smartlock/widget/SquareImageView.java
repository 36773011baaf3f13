/*
 * Image view that always measures itself as a square whose side is the smaller of the two sizes
 * its parent offers.
 */
package com.tallario.smartlock.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

public class SquareImageView extends AppCompatImageView {
    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Default sizes are measured first only to compare the two offers; e.g. 300 wide and 500
        // tall gives 300, and the image view's own measuring then runs with EXACTLY 300 on both
        // axes, which sets the final measured size.
        setMeasuredDimension(getDefaultSize(0,widthMeasureSpec),getDefaultSize(0,heightMeasureSpec));
        int childSize = getMeasuredWidth();
        int getHeight = getMeasuredHeight();
        if (childSize < getHeight){
            int width = View.MeasureSpec.makeMeasureSpec(childSize,View.MeasureSpec.EXACTLY);
            super.onMeasure(width, width);
        }else {
            int height = View.MeasureSpec.makeMeasureSpec(getHeight,View.MeasureSpec.EXACTLY);
            super.onMeasure(height, height);
        }

    }

}

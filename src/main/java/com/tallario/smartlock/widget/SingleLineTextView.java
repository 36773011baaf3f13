/*
 * Keeps text on one line with an end ellipsis, shrinking the font to fit first. Each measure pass
 * starts at the size set at construction and steps down 1 px at a time until the text fits the
 * width or half that size is reached; past that, ellipsizing takes over. onTextChanged requests a
 * new layout so the fit follows each new text.
 */
package com.tallario.smartlock.widget;

import android.content.Context;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * 单行文字：文字太长时先缩小字号（最小到原字号的一半），仍放不下再在末尾省略
 */
public class SingleLineTextView extends TextView {

    /**
     * The largest size in px, taken from the style at construction. Because each pass starts from
     * it, shorter text grows back.
     */
    private final float maxTextSize;

    public SingleLineTextView(Context context) {
        this(context, null);
    }

    public SingleLineTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public SingleLineTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        maxTextSize = getTextSize();
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.END);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // A fixed-size TextView does not measure again for new text, so the fit is redone here.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Compound padding also covers any drawables beside the text.
        int room = MeasureSpec.getSize(widthMeasureSpec) - getCompoundPaddingLeft() - getCompoundPaddingRight();
        // An UNSPECIFIED width sets no limit, so no fitting is done.
        if (maxTextSize > 0 && room > 0 && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            TextPaint paint = new TextPaint(getPaint());
            String text = getText().toString();
            float size = maxTextSize;
            paint.setTextSize(size);
            // Example: max 40 px, room 150 px, text 200 px wide at 40 shrinks to about 30 px. It
            // never goes to 20 px or below.
            while (size > maxTextSize / 2 && paint.measureText(text) > room) {
                size -= 1;
                paint.setTextSize(size);
            }
            // Only a changed size is applied, so a pass that finds the current size leaves the
            // view as it is.
            if (size != getTextSize()) {
                setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}

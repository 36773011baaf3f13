/*
 * Shows a content view in a popup placed beside an anchor view. Builder wraps the content view and
 * creates the window. showAtAnchorView measures the content, reads the anchor's screen position,
 * picks one of three places on each axis, adds the offsets and shows the window there.
 */
package com.tallario.smartlock.widget.smartpopupwindow;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * 依附于某个控件显示的弹窗：SmartPopupWindow.Builder.build(activity, contentView).createPopupWindow()，
 * 再用 showAtAnchorView 放在控件的上/下/左/右。点外面或按返回键关闭
 */
public class SmartPopupWindow extends PopupWindow {

    /** vertPos: the popup's place up and down. */
    public static final int VERTICAL_CENTER = 0, VERTICAL_ABOVE = 1, VERTICAL_BELOW = 2;
    /** horizPos: the popup's place left and right. */
    public static final int HORIZONTAL_CENTER = 0, HORIZONTAL_LEFT = 1, HORIZONTAL_RIGHT = 2;

    /**
     * The window is focusable, has a transparent background and is outside-touchable, so a touch
     * outside it or the back key dismisses it.
     */
    private SmartPopupWindow(View contentView) {
        super(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(true);
    }

    public void showAtAnchorView(View anchor, int vertPos, int horizPos) {
        showAtAnchorView(anchor, vertPos, horizPos, 0, 0);
    }

    /** x and y move the popup further from the computed place (px). */
    public void showAtAnchorView(View anchor, int vertPos, int horizPos, int x, int y) {
        View content = getContentView();
        // The content is measured without limits because it is not laid out before it is shown, so
        // the result is its wrap-content size.
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        content.measure(unspecified, unspecified);
        int w = content.getMeasuredWidth();
        int h = content.getMeasuredHeight();
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        // Any horizPos other than LEFT or RIGHT centres the popup. With the anchor at x 100, width
        // 200 and a popup 80 wide, LEFT gives 20, RIGHT gives 300 and centre gives 100 + (200 -
        // 80) / 2 = 160.
        int left = location[0] + (horizPos == HORIZONTAL_LEFT ? -w
                : horizPos == HORIZONTAL_RIGHT ? anchor.getWidth() : (anchor.getWidth() - w) / 2);
        int top = location[1] + (vertPos == VERTICAL_ABOVE ? -h
                : vertPos == VERTICAL_BELOW ? anchor.getHeight() : (anchor.getHeight() - h) / 2);
        // START | TOP makes left and top the screen position of the popup's top-left corner.
        showAtLocation(anchor, Gravity.START | Gravity.TOP, left + x, top + y);
    }

    public static class Builder {
        private final View contentView;

        private Builder(View contentView) {
            this.contentView = contentView;
        }

        public static Builder build(Activity activity, View contentView) {
            return new Builder(contentView);
        }

        public SmartPopupWindow createPopupWindow() {
            return new SmartPopupWindow(contentView);
        }
    }
}

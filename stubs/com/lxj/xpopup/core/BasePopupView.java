// Stand-in for XPopup's BasePopupView: a popup on a PopupWindow with onCreate/onShow/onDismiss hooks.
package com.lxj.xpopup.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

/**
 * The popup is this view, shown in a PopupWindow. The first show() inflates getImplLayoutId()
 * into it and calls onCreate() once; each show() then places the window (the subclass decides
 * where) and calls onShow(). A tap beside the content dismisses it when isDismissOnTouchOutside is
 * set; the back key always does. Dismissing calls onDismiss() and then the callback.
 */
public abstract class BasePopupView extends FrameLayout {
    public PopupInfo popupInfo = new PopupInfo();
    private PopupWindow window;

    public BasePopupView(Context context) {
        super(context);
    }

    protected int getImplLayoutId() {
        return 0;
    }

    protected void onCreate() {
    }

    protected void onShow() {
    }

    protected void onDismiss() {
    }

    /** Shows the window on screen. */
    protected abstract void place(PopupWindow window);

    public BasePopupView show() {
        if (window == null) {
            if (getImplLayoutId() != 0) {
                View content = LayoutInflater.from(getContext()).inflate(getImplLayoutId(), this, false);
                // A clickable content takes its own touches, so only touches beside it dismiss.
                content.setClickable(true);
                addView(content);
            }
            window = new PopupWindow(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setOnDismissListener(() -> {
                onDismiss();
                if (popupInfo.xPopupCallback != null) {
                    popupInfo.xPopupCallback.onDismiss(this);
                }
            });
            setOnClickListener(v -> {
                if (popupInfo.isDismissOnTouchOutside) {
                    dismiss();
                }
            });
            onCreate();
        }
        if (!window.isShowing()) {
            window.setOutsideTouchable(popupInfo.isDismissOnTouchOutside);
            place(window);
            onShow();
        }
        return this;
    }

    public void dismiss() {
        if (window != null && window.isShowing()) {
            window.dismiss();
        }
    }
}

// Stand-in for XPopup's PartShadowPopupView: content dropped down under the anchor, a shadow over the rest below it.
package com.lxj.xpopup.impl;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.lxj.xpopup.core.BasePopupView;

/**
 * Fills the window from the bottom of popupInfo.atView down to the bottom of the anchor's window
 * with a half-transparent shadow; the content sits at its top.
 */
public class PartShadowPopupView extends BasePopupView {

    public PartShadowPopupView(Context context) {
        super(context);
        setBackgroundColor(0x80000000);
    }

    @Override
    protected void place(PopupWindow window) {
        View anchor = popupInfo.atView;
        int[] location = new int[2];
        anchor.getLocationInWindow(location);
        int height = anchor.getRootView().getHeight() - location[1] - anchor.getHeight();
        window.setHeight(height > 0 ? height : ViewGroup.LayoutParams.MATCH_PARENT);
        window.showAsDropDown(anchor, 0, 0);
    }
}

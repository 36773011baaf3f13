// Stand-in for XPopup's PopupInfo: the options a popup is shown with.
package com.lxj.xpopup.core;

import android.view.View;

import com.lxj.xpopup.interfaces.SimpleCallback;

public class PopupInfo {
    public View atView;
    public boolean isDismissOnTouchOutside = true;
    public SimpleCallback xPopupCallback;
}

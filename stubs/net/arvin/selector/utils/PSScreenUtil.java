// Stand-in for the net.arvin.selector picker's PSScreenUtil: the screen size in pixels.
package net.arvin.selector.utils;

import android.content.res.Resources;

public class PSScreenUtil {

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }
}

/*
 * A WebView that builds itself on the context returned by getFixedContext rather than on the
 * context it is given, plus a check that says when to use it. Each constructor passes its context
 * through that helper before WebView sees it, so every creation path, in code or from layout
 * inflation, gets the same kind of replacement context.
 */
package com.tallario.smartlock.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * Lollipop WebView fix
 * LollipopFixedWebView继承自WebView,构造方法中调用
 * super(getFixedContext(context));
 * */
public class LollipopFixedWebView extends WebView {
    public LollipopFixedWebView(Context context) {
        super(getFixedContext(context));
    }

    public LollipopFixedWebView(Context context, AttributeSet attrs) {
        super(getFixedContext(context), attrs);
    }

    public LollipopFixedWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(getFixedContext(context), attrs, defStyleAttr);
    }

    public LollipopFixedWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(getFixedContext(context), attrs, defStyleAttr, defStyleRes);
    }

    public LollipopFixedWebView(Context context, AttributeSet attrs, int defStyleAttr, boolean privateBrowsing) {
        super(getFixedContext(context), attrs, defStyleAttr, privateBrowsing);
    }

    /**
     * Returns a new context from createConfigurationContext with a default-constructed
     * Configuration; the WebView is built on this context, not the caller's.
     */
    public static Context getFixedContext(Context context) {
        return context.createConfigurationContext(new Configuration());
    }

    /**
     * 如果是vivo手机，平台版本是Android 5.0(sdk:21)或者Android 5.1(sdk:22)，则需要使用此WebView
     */
    public static boolean needUseLollipopFixedWebView(){
        // Upper-casing makes the brand comparison ignore case. Any other brand returns false
        // before the SDK check, and the result is true only on API 21 or 22.
        String brand = Build.BRAND.toUpperCase();
        if(!brand.equals("VIVO")){
            return false;
        }
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP
                || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1;
    }
}

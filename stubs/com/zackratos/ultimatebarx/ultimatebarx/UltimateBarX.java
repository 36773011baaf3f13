// Stand-in for the UltimateBarX library (old pre-0.7 call form): status bar colour and icon tone through the Window.
package com.zackratos.ultimatebarx.ultimatebarx;

import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import com.zackratos.ultimatebarx.ultimatebarx.bean.BarConfig;

/**
 * UltimateBarX.with(activity).config(config).light(light).applyStatusBar() colours the status bar,
 * makes its icons dark when light is true (for a light bar colour) and keeps the content below
 * the bar.
 */
public class UltimateBarX {
    private final FragmentActivity activity;
    private BarConfig config = BarConfig.Companion.newInstance();

    private UltimateBarX(FragmentActivity activity) {
        this.activity = activity;
    }

    public static UltimateBarX with(FragmentActivity activity) {
        return new UltimateBarX(activity);
    }

    public UltimateBarX config(BarConfig config) {
        this.config = config;
        return this;
    }

    public UltimateBarX light(boolean light) {
        config.light = light;
        return this;
    }

    public void applyStatusBar() {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(config.color);
        View decor = window.getDecorView();
        // The content fits the window below the bar, so the layout-fullscreen flag is cleared.
        int flags = decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = config.light ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decor.setSystemUiVisibility(flags);
    }
}

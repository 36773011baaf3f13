// Stand-in for UltimateBarX's BarConfig (old call form: BarConfig.Companion.newInstance().color(int)).
package com.zackratos.ultimatebarx.ultimatebarx.bean;

import android.graphics.Color;

/** The bar colour and whether the bar is light (dark icons). */
public class BarConfig {
    public static final Companion Companion = new Companion();

    public int color = Color.TRANSPARENT;
    public boolean light;

    public BarConfig color(int color) {
        this.color = color;
        return this;
    }

    public static final class Companion {
        public BarConfig newInstance() {
            return new BarConfig();
        }
    }
}

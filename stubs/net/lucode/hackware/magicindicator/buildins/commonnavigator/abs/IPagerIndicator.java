// Stand-in for MagicIndicator's IPagerIndicator: a View drawn behind the titles that marks the current one.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

import android.view.View;

public interface IPagerIndicator {
    /** Mark the place offset (0..1) of the way from title from to title to. */
    void onPositionChanged(View from, View to, float offset);
}

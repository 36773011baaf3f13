// Stand-in for MagicIndicator's CommonNavigator: a horizontally scrolling row of titles over an indicator.
package net.lucode.hackware.magicindicator.buildins.commonnavigator;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;

/** The adapter gives the titles and the indicator; the selected title is scrolled into the middle. */
public class CommonNavigator extends FrameLayout {
    private final HorizontalScrollView scrollView;
    private final FrameLayout container;
    private final LinearLayout titles;
    private IPagerIndicator indicator;

    public CommonNavigator(Context context) {
        super(context);
        scrollView = new HorizontalScrollView(context);
        scrollView.setHorizontalScrollBarEnabled(false);
        scrollView.setFillViewport(true);
        container = new FrameLayout(context);
        titles = new LinearLayout(context);
        container.addView(titles, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        scrollView.addView(container, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        addView(scrollView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setAdapter(CommonNavigatorAdapter adapter) {
        titles.removeAllViews();
        if (indicator != null) {
            container.removeView((View) indicator);
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.addView((View) adapter.getTitleView(getContext(), i),
                    new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        indicator = adapter.getIndicator(getContext());
        if (indicator != null) {
            // Behind the titles.
            container.addView((View) indicator, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    /** Moves the indicator the given fraction of the way from title position to the next. */
    public void onPageScrolled(int position, float positionOffset) {
        View from = titles.getChildAt(position);
        if (from == null || indicator == null) {
            return;
        }
        View to = titles.getChildAt(position + 1);
        // The library's indicators get position data for every title plus the pager callbacks;
        // here an indicator gets only the two title views and the offset.
        indicator.onPositionChanged(from, to == null ? from : to, positionOffset);
    }

    public void onPageSelected(int position) {
        final View title = titles.getChildAt(position);
        if (title == null) {
            return;
        }
        int total = titles.getChildCount();
        for (int i = 0; i < total; i++) {
            // The library's navigator also calls onEnter and onLeave with scroll fractions while
            // paging; here titles change only when a page is selected.
            IPagerTitleView t = (IPagerTitleView) titles.getChildAt(i);
            if (i == position) {
                t.onSelected(i, total);
            } else {
                t.onDeselected(i, total);
            }
        }
        if (indicator != null) {
            indicator.onPositionChanged(title, title, 0f);
        }
        scrollView.post(() -> scrollView.smoothScrollTo(title.getLeft() - (scrollView.getWidth() - title.getWidth()) / 2, 0));
    }
}

/*
 * Sets span sizes for a GridLayoutManager over a sectioned adapter. Header and footer positions
 * take the layout manager's current span count, so each fills a whole row, and every item position
 * takes one span.
 */
package com.tallario.smartlock.widget.stickyheaderlayout;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * 网格中组头和组尾占满一整行，子项各占一格
 */
public class SectionedSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {

    private final SectionedRecyclerViewAdapter<?, ?, ?> adapter;
    private final GridLayoutManager layoutManager;

    public SectionedSpanSizeLookup(SectionedRecyclerViewAdapter<?, ?, ?> adapter, GridLayoutManager layoutManager) {
        this.adapter = adapter;
        this.layoutManager = layoutManager;
    }

    @Override
    public int getSpanSize(int position) {
        return adapter.isSectionHeaderPosition(position) || adapter.isSectionFooterPosition(position)
                ? layoutManager.getSpanCount() : 1;
    }
}

package com.tallario.smartlock.utils;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

/**
 * Snaps a grid list page by page: a page is rows x columns items, and a fling moves at most one
 * page. Items run row-first in a vertical grid and column-first in a horizontal one, so a page
 * always starts at a multiple of rows x columns.
 */
public class GridPagerSnapHelper extends SnapHelper {
    private final int pageSize;
    private final int itemCount;
    private RecyclerView recyclerView;

    public GridPagerSnapHelper(int rows, int columns, int itemCount) {
        this.pageSize = Math.max(1, rows * columns);
        this.itemCount = itemCount;
    }

    /** A helper attached earlier to the same list is detached first, so the list can be set up again. */
    @Override
    public void attachToRecyclerView(@Nullable RecyclerView rv) throws IllegalStateException {
        if (rv != null && rv.getOnFlingListener() instanceof GridPagerSnapHelper && rv.getOnFlingListener() != this) {
            ((GridPagerSnapHelper) rv.getOnFlingListener()).attachToRecyclerView(null);
        }
        recyclerView = rv;
        super.attachToRecyclerView(rv);
    }

    private OrientationHelper helper(RecyclerView.LayoutManager lm) {
        return lm.canScrollHorizontally() ? OrientationHelper.createHorizontalHelper(lm) : OrientationHelper.createVerticalHelper(lm);
    }

    @Nullable
    @Override
    public int[] calculateDistanceToFinalSnap(@NonNull RecyclerView.LayoutManager lm, @NonNull View targetView) {
        int d = helper(lm).getDecoratedStart(targetView) - helper(lm).getStartAfterPadding();
        return lm.canScrollHorizontally() ? new int[]{d, 0} : new int[]{0, d};
    }

    /** The first item of the page whose start is nearest to the list's start. */
    @Nullable
    @Override
    public View findSnapView(RecyclerView.LayoutManager lm) {
        OrientationHelper h = helper(lm);
        View best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < lm.getChildCount(); i++) {
            View child = lm.getChildAt(i);
            if (child == null || lm.getPosition(child) % pageSize != 0) continue;
            int distance = Math.abs(h.getDecoratedStart(child) - h.getStartAfterPadding());
            if (distance < bestDistance) {
                bestDistance = distance;
                best = child;
            }
        }
        return best;
    }

    @Override
    public int findTargetSnapPosition(RecyclerView.LayoutManager lm, int velocityX, int velocityY) {
        int count = recyclerView != null && recyclerView.getAdapter() != null ? recyclerView.getAdapter().getItemCount() : itemCount;
        if (count <= 0 || lm.getChildCount() == 0) return RecyclerView.NO_POSITION;
        OrientationHelper h = helper(lm);
        int first = Integer.MAX_VALUE;
        for (int i = 0; i < lm.getChildCount(); i++) {
            View child = lm.getChildAt(i);
            if (child != null && h.getDecoratedEnd(child) > h.getStartAfterPadding()) first = Math.min(first, lm.getPosition(child));
        }
        if (first == Integer.MAX_VALUE) return RecyclerView.NO_POSITION;
        boolean forward = (lm.canScrollHorizontally() ? velocityX : velocityY) > 0;
        int page = first / pageSize + (forward ? 1 : 0);
        int lastPage = (count - 1) / pageSize;
        return Math.max(0, Math.min(page, lastPage)) * pageSize;
    }
}

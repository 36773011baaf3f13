/*
 * Flattens grouped data into one RecyclerView position list in which each section is a header, its
 * items and an optional footer. On first use after a full data change, setup asks the subclass for
 * the section count, the item counts and the footers. It then fills three parallel arrays that map
 * each flat position to its section, its index in the section and its view type. getItemViewType
 * and onBindViewHolder read those arrays, and view creation and binding go to the subclass
 * callback for that kind of row.
 */
package com.tallario.smartlock.widget.stickyheaderlayout;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 分组列表的适配器基类：每组依次是组头、组内子项、可选的组尾
 *
 * @param <H>  header holder
 * @param <VH> item holder
 * @param <F>  footer holder
 */
public abstract class SectionedRecyclerViewAdapter<H extends RecyclerView.ViewHolder, VH extends RecyclerView.ViewHolder, F extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These view types are negative. getItemViewType only ever returns these three, so the view
     * type passed to the create callbacks is always one of them.
     */
    protected static final int TYPE_SECTION_HEADER = -1;
    protected static final int TYPE_SECTION_FOOTER = -2;
    protected static final int TYPE_ITEM = -3;

    /** Per position: its section, its index inside the section, and its type; rebuilt after notifyDataSetChanged(). */
    private int[] sections, positions, types;
    /**
     * -1 means the arrays are stale: the observer below sets it and getItemCount rebuilds them.
     */
    private int count = -1;

    public SectionedRecyclerViewAdapter() {
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                count = -1;
            }
        });
    }

    protected abstract int getSectionCount();

    protected abstract int getItemCountForSection(int section);

    protected abstract boolean hasFooterInSection(int section);

    protected abstract H onCreateSectionHeaderViewHolder(ViewGroup parent, int viewType);

    protected abstract F onCreateSectionFooterViewHolder(ViewGroup parent, int viewType);

    protected abstract VH onCreateItemViewHolder(ViewGroup parent, int viewType);

    protected abstract void onBindSectionHeaderViewHolder(H holder, int section);

    protected abstract void onBindSectionFooterViewHolder(F holder, int section);

    protected abstract void onBindItemViewHolder(VH holder, int section, int position);

    /**
     * Runs in two passes: the first sizes the arrays and the second fills them. For example, a
     * section with 3 items and a footer plus an empty section without one gives (1+3+1)+(1+0+0) =
     * 6 positions. Both passes call getItemCountForSection and hasFooterInSection, which must give
     * the same answers both times.
     */
    private void setup() {
        int total = 0;
        int sectionCount = getSectionCount();
        for (int s = 0; s < sectionCount; s++) {
            total += 1 + getItemCountForSection(s) + (hasFooterInSection(s) ? 1 : 0);
        }
        sections = new int[total];
        positions = new int[total];
        types = new int[total];
        int p = 0;
        for (int s = 0; s < sectionCount; s++) {
            p = put(p, s, 0, TYPE_SECTION_HEADER);
            int items = getItemCountForSection(s);
            for (int i = 0; i < items; i++) {
                p = put(p, s, i, TYPE_ITEM);
            }
            if (hasFooterInSection(s)) {
                p = put(p, s, 0, TYPE_SECTION_FOOTER);
            }
        }
        count = total;
    }

    /**
     * Writes one slot and returns the next free position; headers and footers store index 0.
     */
    private int put(int p, int section, int position, int type) {
        sections[p] = section;
        positions[p] = position;
        types[p] = type;
        return p + 1;
    }

    @Override
    public int getItemCount() {
        if (count < 0) {
            setup();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // Called for its side effect of building the arrays when they are stale.
        getItemCount();
        return types[position];
    }

    public boolean isSectionHeaderPosition(int position) {
        return getItemViewType(position) == TYPE_SECTION_HEADER;
    }

    public boolean isSectionFooterPosition(int position) {
        return getItemViewType(position) == TYPE_SECTION_FOOTER;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_SECTION_HEADER) {
            return onCreateSectionHeaderViewHolder(parent, viewType);
        } else if (viewType == TYPE_SECTION_FOOTER) {
            return onCreateSectionFooterViewHolder(parent, viewType);
        }
        return onCreateItemViewHolder(parent, viewType);
    }

    /**
     * The casts are unchecked: each holder must be the type that the matching create callback
     * returned for that view type.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        getItemCount();
        int section = sections[position];
        switch (types[position]) {
            case TYPE_SECTION_HEADER:
                onBindSectionHeaderViewHolder((H) holder, section);
                break;
            case TYPE_SECTION_FOOTER:
                onBindSectionFooterViewHolder((F) holder, section);
                break;
            default:
                // Items get their index within the section, not the flat position.
                onBindItemViewHolder((VH) holder, section, positions[position]);
        }
    }
}

/*
 * Shows the active filters as removable chips. Deleting a chip removes that item from the list
 * given to setData, redraws every chip and then reports the removed item and the number left to
 * the callback.
 */
package com.tallario.smartlock.view.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.tallario.smartlock.R;
import com.tallario.smartlock.model.FilterItemVo;

import java.util.ArrayList;
import java.util.List;

public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.ViewHolder> {

    /**
     * setData keeps the caller's list itself, so removals made here also change that list.
     */
    private List<FilterItemVo> filterName = new ArrayList<>();
    private OnRemoveFilterCallback callback;

    public FilterAdapter(OnRemoveFilterCallback callback) {
        this.callback = callback;
    }

    public void setData(List<FilterItemVo> filterName) {
        this.filterName = filterName;
        this.notifyDataSetChanged();

    }

    public List<FilterItemVo> getFilterName() {
        return filterName;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_filter, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        holder.ivFilterName.setText(filterName.get(position).getItemName());
        holder.ivDeleteFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The captured position stays valid because notifyDataSetChanged rebinds every
                // chip after each removal. Example: removing index 1 of three items passes that
                // item and a size of 2 to the callback.
                FilterItemVo vo = filterName.remove(position);
                FilterAdapter.this.notifyDataSetChanged();
                if (callback != null) {
                    callback.onItemRemove(vo, filterName.size());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list from setData is shown as empty.
        return filterName == null ? 0 : filterName.size();
    }


    public class ViewHolder extends RecyclerView.ViewHolder {

        private TextView ivFilterName;
        private ImageView ivDeleteFilter;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivFilterName = itemView.findViewById(R.id.tv_filter_name);
            ivDeleteFilter = itemView.findViewById(R.id.iv_delete_filter);
        }
    }

    public interface OnRemoveFilterCallback {
        void onItemRemove(FilterItemVo strName, int size);
    }
}

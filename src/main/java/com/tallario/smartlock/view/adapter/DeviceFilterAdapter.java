/*
 * Shows a checklist of filter items in which item 0 acts as an "all" option, with a check mark on
 * each selected row. Each click toggles an item and then restores one of two states: either item 0
 * is checked and the others are not, or item 0 is unchecked and at least one other item is
 * checked. After every click the listener receives null when item 0 is checked, or otherwise the
 * list of checked items, and all rows are redrawn. The list must be non-empty, because the click
 * and notify logic read item 0.
 */
package com.tallario.smartlock.view.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.tallario.smartlock.R;
import com.tallario.smartlock.model.FilterItemVo;
import com.tallario.smartlock.mvp.contract.ServerMessageContract;

import java.util.ArrayList;
import java.util.List;

public class DeviceFilterAdapter extends RecyclerView.Adapter<DeviceFilterAdapter.ViewHolder> {

    private List<FilterItemVo> list;
    private ServerMessageContract.AdapterOnFilterChangeListener onFilterChangeListener;

    public DeviceFilterAdapter(List<FilterItemVo> list, ServerMessageContract.AdapterOnFilterChangeListener onFilterChangeListener) {
        this.list = list;
        this.onFilterChangeListener = onFilterChangeListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_filter_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.itemName.setText(list.get(position).getItemName());
        if (list.get(position).isChecked()) {
            holder.ivSelect.setVisibility(View.VISIBLE);
        } else {
            holder.ivSelect.setVisibility(View.INVISIBLE);
        }

        // Hides the divider under the last row only.
        if (list.size() - 1 == position) {
            holder.vLine.setVisibility(View.GONE);
        } else {
            holder.vLine.setVisibility(View.VISIBLE);
        }

        holder.rootView.setOnClickListener(view -> {
            // The position is read when the click happens rather than when the row was bound, so
            // it stays correct after items change.
            int viewPosition = holder.getAdapterPosition();
            // Clicking an already checked item 0 does not uncheck it; the listener is simply told
            // again that every item is selected.
            if (viewPosition == 0 && list.get(0).isChecked()) {
                onFilterItemChange();
                notifyDataSetChanged();
                return;
            }
            //选中或不选中
            list.get(viewPosition).changeChecked();
            // Trace with [All checked, A, B]: clicking A checks A and unchecks All, so the
            // listener gets [A]. Clicking A again unchecks it, no other item is checked, so All is
            // checked again and the listener gets null.
            if (viewPosition == 0) {
                for (int i = 1; i < list.size(); i++) {
                    list.get(i).setChecked(false);
                }
            } else {
                if (list.get(viewPosition).isChecked()) {
                    list.get(0).setChecked(false);
                } else {
                    // If some other item is still checked, item 0 stays unchecked, and the method
                    // notifies and returns early.
                    for (int i = 1; i < list.size(); i++) {
                        if (list.get(i).isChecked()) {
                            notifyDataSetChanged();
                            onFilterItemChange();
                            return;
                        }
                    }
                    list.get(0).setChecked(true);
                }
            }
            onFilterItemChange();
            notifyDataSetChanged();
        });
    }

    /**
     * A null argument means no filtering. Otherwise the list holds the checked items in the order
     * they appear in the adapter.
     */
    private void onFilterItemChange() {
        //通知改变
        if (onFilterChangeListener != null) {
            if (list.get(0).isChecked()) {
                onFilterChangeListener.OnFilterChangeListener(null);
            } else {
                List<FilterItemVo> checkArray = new ArrayList<>();
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).isChecked()) {
                        checkArray.add(list.get(i));
                    }
                }
                onFilterChangeListener.OnFilterChangeListener(checkArray);
            }
        }
    }

    @Override
    public int getItemCount() {
        // The list given to the constructor must not be null.
        return list.size();
    }


    class ViewHolder extends RecyclerView.ViewHolder {
        TextView itemName;
        ImageView ivSelect;
        LinearLayout rootView;
        View vLine;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            itemName = itemView.findViewById(R.id.item_name);
            ivSelect = itemView.findViewById(R.id.iv_select);
            rootView = itemView.findViewById(R.id.root_view);
            vLine = itemView.findViewById(R.id.v_line);
        }
    }
}

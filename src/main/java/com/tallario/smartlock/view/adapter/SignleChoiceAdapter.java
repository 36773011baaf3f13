/*
 * A RecyclerView adapter that keeps the checked position in checkIndex. onBindViewHolder marks
 * each row's CheckedTextView against it. A tap moves checkIndex, rebinds the old and new rows, and
 * then calls the listener with the new position.
 */
package com.tallario.smartlock.view.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tallario.smartlock.R;

import java.util.List;

/**
 * A single-choice list: each row shows an item's name, the checked row is marked, and a tap
 * checks the row and reports its position.
 */
public class SignleChoiceAdapter extends RecyclerView.Adapter<SignleChoiceAdapter.ViewHolder> {
    /**
     * The list is kept as given, not copied; null counts as empty.
     */
    private final List<ChoseItem> items;
    /**
     * A value outside the list, such as -1, leaves every row unchecked until the first tap.
     */
    private int checkIndex;
    private final OnItemClickListener listener;

    public SignleChoiceAdapter(List<ChoseItem> items, int checkIndex, OnItemClickListener listener) {
        this.items = items;
        this.checkIndex = checkIndex;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_signle_choice, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.tvName.setText(items.get(position).getName());
        holder.tvName.setChecked(position == checkIndex);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than captured at bind time, so a row
                // that has moved reports where it is now. NO_POSITION, seen while the list is
                // changing, is ignored.
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) return;
                int old = checkIndex;
                checkIndex = pos;
                // Only the two affected rows are rebound; tapping the checked row rebinds it twice
                // and still calls the listener.
                notifyItemChanged(old);
                notifyItemChanged(pos);
                if (listener != null) listener.onItemClick(pos);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final CheckedTextView tvName;

        ViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.ctv_name);
        }
    }

    /** One choice: the text shown and the value it stands for. */
    public static class ChoseItem {
        private final String name;
        /**
         * The adapter never reads this; callers map the reported position back through getData.
         */
        private final int data;

        public ChoseItem(String name, int data) {
            this.name = name;
            this.data = data;
        }

        public String getName() {
            return name;
        }

        public int getData() {
            return data;
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int pos);
    }
}

/*
 * Shows a strip of days in which one selected position is highlighted and a dot marks days whose
 * total is above zero. A click goes through doChange, which scrolls, moves the highlight and
 * redraws, and then the click listener is told. setPageChanged moves the highlight the same way.
 * setSelectPosition and setDataAndSelectPosition set the position directly and scroll with the
 * RecyclerView's own smooth scroll.
 */
package com.tallario.smartlock.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.tallario.smartlock.R;
import com.tallario.smartlock.model.MsgGroupDateVo;
import com.tallario.smartlock.widget.CenterLayoutManager;

import java.util.List;

public class MessageDayAdapter extends RecyclerView.Adapter<MessageDayAdapter.ViewHolder> {
    /**
     * Payload passed with notifyItemChanged so that the partial onBindViewHolder only updates the
     * selected state.
     */
    public static final int UPDATE_STATE = 101;
    private List<MsgGroupDateVo> data;
    private Context context;
    /**
     * Index of the highlighted day. It is not checked against the size of data.
     */
    private int selectPosition = 0;
    private OnDayClickListener onItemClickListener;
    private RecyclerView rvDays = null;

    public MessageDayAdapter(List<MsgGroupDateVo> data, Context context, RecyclerView rvDays) {
        this.data = data;
        this.context = context;
        this.rvDays = rvDays;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_day, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        MsgGroupDateVo dateVo = data.get(position);
        holder.textView.setText(dateVo.getDay());
        // The drawable and text colour are the visible highlight, and they are set only by the
        // full bind.
        if (selectPosition == position) {
            holder.textView.setBackgroundResource(R.drawable.bg_day_selected);
            holder.textView.setTextColor(context.getResources().getColor(R.color.white));
        } else {
            holder.textView.setBackgroundResource(R.drawable.bg_day_normal);
            holder.textView.setTextColor(context.getResources().getColor(R.color.gray));
        }
        if (dateVo.getTotal() > 0) {
            holder.dot.setVisibility(View.VISIBLE);
        } else {
            holder.dot.setVisibility(View.GONE);
        }
        // Set a click listener for each item
        holder.textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //select
                doChange(position);
                if (onItemClickListener != null) {
                    onItemClickListener.onDayClick(view, position);
                }
            }
        });
    }

    private void doChange(int position) {
        int previousSelectedPosition = selectPosition;
        // Centred smooth scrolling happens only with CenterLayoutManager; with any other layout
        // manager a click does not scroll.
        if (rvDays.getLayoutManager() instanceof CenterLayoutManager) {
            ((CenterLayoutManager) rvDays.getLayoutManager()).smoothScrollToPosition(rvDays, new RecyclerView.State(), position);
        }
        selectPosition = position;
        // The payload notify only toggles the old item's selected flag. notifyDataSetChanged then
        // rebinds every row through the full bind, which applies the drawable and colour to both
        // the old and the new day.
        notifyItemChanged(previousSelectedPosition, UPDATE_STATE);
        notifyDataSetChanged();
    }


    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position, @NonNull List<Object> payloads) {
        // An empty payload means a full rebind. A non-empty one sets only the TextView's selected
        // state, leaving the background and colour as they were.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            // Otherwise, this is a partial update. We only want to update the state.
            if (payloads.get(0) instanceof Integer) {
                if ((int) payloads.get(0) == UPDATE_STATE) {
                    // Update the state of this item.
                    holder.textView.setSelected(selectPosition == position);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public void setSelectPosition(int position) {
        // Returns without scrolling when the position is already selected.
        if (selectPosition == position) return;
        selectPosition = position;


        rvDays.smoothScrollToPosition(position);
        notifyDataSetChanged();
    }

    /**
     * Does the same as a click but without calling the click listener, so paging does not report a
     * click.
     */
    public void setPageChanged(int position) {
        if (selectPosition == position) return;

        doChange(position);

    }

    public void setData(List<MsgGroupDateVo> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    /**
     * Has no early return, so it always scrolls and redraws, even if selectPosition is unchanged.
     */
    public void setDataAndSelectPosition(List<MsgGroupDateVo> data, int selectPosition) {
        this.selectPosition = selectPosition;
        this.data = data;
        rvDays.smoothScrollToPosition(selectPosition);
        notifyDataSetChanged();
    }

    public void setOnDayClickListener(OnDayClickListener listener) {
        this.onItemClickListener = listener;
    }

    // Interface for item click listener
    public interface OnDayClickListener {
        void onDayClick(View view, int position);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView textView;
        View dot;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.tv_day);
            dot = itemView.findViewById(R.id.vw_dot);
        }
    }
}

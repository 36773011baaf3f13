/*
 * Shows a row of selectable images. The item whose value equals chooseByte gets its selected
 * image, and every other item gets its normal image. A click only reports the position and item to
 * the listener; the highlight moves only when setSelect is called.
 */
package com.tallario.smartlock.view.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.tallario.smartlock.R;
import com.tallario.smartlock.model.SelectItemVo;

import java.util.List;

public class ImageViewItemAdapter extends RecyclerView.Adapter<ImageViewItemAdapter.ViewHolder> implements SelectStateInterface {
    /**
     * -1 means nothing is selected; it is compared against each item's getValue.
     */
    private byte chooseByte = -1;
    private List<SelectItemVo> list;
    private OnItemClickListener listener;

    public ImageViewItemAdapter(List<SelectItemVo> list, OnItemClickListener listener) {
        this.list = list;
        this.listener = listener;
    }

    public void setSelect(byte value) {
        // Redraws every item, because both the newly selected item and the previously selected one
        // must change their image.
        chooseByte = value;
        notifyDataSetChanged();
    }

    public byte getChooseByte() {
        return chooseByte;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_popup_window_image, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        // Example: with chooseByte 3, an item with value 3 shows its selected image and one with
        // value 5 its normal image. With chooseByte -1, every item shows its normal image, even an
        // item whose value is -1.
        if (chooseByte == -1 || chooseByte != list.get(position).getValue()) {
            holder.ivItem.setImageResource(list.get(position).getImageId());
        } else {
            holder.ivItem.setImageResource(list.get(position).getSelctImageId());
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The position is the one captured at bind time; setSelect rebinds every item,
                    // which refreshes it.
                    listener.onItemClick(position, list.get(position));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    // 定义一个接口来处理item点击事件
    public interface OnItemClickListener {
        void onItemClick(int position, SelectItemVo vo);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private View itemView;
        private ImageView ivItem;

        public ViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            ivItem = itemView.findViewById(R.id.iv_item);
        }
    }
}

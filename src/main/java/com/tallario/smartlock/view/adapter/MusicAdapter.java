/*
 * Shows a list of MusicVo items, each row as either an image or the item's numeric id as text, and
 * passes a tapped item to a MusicSelectCallBack. The row's id decides which view is visible, and
 * the callback is checked for null on every tap.
 */
package com.tallario.smartlock.view.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tallario.smartlock.R;
import com.tallario.smartlock.model.MusicVo;

import java.util.List;

public class MusicAdapter extends RecyclerView.Adapter<MusicAdapter.ViewHolder> {

    private List<MusicVo> musicVos;
    private MusicSelectCallBack callBack;

    public MusicAdapter(List<MusicVo> musicVos, MusicSelectCallBack callBack) {
        this.musicVos = musicVos;
        this.callBack = callBack;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_popup_window_music, parent, false);
        ViewHolder holder = new ViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // An id of 0 shows only the image and any other id shows only the text, so each row has
        // exactly one visible view.
        if (musicVos.get(position).getId() == 0){
            holder.ivItem.setVisibility(View.VISIBLE);
            holder.tvItem.setVisibility(View.INVISIBLE);
        }else{
            holder.ivItem.setVisibility(View.INVISIBLE);
            holder.tvItem.setVisibility(View.VISIBLE);
        }

        // The id is cast to int before it is turned into text, so the label is always a whole
        // number. The text is set even for id 0, where it stays hidden.
        holder.tvItem.setText(""+(int)musicVos.get(position).getId());

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position captured at bind time is used, so the tap reports the item at that
                // index. With no callback, taps do nothing.
                if (callBack != null){
                    callBack.callback(musicVos.get(position));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows instead of throwing.
        return musicVos == null ? 0 : musicVos.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView ivItem;
        private TextView tvItem ;

        public ViewHolder(View itemView) {
            super(itemView);
            ivItem = (ImageView)itemView.findViewById(R.id.iv_item);
            tvItem = (TextView)itemView.findViewById(R.id.tv_item);
        }
    }

    public interface MusicSelectCallBack{
        void callback(MusicVo musicVo);
    }
}

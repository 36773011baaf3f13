/*
 * Shows a fixed set of three sound options as buttons with an icon and a label. The adapter is
 * itself the click listener for every button: the position stored in the button's tag picks the
 * item, and both are passed to OnItemClick. The list is built only in the constructor, so there
 * are always three rows.
 */
package com.tallario.smartlock.view.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tallario.smartlock.R;
import com.tallario.smartlock.model.SoundCntrollerVo;

import java.util.ArrayList;
import java.util.List;

/**
 * 语音控制adapter
 *
 */

public class SoundControllerAdapter extends RecyclerView.Adapter<SoundControllerAdapter.ViewHolder> implements View.OnClickListener {

    private List<SoundCntrollerVo> soundCntrollerVos = new ArrayList<> ();
    private OnItemClick onItemClick;

    public SoundControllerAdapter(OnItemClick onItemClick){
        // Nothing else in this class adds or removes entries, so getItemCount is always 3 and
        // positions run from 0 to 2.
        soundCntrollerVos.add(new SoundCntrollerVo(R.mipmap.ic_original,R.string.LiveViewLanguage56,1));
        soundCntrollerVos.add(new SoundCntrollerVo(R.mipmap.ic_lolita,R.string.LiveViewLanguage57,2));
        soundCntrollerVos.add(new SoundCntrollerVo(R.mipmap.ic_uncle,R.string.LiveViewLanguage58,3));
        this.onItemClick = onItemClick;
    }
    @Override
    public void onClick(View view) {
        // The tag is the position set in onBindViewHolder, unboxed from Integer, so the index is
        // always within the list.
        int i  = (int)view.getTag();
        if (onItemClick != null){
            onItemClick.onItemClick(i,soundCntrollerVos.get(i));
        }
    }

    public interface OnItemClick{
        void onItemClick(int position,SoundCntrollerVo vo);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_activity_live_control_button, parent, false);
        ViewHolder holder = new ViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        SoundCntrollerVo vo = soundCntrollerVos.get(position);
        holder.btnControl.setBackgroundResource(vo.getImageId());
        // The same item layout as the control button grid is used, but here every button is always
        // drawn at full opacity.
        holder.btnControl.getBackground().setAlpha(255);
        holder.tvControl.setText(vo.getStringId());
        holder.btnControl.setTag(position);
        // One shared listener serves every row; the tag tells the rows apart.
        holder.btnControl.setOnClickListener(this);
    }

    @Override
    public int getItemCount() {
        return soundCntrollerVos.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private Button btnControl;//按钮
        private TextView tvControl;//按钮文字

        public ViewHolder(View itemView) {
            super(itemView);

            btnControl = (Button) itemView.findViewById(R.id.btn_control);
            tvControl = (TextView) itemView.findViewById(R.id.tv_control);

        }
    }

    /**
     * Replaces the listener given to the constructor. Passing null stops clicks from being
     * reported.
     */
    public void setOnItemClick(OnItemClick onItemClick){
        this.onItemClick = onItemClick;
    }
}

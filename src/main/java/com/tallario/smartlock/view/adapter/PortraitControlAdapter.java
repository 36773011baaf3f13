/*
 * Lays out control buttons from ControlButtonVo, each a third of the screen wide under a
 * FlexboxLayoutManager, in one of two modes. In edit mode the rows wobble, and pressing one starts
 * a drag through OnStartDragListener. During the drag, onMove reorders the list, and saveListOrder
 * writes the resulting type order to the LiveControlOrder database. In normal mode, each button's
 * enabled state follows the isitemCouldClick and unlockCanClick flags, and ControlModel attaches
 * its behaviour. Only setEditable and setControlModel rebind the rows; the other setters take
 * effect on the next bind.
 */
package com.tallario.smartlock.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayoutManager;
import com.tallario.smartlock.R;
import com.tallario.smartlock.model.ControlButtonVo;
import com.tallario.smartlock.room.liveorder.LiveControlOrder;
import com.tallario.smartlock.room.liveorder.LiveControlOrderDB;
import com.tallario.smartlock.utils.OnStartDragListener;
import com.tallario.smartlock.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 操控界面adapter
 *
 */

public class PortraitControlAdapter extends RecyclerView.Adapter<PortraitControlAdapter.ViewHolder>  {

    private List<ControlButtonVo> buttonVos;
    private boolean isitemCouldClick = false;//button是否可点击
    private boolean aLine = false;//是否一行
    private boolean unlockCanClick = false;//解锁能否点击
    private int screenWidth = 0;//屏幕宽度
    private OnStartDragListener mDragListener;//开始拖动监听
    private boolean editable = false;//是否可编辑（调整顺序）
    private Context context;
    /**
     * Receives every button bound in normal mode so it can attach events. It may be null.
     */
    private ControlModel controlModel;
    public PortraitControlAdapter(List<ControlButtonVo> buttonVos, Context context,
                                  OnStartDragListener mDragListener,
                                  ControlModel controlModel) {
        this.buttonVos = buttonVos;
        this.context = context;
        // Read once here, so every ViewHolder sizes itself from the width at construction time.
        screenWidth = Utils.getScreenWidth(context);
        this.controlModel = controlModel;
        this.mDragListener = mDragListener;
    }

    /**
     * No refresh is triggered here, so the rows show the new list only after a later notify call.
     */
    public void setButtonVos(List<ControlButtonVo> buttonVos) {
        this.buttonVos = buttonVos;
    }
    public void setIsitemCouldClick(boolean isitemCouldClick){
        this.isitemCouldClick = isitemCouldClick;
    }
    /**
     * This only matters while isitemCouldClick is false; then a button of type 2 stays enabled.
     */
    public void setUnlockCanClick(boolean isitemCouldClick){
        this.unlockCanClick = isitemCouldClick;
    }

    public void setALine(boolean isLine){
        this.aLine = isLine;
    }
    public boolean isALine(){
        return aLine;
    }
    /**
     * Rebinds every row so each one switches between edit and normal mode at once.
     */
    public void setEditable(boolean isEditable){
        this.editable = isEditable;
        notifyDataSetChanged();
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_activity_live_control_button, parent, false);
        ViewHolder holder = new ViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        ControlButtonVo vo = buttonVos.get(position);
        holder.btnControl.setBackgroundResource(vo.getImgRid());
        holder.tvControl.setText(buttonVos.get(position).getStringRid());
        holder.btnControl.setTag(position);
        if (editable) {
            // Clicks are removed and disabled, so in edit mode a press can only start a drag.
            holder.btnControl.setOnClickListener(null);
            holder.btnControl.setOnTouchListener(null);
            holder.btnControl.setClickable(false);
            holder.ivMove.setVisibility(View.VISIBLE);
            // Restores full opacity so that buttons dimmed to 155 in normal mode look normal while
            // being rearranged.
            holder.btnControl.getBackground().setAlpha(255);
            //开始抖动
            Animation animation = AnimationUtils.loadAnimation(context.getApplicationContext(), R.anim.anim_live_order);
            holder.itemView.startAnimation(animation);

            // Only ACTION_DOWN starts the drag. Returning false leaves the event unconsumed for
            // the view's other handling.
            holder.itemView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    //按下时开始拖动
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        if (mDragListener != null) {
                            mDragListener.onStartDrag(holder);
                        }
                    }
                    return false;
                }
            });

        } else {
            // Undoes what edit mode set: the clickability, the animation, the move icon and the
            // touch listener. The click listener removed in edit mode is not restored here.
            holder.btnControl.setClickable(true);
            holder.itemView.clearAnimation();
            holder.ivMove.setVisibility(View.GONE);
            holder.itemView.setOnTouchListener(null);
            // When items are clickable, every type except -100 is enabled. Otherwise only type 2
            // is enabled, and only when unlockCanClick is set. Disabled buttons are drawn at alpha
            // 155 of 255, about 61% opacity.
            if (isitemCouldClick) {
                if (vo.getType() != -100) {
                    holder.btnControl.setEnabled(true);
                    holder.btnControl.getBackground().setAlpha(255);
                } else {
                    holder.btnControl.setEnabled(false);
                    holder.btnControl.getBackground().setAlpha(155);
                }
            }else{
                if (unlockCanClick && vo.getType() == 2){
                    holder.btnControl.setEnabled(true);
                    holder.btnControl.getBackground().setAlpha(255);
                }else{
                    holder.btnControl.setEnabled(false);
                    holder.btnControl.getBackground().setAlpha(155);
                }
            }
            // The adapter sets no click listener itself in normal mode, so a button reacts only to
            // what ControlModel attaches.
            if (controlModel != null){
                controlModel.setItemEvent(vo,holder.btnControl);
            }
        }
    }


    @Override
    public int getItemCount() {
        // A null list gives zero rows.
        return buttonVos == null? 0 : buttonVos.size();
    }



    /**
     * 长按后交换
     * @param fromPosition
     * @param toPosition
     */
    public void onMove(int fromPosition, int toPosition) {
        // Adjacent swaps carry the item one slot at a time, shifting everything between by one.
        // For example, moving 0 to 2 in [A,B,C,D] gives [B,A,C,D] and then [B,C,A,D]. This matches
        // the single move that notifyItemMoved reports.
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(buttonVos, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(buttonVos, i, i - 1);
            }
        }
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * 保存顺序
     */
    public void saveListOrder(boolean isOwn,String userId) {
        // The types are stored in the current list order. The second argument is 0 for a device
        // without a permission string and 1 for a shared one. With a null list nothing is saved.
        // The insert runs on the calling thread.
        if (buttonVos != null) {

            // Each entry is a button's type, not its position, so the saved order is the sequence
            // of types as they now appear.
            List<Integer> controlIds = new ArrayList<>();

            for (ControlButtonVo vo : buttonVos) {
                controlIds.add(vo.getType());
            }
            LiveControlOrder order = new LiveControlOrder(1, (isOwn ? 0 : 1),userId, controlIds);
            LiveControlOrderDB.getInstance().liveControlOrderDao().insert(order);
        }
    }

    /**
     * Rebinds every row so each button receives events from the new model.
     */
    public void setControlModel(ControlModel controlModel){
        this.controlModel = controlModel;
        notifyDataSetChanged();
    }

    /**
     * An inner class, so each holder reads screenWidth from its adapter when it is created.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        private Button btnControl;//按钮
        private TextView tvControl;//按钮文字
        private ImageView ivMove;

        public ViewHolder(View itemView) {
            super(itemView);

            btnControl = (Button) itemView.findViewById(R.id.btn_control);
            tvControl = (TextView) itemView.findViewById(R.id.tv_control);
            ivMove = (ImageView) itemView.findViewById(R.id.iv_move);
            // The params exist because the view is inflated with its parent. They are only of the
            // Flexbox type under a FlexboxLayoutManager; otherwise no sizing is applied.
            ViewGroup.LayoutParams params = itemView.getLayoutParams();
            if (params instanceof FlexboxLayoutManager.LayoutParams) {
                FlexboxLayoutManager.LayoutParams flexboxLp = (FlexboxLayoutManager.LayoutParams) params;
                // The width is the integer screenWidth / 3, for example 1080 / 3 = 360 px. The
                // maximum width is then set equal to it, so the flex grow cannot stretch an item
                // past a third.
                flexboxLp.setFlexGrow(1.0f);

                //每个按钮占屏幕宽度的1/3
                flexboxLp.width = screenWidth / 3;
                flexboxLp.setMaxWidth(flexboxLp.getWidth());
                //居中
                flexboxLp.setAlignSelf(2);
            }

        }
    }

    /**
     * Called once per row bound in normal mode, with the row's data and the button to configure.
     */
    public interface ControlModel{
        void setItemEvent(ControlButtonVo buttonVo, Button button);
    }
}

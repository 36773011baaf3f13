/*
 * Shows the lock's control buttons from a list of ControlButtonVo items and lets the user reorder
 * them. Every item uses the same layout, and the aLine flag decides whether it gets a grid holder
 * or a flexbox holder. In edit mode each item plays an animation, and a touch-down hands its
 * holder to the drag listener. onMove then reorders the list, and saveListOrder writes the
 * resulting order of item types to the Room database. Outside edit mode, whether a button is
 * enabled and how opaque it is depend on the click flags and the item type, and ControlModel
 * attaches the button's action.
 */
package com.tallario.smartlock.view.adapter;

import android.annotation.SuppressLint;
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

import androidx.annotation.NonNull;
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

public class ControlAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * getItemViewType depends only on aLine, so at any moment every position reports the same one
     * of these two types.
     */
    private static final int TYPE_FLEXBOX = 0, TYPE_GRID = 1;
    private List<ControlButtonVo> buttonVos;
    private boolean editable = false;        //是否可以编辑模式
    private OnStartDragListener mDragListener;// 拖动监听器
    private boolean isitemCouldClick = false;//item 是否可以点击
    private boolean aLine = false;            //是否显示单行布局
    /**
     * Used only when isitemCouldClick is false: items of type 2 stay enabled while this is true,
     * and every other item is disabled.
     */
    private boolean unlockCanClick=false;
    private Context context;
    /**
     * Measured once in the constructor; FlexboxViewHolder reads it when it is built to size each
     * item at one third of this width.
     */
    private int screenWidth = 0;
    private ControlModel controlModel;

    /**
     * Replaces the list reference without notifying, so the caller must trigger a refresh itself.
     */
    public void setButtonVos(List<ControlButtonVo> buttonVos) {
        this.buttonVos = buttonVos;
    }


    /**
     * Like setUnlockCanClick and setALine, this does not notify, so the new value only shows on
     * the next rebind.
     */
    public void setIsitemCouldClick(boolean isitemCouldClick) {
        this.isitemCouldClick = isitemCouldClick;
    }

    /**
     * Notifies at once, because switching mode must re-run onBindViewHolder for every item to swap
     * listeners, animation and the move handle.
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
        notifyDataSetChanged();
    }

    public void setUnlockCanClick(boolean unlockCanClick) {
        this.unlockCanClick = unlockCanClick;
    }

    /**
     * A change of view type only takes effect when items are rebound, for example after
     * notifyDataSetChanged.
     */
    public void setALine(boolean aLine) {
        this.aLine = aLine;
    }

    public boolean isALine() {
        return aLine;
    }

    @Override
    public int getItemViewType(int position) {
        if (aLine) {
            return TYPE_GRID;
        } else {
            return TYPE_FLEXBOX;
        }
    }


    public ControlAdapter(List<ControlButtonVo> buttonVos, Context context, OnStartDragListener dragListener, ControlModel controlModel) {
        this.buttonVos = buttonVos;
        this.context = context;
        // Must be set before any holder is created, because FlexboxViewHolder's constructor reads
        // screenWidth.
        this.screenWidth = Utils.getScreenWidth(context);
        this.controlModel = controlModel;
        this.mDragListener = dragListener;
    }

    public void setControlModel(ControlModel controlModel) {
        this.controlModel = controlModel;
        this.notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The layout is inflated with the parent, so its layout params come from the
        // RecyclerView's layout manager; FlexboxViewHolder relies on this to adjust them.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_activity_live_control_button, parent, false);
        if (viewType == TYPE_GRID) {
            return new GridViewHolder(itemView);
        } else {
            return new FlexboxViewHolder(itemView);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        View btnControl, ivMove;
        TextView tvControl;
        ControlButtonVo vo = buttonVos.get(position);
        if (holder instanceof GridViewHolder) {
            GridViewHolder gvh = (GridViewHolder) holder;
            btnControl = gvh.btnControl;
            tvControl = gvh.tvControl;
            ivMove = gvh.ivMove;
        } else {
            FlexboxViewHolder fvh = (FlexboxViewHolder) holder;
            btnControl = fvh.btnControl;

            ivMove = fvh.ivMove;
            tvControl = fvh.tvControl;
        }
        ((Button) btnControl).setBackgroundResource(vo.getImgRid());
        tvControl.setText(buttonVos.get(position).getStringRid());
        btnControl.setTag(position);

        // Holders are recycled, so each branch must undo what the other one sets: the listeners,
        // the clickable state, the move handle's visibility and the animation.
        if (editable) {
            btnControl.setOnClickListener(null);
            btnControl.setOnTouchListener(null);
            btnControl.setClickable(false);
            ivMove.setVisibility(View.VISIBLE);
            // Edit mode always shows the button fully opaque, even when it would be dimmed outside
            // edit mode.
            btnControl.getBackground().setAlpha(255);
            Animation animation = AnimationUtils.loadAnimation(context.getApplicationContext(), R.anim.anim_live_order);
            holder.itemView.startAnimation(animation);
            // The drag starts on ACTION_DOWN, so any touch on an item in edit mode starts a drag.
            // Returning false leaves the event unconsumed.
            holder.itemView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (mDragListener != null){
                            mDragListener.onStartDrag(holder);
                        }
                    }
                    return false;
                }
            });
        } else {
            btnControl.setClickable(true);
            holder.itemView.clearAnimation();
            ivMove.setVisibility(View.GONE);
            holder.itemView.setOnTouchListener(null);
            // Worked cases: isitemCouldClick true with type -100 gives disabled at alpha 155, and
            // any other type gives enabled at 255. isitemCouldClick false, unlockCanClick true and
            // type 2 gives enabled at 255. isitemCouldClick false and type 3 gives disabled at
            // 155.
            if (isitemCouldClick) {
                if (vo.getType() == -100) {
                    btnControl.setEnabled(false);
                    btnControl.getBackground().setAlpha(155);

                } else {
                    btnControl.setEnabled(true);
                    btnControl.getBackground().setAlpha(255);
                }
            } else if(unlockCanClick && vo.getType()==2){
                btnControl.setEnabled(true);
                btnControl.getBackground().setAlpha(255);
            }else{
                btnControl.setEnabled(false);
                btnControl.getBackground().setAlpha(155);
            }
            // Click behaviour is attached only outside edit mode; in edit mode the click and touch
            // listeners on the button were cleared above.
            if (controlModel != null) {
                controlModel.setItemEvent(vo, (Button) btnControl);
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list is shown as empty rather than throwing.
        return buttonVos == null ? 0 : buttonVos.size();
    }


    public class GridViewHolder extends RecyclerView.ViewHolder {
        private Button btnControl;
        private TextView tvControl;
        private ImageView ivMove;
        public GridViewHolder(@NonNull View itemView) {
            super(itemView);
            btnControl = itemView.findViewById(R.id.btn_control);
            tvControl = itemView.findViewById(R.id.tv_control);
            ivMove = itemView.findViewById(R.id.iv_move);

        }
    }

    public class FlexboxViewHolder extends RecyclerView.ViewHolder {
        private Button btnControl;
        private TextView tvControl;
        private ImageView ivMove;

        public FlexboxViewHolder(@NonNull View itemView) {
            super(itemView);
            btnControl = itemView.findViewById(R.id.btn_control);
            tvControl = itemView.findViewById(R.id.tv_control);
            ivMove = itemView.findViewById(R.id.iv_move);
            // The params are flexbox params only when the RecyclerView uses FlexboxLayoutManager.
            // Otherwise they are left untouched.
            final ViewGroup.LayoutParams lp = itemView.getLayoutParams();
            if (lp instanceof FlexboxLayoutManager.LayoutParams) {
                FlexboxLayoutManager.LayoutParams flexboxLp = (FlexboxLayoutManager.LayoutParams) lp;
                flexboxLp.setFlexGrow(1.0f);
                // Example: a 1080 px screen gives a base width of 360 px, also used as the
                // maximum, so grow can only fill up to that width.
                flexboxLp.width = screenWidth / 3;
                flexboxLp.setMaxWidth(flexboxLp.getWidth());
                flexboxLp.setAlignSelf(2);
            }


        }
    }

    /**
     * Moves one item by swapping neighbours. For example, moving from 1 to 3 in [A,B,C,D] gives
     * [A,C,B,D] and then [A,C,D,B]: B lands at 3 and the items in between shift down by one. Only
     * one move is reported, so positions stored as tags at bind time are not refreshed by this
     * call.
     */
    public void onMove(int fromPosition, int toPosition) {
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
     * Stores the item types in their current order under macStr. The second field is 0 when bType2
     * is true and 1 otherwise. A null list saves nothing, and an empty list saves an empty order.
     */
    public void saveListOrder(boolean bType2,String macStr) {
        if (buttonVos != null) {
            List<Integer> order = new ArrayList<>();
            for (ControlButtonVo vo : buttonVos) {
                order.add(vo.getType());
            }
            LiveControlOrderDB.getInstance().liveControlOrderDao().insert(new LiveControlOrder(0,bType2?0:1,macStr, order));
        }
    }
    /**
     * Implemented by the host so that it can wire each button to its action. Called once per bind
     * outside edit mode, so a listener set there replaces the one from the previous bind.
     */
    public interface ControlModel {
        void setItemEvent(ControlButtonVo vo, Button btn);
    }
}

/*
 * Lists selectable options in a popup, in one of two modes fixed by the constructor: ResolutionVo
 * values, shown as resolution or IR labels according to type, or child devices shown by name.
 * setSelect stores a selected byte and rebinds, so the matching row is drawn in the theme colour
 * and the others in white. Focus changes recolour a row with the same rule, and a click reports
 * the row's position to OnItemClickListener. The static helpers map a byte code to a label or an
 * IR icon without needing an instance.
 */
package com.tallario.smartlock.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tallario.smartlock.R;
import com.tallario.smartlock.model.ChildDevice;
import com.tallario.smartlock.model.ResolutionVo;

import java.util.ArrayList;
import java.util.List;

/**
 * 偏好adapter
 *
 */

public class ResolutionAdapter extends RecyclerView.Adapter<ResolutionAdapter.ViewHolder> implements SelectStateInterface {

    private List<ResolutionVo> resolutionVos = new ArrayList<>();
    private List<ChildDevice> childDevices = new ArrayList<>();
    private Context context;
    /**
     * Chooses which list is bound and counted: the resolution values when true, the child devices
     * when false.
     */
    private boolean isResolution ;
    /**
     * Compared with each row's resolution byte, or with the child id cast to byte. It starts at 0,
     * so a row whose value is 0 is highlighted before setSelect is called.
     */
    private byte selectByte;
    /**
     * Values for the type argument. Any value other than TYPE_RESOLUTION renders IR labels.
     */
    public static int TYPE_RESOLUTION = 0;
    public static int TYPE_IR = 1;
    /**
     * Compared with "6" when naming resolution 0. The empty default keeps that comparison from
     * throwing.
     */
    private String myDevice = "";
    private int type = 0;//偏好分为分辨率和红外

    /**
     * Child-device mode: resolutionVos stays empty, type stays 0, and the given context is kept as
     * passed.
     */
    public ResolutionAdapter(List<ChildDevice> childDevices, Context context)    {
        this.childDevices = childDevices;
        this.context = context;
        isResolution = false;
    }

    public ResolutionAdapter(List<ResolutionVo> resolutionVos,Context context,boolean isResolution,String myDevice,int type){
        this.resolutionVos = resolutionVos;
        // Only the application context is kept, not the caller's context.
        this.context = context.getApplicationContext();
        this.isResolution = isResolution;
        this.myDevice = myDevice;
        this.type = type;
    }
    @Override
    public void setSelect(byte selectByte) {
        this.selectByte = selectByte;
        notifyDataSetChanged();
    }

    /**
     * 通过分辨率标示返回分辨率文字
     * @param resulotion
     * @return
     */
    public static String getTextByResolution(byte resulotion , Context context ,String myDevice){
        // Codes outside 0 to 2 keep this default, the same text as code 2. myDevice must be
        // non-null, because equals is called on it for code 0.
        String resolutionText = context.getString(R.string.LiveViewLanguage31);
        switch (resulotion){
            case 0:
                if (myDevice.equals("6")){
                    resolutionText = context.getString(R.string.LiveViewLanguage59);
                }else{
                    resolutionText = context.getString(R.string.LiveViewLanguage33);
                }
                break;
            case 1:
                resolutionText = context.getString(R.string.LiveViewLanguage32);
                break;
            case 2:
                resolutionText = context.getString(R.string.LiveViewLanguage31);
                break;
            default:
                break;
        }
        return resolutionText;
    }

    public static String getTextByIr(byte resulotion, Context context){
        String irText = context.getString(R.string.AlarmSettingViewLanguage15);
        // Unknown codes fall back to the same text as code 0.
        switch (resulotion){
            case 0:
                irText = context.getString(R.string.AlarmSettingViewLanguage15);
                break;
            case 1:
                irText = context.getString(R.string.AlarmSettingViewLanguage18);
                break;
            case 2:
                irText = context.getString(R.string.LiveViewLanguage68);
                break;
            default:
                break;
        }
        return irText;
    }

    /**
     * 通过红外灯状态去背景图
     */
    public static int getBackgroundByIr(byte data){
        int src = R.mipmap.ic_ir_off;
        // Unknown codes fall back to the off icon; for example, 3 gives ic_ir_off.
        switch (data){
            case 0:
                src = R.mipmap.ic_ir_off;
                break;
            case 1:
                src = R.mipmap.ic_ir_on;
                break;
            case 2:
                src = R.mipmap.ic_ir_auto;
                break;
            default:
                break;
        }
        return src;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_popup_window_live_view_activity_resolution, parent, false);
        ViewHolder holder = new ViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        if (isResolution){
            // The same resolution byte is read either as a resolution or as an IR mode, depending
            // on type.
            if (type == ResolutionAdapter.TYPE_RESOLUTION){
                holder.tvResolution.setText(getTextByResolution(resolutionVos.get(position).getResolution(),context,myDevice));
            }else{
                holder.tvResolution.setText(getTextByIr(resolutionVos.get(position).getResolution(),context));
            }

            if (selectByte == resolutionVos.get(position).getResolution()) {
                holder.tvResolution.setTextColor(context.getResources().getColor(R.color.ColorTheme));
            } else {
                holder.tvResolution.setTextColor(context.getResources().getColor(R.color.white));
            }

            // Gaining focus uses the focus colour. Losing focus re-applies the bind rule, using
            // the position and selectByte at the moment focus changes.
            holder.tvResolution.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean gainFocus) {
                    if (gainFocus){
                        ((TextView)view).setTextColor(context.getResources().getColor(R.color.text_onfocus));
                    }else{
                        if (selectByte == resolutionVos.get(position).getResolution()) {
                            ((TextView)view).setTextColor(context.getResources().getColor(R.color.ColorTheme));
                        } else {
                            ((TextView)view).setTextColor(context.getResources().getColor(R.color.white));
                        }
                    }

                }
            });

        }else{
            holder.tvResolution.setText(""+childDevices.get(position).getName());
            // The id is narrowed to a byte, so ids that differ by a multiple of 256 match the same
            // selection; for example, id 257 matches selectByte 1.
            if (selectByte == (byte)childDevices.get(position).getId()) {
                holder.tvResolution.setTextColor(context.getResources().getColor(R.color.ColorTheme));
            } else {
                holder.tvResolution.setTextColor(context.getResources().getColor(R.color.white));
            }

            holder.tvResolution.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean gainFocus) {
                    if (gainFocus){
                        ((TextView)view).setTextColor(context.getResources().getColor(R.color.text_onfocus));
                    }else{
                        if (selectByte == (byte)childDevices.get(position).getId()) {
                            ((TextView)view).setTextColor(context.getResources().getColor(R.color.ColorTheme));
                        } else {
                            ((TextView)view).setTextColor(context.getResources().getColor(R.color.white));
                        }
                    }

                }
            });



        }

        // Reports the position captured at bind time. With no listener set, clicks are ignored.
        holder.tvResolution.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null){
                    listener.onItemClick(position);
                }
            }
        });


    }

    @Override
    public int getItemCount() {
        // Counts the same list that onBindViewHolder reads, so the count and the bound rows agree.
        return isResolution ? resolutionVos.size() : childDevices.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private TextView tvResolution ;
        public ViewHolder(View itemView) {
            super(itemView);
            tvResolution = (TextView)itemView.findViewById(R.id.tv_resolution);
        }

    }
    /**
     * Set only through setOnItemClickListener, so it is null until then.
     */
    private OnItemClickListener listener;
    public interface OnItemClickListener{
        void onItemClick(int position);
    }
    public void setOnItemClickListener(OnItemClickListener listener){
        this.listener  = listener;
    }

}

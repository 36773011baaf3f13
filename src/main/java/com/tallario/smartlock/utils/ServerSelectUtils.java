/*
 * Shows a bottom dialog listing the server entries from NetApi.getNetApiList so the user can pick
 * one. In SelectAdapter, tapping a row checks it and clears the flag on every other row. Done
 * reads the checked entry back, stores it with NetApi.saveCurrentNetApi and passes it to the
 * caller's OnDialogCallback. Each showFilterDialog call replaces the adapter field, and the Done
 * listener reads that field.
 */
package com.tallario.smartlock.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tallario.smartlock.R;
import com.tallario.smartlock.api.NetApi;

import java.util.ArrayList;
import java.util.List;

public class ServerSelectUtils {


    private Context context;

    public ServerSelectUtils(Context context) {
        this.context = context;
    }

    public void showFilterDialog(OnDialogCallback callback) {
        // The dialog is shown with no dismiss listener.
        showFilterDialog(callback, null);
    }

    public void showFilterDialog(final OnDialogCallback callback, DialogInterface.OnDismissListener onDismissListener) {
        final AlertDialog dialog = new AlertDialog.Builder(context, R.style.StyleDimDialog).create();
        View root = LayoutInflater.from(context).inflate(R.layout.dialog_server_select, null);
        TextView tvCancel = root.findViewById(R.id.tv_cancel);
        TextView tvDone = root.findViewById(R.id.tv_done);
        RecyclerView rvList = root.findViewById(R.id.rv_list);
        rvList.setLayoutManager(new LinearLayoutManager(context));
        //加载数据
        selectAdapter = new SelectAdapter(NetApi.getNetApiList(context));
        rvList.setAdapter(selectAdapter);

        //取消按钮
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Shown before the window is sized and the content set, since AlertDialog installs its own
        // layout on first show. Without a window the method returns early, leaving Done with no
        // listener and the dialog at default size.
        dialog.show();
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams attributes = window.getAttributes();
        DisplayMetrics dm = context.getResources().getDisplayMetrics();

        //确认
        tvDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // selectNetApi is null when no row is checked; it is still passed to
                // saveCurrentNetApi, but the callback runs only with a real entry.
                NetApi selectNetApi = selectAdapter.getSelectNetApi();
                NetApi.saveCurrentNetApi(context, selectNetApi);
                dialog.dismiss();
                if (callback != null && selectNetApi != null) {
                    callback.onOkCallback(selectNetApi);
                }
            }
        });

        //设置大小，宽度占满屏幕，高度占屏幕的4/5
        attributes.width = dm.widthPixels;
        // Multiplies before the int division: a screen 2400 px tall gives 1920 px.
        attributes.height = dm.heightPixels * 4 / 5;
        window.setAttributes(attributes);
        window.setWindowAnimations(R.style.Anim_bottom_dialog);
        dialog.setCanceledOnTouchOutside(true);

        dialog.setOnDismissListener(onDismissListener);
        dialog.setContentView(root);
    }

    private SelectAdapter selectAdapter;

    public interface OnDialogCallback {
        void onOkCallback(NetApi netApi);
    }


    public class SelectAdapter extends RecyclerView.Adapter<SelectAdapter.ViewHolder> {

        private List<NetApi> list;

        public SelectAdapter(List<NetApi> list) {
            this.list = list;
        }

        /**
         * Returns the first checked entry in list order, or null when the list is null or nothing
         * is checked.
         */
        public NetApi getSelectNetApi() {
            if (list == null) {
                return null;
            }
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).isChecked()) {
                    return list.get(i);
                }
            }
            return null;
        }

        /**
         * Creates the list on the first add, then rebinds every row.
         */
        public void addItemInList(NetApi netApi) {
            if (list == null) {
                list = new ArrayList<>();
            }
            list.add(netApi);
            notifyDataSetChanged();
        }


        @Override
        public SelectAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_filter_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final SelectAdapter.ViewHolder holder, final int position) {

            // A name id of 0 means there is no string resource, so the host is shown instead.
            if (list.get(position).getNameId() == 0) {
                holder.itemName.setText(list.get(position).getNetHost());
            } else {
                holder.itemName.setText(context.getString(list.get(position).getNameId()));
            }
            if (list.get(position).isChecked()) {
                holder.ivSelect.setVisibility(View.VISIBLE);
            } else {
                holder.ivSelect.setVisibility(View.INVISIBLE);
            }
            holder.rootView.setBackground(null);
            // The click keeps the position it was bound with. The loop checks that row and
            // unchecks the rest, then notifyDataSetChanged rebinds every row so each checkmark
            // matches its flag.
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    for (int i = 0; i < list.size(); i++) {
                        if (i == position) {
                            list.get(i).setChecked(true);
                        } else {
                            list.get(i).setChecked(false);
                        }
                    }
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            // A null list shows as empty.
            return (list == null) ? 0 : list.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            public TextView itemName;
            public ImageView ivSelect;
            public LinearLayout rootView;

            public ViewHolder(View itemView) {
                super(itemView);
                itemName = itemView.findViewById(R.id.item_name);
                ivSelect = itemView.findViewById(R.id.iv_select);
                rootView = itemView.findViewById(R.id.root_view);
            }
        }
    }
}

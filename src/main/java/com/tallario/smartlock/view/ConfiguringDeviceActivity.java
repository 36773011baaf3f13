/*
 * Shows the device kinds passed in the "device_list" extra as a three-column grid. Tapping one
 * starts the setup flow that matches its configureMode: per the method's own comment, 1 is Wi-Fi,
 * 2 is Bluetooth, 3 is sound wave and 4 is QR code. Before launching, the chosen device's type and
 * name are copied into public static fields. Each flow is started for a result; when it returns
 * RESULT_OK, this screen passes RESULT_OK to its own caller and finishes, so a completed setup
 * closes both screens.
 */
package com.tallario.smartlock.view;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.tallario.smartlock.R;
import com.tallario.smartlock.apconfig.NewWiFiConfigFirstActivity;
import com.tallario.smartlock.bleconfig.NewBleConfigFirstActivity;
import com.tallario.smartlock.model.ConfigDeviceVo;
import com.tallario.smartlock.qrcodeconfig.QrConfigFirstActivity;
import com.tallario.smartlock.soundconfig.NewSoundConfigFirstActivity;
import com.zackratos.ultimatebarx.ultimatebarx.UltimateBarX;
import com.zackratos.ultimatebarx.ultimatebarx.bean.BarConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * 配网流程选择设备
 */
public class ConfiguringDeviceActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout llRoot;
    private TextView tvTitle;
    private Button btnBack;
    private RecyclerView rv;
    private GridLayoutManager mLayoutManager;
    /**
     * The list is filled in place rather than reassigned, because the adapter reads this field
     * directly for counts and rows.
     */
    private List<ConfigDeviceVo> deviceVo = new ArrayList<ConfigDeviceVo>();

    /**
     * Both start empty and are overwritten on every tap with the chosen device's type, converted
     * to a string, and its display name.
     */
    public static String DEVICE_TYPE = "";
    public static String DEVICE_NAME = "";
    private DeviceConfigTypeAdapter adapter;
    /**
     * One request code is shared by all four flows, so onActivityResult does not need to know
     * which flow ran.
     */
    private final int REQUEST_CODE = 0x00;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_no_refresh);
        UltimateBarX.with(this)
                .config(BarConfig.Companion.newInstance().color(Color.WHITE))
                .light(true)//状态栏图标和文字颜色，true-黑色，false-白色
                .applyStatusBar();
        initView();
        initEvent();
        initData();
    }

    private void initData() {
        // The local variable shadows the field. A missing extra leaves the grid empty, and the
        // unchecked cast assumes the extra holds ConfigDeviceVo items.
        List<ConfigDeviceVo> deviceVo = (List<ConfigDeviceVo>) getIntent().getSerializableExtra("device_list");
        if (deviceVo != null) {
            this.deviceVo.clear();
            this.deviceVo.addAll(deviceVo);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initEvent() {
        btnBack.setOnClickListener(this);
    }

    private void initView() {
        llRoot = findViewById(R.id.ll_root);
        llRoot.setBackgroundColor(getResources().getColor(R.color.whitesmoke));
        tvTitle = findViewById(R.id.tv_title);
        btnBack = findViewById(R.id.btn_back);
        //设置标题
        String title = getIntent().getStringExtra("title");
        // A missing or empty "title" extra falls back to the default title string.
        title = TextUtils.isEmpty(title) ? getString(R.string.DeviceViewLanguage46) : title;

        tvTitle.setText(title);
        rv = findViewById(R.id.rv);
        //  设置RecyclerView管理器
        mLayoutManager = new GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false);

        adapter = new DeviceConfigTypeAdapter();
        rv.setLayoutManager(mLayoutManager);
        rv.setAdapter(adapter);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
        }
    }

    /**
     * 1：wifi配网，2：蓝牙配网
     * ，3：声波配网，4：二维码配网
     * @param position
     */
    private void handlerNext(int position) {
        ConfigDeviceVo configDeviceVo = deviceVo.get(position);
        Intent intent = new Intent();
        DEVICE_TYPE = String.valueOf(configDeviceVo.getDevice());
        DEVICE_NAME = configDeviceVo.getCodeName();
        intent.putExtra("configDeviceVo", configDeviceVo);
        // A mode outside 1–4 starts nothing, though the static fields above have already been
        // updated and the extra attached.
        switch (configDeviceVo.getConfigureMode()) {
            case 1:
                intent.setClass(this, NewWiFiConfigFirstActivity.class);
                startActivityForResult(intent,REQUEST_CODE);
                break;
            case 2:
                intent.setClass(this, NewBleConfigFirstActivity.class);
                startActivityForResult(intent,REQUEST_CODE);
                break;
            case 3:
                intent.setClass(this, NewSoundConfigFirstActivity.class);
                startActivityForResult(intent,REQUEST_CODE);
                break;
            case 4:
                intent.setClass(this, QrConfigFirstActivity.class);
                startActivityForResult(intent,REQUEST_CODE);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed flow leaves this screen open so another device can be chosen.
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    class DeviceHolderView extends RecyclerView.ViewHolder {
        public View rootView;
        public ImageView ivDeviceIcon;
        public TextView tvDeviceName;
        public LinearLayout llDevice;
        public View vLine;

        public DeviceHolderView(View itemView) {
            super(itemView);
            this.rootView = itemView;
            this.ivDeviceIcon = itemView.findViewById(R.id.iv_device_icon);
            this.tvDeviceName = itemView.findViewById(R.id.tv_device_name);
            this.llDevice = itemView.findViewById(R.id.ll_device);
            vLine = itemView.findViewById(R.id.v_line);
        }
    }

    class DeviceConfigTypeAdapter extends RecyclerView.Adapter<DeviceHolderView> {

        @NonNull
        @Override
        public DeviceHolderView onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_activity_select_device, parent, false);
            DeviceHolderView holderView = new DeviceHolderView(view);
            return holderView;
        }

        @Override
        public void onBindViewHolder(@NonNull DeviceHolderView holder, final int position) {
            ConfigDeviceVo configDeviceVo = deviceVo.get(position);

            holder.tvDeviceName.setText(configDeviceVo.getCodeName());

            Glide.with(ConfiguringDeviceActivity.this).load(configDeviceVo.getCodeIcon()).into(holder.ivDeviceIcon);

            // A new listener is set on every bind and captures that bind's position.
            holder.llDevice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handlerNext(position);
                }
            });
            // Hides the divider after the last column. With 3 columns, positions 2, 5, 8… give
            // (position+1)%3 == 0, so their line is hidden; positions 0 and 1 keep theirs.
            if ((position + 1) % 3 == 0) {
                holder.vLine.setVisibility(View.GONE);
            } else {
                holder.vLine.setVisibility(View.VISIBLE);
            }
        }


        @Override
        public int getItemCount() {
            // Reads the field list directly, so it stays in step with the clear/addAll in
            // initData.
            return deviceVo.size();
        }
    }
}

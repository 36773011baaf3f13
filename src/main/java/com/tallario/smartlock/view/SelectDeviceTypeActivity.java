/*
 * Shows the device categories offered for setup. The list is filled first from a Base64-encoded
 * JSON cache in SharedPreferences, keyed by the current language and country, and then replaced by
 * the list fetched from the server. Pull-to-refresh fetches it again. onCreate builds the views
 * before wiring events and loading data, because initData and getData both touch the adapter and
 * the refresh layout. Tapping a row opens ConfiguringDeviceActivity for that category. A RESULT_OK
 * coming back is passed on to this activity's caller, and the activity then closes.
 * distributionVos is shared: the activity writes it and the adapter reads it on every call.
 */
package com.tallario.smartlock.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tallario.smartlock.App;
import com.tallario.smartlock.R;
import com.tallario.smartlock.api.WXDoorbellAPI;
import com.tallario.smartlock.model.DistributionVo;
import com.tallario.smartlock.utils.Utils;
import com.trello.rxlifecycle3.android.ActivityEvent;
import com.zackratos.ultimatebarx.ultimatebarx.UltimateBarX;
import com.zackratos.ultimatebarx.ultimatebarx.bean.BarConfig;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SelectDeviceTypeActivity extends BaseActivity implements View.OnClickListener  {

    private TextView tvTitle;
    private Button btnBack;
    private List<DistributionVo> distributionVos;
    private RecyclerView rv;
    private DeviceTypeAdapter adapter;
    /**
     * Request code used only to recognise the configuring screen's result in onActivityResult.
     */
    private final int REQUEST_CODE_CONFIG_WIFI = 0;
    private SwipeRefreshLayout srl;

    /**
     * Starts with an empty list so the adapter's count and getData's clear() work before any cache
     * or server data exists.
     */
    public SelectDeviceTypeActivity() {
        distributionVos = new ArrayList<>();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_device_type);
        UltimateBarX.with(this).config(BarConfig.Companion.newInstance().color(Color.WHITE)).light((true)).applyStatusBar();
        initView();
        initEvent();
        initData();
        getData();
    }


    private void initData() {
        SharedPreferences sp = getSharedPreferences("PageDataConfig", Context.MODE_PRIVATE);
        Locale currentLocale = Locale.getDefault();
        // The cache key carries the locale, so each language and region has its own cached copy;
        // for example English in the US reads "device_list_all_en_US".
        String cacheJson = Utils.decodeBase64(sp.getString("device_list_all_" + currentLocale.getLanguage() + "_" + currentLocale.getCountry(), ""));
        if (!TextUtils.isEmpty(cacheJson)) {
            Gson gson = new Gson();
            // Replaces the field with a new list rather than filling the old one. The adapter
            // reads the field on each call, so it sees the new list after notifyDataSetChanged.
            // Gson can return null here, which the next check replaces with an empty list.
            distributionVos = gson.fromJson(cacheJson, new TypeToken<List<DistributionVo>>() {
            }.getType());
            if (distributionVos == null) {
                distributionVos = new ArrayList<>();
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        adapter = null;
    }


    /**
     * Shows the spinner and requests every category, with the request bound to the activity's
     * DESTROY event. On success the contents are swapped inside the existing list, and a null
     * result leaves the cached entries on screen. On failure the spinner stops, and a toast
     * appears only when nothing at all is shown, so a failed refresh over cached data stays
     * silent.
     */
    private void getData() {
        srl.setRefreshing(true);
        WXDoorbellAPI.getAPIInstance().getAllConfigList(this, bindUntilEvent(ActivityEvent.DESTROY), new WXDoorbellAPI.NetWorkCallBack<List<DistributionVo>, String>() {
            @Override
            public void onSuccess(List<DistributionVo> data) {
                srl.setRefreshing(false);
                if (data != null) {
                    distributionVos.clear();
                    distributionVos.addAll(data);
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailed(String msg) {
                srl.setRefreshing(false);
                if (distributionVos == null || distributionVos.size() <= 0) {
                    App.showToast(getString(R.string.tips21));
                }
            }
        });
    }

    private void initEvent() {
        btnBack.setOnClickListener(this);
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getData();
            }
        });
    }

    private void initView() {
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setMaxEms(15);
        btnBack = (Button) findViewById(R.id.btn_back);
        adapter = new DeviceTypeAdapter();
        tvTitle.setText(R.string.DeviceViewLanguage46);
        rv = (RecyclerView) findViewById(R.id.rv);
        srl = (SwipeRefreshLayout) findViewById(R.id.srl);
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(adapter);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_back) {
            finish();
        }
    }


    /**
     * The adapter has no data of its own: it indexes the outer distributionVos. One listener
     * instance serves every row, and each row's index travels in the root view's tag.
     */
    private class DeviceTypeAdapter extends RecyclerView.Adapter<DeviceTypeAdapter.ViewHolder> implements View.OnClickListener {


        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View childView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_activity_select_device_type_device, viewGroup, false);
            return new ViewHolder(childView);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
            viewHolder.tvDevice.setText(distributionVos.get(i).getName());
            Glide.with(SelectDeviceTypeActivity.this).load(distributionVos.get(i).getNetworkIcon()).into(viewHolder.ivDevice);
            // The tag holds the index used at bind time, and a rebind after a data change
            // overwrites it.
            viewHolder.rootView.setTag(i);
            viewHolder.rootView.setOnClickListener(this);
        }

        @Override
        public int getItemCount() {
            return distributionVos == null ? 0 : distributionVos.size();
        }

        @Override
        public void onClick(View v) {
            // Unboxes the Integer index stored in onBindViewHolder.
            int i = (int) v.getTag();
            onItemClick(i);
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            private View rootView;
            private TextView tvDevice;
            private ImageView ivDevice;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                rootView = itemView;
                tvDevice = (TextView) itemView.findViewById(R.id.tv_device);
                ivDevice = (ImageView) itemView.findViewById(R.id.iv_device);
            }
        }
    }

    /**
     * Sends the category's name as the title and its data list as a Serializable extra. The cast
     * requires the list returned by getDataList to be serializable at runtime.
     */
    public void onItemClick(int pos) {
        Intent intent = new Intent();
        intent.setClass(this, ConfiguringDeviceActivity.class);
        intent.putExtra("title", distributionVos.get(pos).getName());
        intent.putExtra("device_list", (Serializable) distributionVos.get(pos).getDataList());
        startActivityForResult(intent, REQUEST_CODE_CONFIG_WIFI);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful configuration closes this screen as well; a cancel brings the user
        // back to the category list.
        if (requestCode == REQUEST_CODE_CONFIG_WIFI && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

}

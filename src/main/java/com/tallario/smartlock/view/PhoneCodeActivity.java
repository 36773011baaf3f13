/*
 * Shows a list of phone area codes fetched from WXDoorbellAPI and hands the chosen code back
 * through a broadcast. onCreate builds the views, then getData requests the codes, and each
 * swipe-to-refresh runs the same request again. Each result is copied into the phoneCode list. The
 * inner adapter reads that list directly for its row count and contents, so every change to the
 * list must be followed by notifyDataSetChanged. Tapping a row broadcasts its area code and closes
 * the screen.
 */
package com.tallario.smartlock.view;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.tallario.smartlock.App;
import com.tallario.smartlock.R;
import com.tallario.smartlock.api.WXDoorbellAPI;
import com.tallario.smartlock.model.PhoneCodeVo;
import com.tallario.smartlock.utils.Utils;
import com.trello.rxlifecycle3.android.ActivityEvent;
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity;
import com.zackratos.ultimatebarx.ultimatebarx.UltimateBarX;
import com.zackratos.ultimatebarx.ultimatebarx.bean.BarConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * 电话区号页面
 */
public class PhoneCodeActivity extends RxAppCompatActivity implements View.OnClickListener {

    /**
     * Rows shown by PhoneCodeAdapter, which reads this field on every bind and count; its contents
     * are swapped in place on each successful load.
     */
    private List<PhoneCodeVo> phoneCode = new ArrayList<>();
    private PhoneCodeAdapter phoneCodeAdapter;
    private SwipeRefreshLayout srl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // TV devices are locked to landscape and all others to portrait.
        if (Utils.isRunningTv(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_area);
        UltimateBarX.with(this).config(BarConfig.Companion.newInstance().color(Color.WHITE)).light(true).applyStatusBar();
        initView();
        // getData must come after initView because it uses srl and phoneCodeAdapter, which
        // initView assigns.
        getData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void getData() {
        // The spinner stays on until one of the two callbacks turns it off.
        srl.setRefreshing(true);
        // bindUntilEvent(DESTROY) makes RxLifecycle end the request stream when the activity is
        // destroyed.
        WXDoorbellAPI.getAPIInstance().getPhoneCode(bindUntilEvent(ActivityEvent.DESTROY),
                new WXDoorbellAPI.NetWorkCallBack<List<PhoneCodeVo>, String>() {
                    @Override
                    public void onSuccess(List<PhoneCodeVo> list) {
                        srl.setRefreshing(false);
                        // Clearing before adding makes a refresh replace the rows rather than
                        // append duplicates.
                        phoneCode.clear();
                        phoneCode.addAll(list);
                        phoneCodeAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onFailed(String o) {
                        // On failure the previous rows stay on screen and only a toast is shown.
                        srl.setRefreshing(false);
                        App.showToast(getString(R.string.tips21));
                    }
                });
    }

    private void initView() {
        Button btnBack = findViewById(R.id.btn_back);
        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(getString(R.string.RegisterViewLanguage43));
        RecyclerView rv = findViewById(R.id.rv);
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        phoneCodeAdapter = new PhoneCodeAdapter();
        rv.setAdapter(phoneCodeAdapter);

        btnBack.setOnClickListener(this);
        srl = findViewById(R.id.srl);
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reloads through the same path as the first load.
                getData();
            }
        });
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
     * A non-static inner class, so it can read phoneCode and call finish on the enclosing
     * activity.
     */
    private class PhoneCodeAdapter extends RecyclerView.Adapter<PhoneCodeAdapter.ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_phone_area,
                    parent, false);
            ViewHolder viewHolder = new ViewHolder(view);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
            holder.tvArea.setText(phoneCode.get(position).getAreaName() + "");
            holder.tvPhoneCode.setText("+" + phoneCode.get(position).getAreaCode());
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The chosen code leaves this screen only through this broadcast with the
                    // "phone_code" extra. A receiver for this action must already be registered,
                    // because finish follows at once.
                    Intent intent = new Intent("com.tallario.smartlock.api.ACTION_REGISTER_PHONE_CODE_BACK");
                    intent.putExtra("phone_code", phoneCode.get(position).getAreaCode());
                    App.getInstance().sendBroadcast(intent);
                    finish();
                }
            });
        }

        @Override
        public int getItemCount() {
            return phoneCode.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            private View rootView;
            private TextView tvArea;
            private TextView tvPhoneCode;

            public ViewHolder(View itemView) {
                super(itemView);
                this.rootView = itemView;
                this.tvArea = itemView.findViewById(R.id.tv_area);
                this.tvPhoneCode = itemView.findViewById(R.id.tv_phone_code);
            }
        }
    }
}

/*
 * Offline screen that closes as soon as the network is back. On first creation only, it adds
 * CheckNetworkFragment when NetCheckUtil reports a connection and NoNetworkFragment otherwise;
 * after a recreation the fragment manager restores the existing fragment instead of adding a
 * second one. The activity finishes when an ACTION_NET_STATE_CHANGE broadcast arrives while App
 * reports a connection, or when the check fragment calls doNetCheckResult(true). The receiver
 * registered in onCreate is unregistered in onDestroy.
 */
package com.tallario.smartlock.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.tallario.smartlock.App;
import com.tallario.smartlock.R;
import com.tallario.smartlock.fragment.CheckNetworkFragment;
import com.tallario.smartlock.fragment.NoNetworkFragment;
import com.tallario.smartlock.utils.NetCheckUtil;
import com.zackratos.ultimatebarx.ultimatebarx.UltimateBarX;
import com.zackratos.ultimatebarx.ultimatebarx.bean.BarConfig;

public class NoNetworkActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before any layout work and paired with the unregister in onDestroy, so it
        // listens for the whole life of the activity.
        registerReceiver(mReceiver, getFilter());
        setContentView(R.layout.activity_no_network);
        UltimateBarX.with(this)
                .config(BarConfig.Companion.newInstance()
                        .color(Color.WHITE))
                .light(true)
                .applyStatusBar();
        initView();
        //根据当前网络状态选择显示的页面
        if (savedInstanceState == null)
        if (NetCheckUtil.isNetConnected(this))
            getSupportFragmentManager().beginTransaction()
                    .setReorderingAllowed(true)
                    .add(R.id.fragment_container_view, CheckNetworkFragment.class, null)
                    .commit();

        else
            getSupportFragmentManager().beginTransaction()
                    .setReorderingAllowed(true)
                    .add(R.id.fragment_container_view, NoNetworkFragment.class, null)
                    .commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast only triggers a check; the connection state itself is read from App,
            // not from the intent.
            if ("com.tallario.smartlock.api.ACTION_NET_STATE_CHANGE".equals(intent.getAction())) {
                boolean isConn = App.getInstance().getNetConnectStatus();
                if (isConn) {
                    finish();
                }
            }
        }
    };

    private IntentFilter getFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.tallario.smartlock.api.ACTION_NET_STATE_CHANGE");
        return intentFilter;
    }

    private void initView() {
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Called with the outcome of the connection check: true closes the screen, and false swaps the
     * current fragment for NoNetworkFragment.
     */
    public void doNetCheckResult(boolean result) {
        if (result) finish();
        else {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container_view, NoNetworkFragment.class, null)
                    .setReorderingAllowed(false)
                    .commit();
        }
    }
}

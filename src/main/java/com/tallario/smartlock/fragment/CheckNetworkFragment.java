/*
 * Shows the progress of a network check and passes its outcome to the hosting activity. onCreate
 * starts NetCheckService, and the receiver, registered only between onResume and onPause, listens
 * for the check-state broadcast. States 2 and 3 are forwarded to NoNetworkActivity as a true or
 * false result. Any other state, including a missing extra, updates the two text views with the
 * step and detail strings carried by the intent.
 */
package com.tallario.smartlock.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.tallario.smartlock.R;
import com.tallario.smartlock.services.NetCheckService;
import com.tallario.smartlock.view.NoNetworkActivity;

/**
 * 检测网络状态
 */
public class CheckNetworkFragment extends Fragment {
    private TextView tvCheck;
    private TextView tvCheckInfo;
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.tallario.smartlock.api.ACTION_NET_CHECK_STATE".equals(intent.getAction())) {
                // A missing extra yields -1, which falls through to the text-update branch below.
                int state = intent.getIntExtra("state", -1);
                if (state == 2) {// 网络已畅通
                    // The result is dropped when the fragment is detached or the host is not a
                    // NoNetworkActivity.
                    if (getActivity() != null && getActivity() instanceof NoNetworkActivity) {
                        ((NoNetworkActivity) getActivity()).doNetCheckResult(true);
                    }
                } else if (state == 3) {// 网络未畅通
                    if (getActivity() != null && getActivity() instanceof NoNetworkActivity) {
                        ((NoNetworkActivity) getActivity()).doNetCheckResult(false);
                    }
                } else {
                    // Either extra may be absent; getStringExtra then returns null and setText
                    // shows an empty view.
                    String check = intent.getStringExtra("check");
                    String checkInfo = intent.getStringExtra("check_info");
                    tvCheck.setText(check);
                    tvCheckInfo.setText(checkInfo);
                }
            }
        }
    };

    public CheckNetworkFragment() {
        super(R.layout.fragment_check_network);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The service is started once per fragment creation, before the receiver exists; a
        // broadcast sent before onResume is not seen.
        if (getActivity() != null) {
            // 检测网络状态
            getActivity().startService(new Intent(getContext(), NetCheckService.class));
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // onResume, where the receiver starts writing to these views, runs after this method.
        tvCheck = view.findViewById(R.id.tv_check);
        tvCheckInfo = view.findViewById(R.id.tv_check_info);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            // Paired with the unregister in onPause; updates sent while the fragment is paused are
            // lost.
            getActivity().registerReceiver(mReceiver, getFilter());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getActivity() != null) {
            getActivity().unregisterReceiver(mReceiver);
        }
    }

    private IntentFilter getFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.tallario.smartlock.api.ACTION_NET_CHECK_STATE");
        return filter;
    }
}

/*
 * Lists nearby access points that WiFiAdmin returns for AP_HEAD and lets the user pick one to
 * join. Once the phone's current Wi-Fi contains AP_HEAD, it moves on to ConfigWiFiActivity. A tap
 * shows a cancellable wait dialog and arms a 20 s timeout on the main-thread handler, then asks
 * WiFiAdmin to add the network. The connectivity receiver is registered only between onResume and
 * onPause; it posts a connected message that closes the dialog and drops the timeout. Both paths
 * end in checkCurrentWifi, which either opens the configuration screen or shows the failure
 * dialog. Pull-to-refresh starts a scan and reloads the list 2 s later.
 */
package com.tallario.smartlock.apconfig;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.tallario.smartlock.R;
import com.tallario.smartlock.utils.LogUtils;
import com.zackratos.ultimatebarx.ultimatebarx.UltimateBarX;
import com.zackratos.ultimatebarx.ultimatebarx.bean.BarConfig;

import java.util.ArrayList;

public class ApListActivity extends BaseActivity implements AdapterView.OnItemClickListener
        , SwipeRefreshLayout.OnRefreshListener {

    /**
     * Message codes handled by handler: 1 when the receiver sees the hotspot, 2 to reload scan
     * results after a refresh, and -1 when the connection attempt times out.
     */
    private static final int TAG_ON_WIFI_CONNECTED = 1;

    /**
     * Backing list for ApListAdapter; each reload replaces it rather than mutating it, which works
     * because the adapter reads this field on every call.
     */
    private ArrayList<ScanResult> aps = new ArrayList<>();
    private ApListAdapter adapter;
    private final String AP_PASSWORD = "12345678";
    /**
     * Set in onDestroy, after which handler drops every message, including a timeout still queued.
     */
    private boolean isDestroy = false;
    private TextView tvTitle;
    private SwipeRefreshLayout srlAp;
    private ListView lvAp;
    private final int REQUEST_CODE_CONFIG_WIFI = 0;
    /**
     * Text for the failure dialog; set when a connection attempt starts from a tap.
     */
    private String tipContent = "";
    private String TAG = "ApListActivity>>";
    /**
     * Gate for the receiver: true while a connection is expected, and cleared by checkCurrentWifi
     * so that a later broadcast does not run the check again.
     */
    private boolean isStartConnect = false;
    private static final int TAG_DELAY_SACN_WIFI = 2;
    private int timeoutMs = 20 * 1000;

    private static final int TAG_TIMEOUT = -1;

    // 处理连接超时、wifi已连接和延时扫描wifi
    private Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            if (isDestroy) {
                return false;
            }
            switch (msg.what) {
                case TAG_TIMEOUT:
                    checkCurrentWifi();
                    break;
                case TAG_ON_WIFI_CONNECTED:
                    // Closes the wait dialog through cancelTimeout and drops the queued timeout,
                    // so checkCurrentWifi runs once here rather than again when the 20 s expire.
                    cancelTimeout();
                    handler.removeMessages(TAG_TIMEOUT);
                    checkCurrentWifi();
                    break;
                case TAG_DELAY_SACN_WIFI:
                    srlAp.setRefreshing(false);
                    // Runs 2 s after onRefresh started the scan, giving it time to produce results
                    // before the list is replaced.
                    aps = WiFiAdmin.getWiFiAdmin()
                            .getScanResultsWithHead(AP_HEAD);
                    adapter.notifyDataSetChanged();
                    break;
            }
            return false;
        }
    });

    // 监听网络变化，连接上设备热点后通知handler
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                if (!isStartConnect) {
                    return;
                }
                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService
                        (Context.CONNECTIVITY_SERVICE);
                if (connectivityManager == null) {
                    return;
                }
                //网络状态  获取激活状态的链接，正在运行 ：状态
                NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                if (info == null) {
                    return;
                }
                String curWifi = WiFiAdmin.currentWifi(ApListActivity.this);
                // Only an active network whose current name contains AP_HEAD counts; removing
                // before sending collapses repeated broadcasts into one pending message.
                if (!TextUtils.isEmpty(curWifi)) {
                    if (curWifi.contains(AP_HEAD)) {
                        handler.removeMessages(TAG_ON_WIFI_CONNECTED);
                        handler.sendEmptyMessage(TAG_ON_WIFI_CONNECTED);
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ap_list);
        UltimateBarX.with(this)
                .config(BarConfig.Companion.newInstance()
                        .color(Color.WHITE))
                .light(true)
                .applyStatusBar();
        initView();
        initEvent();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The receiver is registered only while resumed, and the list is reloaded from WiFiAdmin
        // each time the screen returns.
        registerReceiver(receiver, getFilter());
        aps = WiFiAdmin.getWiFiAdmin().getScanResultsWithHead(AP_HEAD);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(receiver);
        // With the flag set while paused, the first connectivity broadcast after onResume
        // re-registers the receiver can lead to checkCurrentWifi if the current Wi-Fi contains
        // AP_HEAD, e.g. after the user joined the hotspot in system settings.
        isStartConnect = true;
    }

    /**
     * 检查当前连接的wifi是否为设备热点，是则进入配网界面，否则提示连接失败
     */
    private void checkCurrentWifi() {
        // isCancelDialog is set by the back key on the wait dialog, so a cancelled attempt ends
        // silently even if the timeout or a broadcast arrives later.
        if (isCancelDialog) {
            return;
        }
        String wifi = WiFiAdmin.currentWifi(this);
        LogUtils.d(TAG, "checkCurrentWifi: " + wifi);

        isStartConnect = false;
        if (wifi.contains(AP_HEAD)) {
            goToConfigWifi();
        } else {
            showConnectApFailedDialogWithTitle(tipContent, getString(R.string.ConfigViewLanguage35));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isDestroy = true;
    }

    private void initView() {
        tvTitle = findViewById(R.id.tv_title);
        srlAp = findViewById(R.id.srl_ap);
        lvAp = findViewById(R.id.lv_ap);
        tvTitle.setText(R.string.ConfigViewLanguage3);
        adapter = new ApListAdapter();
        lvAp.setAdapter(adapter);
    }

    private void initEvent() {
        srlAp.setOnRefreshListener(this);
        lvAp.setOnItemClickListener(this);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Ignores a tap whose position lies beyond the current aps, which can happen after the
        // list was replaced by a shorter one.
        if (position > aps.size() - 1) {
            return;
        }
        ScanResult ap = aps.get(position);
        String currentWifi = WiFiAdmin.currentWifi(this);
        // Quotes are stripped from the scanned name before comparing it with the current Wi-Fi; if
        // they match, the network is already joined and no connection attempt is made.
        String apSsid = ap.SSID.replaceAll("\"", "");
        if (currentWifi.equals(apSsid)) {
            goToConfigWifi();
            return;
        }
        tipContent = getString(R.string.ConfigViewLanguage36);
        // The wait dialog and timeout go up before the connection request, so a join that never
        // happens still ends in checkCurrentWifi after 20 s.
        initTimeout();
        connectToAp(ap);
    }

    private boolean connectToAp(ScanResult ap) {
        String password = "";
        int authType;
        // Any capabilities string containing WPA, e.g. [WPA2-PSK-CCMP][ESS], uses auth type 3 with
        // the fixed hotspot password; all others use type 1 with an empty password.
        if (ap.capabilities.contains("WPA")) { // 密码
            authType = 3;
            password = AP_PASSWORD;
        } else {
            // 无密码
            authType = 1;
        }
        // Set before addNetwork so that a broadcast raised by the join is not ignored by the
        // receiver.
        isStartConnect = true;
        return WiFiAdmin.getWiFiAdmin().addNetwork(WiFiAdmin.getWiFiAdmin().createWifiInfo(ap
                , password, authType));
    }

    private void initTimeout() {
        showWaitDialogCouldCancel(this.getString(R.string.tv_tip_connecting_ap), false);
        // When the timeout fires, checkCurrentWifi decides success or failure from the Wi-Fi that
        // is current at that moment.
        handler.sendEmptyMessageDelayed(TAG_TIMEOUT, timeoutMs);
    }

    private IntentFilter getFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        return filter;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes RESULT_OK on and finishes when the screen started with request code 0 reports
        // success.
        if (requestCode == REQUEST_CODE_CONFIG_WIFI && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onRefresh() {
        // 扫描wifi
        WiFiAdmin.getWiFiAdmin().scan();
        handler.sendEmptyMessageDelayed(TAG_DELAY_SACN_WIFI, 2 * 1000);
    }

    /**
     * Reads the outer aps field directly, so calling notifyDataSetChanged after aps is replaced
     * shows the new list.
     */
    private class ApListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return aps.size();
        }

        @Override
        public Object getItem(int i) {
            return aps.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // The holder is stored as the row's tag when the row is first inflated, and both new
            // and recycled rows read it back from the tag.
            ViewHolder viewHolder = new ViewHolder();
            if (view == null) {
                view = LayoutInflater.from(ApListActivity.this)
                        .inflate(R.layout.item_activity_ap_list_ap, null);
                viewHolder.tvSsid = view.findViewById(R.id.tv_ssid);
                view.setTag(viewHolder);
            }
            viewHolder = (ViewHolder) view.getTag();
            viewHolder.tvSsid.setText(aps.get(position).SSID.replaceAll("\"", ""));
            return view;
        }

        private class ViewHolder {
            private TextView tvSsid;
        }
    }
}

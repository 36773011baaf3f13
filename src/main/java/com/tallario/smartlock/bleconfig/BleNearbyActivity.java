/*
 * Lists nearby BLE devices reported by BleScanService, connects to the one the user taps, and
 * opens BleConfigActivity once the link is up. While resumed, the activity registers a receiver
 * and asks the service to scan. Scan broadcasts add or update entries in devs, which ApListAdapter
 * shows. A tap stops scanning, stores the chosen BleDeviceClient in the static
 * BleConfigActivity.client, arms a 20-second timeout and calls connect. A status broadcast for
 * that address then either opens configuration or shows a toast, and a RESULT_OK from
 * configuration is passed on to this activity's caller.
 */
package com.tallario.smartlock.bleconfig;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.tallario.smartlock.App;
import com.tallario.smartlock.R;
import com.tallario.smartlock.utils.LogUtils;
import com.zackratos.ultimatebarx.ultimatebarx.UltimateBarX;
import com.zackratos.ultimatebarx.ultimatebarx.bean.BarConfig;

import java.util.ArrayList;

public class BleNearbyActivity extends BaseActivity implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Devices from the current scan round, one entry per address; the adapter reads this list
     * directly, so each change is followed by notifyDataSetChanged.
     */
    private ArrayList<BleDeviceClient> devs = new ArrayList<>();

    private TextView tvTitle;
    private SwipeRefreshLayout srlAp;
    private ListView lvAp;
    private ApListAdapter adapter;
    /**
     * Set in onDestroy so delayed handler messages and late broadcasts are ignored once the
     * activity is gone.
     */
    private boolean isDestroy = false;
    private final int REQUEST_CODE_CONFIG_WIFI = 0;

    private String TAG = "BleNearbyActivity>>";

    private final int TAG_TIMEOUT = -1;
    private int timeoutMs = 20 * 1000;//连接超时时间

    /**
     * Main-looper handler that only reacts to TAG_TIMEOUT: when a connection attempt gets no
     * matching status broadcast within timeoutMs, it calls cancelTimeout and then refresh, which
     * empties the list and scans again.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isDestroy) return;
            switch (msg.what) {
                case TAG_TIMEOUT:
                    cancelTimeout();
                    refresh();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ble_nearby);
        UltimateBarX.with(this).config(BarConfig.Companion.newInstance().color(Color.WHITE)).light(true).applyStatusBar();
        initView();
        initEvent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered in onResume and removed in onPause, so scan and connection broadcasts sent
        // while the activity is in the background are not delivered to it.
        registerReceiver(receiver, getFilter());
        startScan();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(receiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Scanning stops and the pending timeout is dropped before isDestroy is set and the shared
        // client is closed.
        stopScan();
        cancelTimeout();
        isDestroy = true;
        close();
    }

    /**
     * The static field is set to null after closing, so the next tap starts without a previous
     * client.
     */
    private void close() {
        if (BleConfigActivity.client != null) {
            BleConfigActivity.client.close();
            BleConfigActivity.client = null;
        }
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
        // Scanning stops before any connect; a position beyond devs is ignored.
        stopScan();
        if (position < devs.size()) {
            // isConnected always returns false, so every tap starts a new connection attempt,
            // after any earlier client has been closed inside isConnected.
            if (!isConnected(devs.get(position))) {
                // The timeout is armed before connect, so an attempt that never produces a status
                // broadcast still ends in refresh after timeoutMs.
                initTimeout();
                BleConfigActivity.client = devs.get(position);
                BleConfigActivity.client.connect();
            }
        }
    }

    /**
     * Ignores its argument and always returns false; its only effects are closing the previously
     * selected client when one exists and its status is not -1, and logging otherwise.
     */
    public boolean isConnected(BleDeviceClient client) {
        if (BleConfigActivity.client != null && BleConfigActivity.client.getStatus() != -1) {
            BleConfigActivity.client.close();
        }else {
            LogUtils.e(TAG,"isConnected: null");
        }
        return false;
    }

    private void startScan() {
        // Scan control goes through startService intents rather than a binding; BleScanService
        // turns EXTRA_COMMAND into a handler message.
        Intent intent = new Intent(this, BleScanService.class);
        intent.putExtra(BleScanService.EXTRA_COMMAND, BleScanService.COMMAND_START_SCAN);
        startService(intent);
    }

    private void stopScan() {
        Intent intent = new Intent(this, BleScanService.class);
        intent.putExtra(BleScanService.EXTRA_COMMAND, BleScanService.COMMAND_STOP_SCAN);
        startService(intent);
    }

    private void initTimeout() {
        showWaitDialog(getString(R.string.tv_tip_connecting_ap));
        handler.sendEmptyMessageDelayed(TAG_TIMEOUT, timeoutMs);
    }

    /**
     * Handles the three actions added in getFilter; scan-stop needs no work here, and nothing is
     * handled after destruction.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;
            if (isDestroy) return;
            switch (action) {
                case "com.tallario.smartlock.bleconfig.ACTION_ON_LE_SCANED":
                    handlerBleScaned(intent);
                    break;
                case "com.tallario.smartlock.bleconfig.ACTION_ON_SCAN_STOP":
                    break;
                case "com.renvovio.hdsmartcam.bleconfig.BleDeviceClient.ACTION_ON_CONNECTION_STATUS_CHANGED":
                    handlerBleStatusChanged(intent);
                    break;
            }
        }
    };

    private IntentFilter getFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.tallario.smartlock.bleconfig.ACTION_ON_LE_SCANED");
        filter.addAction("com.tallario.smartlock.bleconfig.ACTION_ON_SCAN_STOP");
        filter.addAction("com.renvovio.hdsmartcam.bleconfig.BleDeviceClient.ACTION_ON_CONNECTION_STATUS_CHANGED");
        return filter;
    }

    private void handlerBleScaned(Intent intent) {
        // A missing RSSI extra defaults to -100, which the adapter shows with the weakest icon.
        Parcelable parcelable = intent.getParcelableExtra(BleScanService.EXTRA_DEVICE);
        int rssi = intent.getIntExtra(BleScanService.EXTRA_RSSI, -100);
        if (parcelable instanceof BluetoothDevice) {
            BluetoothDevice device = (BluetoothDevice) parcelable;
            // A linear search by MAC address keeps one entry per device, so a repeated
            // advertisement only updates its RSSI, and the list order follows first discovery.
            for (int i = 0; i < devs.size(); i++) {
                BleDeviceClient client = devs.get(i);
                if (client.getAddress().equals(device.getAddress())) {
                    client.setRssi(rssi);
                    adapter.notifyDataSetChanged();
                    return;
                }
            }
            devs.add(new BleDeviceClient(device).setRssi(rssi));
            adapter.notifyDataSetChanged();
        }
    }

    private void handlerBleStatusChanged(Intent intent) {
        BleDeviceClient client = BleConfigActivity.client;
        String address = intent.getStringExtra("address");
        // Broadcasts for other addresses, or those arriving when no client is selected, are
        // ignored, so they cannot cancel the current attempt's timeout.
        if (client == null || !client.getAddress().equals(address)) return;
        handler.removeMessages(TAG_TIMEOUT);
        cancelTimeout();
        // Status 1 counts as connected; any other status shows a failure toast and leaves the list
        // as it is, so the user can tap again.
        if (client.getStatus() == 1) {
            goToBleConfig();
        } else {
            App.showToast(getString(R.string.SetgingViewLanguage27));
            LogUtils.e(TAG, "handlerBleStatusChanged: connect failed");
        }
    }

    private void goToBleConfig() {
        Intent intent = new Intent(this, BleConfigActivity.class);
        startActivityForResult(intent, REQUEST_CODE_CONFIG_WIFI);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_CONFIG_WIFI:
                // Success is relayed as this activity's own RESULT_OK; a cancel rescans; any other
                // result code changes nothing.
                if (resultCode == Activity.RESULT_OK) {
                    setResult(Activity.RESULT_OK);
                    finish();
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    refresh();
                }
                break;
        }
    }

    @Override
    public void onRefresh() {
        refresh();
    }

    private void refresh() {
        // The list is cleared first so that devices no longer advertising drop out; the swipe
        // spinner stops at once rather than when the scan ends.
        devs.clear();
        adapter.notifyDataSetChanged();
        startScan();
        srlAp.setRefreshing(false);
    }

    private class ApListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return devs.size();
        }

        @Override
        public Object getItem(int position) {
            return devs.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new ViewHolder is made on each call but is replaced by the one in the tag for a
            // recycled row, so findViewById runs only when a row is first inflated.
            ViewHolder viewHolder = new ViewHolder();
            if (convertView == null) {
                convertView = LayoutInflater.from(BleNearbyActivity.this).inflate(R.layout.item_activity_ap_list_ap, null);
                viewHolder.tvSsid = convertView.findViewById(R.id.tv_ssid);
                viewHolder.ivRssi = convertView.findViewById(R.id.iv_rssi);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            BleDeviceClient client = devs.get(position);
            viewHolder.tvSsid.setText(client.getName());
            // RSSI in dBm picks the icon: -45 and above gives ic_wifi_4, -46 down to -85 gives
            // ic_wifi_3, and lower values give ic_wifi_1; for example -70 fails the -65 test but
            // passes -85, so it shows ic_wifi_3.
            int level = client.getRssi();
            if ((level >= -45)) {
                viewHolder.ivRssi.setImageResource(R.mipmap.ic_wifi_4);
            } else if ((level >= -65)) {
                viewHolder.ivRssi.setImageResource(R.mipmap.ic_wifi_3);
            } else if ((level >= -85)) {
                viewHolder.ivRssi.setImageResource(R.mipmap.ic_wifi_3);
            } else {
                viewHolder.ivRssi.setImageResource(R.mipmap.ic_wifi_1);
            }
            return convertView;
        }


        private class ViewHolder {
            private TextView tvSsid;
            private ImageView ivRssi;
        }
    }


}

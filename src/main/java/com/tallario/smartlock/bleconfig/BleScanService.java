/*
 * Runs timed BLE scans on request and rebroadcasts matching advertisements to the app. Callers
 * send startService intents whose EXTRA_COMMAND becomes a TAG_START_SCAN or TAG_STOP_SCAN message
 * on a handler. startScan sets status, schedules a stop after scanTime and starts the LE scan on a
 * worker thread. Each advertisement from a device whose name starts with "CAM" goes out as an
 * ACTION_ON_LE_SCANED broadcast with the device, RSSI and raw record, and each handled stop sends
 * ACTION_ON_SCAN_STOP. A receiver for adapter state changes starts a scan when Bluetooth turns on
 * and stops one while it turns off.
 */
package com.tallario.smartlock.bleconfig;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.tallario.smartlock.utils.LogUtils;
import com.tallario.smartlock.utils.Utils;

import java.util.Arrays;

public class BleScanService extends Service {
    /**
     * Commands and extras shared with clients through intents; EXTRA_COMMAND carries one of the
     * COMMAND_ values.
     */
    public static final String EXTRA_COMMAND = "EXTRA_COMMAND";
    public static final int COMMAND_START_SCAN = 0;
    public static final int COMMAND_STOP_SCAN = 1;
    public static final String EXTRA_DEVICE = "EXTRA_DEVICE";
    public static final String EXTRA_RSSI = "EXTRA_RSSI";
    public static final String EXTRA_SCAN_RECORD = "EXTRA_SCAN_RECORD";
    public static final int STATUS_SCAN_STOP = 0;
    public static final int STATUS_SCAN_START = 1;

    private static final int TAG_START_SCAN = 0;
    private static final int TAG_STOP_SCAN = 1;
    private MyBind myBind;
    private BluetoothAdapter mBluetoothAdapter;
    private String TAG = "BleScanService>>";

    /**
     * A started scan lasts scanTime, 10 seconds, before the queued TAG_STOP_SCAN ends it.
     */
    private int scanTime = 10 * 1000;//scan timeout
    private int sleepTime = 5 * 1000;//scan interval
    /**
     * Stays -1 until the first start or stop; it is compared with STATUS_SCAN_START so that a
     * start request made while scanning is dropped.
     */
    private int status = -1;
    /**
     * The service is created on the main thread, so this handler runs there; start, timed stop and
     * failure reset all run as messages on it, apart from the worker thread that calls
     * startLeScan.
     */
    private Handler handler = new Handler(Looper.myLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case TAG_START_SCAN:
                    if (status == STATUS_SCAN_START) break;
                    startScan();
                    break;

                case TAG_STOP_SCAN:
                    // Removing pending stops means a manual stop also cancels the timed stop
                    // queued by startScan.
                    handler.removeMessages(TAG_STOP_SCAN);
                    stopScan();
                    Intent intent = new Intent("com.tallario.smartlock.bleconfig.ACTION_ON_SCAN_STOP");
                    sendBroadcast(intent);
                    break;
            }
            // Returning false lets Handler call its own handleMessage afterwards, which does
            // nothing by default.
            return false;
        }
    });
    /**
     * Called for each advertisement; devices with no name, or with a name not starting with "CAM",
     * are dropped without a broadcast.
     */
    private BluetoothAdapter.LeScanCallback callback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (!TextUtils.isEmpty(device.getName()) &&device.getName().startsWith("CAM")) {
                Intent intent = new Intent("com.tallario.smartlock.bleconfig.ACTION_ON_LE_SCANED");
                intent.putExtra(EXTRA_DEVICE, device);
                intent.putExtra(EXTRA_RSSI, rssi);
                intent.putExtra(EXTRA_SCAN_RECORD, scanRecord);
                sendBroadcast(intent);
            }
        }
    };


    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(mReceiver, getFilter());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return getMyBind();
    }

    private MyBind getMyBind() {
        synchronized (BleScanService.class) {
            if (myBind == null) {
                myBind = new MyBind();
            }
            return myBind;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The adapter lookup runs on every command, so a change to Bluetooth between commands is
        // picked up; a null intent, as on a system restart, only does this lookup.
        initBluetooth();
        if (intent != null) {
            int command = intent.getIntExtra(EXTRA_COMMAND, -1);
            switch (command) {
                case COMMAND_START_SCAN:
                    handler.sendEmptyMessage(TAG_START_SCAN);
                    break;
                case COMMAND_STOP_SCAN:
                    handler.sendEmptyMessage(TAG_STOP_SCAN);
                    break;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void stopScan() {
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.stopLeScan(callback);
            status = STATUS_SCAN_STOP;
            LogUtils.d(TAG, "stopScan: ");
        }
    }

    private void startScan() {
        // This guard and the one in the TAG_START_SCAN case make repeated start requests harmless
        // while a scan runs; a missing adapter, or one that is off or not fully on, leaves status
        // unchanged and schedules no stop.
        if (status == STATUS_SCAN_START) return;
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()
                || mBluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) return;
        status = STATUS_SCAN_START;
        // The stop is scheduled before the worker starts, so status returns to STATUS_SCAN_STOP
        // after scanTime even when startLeScan returns false.
        handler.sendEmptyMessageDelayed(TAG_STOP_SCAN, scanTime);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The adapter checks are repeated on the worker because its state can change
                    // between the caller's check and this point.
                    if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                        if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                            boolean isStart = mBluetoothAdapter.startLeScan(callback);
                            LogUtils.d(TAG, "startScan: " + isStart);
                        }
                    }
                } catch (Exception e) {
                    LogUtils.d(TAG, "startScan failed: " + e);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            handler.removeMessages(TAG_STOP_SCAN);
                            status = STATUS_SCAN_STOP;
                            sendBroadcast(new Intent("com.tallario.smartlock.bleconfig.ACTION_ON_SCAN_STOP"));
                        }
                    });
                }
            }
        }).start();

    }

    /**
     * Legacy BLE advertising data is at most 31 bytes; in the raw record the scan response, when
     * present, follows it.
     */
    private static final int MAX_DATA_LEN = 31;

    /**
     * Walks the raw record as length-type-data fields, each made of one length byte and then that
     * many bytes of type and data. For example, bytes 02 01 06 give len 2, type 0x01 and one data
     * byte 06, and the next field starts at index 3. Type 0x02 fields go to addServices unless
     * isHDService returns true for them; a zero length or a field running past 31 ends the walk. A
     * null record or one shorter than 31 bytes returns the freshly built record unfilled.
     */
    private MyScanRecord parseScanRecord(byte[] data, BluetoothDevice device) {
        MyScanRecord scanRecord = new MyScanRecord(device);
        if (data == null) return scanRecord;
        if (data.length < MAX_DATA_LEN) return scanRecord;
        StringBuilder result = new StringBuilder("");
        int curIndex = 0;
        while (curIndex < MAX_DATA_LEN) {
            int len = data[curIndex] & 0xff;
            if (len <= 0) break;
            int endIndex = curIndex + len + 1;
            if (endIndex > MAX_DATA_LEN) break;
            int type = data[curIndex + 1];
            int startIndex = curIndex + 2;
            byte[] field_data = Arrays.copyOfRange(data, startIndex, endIndex);
            if (type == 0x02 && !scanRecord.isHDService(field_data)) {
                scanRecord.addServices(field_data);
            }
            result.append(">>TYPE=").append(Integer.toHexString(type & 0xFF)).append(">>LEN=").append(len).append(">>DATA=").append(Utils.bytesToHexString(field_data)).append(">>String=").append(new String(field_data)).append("\n");
            curIndex = endIndex;
        }

        // scan response part follows the advertising data
        curIndex = MAX_DATA_LEN;
        // This second walk reads the scan-response part from offset 31, is bounded by data.length
        // instead of 31, and only appends to the text held in result.
        while (curIndex < 2 * MAX_DATA_LEN) {
            int len = data[curIndex] & 0xff;
            if (len <= 0) break;
            int endIndex = curIndex + len + 1;
            if (endIndex > data.length) break;
            int type = data[curIndex + 1];
            if (curIndex + 2 >= data.length - 1) break;
            byte[] field_data = Arrays.copyOfRange(data, curIndex + 2, endIndex);
            result.append(">>TYPE=").append(Integer.toHexString(type & 0xFF)).append(">>LEN=").append(len).append(">>DATA=").append(Utils.bytesToHexString(field_data)).append(">>String=").append(new String(field_data)).append("\n");
            curIndex = endIndex;
        }
        return scanRecord;
    }

    /**
     * When BLE or the adapter is missing, a toast is shown and mBluetoothAdapter stays unchanged
     * or becomes null. An adapter that is off is asked to enable, and the STATE_ON broadcast that
     * follows makes mReceiver request a scan.
     */
    private void initBluetooth() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, "BLE not support", Toast.LENGTH_SHORT).show();
            return;
        }
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth not support", Toast.LENGTH_SHORT).show();
            return;
        }
        if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) {
            mBluetoothAdapter.enable();
        }
    }

    /**
     * Binder returned from onBind; it gives bound clients the running service instance.
     */
    private class MyBind extends Binder {
        public MyBind() {
        }

        public BleScanService getService() {
            return BleScanService.this;
        }
    }

    private IntentFilter getFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return filter;
    }

    /**
     * Registered from onCreate until onDestroy; STATE_ON requests a scan through the handler,
     * STATE_TURNING_OFF stops a running scan directly, and other states, including the default 0,
     * are ignored.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        break;
                    case BluetoothAdapter.STATE_ON:
                        handler.sendEmptyMessage(TAG_START_SCAN);
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        if (mBluetoothAdapter != null) {
                            stopScan();
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        break;
                }
            }
        }
    };
}

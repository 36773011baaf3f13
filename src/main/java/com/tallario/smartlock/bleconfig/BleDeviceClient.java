/*
 * Manages one GATT connection to a BLE peripheral. It connects, discovers the control service,
 * enables notifications on its notify characteristic, sends command frames to its write
 * characteristic and turns notified frames back into app-wide broadcasts. Writes, reads and
 * notification setup are queued and run one at a time by a worker thread, which runs only while
 * the GATT callback reports the link as connected and keeps at least 20 ms between requests.
 * Notified data may arrive in small pieces, so it is reassembled into a frame that starts with AB
 * CD and ends with 0A 0D, then decoded by the command byte at offset 5. A Handler on the
 * constructing thread enforces a 15 s connect timeout and a 5 s reassembly timeout. write() finds
 * no characteristic and returns -1 until connect() has succeeded and services have been
 * discovered.
 */
package com.tallario.smartlock.bleconfig;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.tallario.smartlock.App;
import com.tallario.smartlock.utils.LogUtils;
import com.tallario.smartlock.utils.Utils;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * 连接一个BLE设备
 * -------------------------------------------------------------------------------------------------
 */
public class BleDeviceClient {

    private String TAG = BleDeviceClient.class.getSimpleName() + ">>";

    /**
     * 读取客户端配网WiFi结果广播
     */
    public static final String ACTION_CONFIG_WIFI_RESULT_RESP = "com.renvovio.hdsmartcam.bleconfig.ACTION_CONFIG_WIFI_RESULT_RESP";

    /**
     * 读取客户端配网WiFi广播
     */
    public static final String ACTION_CONFIG_WIFI_RESP = "com.renvovio.hdsmartcam.bleconfig.ACTION_CONFIG_WIFI_RESP";

    /**
     * 读取客户端WiFi网络广播
     */
    public static final String ACTION_ON_RECEIVED_WIFI = "com.renvovio.hdsmartcam.bleconfig.ACTION_ON_RECEIVED_WIFI";


    /**
     * 获取WiFi结束广播
     */
    public static final String ACTION_ON_RECEIVED_WIFI_END = "com.renvovio.hdsmartcam.bleconfig.ACTION_ON_RECEIVED_WIFI_END";


    /**
     * 获取WiFi合包失败
     */
    public static final String ACTION_GROUP_FAILED = "com.renvovio.hdsmartcam.bleconfig.ACTION_GROUP_FAILED";

    /**
     * 合包超时
     */
    public static final String ACTION_GROUP_TIMEOUT = "com.renvovio.hdsmartcam.bleconfig.ACTION_GROUP_TIMEOUT";

    /**
     * SERVER控制服务UUID
     */
    public static final String CONTROL_SERVICE_UUID = "0000fff0-0000-1000-8000-00805f9b34fb";

    /**
     * SERVER控制UUID read
     */
    public static final String CONTROL_READ_UUID = "0000fff3-0000-1000-8000-00805f9b34fb";

    /**
     * SERVER控制UUID write
     */
    public static final String CONTROL_WRITE_UUID = "0000fff1-0000-1000-8000-00805f9b34fb";

    /**
     * SERVER控制UUID notify
     */
    public static final String CONTROL_NOTIFY_UUID = "0000fff4-0000-1000-8000-00805f9b34fb";


    /**
     * Sent with an "address" extra after a connect timeout, after a failed or dropped connection,
     * and once the notification descriptor write completes; it carries no state value, so
     * receivers need getStatus() for the new state.
     */
    public static final String ACTION_ON_CONNECTION_STATUS_CHANGED = "com.renvovio.hdsmartcam.bleconfig.BleDeviceClient.ACTION_ON_CONNECTION_STATUS_CHANGED";

    /**
     * Standard Client Characteristic Configuration descriptor; writing it turns notifications on
     * or off at the peripheral.
     */
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * Standard Device Information service and its characteristics: manufacturer name, model
     * number, serial number, hardware, firmware and software revision, and system ID.
     */
    private static final String INFO_SERVICE_UUID = "0000180a-0000-1000-8000-00805f9b34fb";
    private static final String INFO_MANIFATURER_UUID = "00002a29-0000-1000-8000-00805f9b34fb";
    private static final String INFO_MODEL_UUID = "00002a24-0000-1000-8000-00805f9b34fb";
    private static final String INFO_SERIAL_UUID = "00002a25-0000-1000-8000-00805f9b34fb";
    private static final String INFO_HARDWARE_UUID = "00002a27-0000-1000-8000-00805f9b34fb";
    private static final String INFO_FIRMWARE_UUID = "00002a26-0000-1000-8000-00805f9b34fb";
    private static final String INFO_SOFTWARE_UUID = "00002a28-0000-1000-8000-00805f9b34fb";
    private static final String INFO_SYSTEM_ID_UUID = "00002a23-0000-1000-8000-00805f9b34fb";

    private static final String OAD_SERVICE_UUID = "f000ffc0-0451-4000-b000-000000000000";
    private static final String OAD_IDENTIFY_UUID = "f000ffc1-0451-4000-b000-000000000000";
    private static final String OAD_BLOCK_UUID = "f000ffc2-0451-4000-b000-000000000000";

    /**
     * 设备连接状态
     */
    public static final int STATUS_CONNECTED = 1;
    /**
     * Values of status, set by connect(), the GATT callback, close() and the connect timeout.
     */
    public static final int STATUS_CONNECTING = 0;
    public static final int STATUS_DISCONNECTED = -1;

    /**
     * Set by the constructor or setDevice(); connect() replaces it with the adapter's remote
     * device for the same address.
     */
    private BluetoothDevice device; //蓝牙设备
    /**
     * Non-null from connect() until close(); every GATT helper checks it first and does nothing
     * when it is null.
     */
    private BluetoothGatt bluetoothGatt; //GATT对象
    /**
     * Starts empty and takes the device's name in the constructor; setName() can override it.
     */
    private String name = "";
    private int battery; //电量

    /**
     * Default signal strength until the owner calls setRssi().
     */
    private int rssi = -100;

    private int status = STATUS_DISCONNECTED; //设备连接状态

    /**
     * Filled by getServices() after service discovery.
     */
    private BluetoothGattCharacteristic controlWriteCharacteristic; //写数据
    private BluetoothGattCharacteristic controlNotifyCharacteristic; //启动notify;

    /**
     * Stays null when the device lacks BLE or Bluetooth, and then connect() returns false.
     */
    private BluetoothAdapter mBluetoothAdapter; //蓝牙适配器

    private boolean isFirst = true;
    /**
     * Last state from a successful onConnectionStateChange; the request worker keeps looping only
     * while this equals STATE_CONNECTED.
     */
    private int connectionStatus = BluetoothProfile.STATE_DISCONNECTED;

    /**
     * Message codes handled by handler: connect timeout and reassembly timeout.
     */
    private static final int TAG_CONNECT_TIMEOUT = 0;
    private static final int TAG_GROUP_TIMEOUT = 1;

    /**
     * Time a multi-packet frame has to complete after its head packet before the partial frame is
     * dropped.
     */
    private int groupTimeoutMs = 5000; //合包超时5s

    /**
     * Built on the Looper of the thread that creates the client, so that thread needs a Looper and
     * both timeouts run on it.
     */
    private Handler handler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Intent intent;
            switch (msg.what) {
                // Reached 15 s after connect() if no connection callback arrived: drop the GATT,
                // mark the client disconnected and broadcast.
                case TAG_CONNECT_TIMEOUT:
                    LogUtils.d(TAG, "TAG_CONNECT_TIMEOUT: ");
                    close();
                    status = STATUS_DISCONNECTED;
                    intent = new Intent(ACTION_ON_CONNECTION_STATUS_CHANGED);

                    intent.putExtra("address", getAddress());
                    App.getInstance().sendBroadcast(intent);
                    break;
                case TAG_GROUP_TIMEOUT:
                /*
                  数据合包超时
                 */
                    synchronized (BleDeviceClient.this) {
                        initGroup();
                    }
                    intent = new Intent(ACTION_GROUP_TIMEOUT);
                    App.getInstance().sendBroadcast(intent);
                    break;
            }
        }
    };

    /**
     * Minimum gap in ms between two write() calls; write() sleeps for whatever remains of it.
     */
    private int minSpaceWriteTime = 20;

    private long lastWriteTime;

    private int writeTimeoutMs = 3000;

    /**
     * 状态返回
     */
    private int writeResult;

    /**
     * Looks up the adapter, and may switch Bluetooth on, before storing the device; a null device
     * leaves name empty and makes getAddress() return an empty string.
     */
    public BleDeviceClient(BluetoothDevice device) {
        initBluetooth();
        this.device = device;
        if (device != null) {
            name = device.getName();
        }
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * Clears bluetoothGatt before disconnecting so concurrent GATT helpers see null and return
     * early. A second call only logs.
     */
    public void close() {
        BluetoothGatt gatt = bluetoothGatt;
        bluetoothGatt = null;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            LogUtils.e(TAG, "close: ");
        } else {
            LogUtils.d(TAG, "close: null");
        }
        // Wakes a worker blocked in its empty-queue wait so it can recheck the connection state.
        synchronized (requestThread) {
            requestThread.notifyAll();
        }
        status = STATUS_DISCONNECTED;
    }

    /**
     * 获取WiFi列表
     * <p>
     * 返回数据需要合包
     */
    public void requestWiFiList() {
        // Builds and queues the command on a new thread, so the caller does not block in write()'s
        // spacing sleep; the reply comes back as one ACTION_ON_RECEIVED_WIFI broadcast per
        // network, ending with ACTION_ON_RECEIVED_WIFI_END.
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] bytes = DataController.requestWiFiList();
                write(bytes);
            }
        }).start();
    }

    /**
     * 停止配网
     */
    public void requestStopConfig() {
        // Same pattern as requestWiFiList(): build the frame with DataController and queue it off
        // the caller's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] bytes = DataController.requestStopConfig();
                write(bytes);
            }
        }).start();
    }


    /**
     * 配网
     */
    public void requestConfigWiFi(final WiFiVo wiFiVo) {
        // Queues the configuration frame for wiFiVo; the device's answer is a 0xA2 frame decoded
        // in handlerGroupData().
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] bytes = DataController.configWiFi(wiFiVo);
                write(bytes);
            }
        }).start();
    }

    /**
     * 数据发送
     * 注意发送数据均需有相应专门发送业务
     */
    public int write(byte[] bytes) {
        // Returns 1 once the frame is queued, not when it reaches the device. Returns -1 when
        // there is no GATT, control service or write characteristic. Example: a call made 5 ms
        // after the previous one sleeps 15 ms first.
        long time = System.currentTimeMillis();
        /*
          蓝牙数据写间隔
         */
        if (time - lastWriteTime < minSpaceWriteTime) {
            try {
                Thread.sleep(minSpaceWriteTime - (time - lastWriteTime));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        BluetoothGattCharacteristic controlCharacteristic = controlCharacteristic(CONTROL_WRITE_UUID);
        if (controlCharacteristic != null) {
            // The default write type asks the peripheral for a write response.
            controlCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            lastWriteTime = System.currentTimeMillis();
            // The request holds the characteristic and its own bytes. The bytes are set on the
            // characteristic when the request thread reaches this request.
            BleRequest request = new BleRequest(controlCharacteristic, true, BleRequest.TYPE_WRITE);
            request.value = bytes;
            getOrAddRequest(request);
            // Marks the write as pending. Only a later read callback, or a GATT write attempted
            // with no GATT, changes it again.
            writeResult = BleRequest.REQUEST_STATUS_WRITING;
            return 1;
        }
        return -1;
    }


    /**
     * Starts a connection only from the disconnected state. true only means connectGatt returned a
     * GATT object; the outcome arrives later through gattCallback and the status broadcast.
     */
    public boolean connect() {
        synchronized (this) {
            if (status != STATUS_DISCONNECTED) {
                return false;
            }
            if (mBluetoothAdapter == null || getAddress() == null) {
                return false;
            }
            // Set before connectGatt, so a second connect() is refused while this one is pending.
            status = STATUS_CONNECTING;
            device = mBluetoothAdapter.getRemoteDevice(getAddress());
            if (device == null) {
                return false;
            }
            // Armed before connectGatt. Every onConnectionStateChange removes it; otherwise the
            // handler closes the connection after 15 s.
            handler.sendEmptyMessageDelayed(TAG_CONNECT_TIMEOUT, 15 * 1000);
            // autoConnect false makes one direct attempt instead of waiting in the background for
            // the device to appear.
            bluetoothGatt = device.connectGatt(App.getInstance(), false, gattCallback);
            isFirst = true;
            if (bluetoothGatt != null) {
                LogUtils.d(TAG, "connect: true");
                return true;
            }
        }
        return false;
    }

    public String getAddress() {
        if (device != null) {
            return device.getAddress();
        }
        return "";
    }

    public String getName() {
        return name;
    }

    /**
     * Calls BluetoothGatt.refresh(), which is not public API, through reflection to drop the
     * cached service table; any lookup or invoke failure returns false.
     */
    private boolean refresh() {
        try {
            if (bluetoothGatt != null) {
                BluetoothGatt gatt = bluetoothGatt;
                Method refreshMethod = gatt.getClass().getMethod("refresh");

                if (refreshMethod != null) {
                    return (Boolean) refreshMethod.invoke(gatt);
                }
            }
        } catch (Exception e) {
            LogUtils.e("refreshServices()", "An exception occured while refreshing device");
        }
        return false;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Shows a toast and leaves mBluetoothAdapter null when BLE or Bluetooth is missing; otherwise
     * turns Bluetooth on if it is off. enable() only starts switching, so the adapter may still be
     * coming up when connect() runs.
     */
    private void initBluetooth() {
        Context context = App.getInstance();
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(App.getInstance(), "BLE not support", Toast.LENGTH_SHORT).show();
            return;
        }
        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // 检查设备上是否支持蓝牙
        if (mBluetoothAdapter == null) {
            Toast.makeText(context, "Bluetooth not support", Toast.LENGTH_SHORT).show();
            return;
        }
        //开启蓝牙
        if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) {
            mBluetoothAdapter.enable();
        }
    }

    /**
     * Returns null unless a GATT exists and discovery found the control service; uuid picks one
     * characteristic of that service.
     */
    private BluetoothGattCharacteristic controlCharacteristic(String uuid) {
        if (bluetoothGatt != null) {
            BluetoothGattService service = bluetoothGatt.getService(UUID.fromString(BleDeviceClient.CONTROL_SERVICE_UUID));
            if (service != null) {
                return service.getCharacteristic(UUID.fromString(uuid));
            }
        }
        return null;
    }


    /**
     * 标记数据发送成功
     */
    private void signWriteSuccess() {
        // Same value as BleRequest.REQUEST_STATUS_SUCCESS.
        writeResult = 1;
    }

    /**
     * Results arrive in onServicesDiscovered.
     */
    private void discoverServices() {
        if (bluetoothGatt != null) {
            bluetoothGatt.discoverServices();
        }
    }

    /**
     * UUID.toString() gives lowercase hex, so the lowercase constants match as plain strings. If
     * several characteristics match, the later one overwrites the earlier.
     */
    public void getServices(BluetoothGatt gatt) {
        List<BluetoothGattService> services = gatt.getServices();
        for (int i = 0; i < services.size(); i++) {
            BluetoothGattService bluetoothGattService = services.get(i);
            if (CONTROL_SERVICE_UUID.equals(bluetoothGattService.getUuid().toString())) {
                List<BluetoothGattCharacteristic> bluetoothGattCharacteristics = bluetoothGattService.getCharacteristics();
                for (int j = 0; j < bluetoothGattCharacteristics.size(); j++) {
                    BluetoothGattCharacteristic bluetoothGattCharacteristic = bluetoothGattCharacteristics.get(j);
                    String uuid = bluetoothGattCharacteristic.getUuid().toString();
                    switch (uuid) {
                        case CONTROL_WRITE_UUID:
                            controlWriteCharacteristic = bluetoothGattCharacteristic;
                            break;
                        case CONTROL_NOTIFY_UUID:
                            controlNotifyCharacteristic = bluetoothGattCharacteristic;
                            break;

                    }
                }
            }
        }
    }

    /**
     * 广播连接状态并请求高连接优先级
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean requestConnectionPriority() {
        // Called from onDescriptorWrite, so this broadcast marks the point where the notify
        // subscription has been written. Priority 1 is BluetoothGatt.CONNECTION_PRIORITY_HIGH; it
        // needs API 21, and older versions skip the request and return false.
        Intent intent = new Intent(ACTION_ON_CONNECTION_STATUS_CHANGED);

        intent.putExtra("address", getAddress());
        App.getInstance().sendBroadcast(intent);
        boolean bool = false;

        if ((bluetoothGatt != null) && (Build.VERSION.SDK_INT >= 21)) {
            bool = bluetoothGatt.requestConnectionPriority(1);
            LogUtils.d(TAG, "requestConnectionPriority: " + bool);
        }
        return bool;
    }

    /**
     * 打开通知接收
     */
    private void openNotification() {
        // Queues an enabling notify request after service discovery. The worker turns it into
        // setCharacteristicNotification() and the descriptor write. Nothing is queued when the
        // notify characteristic is missing.
        BluetoothGattCharacteristic oadCharacteristic = controlCharacteristic(CONTROL_NOTIFY_UUID);

        if (oadCharacteristic == null) {
            return;
        }
        getOrAddRequest(new BleRequest(oadCharacteristic, true, BleRequest.TYPE_NOTIFY));
    }

    private byte[] rawData = new byte[4];
    /**
     * Announced total size of the frame being reassembled, header and trailer included; 0 when
     * idle.
     */
    private int length = 0;
    /**
     * True from a valid head packet until the frame completes, overflows or times out.
     */
    private boolean isGroup = false;
    /**
     * Collects the pieces of the current frame.
     */
    private ByteBuffer buffer = new ByteBuffer(500);

    /**
     * 初始化合包
     */
    private void initGroup() {
        // Called with the client lock held, both from packet handling and from the reassembly
        // timeout.
        buffer.clear();
        isGroup = false;
        length = 0;
    }

    /**
     * Runs on the GATT callback thread for notifications and reads alike; the lock serializes it
     * with the timeout's reset.
     */
    private void handlerCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        synchronized (this) {
            byte[] data = characteristic.getValue();
            LogUtils.d(TAG, "handlerCharacteristicChanged: " + Utils.bytesToHexString(data));
            if (data == null) {
                return;
            }

            // A packet that already holds a whole frame (AB CD at the start, 0A 0D at the end) is
            // decoded at once, even while another frame is being reassembled.
            if (data.length > 4 && data[0] == (byte) 0xAB &&
                    data[1] == (byte) 0xCD && (byte) 0x0A == data[data.length - 2]
                    && (byte) 0X0D == data[data.length - 1]) {
                handlerGroupData(data);
                return;
            }
            /*
              合包 mtu==20 简单合包
             */
            if (!isGroup) {
                // A head packet needs at least 10 bytes so the length bytes at offsets 3 and 4
                // exist; any other packet arriving outside a frame is dropped.
                if (data.length >= 10) {
                    if (data[0] == (byte) 0xAB && data[1] == (byte) 0xCD) {
                        buffer.clear();
                        isGroup = true;
                        // Little-endian payload length plus 7 bytes of framing. Example:
                        // data[3]=49 and data[4]=0 give 56, the size of a Wi-Fi entry frame, which
                        // arrives as packets of 20, 20 and 16 bytes.
                        length = (data[3] & 0xff) + (data[4] & 0xff) * 256 + 7; //数据包长度
                        buffer.add(data);
                        // Cancelled when the frame completes or overflows; otherwise
                        // TAG_GROUP_TIMEOUT resets the reassembly after groupTimeoutMs.
                        handler.sendEmptyMessageDelayed(TAG_GROUP_TIMEOUT, groupTimeoutMs);
                        LogUtils.d(TAG, "WIFI HEAD: " + length);
                    } else {
                        LogUtils.e(TAG, "handlerCharacteristicChanged: head error 1");
                        initGroup();
                    }
                } else {
                    LogUtils.e(TAG, "handlerCharacteristicChanged: head error 2");
                    initGroup();
                }
            } else {
                /*
                  合包中，数据过大重置合包
                 */
                if (length >= buffer.length() + data.length) {
                    buffer.add(data);
                    // The frame completes only at exactly the announced length with a 0A 0D
                    // ending. Otherwise it stays open until an overflowing packet or the timeout
                    // resets it.
                    if (length == buffer.length() && data[data.length - 1] == (byte) 0X0D && data[data.length - 2] == (byte) 0x0A) {
                        isGroup = false;
                        handler.removeMessages(TAG_GROUP_TIMEOUT);
                        handlerGroupData(buffer.data());
                    } else {
                        LogUtils.d(TAG, "handlerCharacteristicChanged: error 3");
                    }
                } else {
                    // Overflow: cancel the timeout, drop the partial frame and report
                    // ACTION_GROUP_FAILED.
                    LogUtils.e(TAG, "handlerCharacteristicChanged: ERROR 4 " + buffer.length() + ">>" + data.length);
                    handler.removeMessages(TAG_GROUP_TIMEOUT);
                    initGroup();
                    Intent intent = new Intent(ACTION_GROUP_FAILED);
                    App.getInstance().sendBroadcast(intent);
                }
            }
        }
    }

    /**
     * 数据处理
     *
     * @param data 合包数据
     */
    private void handlerGroupData(byte[] data) {
        // Frames under 10 bytes are ignored. Byte 5 selects the command, and unknown command bytes
        // fall through with no broadcast.
        if (data == null || data.length < 10)
            return;
        LogUtils.d(TAG, "handlerGroupData: " + Utils.bytesToHexString(data));
        switch (data[5]) {
            case (byte) 0xAA: //WiFi
                // 56 bytes are bytes 0 to 7 up to the count, a 44-byte entry, then 4 trailing
                // bytes ending in 0A 0D.
                if (data.length != 56) { //未合包成功？
                    LogUtils.e(TAG, "handlerGroupData: wifi error");
                    return;
                }
                int index = data[6] & 0xff; //当前数目
                int count = data[7] & 0xff; //总数

                // Offsets 8 to 51 are exactly the 44 bytes parseWiFi() accepts, so wiFiVo is never
                // null on this path.
                byte[] wifiData = Arrays.copyOfRange(data, 8, data.length - 4);
                WiFiVo wiFiVo = parseWiFi(wifiData);
                Intent intent = new Intent();
                intent.putExtra("WiFiVo", wiFiVo);
                // Entry index of count (from 1): more follow until the last one.
                if (index < count) {
                    intent.setAction(ACTION_ON_RECEIVED_WIFI);
                } else {
                    intent.setAction(ACTION_ON_RECEIVED_WIFI_END);
                }
                App.getInstance().sendBroadcast(intent);
                LogUtils.d(TAG, "WIFI : " + index + ">>" + count + ">>" + (wiFiVo != null ? wiFiVo.getName() : "null"));
                break;
            case (byte) 0xA2: //配网反馈
                /*立即返回配网失败，防止无反馈*/
                if (data.length != 31) {
                    intent = new Intent(ACTION_CONFIG_WIFI_RESP);
                    App.getInstance().sendBroadcast(intent);
                    return;
                }

                // A valid reply is 31 bytes: 20 data bytes at offsets 6 to 25, the result byte at
                // 26, then 4 trailing bytes.
                byte[] respData = Arrays.copyOfRange(data, 6, 26);
                byte result = data[26];
                ConfigRespVo configRespVo = new ConfigRespVo(respData, result);
                intent = new Intent(ACTION_CONFIG_WIFI_RESULT_RESP);
                intent.putExtra("ConfigRespVo", configRespVo);
                App.getInstance().sendBroadcast(intent);
                break;
        }
    }

    /**
     * WiFi数据转
     */
    private WiFiVo parseWiFi(byte[] data) {
        // Splits the 44 bytes at offsets 0 to 31, 32, 33, 34 to 39, 40 and the last three (41 to
        // 43); any other size returns null.
        if (data == null || data.length != 44) {
            LogUtils.d(TAG, "parseWiFi: " + (data != null ? data.length : "null"));
            return null;
        }
        byte[] nameB = Arrays.copyOfRange(data, 0, 32);
        byte spNumber = data[32];
        byte ppNumber = data[33];
        byte[] spB = Arrays.copyOfRange(data, 34, 40);
        byte isRepeat = data[40];
        byte[] elseB = Arrays.copyOfRange(data, data.length - 3, data.length);
        return new WiFiVo(nameB, spNumber, ppNumber, spB, isRepeat, elseB);
    }

    /**
     * Returns 1 if the read was started, 0 if it was refused and -1 with no GATT; the value
     * arrives later in onCharacteristicRead.
     */
    private int readCharacteristic(BluetoothGattCharacteristic characteristic) {
        synchronized (this) {
            if (bluetoothGatt != null) {
                boolean bool = bluetoothGatt.readCharacteristic(characteristic);

                return bool ? 1 : 0;
            }
        }
        return -1;
    }

    /**
     * Sends whatever value the characteristic holds, which requestCharacteristic() sets just
     * before; uses the same 1/0/-1 convention as readCharacteristic().
     */
    private int writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        synchronized (this) {
            if (bluetoothGatt != null) {
                boolean bool = bluetoothGatt.writeCharacteristic(characteristic);
                LogUtils.d(TAG, "writeCharacteristic: " + bool+">>"+Utils.bytesToHexString(characteristic.getValue()));
                return bool ? 1 : 0;
            }
        }
        return -1;
    }

    /**
     * Enables delivery locally, then writes the standard descriptor so the peripheral starts
     * sending. The return value reflects only the local setting; onDescriptorWrite reports the
     * descriptor write later. Returns -1 without an adapter or GATT, and 0 on an exception.
     */
    private int setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        if (mBluetoothAdapter != null && bluetoothGatt != null) {
            try {
                int ret = bluetoothGatt.setCharacteristicNotification(characteristic, enable) ? 1 : 0;
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
                if (descriptor != null) {
                    if (enable) {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    } else {
                        descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    }
                    bluetoothGatt.writeDescriptor(descriptor);
                }
                return ret;
            } catch (Exception localException) {
                return 0;
            }
        }
        return -1;
    }

    /**
     * 用于控制指令发送频率
     */
    private LinkedList<BleRequest> requestQueue = new LinkedList<>();

    /**
     * Time of the last request the worker executed; with minTime it keeps at least 20 ms between
     * GATT operations.
     */
    private long requestTime = 0; //上次请求的时间
    private long minTime = 20;

    /**
     * Works two ways under the client lock. A non-null request is appended and the worker woken;
     * null removes and returns the oldest request, or null if the queue is empty.
     */
    public BleRequest getOrAddRequest(BleRequest request) {
        synchronized (this) {
            if (request != null) {
                requestQueue.add(request);
                // Locks are taken client first, then requestThread; the worker holds requestThread
                // only while waiting and takes no other lock inside it.
                synchronized (requestThread) {
                    requestThread.notifyAll();
                }
            } else if (requestQueue != null && requestQueue.size() > 0) {
                request = requestQueue.removeFirst();
            }
            return request;
        }
    }

    /**
     * Worker started on each STATE_CONNECTED callback. It runs queued requests in order and, once
     * connectionStatus leaves STATE_CONNECTED, exits and discards pending requests.
     */
    private Runnable requestThread = new Runnable() {
        @Override
        public void run() {
            while (true) {
                if (connectionStatus != BluetoothProfile.STATE_CONNECTED) {
                    break;
                }
                if (requestQueue.size() > 0) {
                    BleRequest request = getOrAddRequest(null);
                    if (request != null) {
                        requestCharacteristic(request);
                    }
                } else {
                    synchronized (requestThread) {
                        try {
                            // Rechecked while holding the monitor that getOrAddRequest() notifies
                            // on, so a request queued after the size check above still ends the
                            // wait.
                            if (requestQueue.size() == 0) {
                                requestThread.wait();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            requestQueue.clear();
        }
    };

    /**
     * Runs on the worker under the client lock, sleeping first if less than minTime ms have passed
     * since the previous request. Returns -1 for a request without a characteristic and for notify
     * requests; otherwise returns the read or write result.
     */
    private int requestCharacteristic(BleRequest request) {
        synchronized (this) {
            long time = System.currentTimeMillis();
            if (time - requestTime < minTime) {
                try {
                    Thread.sleep(minTime - (time - requestTime));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            requestTime = System.currentTimeMillis();

            if (request.characteristic == null) {
                return -1;
            }
            int result = -1;
            switch (request.type) {
                case BleRequest.TYPE_NOTIFY:
                    setCharacteristicNotification(request.characteristic, request.notifyEnable);
                    break;
                case BleRequest.TYPE_READ:
                    result = readCharacteristic(request.characteristic);
                    break;
                case BleRequest.TYPE_WRITE:
                    if (request.value != null) {
                        request.characteristic.setValue(request.value);
                    }
                    result = writeCharacteristic(request.characteristic);
                    if (result < 0) {
                        // Only -1 (no GATT) marks the write failed; a refused write (0) leaves
                        // writeResult unchanged.
                        writeResult = BleRequest.REQUEST_STATUS_FAILED;
                    }
                    break;
            }
            return result;
        }
    }


    /**
     * 指令请求
     */
    public class BleRequest {
        /**
         * Request kinds dispatched by requestCharacteristic().
         */
        public static final int TYPE_READ = 0;
        public static final int TYPE_WRITE = 1;
        public static final int TYPE_NOTIFY = 2;

        /**
         * Values stored in the outer writeResult field; SUCCESS equals the 1 set by
         * signWriteSuccess().
         */
        public static final int REQUEST_STATUS_NULL = -1;
        public static final int REQUEST_STATUS_FAILED = 0;
        public static final int REQUEST_STATUS_SUCCESS = 1;
        public static final int REQUEST_STATUS_TIMEOUT = -2;
        public static final int REQUEST_STATUS_WRITING = -3;

        private BluetoothGattCharacteristic characteristic;
        private boolean notifyEnable;
        private int type;
        private byte[] value;


        /**
         * Request
         *
         * @param characteristic 请求特征
         * @param notifyEnable   打开通知
         * @param type           请求类型 读，写，通知
         */
        private BleRequest(BluetoothGattCharacteristic characteristic, boolean notifyEnable, int type) {
            this.characteristic = characteristic;
            this.notifyEnable = notifyEnable;
            this.type = type;
        }
    }

    /**
     * 处理蓝牙GATT回调
     */
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        // Every state callback cancels the connect timeout. A successful change records newState
        // for the worker loop: connecting starts the worker and service discovery, and
        // disconnection broadcasts and closes. A failure status forces the disconnected state
        // before closing, so the worker loop ends.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            handler.removeMessages(TAG_CONNECT_TIMEOUT);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                LogUtils.d(TAG, "onConnectionStateChange: " + newState);
                connectionStatus = newState;
                switch (newState) {
                    case BluetoothProfile.STATE_CONNECTING:
                        BleDeviceClient.this.status = STATUS_CONNECTING;
                        break;
                    case BluetoothProfile.STATE_CONNECTED: //Gatt连接成功
                        BleDeviceClient.this.status = STATUS_CONNECTED;
                        // Starts the worker that executes queued GATT requests for this
                        // connection.
                        new Thread(requestThread).start();
                        discoverServices();
                        break;
                    case BluetoothProfile.STATE_DISCONNECTED: //Gatt连接中断
                        BleDeviceClient.this.status = STATUS_DISCONNECTED;
                        Intent intent = new Intent(ACTION_ON_CONNECTION_STATUS_CHANGED);
                        intent.putExtra("address", getAddress());
                        App.getInstance().sendBroadcast(intent);
                        close();
                        break;
                }
            } else {
                LogUtils.e(TAG, "onConnectionStateChange: " + status + ">>" + newState);
                connectionStatus = BluetoothProfile.STATE_DISCONNECTED;
                close();
                Intent intent = new Intent(ACTION_ON_CONNECTION_STATUS_CHANGED);
                intent.putExtra("address", getAddress());
                App.getInstance().sendBroadcast(intent);
            }
        }

        // The discovery status is not checked; if discovery failed, getServices() and
        // openNotification() simply find nothing.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            LogUtils.e(TAG, "onServicesDiscovered: ");
            getServices(gatt);
            openNotification();
        }

        // A completed read counts as success for writeResult, and its value goes through the same
        // reassembly as a notification.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            signWriteSuccess();
            handlerCharacteristicChanged(gatt, characteristic);
            LogUtils.e(TAG, "onCharacteristicRead: ");
        }

        // Only logs; the queue does not wait for this callback, so pacing comes from the 20 ms
        // spacing alone.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            LogUtils.d(TAG, "onCharacteristicWrite>>"+Utils.bytesToHexString(characteristic.getValue()));
        }

        // Notifications from the enabled notify characteristic feed the reassembly in
        // handlerCharacteristicChanged().
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            handlerCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
        }

        // Fires after the notification descriptor write from setCharacteristicNotification(); this
        // is where the connection is reported as ready and high priority is requested.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            LogUtils.d(TAG, "onDescriptorWrite: " + descriptor.getUuid().toString());
            requestConnectionPriority();
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
            LogUtils.e(TAG, "onReliableWriteCompleted: ");
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            LogUtils.e(TAG, "onReadRemoteRssi: ");
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            LogUtils.e(TAG, "onMtuChanged: ");
        }
    };

    public int getBattery() {
        return battery;
    }

    public void setName(String name) {
        this.name = name;
    }


    public int getRssi() {
        return rssi;
    }

    /**
     * Returns this so calls can be chained.
     */
    public BleDeviceClient setRssi(int rssi) {
        this.rssi = rssi;
        return this;
    }
}

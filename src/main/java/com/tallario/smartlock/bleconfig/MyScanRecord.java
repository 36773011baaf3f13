/*
 * Wraps one scanned Bluetooth device together with the service identifiers reported for it. It
 * also remembers whether any identifier checked through isHDService matched the two-byte target
 * service.
 */
package com.tallario.smartlock.bleconfig;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;

/**
 * 用于表示服务的设备记录类
 */

public class MyScanRecord {
    public static final String HD_HEAD = "CAM"; //前缀
    /**
     * Compared byte by byte in isHDService; only an exact two-byte match counts.
     */
    private static byte[] BLEHD = {(byte) 0xf0, (byte) 0xff};    //目标BLE服务标识
    private BluetoothDevice device;   //设备类
    private ArrayList<byte[]> customServices; //服务列表
    private boolean hasBleService;

    /**
     * 构造函数
     *
     * @param device 蓝牙设备
     */
    public MyScanRecord(BluetoothDevice device) {
        customServices = new ArrayList<>();
        this.device = device;
        hasBleService = false;
    }

    /**
     * 用于判断是否为目标BLE服务
     *
     * @param bytes byte字符
     * @return 是否匹配服务标识
     */
    public boolean isHDService(byte[] bytes) {
        if (bytes == null || bytes.length != BLEHD.length) {
            return false;
        }
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] != BLEHD[i]) {
                return false;
            }
        }
        // The flag only ever goes from false to true, so one matching identifier marks the device
        // for good, whatever is checked later.
        hasBleService = true;
        return true;
    }

    /**
     * 判断此设备是否包含目标BLE服务
     *
     * @return 是否
     */
    public boolean isHasBleService() {
        return hasBleService;
    }

    /**
     * 向服务内添加设备的服务类
     *
     * @param ble 要添加的服务类
     */
    public void addServices(byte[] ble) {
        // Appends without checking for duplicates or null.
        customServices.add(ble);
    }

    /**
     * 返回服务的蓝牙类对象
     *
     * @return 服务的蓝牙对象
     */
    public BluetoothDevice getDevice() {
        return device;
    }
}

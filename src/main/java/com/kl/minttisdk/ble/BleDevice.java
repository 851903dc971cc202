/*
 * Holds one scan result, fixed at construction: the platform BluetoothDevice, its RSSI and the
 * advertisement bytes, which getScanRecord returns as the same array rather than a copy. getMac
 * asks the BluetoothDevice for its address on each call.
 */
package com.kl.minttisdk.ble;

import android.bluetooth.BluetoothDevice;

/**
 * A device found by a scan, with its RSSI and raw advertisement bytes.
 */
public class BleDevice {
    public final BluetoothDevice bluetoothDevice;
    public final int rssi;
    public final byte[] scanRecord;

    public BleDevice(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
        this.bluetoothDevice = bluetoothDevice;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public String getMac() {
        return bluetoothDevice.getAddress();
    }

    public int getRssi() {
        return rssi;
    }

    public byte[] getScanRecord() {
        return scanRecord;
    }
}

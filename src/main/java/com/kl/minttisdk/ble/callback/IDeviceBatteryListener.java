package com.kl.minttisdk.ble.callback;

/**
 * Battery level read from or notified by the device.
 */
public interface IDeviceBatteryListener {
    void onBattery(int battery);
}

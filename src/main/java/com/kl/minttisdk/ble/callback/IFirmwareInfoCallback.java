package com.kl.minttisdk.ble.callback;

/**
 * Firmware information string read from the device.
 */
public interface IFirmwareInfoCallback {
    void onFirmwareInfo(String firmwareInfo);
}

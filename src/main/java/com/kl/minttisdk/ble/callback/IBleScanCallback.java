package com.kl.minttisdk.ble.callback;

import com.kl.minttisdk.ble.BleDevice;

/**
 * Scan results and scan failures.
 */
public interface IBleScanCallback {
    void onScanResult(BleDevice device);

    void onScanFailed(int errorCode);
}

/*
 * Singleton ScanCallback that runs one LE scan at a time on the scanner BleManager supplies, and
 * turns each Android scan result into a BleDevice for the registered IBleScanCallback. startScan
 * registers this object with the scanner and stores the caller's callback; stopScan clears it, so
 * results arriving after a stop are dropped. The scanning flag is written through a synchronized
 * setter but read without locking.
 */
package com.kl.minttisdk.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.kl.minttisdk.ble.callback.IBleScanCallback;
import com.kl.minttisdk.utils.LogUtils;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class BleScanner extends ScanCallback {

    public BleScanner() {
    }

    public BluetoothLeScanner bluetoothLeScanner;
    public boolean isScanning = false;
    public IBleScanCallback mIBleScanCallback;

    public static BleScanner getInstance() {
        return BleScanner.BleScannerHolder.INSTANCE;
    }

    public void setBluetoothLeScanner(BluetoothLeScanner bluetoothLeScanner) {
        this.bluetoothLeScanner = bluetoothLeScanner;
    }

    private synchronized void setScanning(boolean scanning) {
        isScanning = scanning;
    }

    /**
     * A second call while a scan runs returns early and keeps the first callback. The callback is
     * stored before the null-scanner check, and the flag is set only after the platform startScan
     * returns.
     */
    public final void startScan(@NonNull IBleScanCallback iBleScanCallback) {
        if (isScanning) {
            LogUtils.d("BleScanner", "Already scanning");
            return;
        }

        this.mIBleScanCallback = iBleScanCallback;

        if (bluetoothLeScanner == null) {
            throw new RuntimeException("bluetoothLeScanner is null");
        }
        bluetoothLeScanner.startScan(this);

        setScanning(true);

        LogUtils.d("BleScanner", "startScan");
    }

    /**
     * Clears the flag and callback before stopping, and runs even when no scan is active.
     */
    public final void stopScan() {
        setScanning(false);
        mIBleScanCallback = null;
        if (bluetoothLeScanner != null) {
            bluetoothLeScanner.stopScan(this);
        }
        LogUtils.d("BleScanner", "stopScan");
    }

    /**
     * Clearing the flag here lets a later startScan begin a new scan.
     */
    @Override
    public void onScanFailed(int errorCode) {
        setScanning(false);
        if (mIBleScanCallback != null) {
            mIBleScanCallback.onScanFailed(errorCode);
        }
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        // Results without a result object or device are skipped silently.
        if (result == null) {
            return;
        }
        BluetoothDevice bluetoothDevice = result.getDevice();
        if (bluetoothDevice == null) {
            return;
        }

        // The raw advertisement bytes are passed through unparsed, together with the RSSI. A result
        // without a scan record is passed on with none.
        ScanRecord scanRecord = result.getScanRecord();
        BleDevice bleDevice = new BleDevice(bluetoothDevice, result.getRssi(), scanRecord == null ? null : scanRecord.getBytes());
        if (mIBleScanCallback != null) {
            mIBleScanCallback.onScanResult(bleDevice);
        }
    }

    public boolean isScanning() {
        return isScanning;
    }

    private static class BleScannerHolder {
        public static final BleScanner INSTANCE = new BleScanner();
    }
}

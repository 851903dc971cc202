package com.kl.minttisdk.ble.impl;

import android.bluetooth.BluetoothGattCharacteristic;

import com.kl.minttisdk.ble.BleManager;
import com.kl.minttisdk.ble.callback.IBleConnectStatusListener;
import com.kl.minttisdk.ble.callback.IBleReadResponse;
import com.kl.minttisdk.utils.LogUtils;

/**
 * Polls the config characteristic after a parameter update and reports the outcome to every
 * connection listener.
 */
public class ConfigReadHandler implements IBleReadResponse {

    public final BleManager bleManager;

    public ConfigReadHandler(BleManager bleManager) {
        this.bleManager = bleManager;
    }

    @Override
    public void onReadSuccess(byte[] bytes) {
        // The marker is the two bytes "ok"; anything else, shorter replies included, is polled again.
        if (bytes.length >= 2 && bytes[0] == (byte) 0x6F && bytes[1] == (byte) 0x6B) {
            // 读取到 OK 标识，表示参数更新成功
            bleManager.timeoutHandler.removeMessages(0);
            LogUtils.d("BleManager", "参数更新成功");
            for (IBleConnectStatusListener connectionListener : bleManager.connectionListeners) {
                connectionListener.onUpdateParamsSuccess();
            }
        } else {
            LogUtils.d("BleManager", "读取参数更新");
            // 继续读取 Config 特征值
            BluetoothGattCharacteristic configCharacteristic = bleManager.configCharacteristic;
            if (configCharacteristic != null) {
                // Re-reads until the marker arrives or a read fails. A null characteristic
                // stops polling with no listener callback.
                bleManager.gattClient.read(configCharacteristic,
                        new ConfigReadHandler(bleManager));
            }
        }
    }

    @Override
    public void onReadFailed() {
        // Failure also cancels pending message 0, as the success path does.
        bleManager.timeoutHandler.removeMessages(0);
        LogUtils.d("BleManager", "读取参数更新失败");
        for (IBleConnectStatusListener connectionListener : bleManager.connectionListeners) {
            connectionListener.onUpdateParamsFail();
        }
    }
}

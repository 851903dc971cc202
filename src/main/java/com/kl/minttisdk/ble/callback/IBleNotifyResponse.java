package com.kl.minttisdk.ble.callback;

/**
 * Answer to enabling notifications, then every notified value.
 */
public interface IBleNotifyResponse {
    void onNotifySuccess();

    void onCharacteristicChanged(byte[] data);

    void onNotifyFailed();
}

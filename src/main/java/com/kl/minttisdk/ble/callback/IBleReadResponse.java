package com.kl.minttisdk.ble.callback;

/**
 * Answer to a characteristic read.
 */
public interface IBleReadResponse {
    void onReadSuccess(byte[] data);

    void onReadFailed();
}

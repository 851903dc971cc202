package com.kl.minttisdk.ble.callback;

/**
 * Answer to a characteristic write.
 */
public interface IBleWriteResponse {
    void onWriteSuccess();

    void onWriteFailed();
}

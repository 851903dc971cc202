/*
 * Callback for the press-too-hard event passed into press processing.
 */
package com.kl.minttisdk.ble.callback;

/**
 * 按压过猛回调
 */
public interface IDevicePressListener {
    void onPressTooHard();
}

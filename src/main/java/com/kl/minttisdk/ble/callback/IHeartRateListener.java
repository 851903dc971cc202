package com.kl.minttisdk.ble.callback;

/**
 * Receives each heart rate the heart-rate worker finds.
 */
public interface IHeartRateListener {
    void onHeartRate(int heartRate);
}

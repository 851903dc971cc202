package com.kl.minttisdk.ble.callback;

/**
 * Audio from the stream: raw speaker and mic PCM, processed frames and heart rates.
 */
public interface IAudioDataCallback {
    void onSpkData(short[] data);

    void onMicData(short[] data);

    void onProcessData(short[] data);

    void onHeartRate(int heartRate);
}

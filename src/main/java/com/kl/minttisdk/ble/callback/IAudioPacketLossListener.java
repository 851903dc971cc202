package com.kl.minttisdk.ble.callback;

/**
 * Called when a gap in the audio packets' sequence numbers is seen.
 */
public interface IAudioPacketLossListener {
    void onPacketLoss();
}

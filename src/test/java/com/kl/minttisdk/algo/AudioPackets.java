package com.kl.minttisdk.algo;

/**
 * Makes the device's 158-byte audio packets: an 8-byte header with the sequence number in byte 2, 30 ADPCM
 * bytes of speaker (silent here) and 60 raw little-endian mic samples, at 4000 samples a second.
 */
public class AudioPackets {
    public static final int RATE = 4000;
    public static final int MIC_SAMPLES = 60;

    /** A heartbeat-like mic signal: a 50 Hz thump each beat, and a weaker second one 0.3 s later. */
    public static short heartSound(int bpm, int n) {
        int period = RATE * 60 / bpm;
        int t = n % period;
        double amplitude = t < 320 ? 12000 : (t >= 1200 && t < 1520 ? 6000 : 0);
        double window = Math.sin(Math.PI * (t % 400) / 320.0);
        return (short) (amplitude * window * Math.sin(2 * Math.PI * 50 * n / RATE));
    }

    /** The packet whose mic channel holds the samples from index first on. */
    public static byte[] packet(int seq, int bpm, int first) {
        short[] mic = new short[MIC_SAMPLES];
        for (int i = 0; i < mic.length; i++) mic[i] = heartSound(bpm, first + i);
        return packet(seq, mic);
    }

    public static byte[] packet(int seq, short[] mic) {
        byte[] packet = new byte[158];
        packet[2] = (byte) seq;
        for (int i = 0; i < MIC_SAMPLES; i++) {
            packet[38 + 2 * i] = (byte) mic[i];
            packet[39 + 2 * i] = (byte) (mic[i] >> 8);
        }
        return packet;
    }
}

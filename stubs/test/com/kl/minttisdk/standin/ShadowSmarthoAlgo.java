// Stand-in for the maker's native library smartho_algo, which can't be had: a Robolectric shadow of SmarthoAlgo
// that does the work of the natives the SDK calls, plainly in Java.
package com.kl.minttisdk.standin;

import com.kl.minttisdk.algo.SmarthoAlgo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(SmarthoAlgo.class)
public class ShadowSmarthoAlgo {
    static final int SAMPLE_RATE = 4000;
    static final int TAPS = 32;
    static final AtomicLong nextHandle = new AtomicLong(1);
    static final Map<Long, Aec> aecs = new ConcurrentHashMap<>();
    static volatile double noiseFloor;

    /** An NLMS echo canceller: the filter and the speaker's recent samples. */
    static class Aec {
        final double[] weights = new double[TAPS];
        final double[] history = new double[TAPS];
    }

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static long init_aec_aes() {
        long handle = nextHandle.getAndIncrement();
        aecs.put(handle, new Aec());
        return handle;
    }

    @Implementation
    protected static void aec_aes_process(long handle, short[] mic, short[] speaker, short[] processed, short[] reference) {
        Aec aec = aecs.get(handle);
        for (int n = 0; n < mic.length; n++) {
            System.arraycopy(aec.history, 0, aec.history, 1, TAPS - 1);
            aec.history[0] = speaker[n];
            double echo = 0, power = 1e-3;
            for (int k = 0; k < TAPS; k++) {
                echo += aec.weights[k] * aec.history[k];
                power += aec.history[k] * aec.history[k];
            }
            double error = mic[n] - echo;
            for (int k = 0; k < TAPS; k++) {
                aec.weights[k] += 0.5 * error * aec.history[k] / power;
            }
            processed[n] = reference[n] = clamp(error);
        }
    }

    @Implementation
    protected static void release_aec_aes(long handle) {
        aecs.remove(handle);
    }

    @Implementation
    protected static void init_agcProcess() {
    }

    @Implementation
    protected static void release_agcProcess() {
    }

    /** Scales the frame toward an RMS of 6000, with the gain bounded to 0.5 .. 4. */
    @Implementation
    protected static void agc_process(short[] pcm) {
        double sum = 0;
        for (short s : pcm) sum += (double) s * s;
        double rms = Math.sqrt(sum / pcm.length);
        if (rms == 0) return;
        double gain = Math.max(0.5, Math.min(4, 6000 / rms));
        for (int i = 0; i < pcm.length; i++) pcm[i] = clamp(pcm[i] * gain);
    }

    @Implementation
    protected static void init_clip_distortion() {
    }

    @Implementation
    protected static void release_clip_distortion() {
    }

    /** 0 when the frame holds a run of 8 or more samples at or near full scale, else 1. */
    @Implementation
    protected static int clip_distortion(short[] pcm) {
        int run = 0;
        for (short s : pcm) {
            run = Math.abs((int) s) >= 32000 ? run + 1 : 0;
            if (run >= 8) return 0;
        }
        return 1;
    }

    @Implementation
    protected static void init_noise_suppression() {
        noiseFloor = 0;
    }

    @Implementation
    protected static void release_noise_suppression() {
        noiseFloor = 0;
    }

    /** Tracks the floor as the lowest frame level, rising slowly, and quarters samples under it. */
    @Implementation
    protected static void noise_suppression_process(short[] pcm) {
        double level = 0;
        for (short s : pcm) level += Math.abs(s);
        level /= pcm.length;
        noiseFloor = noiseFloor == 0 ? level : Math.min(level, noiseFloor * 1.05);
        for (int i = 0; i < pcm.length; i++) {
            if (Math.abs(pcm[i]) <= noiseFloor) pcm[i] = (short) (pcm[i] / 4);
        }
    }

    /**
     * Beats a minute from the period of the log envelope (10 ms blocks), found by autocorrelation over 40 to 200
     * bpm; 0 when no period stands out.
     */
    @Implementation
    protected static int getHeartRate(short[] data) {
        int block = SAMPLE_RATE / 100;
        double[] envelope = new double[data.length / block];
        double mean = 0;
        for (int i = 0; i < envelope.length; i++) {
            for (int j = 0; j < block; j++) envelope[i] += Math.abs(data[i * block + j]);
            // On a log scale a short loud click can't outweigh the beats.
            envelope[i] = Math.log1p(envelope[i] / block);
            mean += envelope[i] / envelope.length;
        }
        for (int i = 0; i < envelope.length; i++) envelope[i] -= mean;
        double zero = correlate(envelope, 0);
        int bestLag = 0;
        double best = 0;
        for (int lag = 6000 / 200; lag <= 6000 / 40; lag++) {
            double c = correlate(envelope, lag);
            if (c > best) {
                best = c;
                bestLag = lag;
            }
        }
        if (zero <= 0 || best < 0.3 * zero) return 0;
        return (int) Math.round(6000.0 / bestLag);
    }

    static double correlate(double[] x, int lag) {
        double sum = 0;
        for (int i = lag; i < x.length; i++) sum += x[i] * x[i - lag];
        return sum;
    }

    static short clamp(double v) {
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(v)));
    }
}

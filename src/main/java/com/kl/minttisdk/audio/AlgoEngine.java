/*
 * Lazily created singleton that manages the native audio-processing setup. init() starts gain
 * control, clip handling, noise suppression and echo cancellation once, keeping the echo handle,
 * and release() tears them down. The processing calls act only while the engine is initialized,
 * and all of them are serialized on the one instance.
 */
package com.kl.minttisdk.audio;

import com.kl.minttisdk.algo.SmarthoAlgo;
import com.kl.minttisdk.bean.EchoMode;
import com.kl.minttisdk.ble.callback.IDevicePressListener;

import app.signal.AudioPreprocessor;

import java.util.concurrent.atomic.AtomicBoolean;

public class AlgoEngine{
    /**
     * Static, so the state is shared across the process; compareAndSet in release makes a second
     * release a no-op.
     */
    public static AtomicBoolean initialized = new AtomicBoolean(false);// 算法是否已初始化
    public long aecHandle;

    public static AlgoEngine getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        public static final AlgoEngine instance = new AlgoEngine();
    }

    private AlgoEngine(){
        aecHandle = 0L;
    }

    public boolean isInitialized() {
        return initialized.get();
    }

    public synchronized void init() {
        if (!initialized.get()) {
            SmarthoAlgo.init_agcProcess();
            SmarthoAlgo.init_clip_distortion(); // 爆音处理
            SmarthoAlgo.init_noise_suppression();  // 噪音抑制
            // This handle must be passed back to release_aec_aes; it is 0 until init has run.
            aecHandle = SmarthoAlgo.init_aec_aes();
            initialized.set(true);
        }
    }

    public synchronized void release() {
        if(initialized.compareAndSet(true,false)){
            SmarthoAlgo.release_clip_distortion();
            SmarthoAlgo.release_agcProcess();
            SmarthoAlgo.release_noise_suppression(); // 噪音抑制
            SmarthoAlgo.release_aec_aes(aecHandle);
        }
    }

    public synchronized short[] processPress(short[] pcm, EchoMode echoMode, IDevicePressListener listener) {
        if(initialized.get()){
            return AudioPreprocessor.InstanceHolder.instance.processPress(pcm,echoMode,listener);
        }
        // Callers get null before init or after release, so they must check for it.
        return null;
    }

    public synchronized void suppressNoise(short[] echoCanceledAudio) {
        if(initialized.get()){
            SmarthoAlgo.noise_suppression_process(echoCanceledAudio);
        }
    }
}

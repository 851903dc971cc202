/*
 * Process-wide holder of two separate PcmDecoder instances, one for microphone data and one for
 * speaker data, so each stream keeps its own decoder state; each decode method forwards the raw
 * bytes to its decoder.
 */
package com.kl.minttisdk.utils;

import app.signal.PcmDecoder;

/**
 * 音频数据解析
 */
public class DecodeAudioDataUtils {
    public PcmDecoder micDecoder;
    public PcmDecoder spkDecoder;

    public static DecodeAudioDataUtils getInstance() {
        return DecodeAudioDataUtils.HandleAudioDataHolder.INSTANCE;
    }

    public short[] decodeMicData(byte[] rawData) {
        return micDecoder.decode(rawData);
    }

    public short[] decodeSpkData(byte[] rawData) {
        return spkDecoder.decode(rawData);
    }

    private DecodeAudioDataUtils() {
        micDecoder = new PcmDecoder();
        spkDecoder = new PcmDecoder();
    }

    public static class HandleAudioDataHolder {
        /**
         * Built when getInstance first touches this holder class.
         */
        public static final DecodeAudioDataUtils INSTANCE = new DecodeAudioDataUtils();
    }
}

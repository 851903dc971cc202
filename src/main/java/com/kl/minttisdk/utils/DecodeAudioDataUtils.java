package com.kl.minttisdk.utils;

import app.signal.PcmDecoder;

/**
 * 音频数据解析
 */
public class DecodeAudioDataUtils {
    /**
     * One decoder per stream, so mic and speaker data never go through the same instance.
     */
    public PcmDecoder decodeMicData;
    public PcmDecoder decodeSpkData;

    public static DecodeAudioDataUtils getInstance() {
        return DecodeAudioDataUtils.HandleAudioDataHolder.INSTANCE;
    }

    public short[] decodeMicData(byte[] rawData) {
        return decodeMicData.decode(rawData);
    }

    public short[] decodeSpkData(byte[] rawData) {
        return decodeSpkData.decode(rawData);
    }

    private DecodeAudioDataUtils() {
        decodeMicData = new PcmDecoder();
        decodeSpkData = new PcmDecoder();
    }

    public static class HandleAudioDataHolder {
        /**
         * Built on the first getInstance call, because holder classes load lazily.
         */
        public static final DecodeAudioDataUtils INSTANCE = new DecodeAudioDataUtils();
    }
}

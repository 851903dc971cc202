/*
 * Declares the native entry points of the smartho_algo library, grouped as init, process and
 * release calls for each algorithm, and none of them has a Java body. Several process calls write
 * their result into an array the caller passes in instead of returning it.
 */
package com.kl.minttisdk.algo;

//The Interface exposed by JNI
public class SmarthoAlgo {
    static {
        // Runs once when the class is first used, so any native call loads the library first; if
        // loading fails, class initialization fails.
        System.loadLibrary("smartho_algo");
    }


    //1.实时心率算法
    public  static native int getHeartRate(short[] data);

    //2.实时呼吸算法
    public static native void cardiopulmonary_jni_init();

    public static native int cardiopulmonary_jni_process(short[] shortBuffer, short[] ppg, short[] resp_output);

    public static native void cardiopulmonary_jni_release();

    //3.实时AEC算法
    public static native void aec_process_init();
    public static native void aec_process_release();
    public static native void aec_process(short[] apcm, short[] spkPcm, short[] proPcm); //apcm为mic pcm数据，spkPcm为喇叭pcm数据，proPcm为消除回声后的pcm数据

    //4.实时ADPCM加解码算法
    public static native void ima_process_init();

    /**
     * Encode and decode write into the caller-supplied output array rather than returning data.
     */
    public static native void ima_process_encode(short[] dataIn, byte[] dataOut);

    public static native void ima_process_decode(byte[] dataIn, short[] dataOut);

    public static native void ima_process_release();

    //5.实时失真信号算法
    public static native void init_clip_distortion();

    public static native int clip_distortion(short[] pcm);

    public static native void release_clip_distortion();

    // 6.实时自动增益算法
    public static native void init_agcProcess();

    public  static native void agc_process(short[] pcm);// 算法结果直接在原始数据上赋值

    public  static native void release_agcProcess();

    // 7.实时高通滤波算法
    public static native void filter_process(short[] pcm);

    // 8.实时降噪算法
    public static native void init_noise_suppression();
    public static native void noise_suppression_process(short[] pcm);  // 算法结果直接在原始数据上赋值
    public static native void release_noise_suppression();

    // 9.实时新AEC算法


    public static native long init_aec_aes();

    /**
     * The long from init_aec_aes is the only link to that session, so it must be kept and passed
     * back here and to release_aec_aes.
     */
    public static native void aec_aes_process(long handle, short[] mic_pcm, short[] speaker_pcm, short[] processed_pcm, short[] reference_pcm);
//handle为init_aec_aes接口返回的值, mic_pcm,speaker_pcm为输入的pcm数据, processed_pcm为消除回声后的pcm数据

    public static native void release_aec_aes(long handle);





}

/*
 * Splits each device audio packet into mic and speaker PCM by its byte length, runs echo
 * cancellation, press processing and noise suppression, and passes the results to the registered
 * callback. initAlgo must run first, and handleData drops packets until the engine is initialized
 * and a callback is set. Processed frames are also batched thirty at a time for a heart-rate
 * worker, whose results come back through heartRateListener.
 */
package com.kl.minttisdk.algo;

import com.kl.minttisdk.bean.EchoMode;
import com.kl.minttisdk.ble.callback.IAudioDataCallback;
import com.kl.minttisdk.ble.callback.IAudioPacketLossListener;
import com.kl.minttisdk.ble.callback.IDevicePressListener;
import com.kl.minttisdk.ble.callback.IHeartRateListener;
import com.kl.minttisdk.utils.ArrayUtils;
import com.kl.minttisdk.utils.DecodeAudioDataUtils;

import com.kl.minttisdk.audio.AlgoEngine;
import app.signal.HeartRateProcessor;
import app.signal.AudioPreprocessor;

import java.util.LinkedList;

public class  HandleSmarthoData {
    public volatile byte[] micBytes = null;//MIC数据
    public volatile byte[] spkBytes = null;//喇叭数据
    public volatile short[] spkPcm = null;//喇叭数据
    public volatile short[] micPcm = null;//MIC原始数据
    public volatile short[] echoCancelled = null;//AEC回声消除后数据
    public volatile short[] processed = null;//处理后数据
    /**
     * -2 means no headed packet has arrived since initAlgo, so the first one never reports a loss;
     * -1 is stored after sequence 0xff so that 0 is expected next.
     */
    public   int lastSeq = -2;//上次解析的包序号
    public IAudioPacketLossListener packetLossListener = null;//丢包回调
    public IAudioDataCallback audioDataCallback = null;//算法处理完数据后回调
    public IDevicePressListener devicePressListener;
    public HeartRateProcessor heartRateWorker;
    //配置输出数据格式，默认EchoMode.MODE_BELL_ECHO
    public EchoMode echoMode = EchoMode.MODE_BELL_ECHO;

    public HandleSmarthoData() {

    }
    //算法库初始化
    public void initAlgo(){
        lastSeq = -2;
        //重置AEC预处理状态
        AudioPreprocessor preprocessor = AudioPreprocessor.InstanceHolder.instance;
        // Clears the shared preprocessor's press ring and carry so samples from an earlier session
        // are not reused.
        preprocessor.pressRingFull = false;
        preprocessor.pressCarry = new short[800];
        preprocessor.pressRing = new short[800];
        preprocessor.pressCarryCount = 0;
        preprocessor.pressRingPos = 0;
        AlgoEngine.getInstance().init();
        if (heartRateWorker == null) {
            heartRateWorker = new HeartRateProcessor(heartRateListener);
        }
        //启动心率线程
        HeartRateProcessor worker = heartRateWorker;
        worker.running = true;
        if (worker.pendingFrames == null) {
            worker.pendingFrames = new LinkedList<>();
        }
        // Cleared under the same lock handleData uses when queuing, so batches queued before a
        // restart are dropped.
        synchronized (worker.pendingFrames) {
            worker.pendingFrames.clear();
        }
        // Each call submits the worker task again.
        worker.executor.submit(worker.worker);
    }

    //释放资源
    public void releaseAlgo(){
        // Only the flag is cleared; the processor, its queue and its frame count are kept.
        if (heartRateWorker != null) heartRateWorker.running = false;
        AlgoEngine.getInstance().release();
    }

    //算法库是否初始化成功
    public boolean isAlgoInit(){
        return AlgoEngine.getInstance().isInitialized();
    }

    //设置数据模式
    public void setEchoMode(EchoMode mode) {
        this.echoMode = mode;
    }

    //设置丢包监听
    public void setPacketLossListener(IAudioPacketLossListener listener) {
        this.packetLossListener = listener;
    }
    //算法处理数据结果回调
    public void setAudioDataCallback(IAudioDataCallback audioDataCallback) {
        this.audioDataCallback = audioDataCallback;
    }
    //设置按下监听
    public void setiDevicePressListener(IDevicePressListener iDevicePressListener) {
        this.devicePressListener = iDevicePressListener;
    }
    //算法库处理数据
    public void handleData(byte packetData[]) {
        if (!isAlgoInit() ) {
            return;
        }
        if (audioDataCallback == null) {
            return;
        }
        //没有包头的数据算法库可以直接处理
        if (packetData.length == 150) {//喇叭数据在前，MIC数据在后
            if (spkBytes == null) {
                spkBytes = new byte[30];
            }
            if (micBytes == null) {
                micBytes = new byte[120];
            }
            System.arraycopy(packetData, 0, spkBytes, 0, spkBytes.length);
            System.arraycopy(packetData, 30, micBytes, 0, micBytes.length);
            spkPcm = DecodeAudioDataUtils.HandleAudioDataHolder.INSTANCE.decodeSpkData(spkBytes);
            micPcm = ArrayUtils.byte2ShortArray(micBytes);
        } else if (packetData.length == 180) {//mic数据在前，喇叭数据在后
            if (spkBytes == null) {
                spkBytes = new byte[90];
            }
            if (micBytes == null) {
                micBytes = new byte[90];
            }
            System.arraycopy(packetData, 0, micBytes, 0, micBytes.length);
            System.arraycopy(packetData, 90, spkBytes, 0, spkBytes.length);

            spkPcm = DecodeAudioDataUtils.HandleAudioDataHolder.INSTANCE.decodeSpkData(spkBytes);
            micPcm = DecodeAudioDataUtils.HandleAudioDataHolder.INSTANCE.decodeMicData(micBytes);
        } else if (packetData.length == 508) {
            byte[] micBytesTemp = new byte[400];//mic数据
            byte[] spkBytesTemp = new byte[100];//喇叭数据
            if (spkBytes == null) {
                spkBytes = new byte[30];
            }
            if (micBytes == null) {
                micBytes = new byte[120];
            }
            System.arraycopy(packetData, 8, micBytesTemp, 0, micBytesTemp.length);
            System.arraycopy(packetData, 408, spkBytesTemp, 0, spkBytesTemp.length);
            micPcm = ArrayUtils.byte2ShortArray(micBytesTemp);
            spkPcm = DecodeAudioDataUtils.HandleAudioDataHolder.INSTANCE.decodeSpkData(spkBytesTemp);
        } else if (packetData.length == 158) {//有包头的数据先处理再输送给算法库
            // Byte 2 is the unsigned sequence number, from 0 to 255.
            int indexData = (packetData[2] & 0xff);
            //判断是否丢包
            if(lastSeq  != -2 && lastSeq + 1 != indexData){
                if(packetLossListener != null ){
                    packetLossListener.onPacketLoss();
                }
            }
            if(indexData == 0xff){
                lastSeq = -1;
            }else{
                lastSeq = indexData;
            }
            if (spkBytes == null) {
                spkBytes = new byte[30];
            }
            if (micBytes == null) {
                micBytes = new byte[120];
            }
            // This is the 150-byte layout shifted past the 8-byte header.
            System.arraycopy(packetData, 8, spkBytes, 0, spkBytes.length);
            System.arraycopy(packetData, 38, micBytes, 0, micBytes.length);
            spkPcm = DecodeAudioDataUtils.HandleAudioDataHolder.INSTANCE.decodeSpkData(spkBytes);
            micPcm = ArrayUtils.byte2ShortArray(micBytes);
        } else if (packetData.length == 240){//mic原始数据，无喇叭数据
            micPcm = DecodeAudioDataUtils.HandleAudioDataHolder.INSTANCE.decodeMicData(packetData);
            // A silent 480-sample speaker signal still gives the echo canceller its two inputs.
            spkPcm = new short[480];
        } else {
            // Any other length is skipped, so the last packet's PCM is not delivered again.
            return;
        }

        // If either decode yields null, nothing is delivered, and that includes the raw data
        // callbacks.
        if (micPcm == null || spkPcm == null) {
            return;
        }
        //AEC算法
        echoCancelled = AudioPreprocessor.InstanceHolder.instance.cancelEcho(micPcm, spkPcm, AlgoEngine.getInstance().aecHandle);
        if (echoCancelled != null) {
            processed = AlgoEngine.getInstance().processPress(echoCancelled, echoMode, devicePressListener);
            if(processed != null){
                //把数据交给心率线程处理
                System.arraycopy(processed,0, heartRateWorker.sampleBuffer, heartRateWorker.count*processed.length,processed.length);
                heartRateWorker.count ++;
                if(heartRateWorker.count ==30){
                    synchronized (heartRateWorker.pendingFrames) {
                        // Cloned because sampleBuffer is overwritten by the next frames while the
                        // worker may still be reading this batch.
                        heartRateWorker.pendingFrames.add(heartRateWorker.sampleBuffer.clone());
                    }
                    heartRateWorker.count =0;
                }
                // The heart-rate copy is taken before suppressNoise runs on this array, which is
                // then passed to onProcessData.
                AlgoEngine.getInstance().suppressNoise(processed);
                audioDataCallback.onProcessData(processed);
            }
        }
        //回调原始喇叭和MIC的数据
        audioDataCallback.onSpkData(spkPcm);
        audioDataCallback.onMicData(micPcm);
    }
    /**
     * Uses whichever callback is set when a result arrives, and drops the result if none is set.
     */
    public final IHeartRateListener heartRateListener = new IHeartRateListener() {
        @Override
        public void onHeartRate(int hr) {
            if (audioDataCallback != null) audioDataCallback.onHeartRate(hr);
        }
    };
}

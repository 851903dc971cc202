/*
 * Tests HandleSmarthoData by feeding it packets from AudioPackets directly. It checks the heart
 * rate from a synthetic heartbeat, loss detection from sequence numbers, the press report on
 * clipped mic audio in each echo mode, and which packet lengths give speaker and mic callbacks.
 * Every handler goes into handlers and is released after the test, so a failing assertion leaves
 * no algorithm running.
 */
package com.kl.minttisdk.algo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.kl.minttisdk.bean.EchoMode;
import com.kl.minttisdk.ble.callback.IAudioDataCallback;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class HandleSmarthoDataTest {

    /** Records what the pipeline delivers. */
    static class Recorder implements IAudioDataCallback {
        final List<Integer> spk = new ArrayList<>();
        final List<Integer> mic = new ArrayList<>();
        final List<short[]> processed = new ArrayList<>();
        /**
         * A blocking queue, because heart rates arrive asynchronously and the test waits for them
         * with a timeout.
         */
        final LinkedBlockingQueue<Integer> heartRates = new LinkedBlockingQueue<>();

        public void onSpkData(short[] data) { spk.add(data.length); }

        public void onMicData(short[] data) { mic.add(data.length); }

        public void onProcessData(short[] data) { processed.add(data); }

        public void onHeartRate(int heartRate) { heartRates.add(heartRate); }
    }

    final List<HandleSmarthoData> handlers = new ArrayList<>();

    HandleSmarthoData start(Recorder recorder) {
        HandleSmarthoData handler = new HandleSmarthoData();
        handlers.add(handler);
        handler.setAudioDataCallback(recorder);
        handler.initAlgo();
        return handler;
    }

    @After
    public void release() {
        for (HandleSmarthoData handler : handlers) handler.releaseAlgo();
    }

    int heartRateOf(int bpm) throws InterruptedException {
        Recorder recorder = new Recorder();
        HandleSmarthoData handler = start(recorder);
        // 30 * 800 / 60 + 10 = 410 packets, or 24600 mic samples: enough for thirty 800-sample
        // frames plus ten packets spare.
        int packets = 30 * 800 / AudioPackets.MIC_SAMPLES + 10;
        for (int p = 0; p < packets; p++) {
            handler.handleData(AudioPackets.packet(p, bpm, p * AudioPackets.MIC_SAMPLES));
        }
        assertTrue(recorder.processed.size() >= 30);
        for (short[] frame : recorder.processed) assertEquals(800, frame.length);
        // poll gives null after 10 s, and unboxing it into the int return then fails the test with
        // a NullPointerException.
        Integer heartRate = recorder.heartRates.poll(10, TimeUnit.SECONDS);
        handler.releaseAlgo();
        return heartRate;
    }

    @Test
    public void heartbeatSoundGivesItsRateAfterThirtyFrames() throws InterruptedException {
        // Each rate must come back within 3 bpm.
        assertEquals(72, heartRateOf(72), 3);
        assertEquals(110, heartRateOf(110), 3);
    }

    @Test
    public void skippedSequenceNumberIsOneLossAndWrapIsNone() {
        HandleSmarthoData handler = start(new Recorder());
        AtomicInteger losses = new AtomicInteger();
        handler.setPacketLossListener(losses::incrementAndGet);
        // 253, 254, 255, 0, 1 are consecutive modulo 256, so the wrap counts as no loss; 3 after 1
        // skips 2 and counts once.
        for (int seq : new int[]{253, 254, 255, 0, 1}) handler.handleData(AudioPackets.packet(seq, 72, 0));
        assertEquals(0, losses.get());
        handler.handleData(AudioPackets.packet(3, 72, 0));
        assertEquals(1, losses.get());
    }

    int pressesFor(EchoMode mode) {
        HandleSmarthoData handler = start(new Recorder());
        AtomicInteger presses = new AtomicInteger();
        handler.setiDevicePressListener(presses::incrementAndGet);
        handler.setEchoMode(mode);
        short[] clipped = new short[AudioPackets.MIC_SAMPLES];
        // Every mic sample is Short.MAX_VALUE across 40 packets, 2400 samples, so the signal is
        // clipped throughout.
        Arrays.fill(clipped, Short.MAX_VALUE);
        for (int p = 0; p < 40; p++) handler.handleData(AudioPackets.packet(p, clipped));
        handler.releaseAlgo();
        return presses.get();
    }

    @Test
    public void clippedMicIsPressTooHardInBellModeOnly() {
        assertTrue(pressesFor(EchoMode.MODE_BELL_ECHO) > 0);
        assertEquals(0, pressesFor(EchoMode.MODE_DIAPHRAGM_ECHO));
    }

    @Test
    public void eachKnownPacketLengthGivesItsSampleCountsOnlyWhileInitialised() {
        // Each row is a packet length followed by the speaker and mic sample counts it must yield.
        int[][] lengthSpkMic = {{150, 60, 60}, {158, 60, 60}, {180, 180, 180}, {240, 480, 480}, {508, 200, 200}};
        for (int[] expected : lengthSpkMic) {
            Recorder recorder = new Recorder();
            HandleSmarthoData handler = new HandleSmarthoData();
            handlers.add(handler);
            handler.setAudioDataCallback(recorder);
            // Packets sent before initAlgo, the 100-byte one of unknown length and the one after
            // releaseAlgo must give nothing. Each list therefore holds only the count from the
            // single initialised packet of a known length.
            handler.handleData(new byte[expected[0]]);
            handler.initAlgo();
            handler.handleData(new byte[expected[0]]);
            handler.handleData(new byte[100]);
            handler.releaseAlgo();
            handler.handleData(new byte[expected[0]]);
            assertEquals(List.of(expected[1]), recorder.spk);
            assertEquals(List.of(expected[2]), recorder.mic);
        }
    }
}

/*
 * Computes a heart rate for each queued sample frame on a background loop and passes each value to
 * the listener. Frames wait in pendingFrames, and the worker takes them from the head in arrival
 * order for as long as running is true.
 */
package app.signal;

import com.kl.minttisdk.algo.SmarthoAlgo;
import com.kl.minttisdk.ble.callback.IHeartRateListener;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HeartRateProcessor {

    public IHeartRateListener listener;
    public int count = 0;
    public short[] sampleBuffer = new short[24000];
    public LinkedList<short[]> pendingFrames = new LinkedList<>();
    /**
     * volatile so that a change made on another thread is seen by the worker loop and can stop it.
     */
    public volatile boolean running = false;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    public HeartRateProcessor(IHeartRateListener listener) {
        this.listener = listener;
    }

    // Drains queued frames while running and reports a heart rate for each one.
    public final Runnable worker = new Runnable() {
        @Override
        public void run() {
            while (running) {
                // The lock is held through the algorithm call and through the yield, so producers
                // adding frames under the same lock wait until the current frame is done. A null
                // frame is removed without a report.
                synchronized (pendingFrames) {
                    if (pendingFrames != null && pendingFrames.size() > 0) {
                        short[] frame = pendingFrames.getFirst();
                        if (frame != null) {
                            int heartRate = SmarthoAlgo.getHeartRate(frame);
                            if (listener != null) listener.onHeartRate(heartRate);
                        }
                        pendingFrames.removeFirst();
                    } else {
                        Thread.yield();
                    }
                }
            }
        }
    };
}

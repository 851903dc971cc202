/*
 * Splits streams of 16-bit audio samples into fixed-size frames for the Smartho algorithm calls:
 * paired 512-sample mic/speaker frames for echo cancellation, and 800-sample frames for press
 * handling. Each path keeps its own ring array, write position and carry array. That state
 * persists across calls and is shared by every caller of the holder instance. Each method returns
 * a frame only on the call that completes one, otherwise null.
 */
package app.signal;

import com.kl.minttisdk.algo.SmarthoAlgo;
import com.kl.minttisdk.bean.EchoMode;
import com.kl.minttisdk.ble.callback.IDevicePressListener;

public class AudioPreprocessor {

    /**
     * The instance is built when InstanceHolder is first touched, through class initialization,
     * which the JVM runs once.
     */
    public static class InstanceHolder {
        public static final AudioPreprocessor instance = new AudioPreprocessor();
    }

    public short[] pressCarry;
    public short[] pressRing;
    public int pressRingPos;
    public int pressCarryCount;
    public boolean pressRingFull;

    public short[] micCarry;
    public short[] spkCarry;
    public short[] micRing;
    public short[] spkRing;
    public int aecRingPos;
    public int aecCarryCount;
    public boolean aecRingFull;

    /**
     * The array sizes must match the frame lengths the two methods test for, 512 and 800; the
     * carry arrays bound how many leftover samples one call can keep.
     */
    public AudioPreprocessor() {
        micCarry = new short[512];
        spkCarry = new short[512];
        micRing = new short[512];
        spkRing = new short[512];
        aecRingPos = 0;
        aecCarryCount = 0;
        aecRingFull = false;

        pressCarry = new short[800];
        pressRing = new short[800];
        pressRingPos = 0;
        pressCarryCount = 0;
        pressRingFull = false;
    }

    /**
     * Groups mic and speaker samples into 512-sample frames. Returns an echo-cancelled frame when one
     * fills, otherwise null. spk must be at least as long as mic.
     */
    public short[] cancelEcho(short[] mic, short[] spk, long handle) {
        short[] ahec = new short[512];
        short[] out = new short[512];

        if (mic == null || spk == null) return null;

        // Samples left over from the previous call start the next frame.
        if (aecRingPos == 0 && aecCarryCount != 0) {
            int j = 0;
            while (j < aecCarryCount) {
                micRing[aecRingPos] = micCarry[j];
                spkRing[aecRingPos] = spkCarry[j];
                j++;
                aecRingPos++;
            }
            aecCarryCount = 0;
        }

        int i = 0;
        while (i < mic.length) {
            // A full frame is noticed only when a sample arrives past the 512th, so a call that
            // fills the ring exactly returns null and that frame goes out on the next call.
            // Example: with the ring at 500 and 30 new samples, 12 fill it and 18 are carried, to
            // be restored at positions 0 to 17 next time.
            if (aecRingPos != 512) {
                micRing[aecRingPos] = mic[i];
                spkRing[aecRingPos] = spk[i];
                i++;
                aecRingPos++;
            } else {
                aecCarryCount = mic.length - i;
                aecRingPos = 0;
                for (int k = 0; k < aecCarryCount; k++) {
                    micCarry[k] = mic[i + k];
                    spkCarry[k] = spk[i + k];
                }
                aecRingFull = true;
                break;
            }
        }

        if (aecRingFull) {
            // ahec is scratch output that is dropped; only out is returned, a fresh array on each
            // call.
            SmarthoAlgo.aec_aes_process(handle, micRing, spkRing, ahec, out);
            aecRingFull = false;
            return out;
        }
        return null;
    }

    /**
     * Uses the same framing as cancelEcho, but with one channel and 800-sample frames; incoming
     * must not be null, since its length is read without a check.
     */
    public short[] processPress(short[] incoming, EchoMode mode, IDevicePressListener listener) {
        short[] packet = new short[800];

        // Samples left over from the previous call start the next frame.
        if (pressRingPos == 0 && pressCarryCount != 0) {
            int j = 0;
            while (j < pressCarryCount) {
                pressRing[pressRingPos] = pressCarry[j];
                j++;
                pressRingPos++;
            }
            pressCarryCount = 0;
        }

        int i = 0;
        while (i < incoming.length) {
            if (pressRingPos == 800) {
                pressCarryCount = incoming.length - i;
                pressRingPos = 0;
                for (int k = 0; k < pressCarryCount; k++) {
                    pressCarry[k] = incoming[i + k];
                }
                pressRingFull = true;
                break;
            }
            pressRing[pressRingPos] = incoming[i];
            i++;
            pressRingPos++;
        }

        if (pressRingFull) {
            // Copying into a fresh packet lets the ring be refilled on later calls without
            // changing the frame already returned.
            System.arraycopy(pressRing, 0, packet, 0, pressRing.length);
            // Diaphragm mode gets gain control applied to the packet; any other mode only runs the
            // clip check, and a zero result is reported as pressing too hard, with the packet
            // still returned.
            if (mode == EchoMode.MODE_DIAPHRAGM_ECHO) {
                SmarthoAlgo.agc_process(packet);
            } else if (SmarthoAlgo.clip_distortion(packet) == 0) {
                if (listener != null) listener.onPressTooHard();
            }
            pressRingFull = false;
            return packet;
        }
        return null;
    }
}

/*
 * Expands 4-bit ADPCM codes into 16-bit PCM: decode splits each byte into two codes. decodeNibble
 * adds or subtracts a difference built from the current STEP_TABLE step, then moves stepIndex by
 * INDEX_TABLE, so the step grows after large codes and shrinks after small ones.
 */
package app.signal;

/**
 * IMA ADPCM decoder: two 4-bit codes a byte, low nibble first. The predictor and step index carry
 * over from one call to the next, so each stream needs its own instance.
 */
public class PcmDecoder {

    /**
     * Indexed by the code's three magnitude bits; the sign bit does not change the step.
     */
    public static final int[] INDEX_TABLE = {-1, -1, -1, -1, 2, 4, 6, 8};

    public static final int[] STEP_TABLE = {
            7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
            50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
            337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552,
            1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484,
            7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385,
            24623, 27086, 29794, 32767};

    public int predictor = 0;
    public int stepIndex = 0;

    public short[] decode(byte[] data) {
        short[] pcm = new short[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            pcm[2 * i] = decodeNibble(data[i] & 0x0f);
            pcm[2 * i + 1] = decodeNibble((data[i] >> 4) & 0x0f);
        }
        return pcm;
    }

    private short decodeNibble(int code) {
        int step = STEP_TABLE[stepIndex];
        // Builds step * (magnitude + 0.5) / 4 from shifts: for step 7 and code 5 it adds 0 + 7 + 1
        // = 8 to the predictor, and stepIndex goes from 0 to 4.
        int diff = step >> 3;
        if ((code & 4) != 0) diff += step;
        if ((code & 2) != 0) diff += step >> 1;
        if ((code & 1) != 0) diff += step >> 2;
        predictor += (code & 8) != 0 ? -diff : diff;
        predictor = Math.max(-32768, Math.min(32767, predictor));
        // Clamped to 0..88, the last of STEP_TABLE's 89 indexes.
        stepIndex = Math.max(0, Math.min(88, stepIndex + INDEX_TABLE[code & 7]));
        return (short) predictor;
    }
}

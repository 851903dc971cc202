/*
 * Checks three utilities under Robolectric: the mic ADPCM decoder in DecodeAudioDataUtils, which
 * keeps state across calls, the conversion between shorts and little-endian bytes in ArrayUtils,
 * and the level filter in LogUtils.
 */
package com.kl.minttisdk.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.util.Log;

import app.signal.PcmDecoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void adpcmDecodesLowNibbleFirstAndCarriesStateAcrossCalls() {
        DecodeAudioDataUtils utils = DecodeAudioDataUtils.getInstance();
        // A fresh decoder keeps the expected values from depending on state left in the shared
        // singleton by earlier calls.
        utils.micDecoder = new PcmDecoder();
        // Worked from the step and index tables: 0x74 is codes 4 then 7, 0x08 is 8 then 0.
        assertArrayEquals(new short[]{7, 23, 21, 23}, utils.decodeMicData(new byte[]{0x74, 0x08}));
        // Predictor 23 and step index 8 (step 16) carry over: code 12 subtracts 18, code 0 adds 2.
        assertArrayEquals(new short[]{5, 7}, utils.decodeMicData(new byte[]{0x0C}));
    }

    @Test
    public void shortsRoundTripThroughLittleEndianBytes() {
        short[] samples = {0x1234, -2, Short.MIN_VALUE};
        byte[] bytes = ArrayUtils.short2ByteArray(samples);
        // The low byte comes first: 0x1234 gives 34 12, -2 gives fe ff, and Short.MIN_VALUE gives
        // 00 80.
        assertArrayEquals(new byte[]{0x34, 0x12, (byte) 0xfe, (byte) 0xff, 0x00, (byte) 0x80}, bytes);
        assertArrayEquals(samples, ArrayUtils.byte2ShortArray(bytes));
    }

    @Test
    public void logUtilsDropsMessagesBelowItsLevel() {
        // level is static and shared, so the finally block restores it for later tests even when
        // logging throws.
        int old = LogUtils.level;
        try {
            LogUtils.level = LogUtils.WARN;
            LogUtils.i("T", "dropped");
            LogUtils.w("T", "kept");
            LogUtils.e("T", "also kept");
        } finally {
            LogUtils.level = old;
        }
        // The i message is dropped, so only the w and e messages reach ShadowLog, with the warning
        // first.
        assertEquals(2, ShadowLog.getLogsForTag("T").size());
        assertEquals(Log.WARN, ShadowLog.getLogsForTag("T").get(0).type);
    }
}

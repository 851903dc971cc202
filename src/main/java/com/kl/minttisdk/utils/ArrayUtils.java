/*
 * Converts between 16-bit sample arrays and little-endian byte arrays, low byte first; null input
 * gives null.
 */
package com.kl.minttisdk.utils;

import androidx.annotation.Keep;

/**
 * 数组转换类
 */
@Keep
public class ArrayUtils {

    /**
     * 短数组转化为字节数组
     */
    public static byte[] short2ByteArray(short[] s) {
        if (s == null) {
            return null;
        }
        byte[] bytes = new byte[s.length * 2];// 申请一个长度为数组大小乘2的字节类型的内存空间
        for (int i = 0; i < s.length; i++) {
            bytes[2 * i] = (byte) (s[i] & 0xff);// 取每一项的低八位
            bytes[2 * i + 1] = (byte) ((s[i] >> 8) & 0xff);// 取每一项的高八位
        }
        return bytes;
    }

    /**
     * 字节数组转化为短数组
     */
    public static short[] byte2ShortArray(byte[] b) {
        if (b == null) {
            return null;
        }
        // An odd trailing byte is dropped: 5 bytes give 2 shorts.
        short[] s = new short[b.length / 2];
        for (int i = 0; i < s.length; i++) {
            // Masking both halves stops sign extension: bytes 0xFF, 0x7F give 0x7FFF.
            s[i] = (short) (((b[2 * i] & 0xff) | ((b[2 * i + 1] << 8) & 0xff00)));
        }
        return s;
    }

}

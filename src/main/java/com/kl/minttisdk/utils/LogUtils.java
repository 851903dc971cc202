/*
 * Filters Android logging by one global threshold: each method writes only when level is at or
 * below its own priority and the message is not null.
 */
package com.kl.minttisdk.utils;

import android.util.Log;

import androidx.annotation.Keep;

/**
 * 日志
 */
@Keep
public class LogUtils {
    public static final int VERBOSE = 1;
    public static final int DEBUG = 2;
    public static final int INFO = 3;
    public static final int WARN = 4;
    public static final int ERROR = 5;
    /**
     * Setting level to NOTHING silences all five methods, because it is above ERROR.
     */
    public static final int NOTHING = 6;
    /**
     * Static and mutable; the default VERBOSE lets every message through.
     */
    public static int level = VERBOSE;

    public static void v(String TAG, String msg){
        if(level <= VERBOSE && null != msg){
            Log.v(TAG, msg);
        }
    }

    public static void d(String TAG, String msg){
        if(level <= DEBUG && null != msg){
            Log.d(TAG, msg);
        }
    }

    public static void i(String TAG, String msg){
        if(level <= INFO && null != msg){
            Log.i(TAG, msg);
        }
    }

    public static void w(String TAG, String msg){
        if(level <= WARN && null != msg){
            Log.w(TAG, msg);
        }
    }

    public static void e(String TAG, String msg){
        if(level <= ERROR && null != msg){
            Log.e(TAG, msg);
        }
    }
}

package com.mitetix.admixer.common;

import android.util.Log;

/**
 * SDK log, written to android.util.Log under the "AdMixer" tag unless another tag is given.
 */
public class AdMixerLog {
    private static final String TAG = "AdMixer";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}

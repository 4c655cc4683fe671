/*
 * Writes debug lines to Logcat under the fixed tag LivingDetection.
 */
package com.valmeza.livingdetection.util;

import android.util.Log;

public class MyLog {
    private static final String TAG = "LivingDetection";

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }
}

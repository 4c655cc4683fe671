/*
 * Process-wide singleton whose mainThread executor posts each Runnable to the main looper. It
 * never runs the Runnable inline, even when called on the main thread, and it builds a new Handler
 * per call.
 */
package com.valmeza.livingdetection.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public class AppExecutors {
    private static final AppExecutors instance = new AppExecutors();

    // 投递到主线程
    private final Executor mainThread = new Executor() {
        @Override
        public void execute(Runnable command) {
            new Handler(Looper.getMainLooper()).post(command);
        }
    };

    public static AppExecutors getInstance() {
        return instance;
    }

    public Executor mainThread() {
        return mainThread;
    }
}

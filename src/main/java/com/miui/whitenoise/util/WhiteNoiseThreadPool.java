/*
 * Holds one lazily created cached thread pool for background work and a main-looper Handler for
 * posting work back to the UI thread.
 */
package com.miui.whitenoise.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class WhiteNoiseThreadPool {
    private static volatile Executor sPool;

    private static Handler sUiHandler = new Handler(Looper.getMainLooper());

    public static final Executor getExecutor() {
        // Double-checked locking: the volatile field lets this fast path skip the lock, and the
        // second null check inside stops two threads from each creating a pool.
        if (null != sPool) {
            return sPool;
        }

        synchronized (WhiteNoiseThreadPool.class) {
            if (null == sPool) {
                sPool = Executors.newCachedThreadPool();
            }
        }

        return sPool;
    }

    public static void poolExecute(Runnable command) {
        getExecutor().execute(command);
    }

    public static void runOnUiThread(Runnable runnable) {
        sUiHandler.post(runnable);
    }
}

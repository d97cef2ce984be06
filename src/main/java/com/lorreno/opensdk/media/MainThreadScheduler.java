/*
 * Posts to the main looper's queue, so the runnable runs later even when called from the main
 * thread.
 */
package com.lorreno.opensdk.media;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the main thread.
 */
public class MainThreadScheduler {

    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}

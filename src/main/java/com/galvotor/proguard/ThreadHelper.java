/*
 * Keeps one Handler on the main looper and one on a started HandlerThread, both created when the
 * class loads.
 */
package com.galvotor.proguard;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public class ThreadHelper {

    /**
     * Set only after both handlers exist.
     */
    public static boolean ready = false;

    public static Handler mainHandler;
    public static Handler workerHandler;
    public static HandlerThread workerThread;


    static {
        mainHandler = new Handler(Looper.getMainLooper());
        workerThread = new HandlerThread("ThreadHelper");
        workerThread.start();
        // getLooper waits until the started thread has its looper.
        workerHandler = new Handler(workerThread.getLooper());
        ready = true;
    }

    /**
     * Posts go to the main thread or to the worker thread, both set up with the class.
     */
    public static void postToMain(Runnable runnable) {
        // While ready is false, posts are dropped silently.
        if (!ready) {
            return;
        }
        mainHandler.post(runnable);
    }

    public static void postToWorker(Runnable runnable) {
        if (!ready) {
            return;
        }
        workerHandler.post(runnable);
    }

}

package com.galvotor.proguard;

import android.os.Handler;
import android.os.HandlerThread;

public class ThreadHelper {

    public static boolean ready = false;

    public static Handler mainHandler;
    public static Handler workerHandler;
    public static HandlerThread workerThread;


    /**
     * Posts are silently dropped until ready is true; the handlers must be set before that.
     */
    public static void postToMain(Runnable runnable) {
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

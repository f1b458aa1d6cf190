/*
 * Helpers for the main looper: isMainThread compares the current looper with it, and
 * runOnMainThread posts work to it asynchronously.
 */
package com.galvotor.proguard;

import android.os.Handler;
import android.os.Looper;

public class MainThread
{
    public static Handler mainHandler = new Handler(Looper.getMainLooper());

    public static boolean isMainThread() {
        return Looper.getMainLooper().equals(Looper.myLooper());
    }

    public static void runOnMainThread(Runnable runnable) {
        mainHandler.post(runnable);
    }
}

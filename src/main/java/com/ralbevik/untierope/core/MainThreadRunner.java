package com.ralbevik.untierope.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Posts work to the main thread; init binds it to the application's main looper.
 */
public class MainThreadRunner {
    private static Handler handler = new Handler(Looper.getMainLooper());

    public static void init(Context context) {
        // Replaces the handler built at class load. Posts made before init still go to the main
        // looper.
        handler = new Handler(context.getMainLooper());
    }

    public static void runOnMainThread(Runnable runnable) {
        handler.post(runnable);
    }
}

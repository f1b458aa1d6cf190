/*
 * Lazily created singleton that guards a one-time start report.
 */
package com.galvotor.proguard;

import android.content.Context;

/**
 * Sends the start heartbeat once per process.
 */
public class SdkBootstrap {
    private static SdkBootstrap instance;
    private boolean started;

    public static synchronized SdkBootstrap getInstance() {
        if (instance == null) {
            instance = new SdkBootstrap();
        }
        return instance;
    }

    public synchronized void init(Context context) {
        // started is set before reporting, under the instance lock, so concurrent or repeated init
        // calls return without a second report.
        if (started) {
            return;
        }
        started = true;
        EventReporter.reportHeartbeat(context, 1);
    }
}

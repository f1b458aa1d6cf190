package com.galvotor.proguard;

import android.content.Context;

/**
 * Opens the ad repository off the main thread, which cleans up its old records.
 */
public class PreloadTask implements Runnable {
    private final Context context;

    public PreloadTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        // The instance is not kept; the call is made only for what getInstance does.
        AdRepository.getInstance(context);
    }
}

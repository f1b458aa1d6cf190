/*
 * Sets a shared flag once FunAdSdk reports its setup done. The flag is volatile, so other threads
 * see the change.
 */
package com.galvotor.proguard;

import android.util.Log;

import com.fun.ad.sdk.FunAdSdk;

/**
 * Notes that FunAdSdk finished its setup.
 */
public final class AdInitCallback implements FunAdSdk.SdkInitializeCallback {
    public static volatile boolean ready;

    @Override
    public void onComplete() {
        ready = true;
        Log.d("AdInitCallback", "FunAdSdk ready");
    }
}

/*
 * Lazily created process-wide holder for native ads keyed by int in a SparseArray.
 */
package com.galvotor.proguard;

import android.util.SparseArray;

import com.galvotor.entity.strategy.Native;

public class NativeAdCache {
    public static volatile NativeAdCache mNativeAdCache;
    public SparseArray<Native> cachedAds = new SparseArray<>();
    /**
     * Double-checked creation on a volatile field.
     */
    public static NativeAdCache getInstance() {
        if (mNativeAdCache == null) {
            synchronized (NativeAdCache.class) {
                if (mNativeAdCache == null) {
                    mNativeAdCache = new NativeAdCache();
                }
            }
        }
        return mNativeAdCache;
    }
    /**
     * Locks on the class object, the same monitor getInstance uses for creation, so clearing and
     * first creation do not overlap.
     */
    public void clear() {
        synchronized (NativeAdCache.class) {
            cachedAds.clear();
        }
    }
}

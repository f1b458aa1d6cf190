/*
 * Receives the full-screen video load result from the ad SDK on behalf of a VideoAdLoader. Both
 * outcomes clear its failed flag, log the time since loadStartTime with either code 200 or the
 * error code, pass the result to loadCallback and notify adOptions if it is set. On success the
 * SDK ad is wrapped in a FullScreenVideoNative that carries the loader's dataCallback, and message
 * 3 is removed from the loader's handler.
 */
package com.galvotor.proguard;

import android.os.SystemClock;

import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;

public class FullScreenVideoListener implements TTAdNative.FullScreenVideoAdListener {

    public final VideoAdLoader owner;

    public FullScreenVideoListener(VideoAdLoader owner) {
        this.owner = owner;
    }

    @Override
    public void onError(int code, String message) {
        owner.failed = false;
        EventReporter.reportWithId(VideoAdLoader.contextFrom(owner), owner.adType, code,
                SystemClock.elapsedRealtime() - owner.loadStartTime, "bufve");
        owner.loadCallback.onResult(code, message);

        CacheEventListener cacheEventListener = owner.adOptions;
        if(cacheEventListener != null) {
            cacheEventListener.onAdAdded("", owner.errorEnabled);
        }
    }

    @Override
    public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
        owner.failed = false;

        FullScreenVideoNative fullScreenVideoNative = new FullScreenVideoNative(
                VideoAdLoader.appContextOf(owner), owner.adType, ad);
        fullScreenVideoNative.callback = owner.dataCallback;

        owner.loadCallback.onResult(200, fullScreenVideoNative);
        EventReporter.reportWithId(owner.context, owner.adType, 200,
                SystemClock.elapsedRealtime() - owner.loadStartTime, "bufve");
        owner.handler.removeMessages(3);

        CacheEventListener cacheEventListener = owner.adOptions;
        if (cacheEventListener != null) {
            cacheEventListener.onAdConsumed("", owner.errorEnabled);
        }
    }

    /**
     * Caching isn't acted on; the ad is handed over as soon as it loads.
     */
    @Override
    public void onFullScreenVideoCached() {

    }
}

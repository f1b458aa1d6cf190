/*
 * Loads interstitial ads for one ad type on a background thread and queues them until taken. show
 * posts a request to a handler on a shared thread; the handler creates or reuses the SDK ad object
 * and starts a full-screen load. The listener's callbacks either push a CachedAd through
 * loadCallback into pendingAds or record a failure, reporting events and notifying adOptions along
 * the way. getAd takes ads from the front of the queue. The inherited failed flag is set when a
 * request is handled and cleared by each outcome, so show posts nothing while a load is under way.
 */
package com.galvotor.proguard;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.galvotor.CarpError;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.comm.util.AdError;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class GdtInterstitialCache extends AdLoader {

    /**
     * Set by loadWithRetry; only zero versus non-zero is checked, and 0 makes show do nothing.
     */
    public int loadLimit = 1;
    /**
     * Synchronized because it is written from listener callbacks and read by getAd and getStatus,
     * which may run on other threads.
     */
    public final List<CachedAd> pendingAds = Collections.synchronizedList(new LinkedList<>());
    /**
     * Created on the first handled request and reused by every later load, so each CachedAd refers
     * to this same object.
     */
    public UnifiedInterstitialAD interstitialAd;
    public UnifiedInterstitialADListener adListener = new UnifiedInterstitialADListener() {

        // Success path: clears failed, queues the ad, reports code 200 with the load time, and
        // drops any queued what=3 message so onAdRequested is not sent after an ad has arrived.
        public void onADReceive() {
            failed = false;
            CachedAd ad = new CachedAd(getContextForReceive(GdtInterstitialCache.this), adType, interstitialAd);
            loadCallback.onSuccess(200, ad);
            EventReporter.reportWithId(context, adType, 200, SystemClock.elapsedRealtime() - loadStartTime, "gdtise");
            handler.removeMessages(3);
            if (adOptions != null) {
                adOptions.onAdConsumed("gdtis", errorEnabled);
            }

        }

        public void onVideoCached() {
        }

        // Failure path: reports the SDK error code and load time, then marks loaded through
        // loadCallback.onFailure.
        public void onNoAD(AdError adError) {
            failed = false;
            EventReporter.reportWithId(getContextForNoAd(GdtInterstitialCache.this), adType, adError.getErrorCode(), SystemClock.elapsedRealtime() - loadStartTime, "gdtise");
            loadCallback.onFailure(adError.getErrorCode(), adError.getErrorMsg());
            if (adOptions != null) {
                adOptions.onAdAdded("gdtis", errorEnabled);
            }

        }

        public void onADOpened() {
            AdStatsReporter.reportShowEnd(getContextForOpen(GdtInterstitialCache.this), adType, "682");
            dataCallback.onDisplayed();
        }

        public void onADExposure() {
        }

        public void onADClicked() {
            AdStatsReporter.reportKeyEvent(getContextForClick(GdtInterstitialCache.this), "gdtis", adType);
            dataCallback.onClick();
        }

        public void onADLeftApplication() {
        }

        public void onADClosed() {
            AdStatsReporter.reportNoSubEvent(getContextForClose(GdtInterstitialCache.this), "gdtis", adType);
            dataCallback.onDismissed();
        }

    };
    /**
     * elapsedRealtime when loadFullScreenAD was called; the listener subtracts it to report the
     * load time.
     */
    public long loadStartTime;
    /**
     * Success queues the ad and clears loaded, while failure sets loaded; a null ad is ignored.
     */
    public LoadCallback<CachedAd> loadCallback = new LoadCallback() {
        public void onStart() {
        }

        public void onSuccess(int code, Object data) {
            CachedAd ad = (CachedAd) data;
            if (ad != null) {
                pendingAds.add(ad);
                loaded = false;
            }

        }

        public void onFailure(int code, String message) {
            loaded = true;
        }
    };

    public GdtInterstitialCache(Context context, int adType, long timeout) {
        super(context, adType, timeout);
    }

    @Override
    public void load() {
        // Only empties the queue; requests start from show.
        pendingAds.clear();
    }

    @Override
    public int getStatus() {
        String message = "getValidCount : " + pendingAds.size();
        return pendingAds.size();
    }

    @Override
    public Object getAd() {
        CachedAd ad;
        // 跳过没有广告对象的缓存项
        do {
            // Entries skipped on the way are dropped, not put back; the outcome is reported as OK
            // or FAIL.
            ad = pendingAds.isEmpty() ? null : pendingAds.remove(0);
        } while (ad != null && ad.interstitialAd == null);

        EventReporter.reportStatus(context, "gdtisgr", ad == null ? "FAIL" : "OK", adType);
        return ad;
    }

    @Override
    public void show() {
        if (loadLimit == 0) {
            return;
        }

        // No request is posted while one is in progress or without a network; the load itself runs
        // on handlerThread.
        if (!failed && CommonUtils.isNetworkConnected(context)) {
            Message msg = handler.obtainMessage();
            msg.what = 1029;
            handler.sendMessage(msg);
        }

    }

    @Override
    public void loadWithRetry(int times) {
        loadLimit = times;
    }

    /**
     * Static accessors that hand the instance's context or adOptions to the anonymous classes.
     */
    public static Context getContextForReceive(GdtInterstitialCache cache) {
        return cache.context;
    }

    public static Context getContextForNoAd(GdtInterstitialCache cache) {
        return cache.context;
    }

    public static Context getContextForOpen(GdtInterstitialCache cache) {
        return cache.context;
    }

    public static Context getContextForClick(GdtInterstitialCache cache) {
        return cache.context;
    }

    public static Context getContextForClose(GdtInterstitialCache cache) {
        return cache.context;
    }

    public static Context getContextForHandler(GdtInterstitialCache cache) {
        return cache.context;
    }

    public static CacheEventListener getCallbackListener(GdtInterstitialCache cache) {
        return cache.adOptions;
    }

    /**
     * One thread shared by every instance; started in the static initializer so its looper exists
     * before any instance's handler field is built.
     */
    public static HandlerThread handlerThread = new HandlerThread("filbert");

    static {
        handlerThread.start();
    }

    public Handler handler = new Handler(handlerThread.getLooper()) {
        public void handleMessage(Message message) {
            if (message.what == 1029) {
                final AdConfigHolder config;
                // Marks a request in progress; each branch below or the later listener callback
                // clears it again.
                failed = true;
                destroyed = true;
                config = AdConfigHolder.getInstance(getContextForHandler(GdtInterstitialCache.this));

                final int adType = GdtInterstitialCache.this.adType;
                String slotId = (String) config.gdtInterstitialIds.get(adType);
                // No slot id for this ad type: the request ends at once as a failure reported to
                // adOptions, without calling the SDK.
                if (TextUtils.isEmpty(slotId)) {
                    failed = false;
                    loaded = true;
                    if (adOptions != null) {
                        adOptions.onAdAdded("gdtis", errorEnabled);
                    }

                    return;
                }

                if (CommonUtils.isNetworkConnected(context)) {
                    if (interstitialAd == null) {
                        // Built with whatever activity is current at that moment, which is null if
                        // none has been resumed.
                        interstitialAd = new UnifiedInterstitialAD(ActivityTracker.instance.getCurrentActivity(), slotId, adListener);
                    }

                    loadStartTime = SystemClock.elapsedRealtime();
                    interstitialAd.loadFullScreenAD();
                } else {
                    failed = false;
                    loadCallback.onFailure(1000, CarpError.NETWORK_ZC_ERROR.getErrorMessage());
                }
            } else if (message.what == 3 && getCallbackListener(GdtInterstitialCache.this) != null) {
                adOptions.onAdRequested("gdtis", errorEnabled);
            }

        }
    };

}

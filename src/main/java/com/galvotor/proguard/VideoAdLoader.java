/*
 * Requests full-screen video ads on one background HandlerThread shared by all instances and
 * caches the results for getAd. show posts message 1029 when mode is not 0, failed is false and
 * the network is up; the handler then picks the code id, re-checks the network, creates adNative
 * once, sizes the slot to the screen and starts the load with FullScreenVideoListener. Successes
 * reach loadCallback, which appends to cachedAds; getAd pops the first entry holding an ad and,
 * with auto-reload on, calls show again. The failed, loaded and destroyed flags come from
 * AdLoader.
 */
package com.galvotor.proguard;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.galvotor.CarpError;
import com.galvotor.buis.TTAdManagerHolder;

import java.util.ArrayList;
import java.util.List;

public class VideoAdLoader extends AdLoader{
    /**
     * Started once in the static block and never quit here; every loader's handler runs on it.
     */
    public static HandlerThread handlerThread;

    public TTAdNative adNative;
    /**
     * Zero makes show return immediately; loadWithRetry sets it.
     */
    public int mode = 1;

    public List<FullScreenVideoNative> cachedAds = new ArrayList<>();
    public long loadStartTime;

    public LoadCallback<FullScreenVideoNative> loadCallback;

    static {
        handlerThread = new HandlerThread("filbert");
        handlerThread.start();
    }

    public Handler handler = new Handler(handlerThread.getLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Message 3 only tells adOptions that a request was made.
                case 3:
                    if (adOptions != null) {
                        adOptions.onAdRequested("", errorEnabled);
                    }
                    break;
                case 1029:
                    // request a new full-screen video ad

                    failed = true;
                    destroyed = true;

                    String supplier = AdConfigHolder.getInstance(context).getCodeId(adType);
                    // With no code id, no request is made: the loader is marked loaded and
                    // adOptions gets onAdAdded.
                    if (TextUtils.isEmpty(supplier)) {
                        failed = false;
                        loaded = true;
                        if (adOptions != null) {
                            adOptions.onAdAdded("", errorEnabled);
                        }
                    } else {
                        if (!CommonUtils.isNetworkConnected(context)) {
                            failed = false;
                            // Offline, failed is cleared so later show calls may retry, and
                            // loadCallback's onFailure sets loaded to true.
                            loadCallback.onFailure(1000, CarpError.NETWORK_ZC_ERROR.getErrorMessage());
                        } else {
                            if (adNative == null) {
                                adNative = TTAdManagerHolder.get().createAdNative(context);
                            }
                            loadStartTime = SystemClock.elapsedRealtime();
                            // Sizes the slot from the screen's dp converted to pixels: 360dp at
                            // density 3 gives 1080px.
                            AdSlot adSlot = new AdSlot.Builder().setCodeId(supplier)
                                    .setSupportDeepLink(true)
                                    .setOrientation(1)
                                    .setExpressViewAcceptedSize(CommonUtils.dpToPx(context,context.getResources().getConfiguration().screenWidthDp)
                                            ,CommonUtils.dpToPx(context,context.getResources().getConfiguration().screenHeightDp))
                                    .build();

                            adNative.loadFullScreenVideoAd(adSlot, new FullScreenVideoListener(VideoAdLoader.this));

                        }
                    }
                    break;
            }
        }
    };

    public VideoAdLoader(Context context, int adType, long triggerTime) {
        super(context, adType, triggerTime);

        loadCallback = new LoadCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int sId, Object result) {
                FullScreenVideoNative fullScreenVideoNative = (FullScreenVideoNative) result;
                // A null result adds nothing and leaves loaded unchanged.
                if (fullScreenVideoNative != null) {
                    cachedAds.add(fullScreenVideoNative);
                    loaded = false;
                }
            }

            @Override
            public void onFailure(int code, String msg) {
                loaded = true;
            }
        };
    }

    @Override
    public void show() {
        if (mode==0) {
            return;
        }
        // Posting 1029 moves the request onto the background thread; offline or while failed,
        // nothing is posted.
        if (!failed) {
            if (CommonUtils.isNetworkConnected(context)) {
                Message msg = handler.obtainMessage();
                msg.what = 1029;
                handler.sendMessage(msg);
            }
        }
    }

    @Override
    public void load() {
        // Only empties the cache; loading itself starts from show.
        cachedAds.clear();
    }

    @Override
    public int getStatus() {
        new StringBuilder("getValidCount : ").append(cachedAds.size()).toString();
        // Counts every cached entry, including any whose ad is null, which getAd later skips.
        return cachedAds.size();
    }

    @Override
    public Object getAd() {
        FullScreenVideoNative ad;
        // skip cached entries whose video ad is missing
        do {
            // With cache [A without ad, B], A is discarded and B returned; an empty cache gives
            // null.
            ad = cachedAds.isEmpty() ? null : cachedAds.remove(0);
        } while (ad != null && ad.fullScreenAd == null);
        // Reports FAIL when no usable ad was found.
        EventReporter.reportStatus(context, "", ad == null ? "FAIL" : "", adType);

        // With auto-reload on, show posts a new request if mode, failed and connectivity allow.
        if(SettingsStore.getInstance(context).isAutoReload()){
            show();
        }
        return ad;
    }

    @Override
    public void loadWithRetry(int playReady) {
        // Any value other than 0 allows show to post requests.
        this.mode = playReady;
    }
}

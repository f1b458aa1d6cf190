/*
 * Abstract base for loaders that produce an ad of type T: subclasses implement loading, retrying,
 * showing, status and getAd, while this class holds the shared settings and state flags. It also
 * forwards the data callback's events to an optional NativeAdListener, passing itself as the
 * source.
 */
package com.galvotor.proguard;

import android.content.Context;

import com.galvotor.CarpError;
import com.galvotor.PkxDataCallBack;
import com.galvotor.Size;
import com.galvotor.entity.strategy.Native;

/**
 * 广告的加载基类
 *
 */
public abstract class AdLoader<T> {
    public Context context;
    public Size adSize;
    public long timeout;
    public int adType;
    public boolean errorEnabled;
    public CacheEventListener cacheListener;
    public NativeAdListener adListener;
    /**
     * The loaded, failed and destroyed flags are volatile, so a change made on one thread is seen
     * by others without locking.
     */
    public volatile boolean loaded;
    public volatile boolean failed;
    public volatile boolean destroyed;
    /**
     * Each handler reads adListener into a local once, so a concurrent reset to null between the
     * check and the call cannot cause a NullPointerException; onLoaded forwards nothing.
     */
    public PkxDataCallBack dataCallback = new PkxDataCallBack() {
        @Override
        public void onLoaded(Native data) {
        }

        @Override
        public void onError(CarpError error) {
            AdLoader<T> loader = AdLoader.this;
            NativeAdListener listener = loader.adListener;
            // Failures reach the listener only when errorEnabled is set and are dropped otherwise.
            if (listener != null && loader.errorEnabled) {
                listener.onAdFailed(loader, error);
            }
        }

        @Override
        public void onDisplayed() {
            AdLoader<T> loader = AdLoader.this;
            NativeAdListener listener = loader.adListener;
            if (listener != null) {
                listener.onAdClicked(loader);
            }
        }

        @Override
        public void onDismissed() {
            AdLoader<T> loader = AdLoader.this;
            NativeAdListener listener = loader.adListener;
            if (listener != null) {
                listener.onAdShown(loader);
            }
        }

        @Override
        public void onClick() {
            AdLoader<T> loader = AdLoader.this;
            NativeAdListener listener = loader.adListener;
            if (listener != null) {
                listener.onAdLoaded(loader);
            }
        }
    } ;

    public abstract void loadWithRetry(int retry);

    public abstract void show();

    public void onDestroy() {
    }

    public AdLoader(Context context,int adType,long timeout){
        this.timeout = timeout ;
        this.context = context ;
        this.adType = adType ;
        CommonUtils.checkPositive(adType);
    }

    public abstract void load();

    /**
     * @return 广告单元的状态
     */
    public abstract int getStatus();


    public abstract T getAd();
}

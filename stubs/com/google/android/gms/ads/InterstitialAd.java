// Stand-in for Google Mobile Ads' legacy interstitial: a load fills unless MobileAds.fill is off;
// a show opens and closes.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private String adUnitId;
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String value) {
        adUnitId = value;
    }

    public void setAdListener(AdListener value) {
        listener = value;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Always false here, unlike Google's, which is true while a request is pending.
     */
    public boolean isLoading() {
        return false;
    }

    public void loadAd(AdRequest request) {
        if (MobileAds.fill) {
            loaded = true;
            listener.onAdLoaded();
        } else {
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        }
    }

    public void show() {
        loaded = false;
        listener.onAdOpened();
        listener.onAdClosed();
    }
}

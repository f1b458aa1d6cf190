// Stand-in for Google Mobile Ads' legacy rewarded ad: a load fills unless MobileAds.fill is off; a
// show opens, rewards when watched to the end, and closes.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;

public class RewardedAd {
    private boolean loaded;

    public RewardedAd(Context context, String adUnitId) {
    }

    public void loadAd(AdRequest request, RewardedAdLoadCallback callback) {
        if (MobileAds.fill) {
            loaded = true;
            callback.onRewardedAdLoaded();
        } else {
            callback.onRewardedAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Calls back synchronously; Google's show calls back later.
     */
    public void show(Activity activity, RewardedAdCallback callback) {
        loaded = false;
        callback.onRewardedAdOpened();
        if (MobileAds.watchToEnd) {
            callback.onUserEarnedReward(new RewardItem());
        }
        callback.onRewardedAdClosed();
    }
}

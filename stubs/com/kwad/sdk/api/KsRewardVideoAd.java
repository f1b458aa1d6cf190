// Stand-in for a Kuaishou rewarded video: shown once; it starts, rewards when watched to the end,
// and is dismissed.
package com.kwad.sdk.api;

import android.app.Activity;

public class KsRewardVideoAd {
    public interface RewardAdInteractionListener {
        void onAdClicked();

        void onPageDismiss();

        void onVideoPlayError(int code, int extra);

        void onVideoPlayEnd();

        void onVideoPlayStart();

        void onRewardVerify();
    }

    private RewardAdInteractionListener listener;
    private boolean enabled = true;

    public boolean isAdEnable() {
        return enabled;
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener value) {
        listener = value;
    }

    public void showRewardVideoAd(Activity activity, Object playConfig) {
        enabled = false;
        listener.onVideoPlayStart();
        if (KsAdSDK.watchToEnd) {
            listener.onVideoPlayEnd();
            listener.onRewardVerify();
        }
        listener.onPageDismiss();
    }
}

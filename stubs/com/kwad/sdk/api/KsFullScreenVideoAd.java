// Stand-in for a Kuaishou full-screen video (the interstitial): shown once; it starts, ends and is
// dismissed.
package com.kwad.sdk.api;

import android.app.Activity;

public class KsFullScreenVideoAd {
    public interface FullScreenVideoAdInteractionListener {
        void onAdClicked();

        void onPageDismiss();

        void onVideoPlayError(int code, int extra);

        void onVideoPlayEnd();

        void onVideoPlayStart();

        void onSkippedVideo();
    }

    private FullScreenVideoAdInteractionListener listener;
    private boolean enabled = true;

    public boolean isAdEnable() {
        return enabled;
    }

    public void setFullScreenVideoAdInteractionListener(FullScreenVideoAdInteractionListener value) {
        listener = value;
    }

    /**
     * Calls start, end and dismiss at once; the real SDK calls them as the video plays.
     */
    public void showFullScreenVideoAd(Activity activity, Object playConfig) {
        enabled = false;
        listener.onVideoPlayStart();
        listener.onVideoPlayEnd();
        listener.onPageDismiss();
    }
}

// Stand-in for Mintegral's interstitial video: a load fills unless MIntegralSDK.fill is off; a
// show plays to the end and closes.
package com.mintegral.msdk.interstitialvideo.out;

import android.content.Context;

import com.mintegral.msdk.MIntegralSDK;

public class MTGInterstitialVideoHandler {
    private final String placementId;
    private final String unitId;
    private InterstitialVideoListener listener;
    private boolean ready;

    public MTGInterstitialVideoHandler(Context context, String placementId, String unitId) {
        this.placementId = placementId;
        this.unitId = unitId;
    }

    public void setInterstitialVideoListener(InterstitialVideoListener value) {
        listener = value;
    }

    public void load() {
        if (MIntegralSDK.fill) {
            ready = true;
            listener.onLoadSuccess(placementId, unitId);
            listener.onVideoLoadSuccess(placementId, unitId);
        } else {
            listener.onVideoLoadFail("no ad");
        }
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Reports show, completion and close at once; the real handler plays the video and reports
     * them as it goes.
     */
    public void show() {
        ready = false;
        listener.onAdShow();
        listener.onVideoComplete(placementId, unitId);
        listener.onAdClose(false);
    }
}

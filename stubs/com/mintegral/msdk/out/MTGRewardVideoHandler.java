// Stand-in for Mintegral's rewarded video: a load fills unless MIntegralSDK.fill is off; a show
// starts and closes, rewarded when watched to the end.
package com.mintegral.msdk.out;

import android.content.Context;

import com.mintegral.msdk.MIntegralSDK;

public class MTGRewardVideoHandler {
    private final String placementId;
    private final String unitId;
    private RewardVideoListener listener;
    private boolean ready;

    public MTGRewardVideoHandler(Context context, String placementId, String unitId) {
        this.placementId = placementId;
        this.unitId = unitId;
    }

    public void setRewardVideoListener(RewardVideoListener value) {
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

    public void show(String rewardId) {
        ready = false;
        listener.onAdShow();
        if (MIntegralSDK.watchToEnd) {
            listener.onVideoComplete(placementId, unitId);
        }
        // The reward name and amount are fixed here; the real handler reports the ones set up for
        // the ad unit.
        listener.onAdClose(MIntegralSDK.watchToEnd, "reward", 1f);
    }
}

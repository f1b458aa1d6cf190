// Stand-in for Mintegral's interstitial video listener.
package com.mintegral.msdk.interstitialvideo.out;

public interface InterstitialVideoListener {
    void onLoadSuccess(String placementId, String unitId);

    void onVideoLoadSuccess(String placementId, String unitId);

    void onVideoLoadFail(String error);

    void onAdShow();

    void onAdClose(boolean rewarded);

    void onShowFail(String error);

    void onVideoAdClicked(String placementId, String unitId);

    void onAdCloseWithIVReward(boolean rewarded, int type);

    void onVideoComplete(String placementId, String unitId);

    void onEndcardShow(String placementId, String unitId);
}

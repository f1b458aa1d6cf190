/*
 * Wraps a TTNativeExpressAd so it can be used through the Native interface. Most text and image
 * getters return null, and the star rating, channel type and source name are fixed values. The ad
 * is shown through the wrapped express ad itself, as an interaction ad on the activity that
 * ActivityTracker reports as current, and getCardView exposes its express view.
 */
package com.galvotor.proguard;

import android.content.Context;
import android.view.View;

import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.galvotor.PkxDataCallBack;
import com.galvotor.entity.strategy.Native;
import com.galvotor.entity.video.PkxVideoController;

import java.util.List;

public class TtNativeAd implements Native {
    public TTNativeExpressAd ttAd;
    public int slotId;

    @Override
    public int getAdmobAdType() {
        return -1;
    }

    @Override
    public String getAdCoverImageUrl() {
        return null;
    }

    @Override
    public String getAdTitle() {
        return null;
    }

    @Override
    public String getAdBody() {
        return null;
    }

    @Override
    public String getAdCallToAction() {
        return null;
    }

    @Override
    public String getAdSocialContext() {
        return null;
    }

    @Override
    public String getAdIconUrl() {
        return null;
    }

    @Override
    public float getAdStarRating() {
        return 4.5f;
    }

    @Override
    public String getGifUrl() {
        return null;
    }

    @Override
    public void registerViewForInteraction(View view) {
        // The view is ignored and this delegates to the two-argument form.
        registerViewForInteraction(view, null);
    }

    @Override
    public int getSid() {
        return slotId;
    }

    @Override
    public int getAdChannelType() {
        return 39;
    }

    @Override
    public String getId() {
        return null;
    }

    @Override
    public void unregisterView() {

    }

    @Override
    public String getBrand() {
        return null;
    }

    @Override
    public void destroy() {
        if (ttAd != null) {
            ttAd.destroy();
        }
    }

    @Override
    public String getPkgName() {
        return null;
    }

    @Override
    public void registerViewForInteraction(View view, List<View> clickViews) {
        // Neither argument is used; the ad shows itself on the current activity.
        ttAd.showInteractionExpressAd(ActivityTracker.instance.getCurrentActivity());
    }

    @Override
    public void setPkxCarpListener(PkxDataCallBack biddingCallBack) {

    }

    @Override
    public PkxVideoController getVideoController() {
        return null;
    }

    @Override
    public String getSourceType() {
        return "buc";
    }

    @Override
    public String getAdSource() {
        return "buc";
    }

    @Override
    public Object getRealData() {
        return ttAd;
    }

    @Override
    public View getCardView() {
        // Returns null when no ad is wrapped.
        if (ttAd != null) {
            return ttAd.getExpressAdView();
        }
        return null;
    }

    /**
     * Only stores the ad and the slot id; no loading happens here.
     */
    public TtNativeAd(Context context, int sid, TTNativeExpressAd ad) {
        long s = System.currentTimeMillis();
        this.ttAd = ad;
        this.slotId = sid;


    }
}

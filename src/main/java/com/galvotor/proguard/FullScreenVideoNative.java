/*
 * Presents a loaded full-screen video ad object through the Native interface, with the descriptive
 * getters returning null or fixed values. The real work is registerViewForInteraction: it reports
 * a show event, attaches a listener that reports stats and forwards show, bar-click and close
 * events to the callback given to setPkxCarpListener, then shows the ad on the activity that
 * ActivityTracker reports as current. The callback may be null, because each forward checks it,
 * but it must be set before the events fire for it to receive them.
 */
package com.galvotor.proguard;

import android.content.Context;
import android.view.View;

import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.galvotor.PkxDataCallBack;
import com.galvotor.entity.strategy.Native;
import com.galvotor.entity.video.PkxVideoController;

import java.util.List;

public class FullScreenVideoNative implements Native {

    public TTFullScreenVideoAd fullScreenAd;
    public int sid;
    public Context context;
    /**
     * Set through setPkxCarpListener and read by the interaction listener when ad events arrive.
     */
    public PkxDataCallBack callback;

    public FullScreenVideoNative(Context context, int sId, TTFullScreenVideoAd ttNativeExpressAd) {
        System.currentTimeMillis();

        this.context = context;
        this.fullScreenAd = ttNativeExpressAd;
        sid = sId;
    }

    @Override
    public Object getRealData() {
        // Returns the wrapped ad object itself, so callers can reach the ad object directly.
        return fullScreenAd;
    }

    @Override
    public float getAdStarRating() {
        return 4.5F;
    }

    @Override
    public int getAdChannelType() {
        return 33;
    }

    @Override
    public String getAdSource() {
        return "";
    }

    @Override
    public String getId() {
        return null;
    }

    @Override
    public String getAdCoverImageUrl() {
        return null;
    }


    @Override
    public String getGifUrl() {
        return null;
    }

    @Override
    public String getAdIconUrl() {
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
    public String getPkgName() {
        return null;
    }

    @Override
    public String getBrand() {
        return null;
    }


    @Override
    public View getCardView() {
        return null;
    }


    @Override
    public String getSourceType() {
        return "";
    }

    @Override
    public void setPkxCarpListener(PkxDataCallBack callback) {
        this.callback = callback;
    }

    @Override
    public int getAdmobAdType() {
        return -1;
    }


    @Override
    public void registerViewForInteraction(View view) {
        // Both overloads end in the same listener setup and show.
        registerViewForInteraction(view, null);
    }


    @Override
    public void registerViewForInteraction(View view, List<View> clickViews) {
        // Reported before the ad is shown, so it is recorded even if showing fails.
        AdStatsReporter.reportShowEvent(context, "", sid);
        // The listener is attached before showFullScreenVideoAd so the show event it receives is
        // not missed.
        fullScreenAd.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
            @Override
            public void onAdShow() {
                AdStatsReporter.reportShowEnd(context, sid, "680");
                if (callback != null) {
                    callback.onDisplayed();
                }
            }

            @Override
            public void onAdVideoBarClick() {
                if (callback != null) {
                    callback.onClick();
                }
                AdStatsReporter.reportKeyEvent(context, "", sid);
            }

            @Override
            public void onAdClose() {
                AdStatsReporter.reportNoSubEvent(context, "", sid);
                if (callback != null) {
                    callback.onDismissed();
                }
            }

            @Override
            public void onVideoComplete() {

            }

            @Override
            public void onSkippedVideo() {

            }
        });

        // Each call shows the ad again on whichever activity ActivityTracker reports as current at
        // that moment.
        fullScreenAd.showFullScreenVideoAd(ActivityTracker.instance.getCurrentActivity(), TTAdConstant.RitScenes.GAME_GIFT_BONUS, null);
    }

    @Override
    public void unregisterView() {

    }

    @Override
    public void destroy() {

    }


    @Override
    public PkxVideoController getVideoController() {
        return null;
    }

    @Override
    public int getSid() {
        return sid;
    }
}

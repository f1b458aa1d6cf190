/*
 * Connects the GDT ad SDK's interstitial and rewarded-video ads to the AdapterBase mediation
 * interface, keyed by the placement id read from each JSON config under "pid". Init methods start
 * the SDK once with the "appKey" value and register, per placement, the mediation smash listener,
 * and for interstitials the SDK ad object. Load, show and readiness calls later look these up by
 * the same placement id, so a placement must be initialised first. The two listener wrappers turn
 * SDK callbacks into availability flags, stats events and smash notifications. The mRvCouldLoad
 * flag is cleared while a rewarded video shows and reset on close or error, which pauses automatic
 * rewarded loads.
 */
package com.synovan.adapters;

import android.text.TextUtils;

import com.fun.report.sdk.FunReportSdk;
import com.galvotor.CarpError;
import com.galvotor.proguard.ActivityTracker;
import com.galvotor.proguard.AdStatsReporter;
import com.galvotor.proguard.AdapterBase;
import com.galvotor.proguard.CommonUtils;
import com.galvotor.proguard.EventReporter;
import com.galvotor.proguard.InterstitialSmash;
import com.galvotor.proguard.MarkerInterface;
import com.galvotor.proguard.Reportable;
import com.galvotor.proguard.RewardedVideoSmash;
import com.galvotor.proguard.StringUtils;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.comm.managers.GDTADManager;
import com.qq.e.comm.util.AdError;
import com.unity3d.player.UnityPlayer;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * One instance serves one provider name; its maps hold state for every placement it has been
 * initialised with, and SDK work is posted to the UI thread.
 */
public class GdtAdapter extends AdapterBase {
    /**
     * Ad objects and smash listeners are stored under the same placement id, so a listener wrapper
     * built with that id reaches both.
     */
    public ConcurrentHashMap<String, UnifiedInterstitialAD> mPlacementIdToInterstitialAd = new ConcurrentHashMap<>();
    public ConcurrentHashMap<String, Reportable> mPlacementIdToInterstitialSmashListener = new ConcurrentHashMap<>();
    public ConcurrentHashMap<String, RewardVideoAD> mPlacementIdToRewardedVideoAd = new ConcurrentHashMap<>();
    public ConcurrentHashMap<String, MarkerInterface> mPlacementIdToRewardedVideoSmashListener = new ConcurrentHashMap<>();
    /**
     * Availability is true only between a successful load callback and the next show, failed load
     * or reload; a missing entry counts as not available.
     */
    public ConcurrentHashMap<String, Boolean> mInterstitialAdsAvailability = new ConcurrentHashMap<>();
    public ConcurrentHashMap<String, Boolean> mRewardedVideoAdsAvailability = new ConcurrentHashMap<>();

    public static final String APP_ID = "appKey";
    public static final String PLACEMENT_ID = "pid";

    public static final String TAG = "GdtAdapter";

    /**
     * Static, so the SDK is initialised at most once per process across all adapter instances,
     * whatever app key later calls pass.
     */
    public static AtomicBoolean mDidCallInitSDK = new AtomicBoolean(false);

    /**
     * Factory entry point that simply builds an adapter for the given provider name.
     */
    public static GdtAdapter startAdapter(String providerName) {
        return new GdtAdapter(providerName);
    }

    public GdtAdapter(String providerName) {
        super(providerName);
    }

    /**
     * Returns null when the config has no placement id or initInterstitial has not yet stored an
     * ad for it.
     */
    private UnifiedInterstitialAD getInterstitialAd(JSONObject adData) {
        String placementId = adData.optString(PLACEMENT_ID);
        if (!TextUtils.isEmpty(placementId) && mPlacementIdToInterstitialAd.containsKey(placementId)) {
            return mPlacementIdToInterstitialAd.get(placementId);
        }

        return null;
    }

    /**
     * Posted to the UI thread; compareAndSet lets only the first call initialise, so later calls
     * with a different gdtKey are ignored.
     */
    private void initSdk(final String gdtKey) {
        CommonUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mDidCallInitSDK.compareAndSet(false, true)) {
                    StringUtils.newBuilder("init sdk gdtKey : ").append(gdtKey).toString();
                    GDTADManager adManager = GDTADManager.getInstance();
                    adManager.initWith(CommonUtils.appContext, gdtKey);
                }
            }
        });

    }

    /**
     * The RewardVideoAD is created once per placement and reused for later loads, so its listener
     * wrapper and reward flag persist across showings.
     */
    private void loadRewardedVideo(final String placementId) {
        CommonUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RewardVideoAD rewardVideoAD = mPlacementIdToRewardedVideoAd.get(placementId);
                if (rewardVideoAD == null) {
                    rewardVideoAD = new RewardVideoAD(CommonUtils.appContext, placementId, new RewardVideoADListenerWrapper(placementId), true);
                    mPlacementIdToRewardedVideoAd.put(placementId, rewardVideoAD);
                }

                // Cleared before loading so isRewardedVideoAvailable reports false until onADLoad
                // sets it back to true.
                mRewardedVideoAdsAvailability.put(placementId, false);
                rewardVideoAD.loadAD();
            }
        });
    }

    /**
     * Does nothing while a rewarded video is being shown, that is, after showRewardedVideo or
     * onADShow and before onADClose or onError.
     */
    @Override
    public void fetchRewardedVideoForAutomaticLoad(final JSONObject config, MarkerInterface mrs) {
        CommonUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!mRvCouldLoad) {
                    return;
                }

                String placementId = config.optString(PLACEMENT_ID);
                loadRewardedVideo(placementId);
            }
        });
    }

    /**
     * Reports init success immediately without loading; the first fill comes from
     * loadInterstitial.
     */
    @Override
    public void initInterstitial(String advertisingId, final JSONObject cs, final Reportable smash) {
        CommonUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initSdk(cs.optString(APP_ID));
                String currentPlacement = cs.optString(PLACEMENT_ID);
                // Registered before the ad exists so that every callback from the new ad finds its
                // smash.
                mPlacementIdToInterstitialSmashListener.put(currentPlacement, smash);
                // Each call builds a new ad for the placement and replaces any earlier one in the
                // map, then marks it not ready.
                UnifiedInterstitialAD adData = new UnifiedInterstitialAD(UnityPlayer.currentActivity, currentPlacement, new InterstitialAdListenerWrapper(currentPlacement));

                mPlacementIdToInterstitialAd.put(currentPlacement, adData);
                mInterstitialAdsAvailability.put(currentPlacement, false);
                ((InterstitialSmash) smash).onInitSuccess();
            }
        });

    }

    /**
     * Runs on the caller's thread; initSdk and loadRewardedVideo each post their own work to the
     * UI thread. The listener is stored before the load so that onADLoad can find it.
     */
    @Override
    public void initRewardedVideo(String advertisingId, JSONObject cs, MarkerInterface mrs) {
        initSdk(cs.optString(APP_ID));

        String placementId = cs.optString(PLACEMENT_ID);
        mPlacementIdToRewardedVideoSmashListener.put(placementId, mrs);
        loadRewardedVideo(placementId);
    }

    /**
     * Unknown placements, or a config without "pid", give false rather than throwing.
     */
    @Override
    public boolean isInterstitialReady(JSONObject config) {
        String placementId = config.optString(PLACEMENT_ID);
        if (mInterstitialAdsAvailability.get(placementId) != null) {
            return mInterstitialAdsAvailability.get(placementId).booleanValue();
        }

        return false;
    }

    /**
     * Same rule as interstitials: true only after onADLoad and before the next show, reload or
     * error.
     */
    @Override
    public boolean isRewardedVideoAvailable(JSONObject config) {
        String placementId = config.optString(PLACEMENT_ID);
        return mRewardedVideoAdsAvailability.containsKey(placementId) &&mRewardedVideoAdsAvailability.get(placementId).booleanValue();
    }

    /**
     * There are three outcomes: an immediate failure when the placement was never initialised, an
     * immediate success when an ad is already loaded, or a new SDK load whose result arrives via
     * onADReceive or onNoAD.
     */
    @Override
    public void loadInterstitial(final JSONObject cs, final Reportable smash) {
        CommonUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UnifiedInterstitialAD adData = getInterstitialAd(cs);
                if (adData == null) {
                    if (smash != null) {
                        ((InterstitialSmash) smash).notifyLoadFailed(CarpError.UNKNOW_ZC_ERROR);
                    }
                } else {
                    // A ready ad is reported as loaded again without fetching a new one, so
                    // repeated load calls don't discard a filled ad.
                    if (isInterstitialReady(cs)) {
                        ((InterstitialSmash) smash).notifyLoadSucceeded();
                    } else {
                        adData.loadFullScreenAD();
                    }
                }
            }
        });

    }

    /**
     * Availability is cleared before showing so readiness checks made during the show return false
     * until a new load succeeds.
     */
    @Override
    public void showInterstitial(final JSONObject cs, Reportable smash) {
        CommonUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String placementId = cs.optString(PLACEMENT_ID);
                mInterstitialAdsAvailability.put(placementId, false);
                UnifiedInterstitialAD adData = getInterstitialAd(cs);
                AdStatsReporter.reportShowSub(CommonUtils.appContext, "gdtis", mSubKey, getInterstitialSid());
                // The ad is shown on the activity reported by ActivityTracker, while it was
                // created with UnityPlayer.currentActivity.
                adData.showFullScreenAD(ActivityTracker.instance.getCurrentActivity());
            }
        });
    }

    /**
     * The load gate is closed synchronously before posting, so an automatic fetch that runs before
     * the show's callbacks returns early.
     */
    @Override
    public void showRewardedVideo(final JSONObject cs, final MarkerInterface mrs) {
        mRvCouldLoad = false;
        CommonUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String placementId = cs.optString(PLACEMENT_ID);

                RewardVideoAD adData = mPlacementIdToRewardedVideoAd.get(placementId);
                // With no ad for the placement, the gate is reopened and the smash is told of the
                // error and of lost availability, since no close callback will follow.
                if (adData == null) {
                    mRvCouldLoad = true;
                    ((RewardedVideoSmash) mrs).onVideoError(CarpError.UNKNOW_ZC_ERROR);
                    ((RewardedVideoSmash) mrs).onAvailabilityChanged(false);
                    return;
                }

                // An ad can be shown once per load, so availability stays false until
                // loadRewardedVideo and onADLoad run again.
                mRewardedVideoAdsAvailability.put(placementId, false);
                AdStatsReporter.reportIndexedEvent(CommonUtils.appContext, mSubKey, getRewardVideoSid(), 0);
                adData.showAD(UnityPlayer.currentActivity);

            }
        });
    }

    /**
     * One wrapper exists per interstitial ad object and forwards its callbacks to the smash stored
     * under the same placement id, besides recording stats.
     */
    public class InterstitialAdListenerWrapper implements UnifiedInterstitialADListener {
        public String mPlacementId;

        public InterstitialAdListenerWrapper(String placementId) {
            mPlacementId = placementId;
        }

        @Override
        public void onADReceive() {
            // Set before notifying the smash so a readiness check made from inside the success
            // callback already sees true.
            mInterstitialAdsAvailability.put(mPlacementId, true);
            EventReporter.reportWithSub(CommonUtils.appContext, getInterstitialSid(), 200, 0L, "gdtise", mSubKey);
            ((InterstitialSmash) mPlacementIdToInterstitialSmashListener.get(mPlacementId)).notifyLoadSucceeded();
        }

        @Override
        public void onVideoCached() {
            // not use
        }

        @Override
        public void onNoAD(AdError adError) {
            StringUtils.newBuilder("onNoAD : ").append(adError.getErrorMsg()).toString();
            // A failed load leaves the placement not ready; the SDK error code goes to the event
            // report, while the smash always receives NO_FILL.
            mInterstitialAdsAvailability.put(mPlacementId, false);
            EventReporter.reportWithSub(CommonUtils.appContext, getInterstitialSid(), adError.getErrorCode(), 0L, "gdtise", mSubKey);
            ((InterstitialSmash) mPlacementIdToInterstitialSmashListener.get(mPlacementId)).notifyLoadFailed(CarpError.NO_FILL);
        }

        /**
         * Opening reports a show to FunReportSdk and the show-end stats event before notifying the
         * smash.
         */
        @Override
        public void onADOpened() {
            FunReportSdk.getInstance().onAdShow("gdt", "is");
            AdStatsReporter.reportShowEndSub(CommonUtils.appContext, mSubKey, getInterstitialSid(), "682");
            ((InterstitialSmash) mPlacementIdToInterstitialSmashListener.get(mPlacementId)).notifyOpened();
        }

        @Override
        public void onADExposure() {
            // not use
        }

        /**
         * Clicks are reported to both stats channels and then to the smash.
         */
        @Override
        public void onADClicked() {
            FunReportSdk.getInstance().onAdClick("gdt", "is");
            AdStatsReporter.reportSubKeyIndexed(CommonUtils.appContext, "gdtis", mSubKey, getInterstitialSid());
            ((InterstitialSmash) mPlacementIdToInterstitialSmashListener.get(mPlacementId)).notifyClicked();
        }

        @Override
        public void onADLeftApplication() {
            // not use
        }

        /**
         * Closing does not reload; the next load must come from the mediation layer calling
         * loadInterstitial.
         */
        @Override
        public void onADClosed() {
            AdStatsReporter.reportSubKeyEvent(CommonUtils.appContext, "gdtis", mSubKey, getInterstitialSid());
            ((InterstitialSmash) mPlacementIdToInterstitialSmashListener.get(mPlacementId)).notifyClosed();
        }
    }

    /**
     * One wrapper is made per RewardVideoAD, and the ad is reused, so isRewarded carries the
     * reward state of the current showing from onReward to onADClose.
     */
    public class RewardVideoADListenerWrapper implements RewardVideoADListener {
        public String mPlacementId;
        public boolean isRewarded;

        public RewardVideoADListenerWrapper(String placementId) {
            mPlacementId = placementId;
        }

        @Override
        public void onADLoad() {
            // The smash learns of availability through onAvailabilityChanged(true) rather than a
            // load-success call.
            mRewardedVideoAdsAvailability.put(mPlacementId, true);
            EventReporter.reportWithSub(CommonUtils.appContext, getRewardVideoSid(), 200, 0L, "gdtve", mSubKey);
            ((RewardedVideoSmash) mPlacementIdToRewardedVideoSmashListener.get(mPlacementId)).onAvailabilityChanged(true);
        }

        @Override
        public void onVideoCached() {
            // not use
        }

        @Override
        public void onADShow() {
            // The load gate is closed again here in case the show started without going through
            // showRewardedVideo. The reward is counted afresh for each showing.
            mRvCouldLoad = false;
            // Reset here, so a reward from an earlier showing can't mark this one as rewarded.
            isRewarded = false;
            FunReportSdk.getInstance().onAdShow("gdt", "rv");
            AdStatsReporter.reportIndexedEvent(CommonUtils.appContext, mSubKey, getRewardVideoSid(), 1);
            MarkerInterface rewardedVideoSmash = mPlacementIdToRewardedVideoSmashListener.get(mPlacementId);
            if (rewardedVideoSmash == null) {
                return;
            }

            ((RewardedVideoSmash) rewardedVideoSmash).onVideoStarted();
        }

        @Override
        public void onADExpose() {
            // not use
        }

        @Override
        public void onReward() {
            // Recorded even when no smash is registered, because onADClose reads it to pick the
            // close reason.
            isRewarded = true;
            MarkerInterface rewardedVideoSmash = mPlacementIdToRewardedVideoSmashListener.get(mPlacementId);
            if (rewardedVideoSmash == null) {
                return;
            }

            ((RewardedVideoSmash) rewardedVideoSmash).onVideoCompleted();
        }

        @Override
        public void onADClick() {
            // The click is reported under the "gdtv" key, unlike the "gdtve" key used for load
            // events.
            FunReportSdk.getInstance().onAdClick("gdt", "rv");
            AdStatsReporter.reportSubKeyIndexed(CommonUtils.appContext, "gdtv", mSubKey, getRewardVideoSid());
            ((RewardedVideoSmash) mPlacementIdToRewardedVideoSmashListener.get(mPlacementId)).onVideoClicked();
        }

        @Override
        public void onVideoComplete() {
            // not use
        }

        @Override
        public void onADClose() {
            // Reopening the gate lets fetchRewardedVideoForAutomaticLoad load again. For example,
            // onReward then onADClose sends reason 2, while closing without onReward sends 3. The
            // smash is then asked to start a new load.
            mRvCouldLoad = true;
            // 2 when the reward was granted before closing, 3 otherwise
            int reason = 3;
            if (isRewarded) {
                reason = 2;
            }
            AdStatsReporter.reportIndexedEvent(CommonUtils.appContext, mSubKey, getRewardVideoSid(), reason);
            MarkerInterface rewardedVideoSmash = mPlacementIdToRewardedVideoSmashListener.get(mPlacementId);
            if (rewardedVideoSmash == null) {
                return;
            }

            ((RewardedVideoSmash) rewardedVideoSmash).startLoad();
        }

        @Override
        public void onError(AdError adError) {
            // Any error reopens the gate and marks the placement unavailable, whether it happened
            // while loading or while showing.
            mRvCouldLoad = true;
            mRewardedVideoAdsAvailability.put(mPlacementId, false);
            MarkerInterface rewardedVideoSmash = mPlacementIdToRewardedVideoSmashListener.get(mPlacementId);
            // Error codes 5003 and 5012 go to onVideoError without an event report; every other
            // code is reported with its number and passed to onShowFailed. Both paths send NO_FILL
            // and then signal lost availability.
            if (adError.getErrorCode() == 5003 || adError.getErrorCode() == 5012) {
                ((RewardedVideoSmash) rewardedVideoSmash).onVideoError(CarpError.NO_FILL);
            } else {
                EventReporter.reportWithSub(CommonUtils.appContext, getRewardVideoSid(), adError.getErrorCode(), 0L, "gdtve", mSubKey);
                ((RewardedVideoSmash) rewardedVideoSmash).onShowFailed(CarpError.NO_FILL);
            }
            ((RewardedVideoSmash) rewardedVideoSmash).onAvailabilityChanged(false);
        }
    }
}

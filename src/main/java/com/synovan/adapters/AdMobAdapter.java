/*
 * Connects the mediation layer to Google Mobile Ads for interstitial and rewarded ads. Each format
 * has three maps, all keyed by the ad unit id from the config's "pid" value: one for the SDK ad
 * objects, one for the smash listener and one for an availability flag. The init, fetch, load and
 * show methods post their work through CommonUtils.runOnUiThread; the two availability checks read
 * the flags directly. SDK callbacks then update the flags, report stats through EventReporter and
 * AdStatsReporter, and forward results to the registered InterstitialSmash or RewardedVideoSmash.
 */
package com.synovan.adapters;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.galvotor.CarpError;
import com.galvotor.proguard.InterstitialSmash;
import com.galvotor.proguard.EventReporter;
import com.galvotor.proguard.RewardedVideoSmash;
import com.galvotor.proguard.CommonUtils;
import com.galvotor.proguard.Reportable;
import com.galvotor.proguard.AdStatsReporter;
import com.galvotor.proguard.MarkerInterface;
import com.galvotor.proguard.ActivityTracker;
import com.galvotor.proguard.AdapterBase;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * AdMob 广告网络适配器，负责加载和展示插页式广告与激励视频
 */
public class AdMobAdapter extends AdapterBase {

    public final static String TAG = "AdMobAdapter";

    // 占位符ID
    public final static String PLACEMENT_ID = "pid";

    // 管理初始化状态
    public static AtomicBoolean mDidInitSdk = new AtomicBoolean(false);

    // 存储AdMob插页式广告实例的哈希图
    public ConcurrentHashMap<String, InterstitialAd> mAdIdToInterstitialAd = new ConcurrentHashMap<>();

    // 插页式广告可用性
    public ConcurrentHashMap<String, Boolean> mInterstitialAdsAvailability = new ConcurrentHashMap<>();

    // 用于保存激励视频监听器的地图
    public ConcurrentHashMap<String, MarkerInterface> mAdUnitIdToRewardedVideoListener = new ConcurrentHashMap<>();

    // 用于存储AdMob激励广告实例的哈希映射
    public ConcurrentHashMap<String, RewardedAd> mAdIdToRewardedVideoAd = new ConcurrentHashMap<>();

    // 激励视频可用性
    public ConcurrentHashMap<String, Boolean> mRewardedVideoAdsAvailability = new ConcurrentHashMap<>();

    // 用于保存插页式监听器的映射
    public ConcurrentHashMap<String, Reportable> mAdUnitIdToInterstitialListener = new ConcurrentHashMap<>();

    /**
     * Each call returns a new adapter with its own maps, but all adapters share the static init
     * flag.
     */
    public static AdMobAdapter startAdapter(String providerName) {
        return new AdMobAdapter(providerName);
    }

    public AdMobAdapter(String providerName) {
        super(providerName);
    }

    @Override
    public void initInterstitial(final String appKey, final JSONObject config, final Reportable listener) {
        CommonUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final String adUnitId = config.optString(PLACEMENT_ID);
                if (TextUtils.isEmpty(adUnitId)) {
                    return;
                }

                // Requests SDK initialization before the first ad object is built; after the first
                // call initSDK returns without doing anything.
                initSDK();

                Context context = CommonUtils.appContext;
                InterstitialAd interstitialAd = new InterstitialAd(CommonUtils.appContext);
                interstitialAd.setAdUnitId(adUnitId);

                mAdIdToInterstitialAd.put(adUnitId, interstitialAd);
                // The AdListener captures this ad unit id, so its callbacks look up whichever
                // listener is registered for it when they fire.
                interstitialAd.setAdListener(createInterstitialAdListener(config, adUnitId));

                mAdUnitIdToInterstitialListener.put(adUnitId, listener);
                ((InterstitialSmash) listener).onInitSuccess();
            }
        });
    }

    @Override
    public void initRewardedVideo(String appKey, final JSONObject config, final MarkerInterface listener) {
        CommonUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String adUnitId = config.optString(PLACEMENT_ID);
                if (TextUtils.isEmpty(adUnitId)) {
                    ((RewardedVideoSmash) listener).onInitFailed(CarpError.PARAMS_ERROR);
                    return;
                }
                initSDK();
                // The listener is registered before the load starts so the load callbacks can find
                // it.
                mAdUnitIdToRewardedVideoListener.put(adUnitId, listener);
                loadRewardedVideoAdFromAdmob(adUnitId);
            }
        });
    }

    @Override
    public final boolean isInterstitialReady(JSONObject config) {
        String adUnitId = config.optString(PLACEMENT_ID);
        // Unknown ids return false; the null check comes first so a missing Boolean is never
        // unboxed.
        if (mInterstitialAdsAvailability.get(adUnitId) != null) {
            return mInterstitialAdsAvailability.get(adUnitId);
        }
        return false;
    }

    @Override
    public boolean isRewardedVideoAvailable(JSONObject config) {
        String adUnitId = config.optString(PLACEMENT_ID);
        // Same rule as for interstitials: an id that was never loaded reads as false.
        return mRewardedVideoAdsAvailability.containsKey(adUnitId) ? mRewardedVideoAdsAvailability.get(adUnitId) : false;
    }

    @Override
    public void fetchRewardedVideoForAutomaticLoad(final JSONObject config, final MarkerInterface listener) {
        CommonUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String adUnitId = config.optString(PLACEMENT_ID);
                // Reuses the cached RewardedAd for this unit, or builds a new one if the last show
                // or failed load removed it.
                loadRewardedVideoAdFromAdmob(adUnitId);
            }
        });
    }

    @Override
    public void loadInterstitial(final JSONObject config, final Reportable listener) {
        CommonUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String adUnitId = config.optString(PLACEMENT_ID);
                // Cleared first, so the unit reads as unavailable until a branch below or
                // onAdLoaded sets it back to true.
                mInterstitialAdsAvailability.put(adUnitId, false);
                InterstitialAd interstitialAd = getInterstitialAd(config);
                // Null means initInterstitial never registered this id or the id is empty; the
                // caller's listener, if any, gets UNKNOW_ZC_ERROR.
                if (interstitialAd == null) {
                    if (listener != null)
                        ((InterstitialSmash) listener).notifyLoadFailed(CarpError.UNKNOW_ZC_ERROR);
                } else if (interstitialAd.isLoaded()) {
                    // An ad that is already loaded is reported at once without a new request, but
                    // only to a registered listener.
                    if (mAdUnitIdToInterstitialListener.containsKey(adUnitId)) {
                        mInterstitialAdsAvailability.put(adUnitId, true);
                        ((InterstitialSmash) mAdUnitIdToInterstitialListener.get(adUnitId)).notifyLoadSucceeded();
                    }
                } else if (!interstitialAd.isLoading()) {
                    // A request starts only when none is in progress; if one is running, nothing
                    // happens here and the AdListener later reports its outcome.
                    interstitialAd.loadAd(createAdRequest());
                }
            }
        });
    }

    @Override
    public void showInterstitial(final JSONObject config, final Reportable listener) {
        CommonUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                InterstitialAd interstitialAd = getInterstitialAd(config);
                String adUnitId = config.optString(PLACEMENT_ID);
                // Only a loaded ad is shown, and the show is reported to AdStatsReporter before it
                // starts.
                if (interstitialAd != null && interstitialAd.isLoaded()) {
                    AdStatsReporter.reportShowSub(CommonUtils.appContext, "admobis", mSubKey, getInterstitialSid());
                    interstitialAd.show();
                    // Availability drops to false after the show, so isInterstitialReady stays
                    // false until a later load ends in onAdLoaded.
                    mInterstitialAdsAvailability.put(adUnitId, false);
                } else {
                    if (listener != null) {
                        ((InterstitialSmash) listener).notifyError(CarpError.UNKNOW_ZC_ERROR);
                    }
                }
            }
        });
    }

    @Override
    public void showRewardedVideo(final JSONObject config, final MarkerInterface listener) {
        CommonUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String adUnitId = config.optString(PLACEMENT_ID);
                RewardedAd rewardedAd = mAdIdToRewardedVideoAd.get(adUnitId);
                // Shows only a cached ad that has finished loading; otherwise the smash gets an
                // error and is told the unit is unavailable.
                if (rewardedAd != null && rewardedAd.isLoaded()) {
                    mRewardedVideoAdsAvailability.put(adUnitId, false);
                    // Drops this unit's shown ad, so its next load creates a new RewardedAd.
                    mAdIdToRewardedVideoAd.remove(adUnitId);

                    // Reports the value 0 here; the show callback later reports 1 on open and 2 or
                    // 3 on close.
                    AdStatsReporter.reportAltEvent(CommonUtils.appContext, mSubKey, getRewardVideoSid(), 0);
                    rewardedAd.show(ActivityTracker.instance.getCurrentActivity(), createRewardedAdCallback(config
                            .optString(PLACEMENT_ID)));
                } else {
                    ((RewardedVideoSmash) listener).onVideoError(CarpError.UNKNOW_ZC_ERROR);
                    ((RewardedVideoSmash) listener).onAvailabilityChanged(false);
                }
            }
        });
    }

    private AdRequest createAdRequest() {
        // A default request with no extras; every load in this adapter uses it.
        AdRequest adRequest = new AdRequest
                .Builder()
                .build();
        return adRequest;
    }

    private void initSDK() {
        // compareAndSet lets exactly one caller flip the flag and post MobileAds.initialize; the
        // flag is set before initialization completes, so later callers never wait for it.
        if (mDidInitSdk.compareAndSet(false, true)) {
            CommonUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MobileAds.initialize(CommonUtils.appContext,
                            new OnInitializationCompleteListener() {
                                @Override
                                public void onInitializationComplete(InitializationStatus initializationStatus) {
                                    String msg = "onInitializationComplete : " + initializationStatus.toString();
                                }
                            });
                }
            });

        }
    }

    private void loadRewardedVideoAdFromAdmob(final String adUnitId) {
        // Reuses the unit's cached RewardedAd if there is one, otherwise creates and caches a new
        // one.
        RewardedAd rewardedAd = mAdIdToRewardedVideoAd.get(adUnitId);
        if (rewardedAd == null) {
            rewardedAd = new RewardedAd(CommonUtils.appContext, adUnitId);
            mAdIdToRewardedVideoAd.put(adUnitId, rewardedAd);
        }
        // Marked unavailable while the request is in flight; onRewardedAdLoaded sets it back to
        // true.
        mRewardedVideoAdsAvailability.put(adUnitId, false);
        rewardedAd.loadAd(createAdRequest(), createRewardedAdLoadCallback(adUnitId));
    }

    private InterstitialAd getInterstitialAd(JSONObject config) {
        // Returns null for an empty id or for an id that initInterstitial never registered.
        InterstitialAd interstitialAd = null;
        String unitId = config.optString(PLACEMENT_ID);
        if (!TextUtils.isEmpty(unitId)) {
            if (mAdIdToInterstitialAd.containsKey(unitId)) {
                interstitialAd = mAdIdToInterstitialAd.get(unitId);
            }
        }
        return interstitialAd;
    }

    private AdListener createInterstitialAdListener(final JSONObject config, final String adUnitId) {
        // Each callback reports to the stats reporters, then forwards to the smash only if one is
        // registered for this unit.
        return new AdListener() {
            @Override
            public void onAdClosed() {
                AdStatsReporter.reportSubKeyEvent(CommonUtils.appContext, "admobis", mSubKey, getInterstitialSid());
                if (mAdUnitIdToInterstitialListener.containsKey(adUnitId)) {
                    ((InterstitialSmash) mAdUnitIdToInterstitialListener.get(adUnitId)).notifyClosed();
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Reports the SDK error code with the "amise" tag, then clears availability and
                // gives the smash a CarpError whose text comes from getErrorString.
                EventReporter.reportWithSub(CommonUtils.appContext, getInterstitialSid(), errorCode, 0L,
                        "amise", mSubKey);

                mInterstitialAdsAvailability.put(adUnitId, false);
                if (mAdUnitIdToInterstitialListener.containsKey(adUnitId)) {
                    ((InterstitialSmash) mAdUnitIdToInterstitialListener.get(adUnitId)).notifyLoadFailed(new CarpError(errorCode, getErrorString(errorCode)));
                }
            }

            public void onAdLoaded() {
                // Success is reported through the same call, with 200 in the error-code argument.
                EventReporter.reportWithSub(CommonUtils.appContext, getInterstitialSid(), 200, 0L,
                        "amise", mSubKey);

                mInterstitialAdsAvailability.put(adUnitId, true);
                if (mAdUnitIdToInterstitialListener.containsKey(adUnitId)) {
                    ((InterstitialSmash) mAdUnitIdToInterstitialListener.get(adUnitId)).notifyLoadSucceeded();
                }
            }

            @Override
            public void onAdOpened() {
                AdStatsReporter.reportShowEndSub(CommonUtils.appContext, mSubKey, getInterstitialSid(), "664");
                // The smash is notified with notifyShowSucceeded first, then notifyOpened.
                if (mAdUnitIdToInterstitialListener.containsKey(adUnitId)) {
                    ((InterstitialSmash) mAdUnitIdToInterstitialListener.get(adUnitId)).notifyShowSucceeded();
                    ((InterstitialSmash) mAdUnitIdToInterstitialListener.get(adUnitId)).notifyOpened();
                }
            }

            @Override
            public void onAdLeftApplication() {
                // Leaving the application is forwarded to the smash as a click.
                AdStatsReporter.reportSubKeyIndexed(CommonUtils.appContext, "admobis", mSubKey, getInterstitialSid());
                if (mAdUnitIdToInterstitialListener.containsKey(adUnitId)) {
                    ((InterstitialSmash) mAdUnitIdToInterstitialListener.get(adUnitId)).notifyClicked();
                }
            }
        };
    }

    private RewardedAdLoadCallback createRewardedAdLoadCallback(final String adUnitId) {
        return new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdFailedToLoad(int errorCode) {
                String logMessage = "onRewardedAdFailedToLoad : " + errorCode;

                EventReporter.reportWithSub(CommonUtils.appContext, getRewardVideoSid(), errorCode, 0L,
                        "amve", mSubKey);

                // Drops this unit's ad so a retry builds a fresh one.
                mAdIdToRewardedVideoAd.remove(adUnitId);
                mRewardedVideoAdsAvailability.put(adUnitId, false);
                ((RewardedVideoSmash) mAdUnitIdToRewardedVideoListener.get(adUnitId)).onAvailabilityChanged(false);
                ((RewardedVideoSmash) mAdUnitIdToRewardedVideoListener.get(adUnitId)).onShowFailed(new CarpError(errorCode,
                        getErrorString(errorCode)));
            }

            @Override
            public void onRewardedAdLoaded() {
                // Reports 200 with the "amve" tag, then marks the unit available and notifies a
                // registered smash.
                EventReporter.reportWithSub(CommonUtils.appContext, getRewardVideoSid(), 200, 0L,
                        "amve", mSubKey);

                mRewardedVideoAdsAvailability.put(adUnitId, true);
                if (mAdUnitIdToRewardedVideoListener.containsKey(adUnitId)) {
                    ((RewardedVideoSmash) mAdUnitIdToRewardedVideoListener.get(adUnitId)).onAvailabilityChanged(true);
                }
            }
        };
    }

    private RewardedAdCallback createRewardedAdCallback(final String adUnitId) {
        return new RewardedAdCallback() {
            // A new callback is built for each show, so this flag covers one show only; it is
            // reset on open and set when the user earns the reward.
            public boolean mIsRewarded = false;

            @Override
            public void onRewardedAdOpened() {
                mIsRewarded = false;
                AdStatsReporter.reportAltEvent(CommonUtils.appContext, mSubKey, getRewardVideoSid(), 1);

                if (mAdUnitIdToRewardedVideoListener.containsKey(adUnitId)) {
                    ((RewardedVideoSmash) mAdUnitIdToRewardedVideoListener.get(adUnitId)).onVideoStarted();
                }
            }

            @Override
            public void onRewardedAdClosed() {
                // Reports 2 when a reward was earned during this show and 3 otherwise.
                AdStatsReporter.reportAltEvent(CommonUtils.appContext, mSubKey, getRewardVideoSid(),
                        (mIsRewarded ? 2 : 3));

                // Closing the ad asks the registered smash to startLoad again.
                if (mAdUnitIdToRewardedVideoListener.containsKey(adUnitId)) {
                    ((RewardedVideoSmash) mAdUnitIdToRewardedVideoListener.get(adUnitId)).startLoad();
                }
            }

            @Override
            public void onUserEarnedReward(@NonNull RewardItem reward) {
                // The earned reward is forwarded to the smash as onVideoCompleted.
                mIsRewarded = true;

                if (mAdUnitIdToRewardedVideoListener.containsKey(adUnitId)) {
                    ((RewardedVideoSmash) mAdUnitIdToRewardedVideoListener.get(adUnitId)).onVideoCompleted();
                }
            }

            @Override
            public void onRewardedAdFailedToShow(int errorCode) {
                // A failed show reports the mapped error and marks the unit unavailable.
                if (mAdUnitIdToRewardedVideoListener.containsKey(adUnitId)) {
                    ((RewardedVideoSmash) mAdUnitIdToRewardedVideoListener.get(adUnitId)).onVideoError(new CarpError(errorCode, getErrorString(errorCode)));
                    ((RewardedVideoSmash) mAdUnitIdToRewardedVideoListener.get(adUnitId)).onAvailabilityChanged(false);
                }
            }
        };
    }

    private String getErrorString(int errorCode) {
        // Maps four AdRequest error codes to text and returns "Unknown error" for any other code;
        // for example, ERROR_CODE_NO_FILL gives the lack-of-inventory message.
        switch (errorCode) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                return "Internal error";
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                return "The ad request was invalid";
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                return "The ad request was unsuccessful due to network connectivity";
            case AdRequest.ERROR_CODE_NO_FILL:
                return "The ad request was successful, but no ad was returned due to lack of ad inventory";
            default:
                return "Unknown error";
        }
    }
}

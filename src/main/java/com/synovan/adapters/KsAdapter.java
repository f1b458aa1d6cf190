/*
 * Adapts the Ks ad SDK's rewarded video and full-screen video ads to the AdapterBase mediation
 * interface, with full-screen video ads served as interstitials. Each init method reads the
 * "appKey" and "pid" values from its JSON config, registers the caller's listener under the pid,
 * and starts the SDK once per process. Load requests go to the SDK's load manager, whose callbacks
 * store the first returned ad in a map keyed by pid and notify the registered listener. A show
 * takes the stored ad, attaches an interaction listener and removes the ad, so each loaded ad is
 * shown at most once. Work that touches the SDK is posted through CommonUtils.runOnUiThread, while
 * the maps are concurrent because availability checks and SDK callbacks may read them from other
 * threads.
 */
package com.synovan.adapters;

import android.text.TextUtils;

import com.fun.report.sdk.FunReportSdk;
import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.KsFullScreenVideoAd;
import com.kwad.sdk.api.KsLoadManager;
import com.kwad.sdk.api.KsRewardVideoAd;
import com.kwad.sdk.api.KsScene;
import com.kwad.sdk.api.SdkConfig;
import com.galvotor.CarpError;
import com.galvotor.proguard.AdapterBase;
import com.galvotor.proguard.AdStatsReporter;
import com.galvotor.proguard.CommonUtils;
import com.galvotor.proguard.EventReporter;
import com.galvotor.proguard.InterstitialSmash;
import com.galvotor.proguard.MarkerInterface;
import com.galvotor.proguard.Reportable;
import com.galvotor.proguard.RewardedVideoSmash;
import com.galvotor.proguard.StringUtils;
import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * One instance serves every placement passed to it; per-placement state lives in the four maps
 * keyed by the config's "pid" string.
 */
public class KsAdapter extends AdapterBase {

    public static final String TAG = "KsAdapter";

    //static members
    public static final String APP_ID = "appKey";
    public static final String PLACEMENT_ID = "pid";
    /**
     * Static, so the SDK init guard is shared by every adapter instance in the process; it is
     * created lazily by the first constructor.
     */
    public static AtomicBoolean mDidCallInitSDK;
    //Variables
    public ConcurrentHashMap<String, MarkerInterface> mPlacementIdToRewardedVideoSmashListener;
    /**
     * Holds at most one loaded rewarded ad per pid: a load callback stores it and a show removes
     * it.
     */
    public ConcurrentHashMap<String, KsRewardVideoAd> mPlacementIdToRewardedVideoAd;
    /**
     * Filled by initInterstitial; the interstitial callbacks look the listener up here by pid
     * rather than holding it, so a later init for the same pid replaces whom they notify.
     */
    public ConcurrentHashMap<String, Reportable> mPlacementIdToInterstitialSmashListener;
    /**
     * Holds at most one loaded full-screen ad per pid: onFullScreenVideoAdLoad stores it and
     * showInterstitial removes it.
     */
    public ConcurrentHashMap<String, KsFullScreenVideoAd> mPlacementIdToInterstitialAd;

    /**
     * Passes the key to AdapterBase and creates the shared init flag if no earlier instance has,
     * so a second adapter does not reset it to false.
     */
    public KsAdapter(String key) {
        super(key);
        if (mDidCallInitSDK == null) {
            mDidCallInitSDK = new AtomicBoolean(false);
        }

        mPlacementIdToRewardedVideoSmashListener = new ConcurrentHashMap<>();
        mPlacementIdToRewardedVideoAd = new ConcurrentHashMap<>();
        mPlacementIdToInterstitialSmashListener = new ConcurrentHashMap<>();
        mPlacementIdToInterstitialAd = new ConcurrentHashMap<>();
    }

    /**
     * Factory used in place of the constructor; it creates a new adapter on each call.
     */
    public static KsAdapter startAdapter(String key) {
        return new KsAdapter(key);
    }


    //region rewarded video methods
    @Override
    public void initRewardedVideo(final String activity, final JSONObject config, final MarkerInterface listener) {
        CommonUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // optString yields an empty string when the key is missing, which the isEmpty
                // check below turns into an init failure.
                final String appId = config.optString(APP_ID);

                //check if appId is valid string
                if (TextUtils.isEmpty(appId)) {
                    ((RewardedVideoSmash) listener).onInitFailed(CarpError.NO_FILL);
                    return;
                }

                StringUtils.concatDiscard("appId = ", appId);

                final String placementId = config.optString(PLACEMENT_ID);
                //check if placementId is valid string
                if (TextUtils.isEmpty(placementId)) {
                    ((RewardedVideoSmash) listener).onInitFailed(CarpError.NO_FILL);
                    return;
                }

                // Registered before loading so that the load callbacks, which look the listener up
                // by pid, can find it.
                mPlacementIdToRewardedVideoSmashListener.put(placementId, listener);

                // Later calls are ignored by initSDK once the static flag is set, so the first
                // appId seen wins for every placement.
                initSDK(appId);

                // Rewarded init starts a load straight away, unlike interstitial init, which waits
                // for loadInterstitial.
                loadRewardedVideo(placementId, listener);
            }
        });
    }

    /**
     * Ready only when an ad is stored for the pid and the SDK still reports it enabled; a stored
     * ad that is no longer enabled is treated as unavailable but stays in the map.
     */
    @Override
    public boolean isRewardedVideoAvailable(JSONObject config) {
        String placementId = config.optString(PLACEMENT_ID);
        boolean isReady = false;
        if (placementId != null) {
            KsRewardVideoAd ad = mPlacementIdToRewardedVideoAd.get(placementId);
            isReady = ad != null && ad.isAdEnable();
        }

        return isReady;
    }

    /**
     * The listener argument is not used; the load reports to the listener registered for the pid
     * at init.
     */
    @Override
    public void fetchRewardedVideoForAutomaticLoad(final JSONObject config, final MarkerInterface listener) {
        CommonUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                StringUtils.newBuilder("fetchRewardedVideoForAutomaticLoad  mRvCouldLoad : ").append(mRvCouldLoad).toString();
                // mRvCouldLoad is cleared while a rewarded ad is being shown and set again on
                // dismiss, play error or a failed show, so automatic loads wait until the current
                // show ends.
                if (!mRvCouldLoad) {
                    return;
                }

                String placementId = config.optString(PLACEMENT_ID);
                MarkerInterface rvSmashListener = mPlacementIdToRewardedVideoSmashListener.get(placementId);

                loadRewardedVideo(placementId, rvSmashListener);
            }
        });
    }

    /**
     * Clears mRvCouldLoad on the calling thread before posting, so a fetch that runs before the
     * posted show is skipped.
     */
    @Override
    public void showRewardedVideo(final JSONObject config, final MarkerInterface listener) {
        mRvCouldLoad = false;
        CommonUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String placementId = config.optString(PLACEMENT_ID);
                if (isRewardedVideoAvailable(config)) {
                    AdStatsReporter.reportSubEvent(CommonUtils.appContext, mSubKey, getRewardVideoSid(), 0);
                    KsRewardVideoAd ad = mPlacementIdToRewardedVideoAd.get(placementId);
                    ad.setRewardAdInteractionListener(new RewardedVideoAdInteractionListener(placementId));
                    ad.showRewardVideoAd(UnityPlayer.currentActivity, null);
                    // Removing the ad makes isRewardedVideoAvailable false for this pid until a
                    // new load stores another one.
                    mPlacementIdToRewardedVideoAd.remove(placementId);
                } else {
                    // With no ad to show, loading is allowed again and the listener is told the
                    // placement is unavailable.
                    mRvCouldLoad = true;
                    ((RewardedVideoSmash) listener).onAvailabilityChanged(false);
                }
            }
        });
    }

    /**
     * Receives the result of one rewarded load for the pid it was created with and forwards it to
     * the listener currently registered for that pid.
     */
    public class RewardedVideoAdLoadListener implements KsLoadManager.RewardVideoAdListener {
        public String mPlacementId;

        public RewardedVideoAdLoadListener(String placementId) {
            mPlacementId = placementId;
        }

        /**
         * Reports the SDK's error code as the event result, then marks the placement unavailable.
         */
        @Override
        public void onError(int code, String msg) {
            Thread.currentThread().toString();
            String.format("load failed for placementId = %s, error code = %d, message = %s", mPlacementId, code, msg);
            EventReporter.reportWithSub(CommonUtils.appContext, getRewardVideoSid(), code, 0L, "ksve", mSubKey);
            MarkerInterface rvSmashListener = mPlacementIdToRewardedVideoSmashListener.get(mPlacementId);
            if (rvSmashListener != null) {
                ((RewardedVideoSmash) rvSmashListener).onAvailabilityChanged(false);
            }
        }

        /**
         * Reports 200 as the event result whenever this callback runs, even when the list turns
         * out empty or null.
         */
        @Override
        public void onRewardVideoAdLoad(List<KsRewardVideoAd> adList) {
            Thread.currentThread().toString();
            EventReporter.reportWithSub(CommonUtils.appContext, getRewardVideoSid(), 200, 0L, "ksve", mSubKey);
            MarkerInterface rvSmashListener = mPlacementIdToRewardedVideoSmashListener.get(mPlacementId);

            // A null list sends no availability change at all, and neither does a pid with no
            // registered listener; an empty list reports unavailable.
            if (adList != null) {
                if (rvSmashListener == null) {
                    return;
                }

                if (adList.size() != 0) {
                    mPlacementIdToRewardedVideoAd.put(mPlacementId, adList.get(0));
                    ((RewardedVideoSmash) rvSmashListener).onAvailabilityChanged(true);
                } else {
                    ((RewardedVideoSmash) rvSmashListener).onAvailabilityChanged(false);
                }
            }
        }
    }

    /**
     * Created anew for each show, so mIsRewarded starts false for every playback.
     */
    public class RewardedVideoAdInteractionListener implements KsRewardVideoAd.RewardAdInteractionListener {
        public String mPlacementId;
        /**
         * Set by onRewardVerify and read on dismiss to pick the reported event value: 2 when the
         * reward was verified, 3 otherwise.
         */
        public boolean mIsRewarded;

        public RewardedVideoAdInteractionListener(String placementId) {
            mPlacementId = placementId;
        }

        @Override
        public void onAdClicked() {
            FunReportSdk.getInstance().onAdClick("ks", "rv");
            AdStatsReporter.reportSubKeyIndexed(CommonUtils.appContext, "ksv", mSubKey, getRewardVideoSid());
            MarkerInterface rvSmashListener = mPlacementIdToRewardedVideoSmashListener.get(mPlacementId);
            if (rvSmashListener != null) {
                ((RewardedVideoSmash) rvSmashListener).onVideoClicked();
            }
        }

        /**
         * Re-enables loading and asks the listener to start a new load, so a replacement ad is
         * fetched after each closed rewarded ad.
         */
        @Override
        public void onPageDismiss() {
            mRvCouldLoad = true;
            AdStatsReporter.reportSubEvent(CommonUtils.appContext, mSubKey, getRewardVideoSid(), mIsRewarded ? 2 : 3);
            MarkerInterface rvSmashListener = mPlacementIdToRewardedVideoSmashListener.get(mPlacementId);
            if (rvSmashListener != null) {
                ((RewardedVideoSmash) rvSmashListener).startLoad();
            }
        }

        /**
         * Re-enables loading, reports a failed show, then marks the placement unavailable, since
         * the ad was already removed from the map when it was shown.
         */
        @Override
        public void onVideoPlayError(int code, int extra) {
            mRvCouldLoad = true;
            MarkerInterface rvSmashListener = mPlacementIdToRewardedVideoSmashListener.get(mPlacementId);
            if (rvSmashListener != null) {
                RewardedVideoSmash smash = (RewardedVideoSmash) rvSmashListener;
                smash.onShowFailed(CarpError.NO_FILL);
                smash.onAvailabilityChanged(false);
            }
        }

        @Override
        public void onVideoPlayEnd() {
            //Left blank intentionally.

        }

        /**
         * Clears mRvCouldLoad again and resets the reward flag at the start of playback, then
         * reports event value 1.
         */
        @Override
        public void onVideoPlayStart() {
            mRvCouldLoad = false;
            mIsRewarded = false;
            FunReportSdk.getInstance().onAdShow("ks", "rv");
            AdStatsReporter.reportSubEvent(CommonUtils.appContext, mSubKey, getRewardVideoSid(), 1);
            MarkerInterface rvSmashListener = mPlacementIdToRewardedVideoSmashListener.get(mPlacementId);
            if (rvSmashListener != null) {
                ((RewardedVideoSmash) rvSmashListener).onVideoStarted();
            }
        }

        /**
         * Records the reward for the dismiss report and maps the SDK's verification to
         * onVideoCompleted, so completion follows the reward check rather than onVideoPlayEnd.
         */
        @Override
        public void onRewardVerify() {
            mIsRewarded = true;
            MarkerInterface rvSmashListener = mPlacementIdToRewardedVideoSmashListener.get(mPlacementId);
            if (rvSmashListener != null) {
                ((RewardedVideoSmash) rvSmashListener).onVideoCompleted();
            }
        }
    }
    //endregion

    //region interstitial methods
    @Override
    public void initInterstitial(final String activity, final JSONObject config, final Reportable listener) {
        // Runs the same appKey and pid checks as rewarded init, but reports init success once the
        // SDK init is queued, without loading an ad.
        CommonUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final String appId = config.optString(APP_ID);

                //check if appId is valid string
                if (TextUtils.isEmpty(appId)) {
                    ((InterstitialSmash) listener).notifyInitFailed(CarpError.NO_FILL);
                    return;
                }

                StringUtils.concatDiscard("appId = ", appId);

                final String placementId = config.optString(PLACEMENT_ID);

                //check if placementId is valid string
                if (TextUtils.isEmpty(placementId)) {
                    ((InterstitialSmash) listener).notifyInitFailed(CarpError.NO_FILL);
                    return;
                }

                mPlacementIdToInterstitialSmashListener.put(placementId, listener);

                initSDK(appId);

                ((InterstitialSmash) listener).onInitSuccess();
            }
        });
    }

    /**
     * Same rule as the rewarded check: a stored ad that the SDK reports enabled.
     */
    @Override
    public boolean isInterstitialReady(JSONObject config) {
        String placementId = config.optString(PLACEMENT_ID);
        boolean isReady = false;
        if (placementId != null) {
            KsFullScreenVideoAd ad = mPlacementIdToInterstitialAd.get(placementId);
            isReady = ad != null && ad.isAdEnable();
        }

        return isReady;
    }

    /**
     * Calls notifyInitFailed rather than a load failure when the pid is empty, then reuses a
     * stored ad if one is ready instead of requesting another.
     */
    @Override
    public void loadInterstitial(final JSONObject config, final Reportable listener) {
        CommonUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String placementId = config.optString(PLACEMENT_ID);

                //check if placementId is valid string
                if (TextUtils.isEmpty(placementId)) {
                    ((InterstitialSmash) listener).notifyInitFailed(CarpError.NO_FILL);
                    return;
                }

                //If already loaded
                if (isInterstitialReady(config)) {
                    ((InterstitialSmash) listener).notifyLoadSucceeded();
                } else {
                    // createKsScene parses the pid with Long.parseLong, so a pid such as "123"
                    // becomes position 123, and one that is not a decimal long makes parseLong
                    // throw NumberFormatException.
                    KsAdSDK.getLoadManager().loadFullScreenVideoAd(createKsScene(placementId), new InterstitialAdLoadListener(placementId));
                }
            }
        });
    }

    /**
     * Unlike the rewarded path, this does not touch mRvCouldLoad; a missing ad is reported as an
     * error to the listener.
     */
    @Override
    public void showInterstitial(final JSONObject config, final Reportable listener) {
        CommonUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String placementId = config.optString(PLACEMENT_ID);
                if (isInterstitialReady(config)) {
                    AdStatsReporter.reportShowSub(CommonUtils.appContext, "ksfv", mSubKey, getInterstitialSid());
                    KsFullScreenVideoAd ad = mPlacementIdToInterstitialAd.get(placementId);
                    ad.setFullScreenVideoAdInteractionListener(new InterstitialAdInteractionListener(placementId));
                    ad.showFullScreenVideoAd(UnityPlayer.currentActivity, null);
                    // Removing the ad after showing it makes isInterstitialReady false until the
                    // next successful load.
                    mPlacementIdToInterstitialAd.remove(placementId);
                } else {
                    ((InterstitialSmash) listener).notifyError(CarpError.NO_FILL);
                }
            }
        });
    }

    /**
     * Receives the result of one full-screen load for its pid and forwards it to the listener
     * registered for that pid.
     */
    public class InterstitialAdLoadListener implements KsLoadManager.FullScreenVideoAdListener {
        public String mPlacementId;

        public InterstitialAdLoadListener(String placement) {
            mPlacementId = placement;
        }

        @Override
        public void onError(int code, String msg) {
            EventReporter.reportWithSub(CommonUtils.appContext, getInterstitialSid(), code, 0L, "ksfve", mSubKey);
            Reportable is = mPlacementIdToInterstitialSmashListener.get(mPlacementId);
            if (is != null) {
                ((InterstitialSmash) is).notifyLoadFailed(CarpError.NO_FILL);
            }
        }

        /**
         * A null list is ignored entirely, including the report; an empty list is a load failure,
         * and otherwise only the first ad is kept.
         */
        @Override
        public void onFullScreenVideoAdLoad(List<KsFullScreenVideoAd> adList) {
            if (adList != null) {
                EventReporter.reportWithSub(CommonUtils.appContext, getInterstitialSid(), 200, 0L, "ksfve", mSubKey);
                Reportable is = mPlacementIdToInterstitialSmashListener.get(mPlacementId);
                if (is == null) {
                    return;
                }

                if (adList.size() != 0) {
                    mPlacementIdToInterstitialAd.put(mPlacementId, adList.get(0));
                    ((InterstitialSmash) is).notifyLoadSucceeded();
                } else {
                    ((InterstitialSmash) is).notifyLoadFailed(CarpError.NO_FILL);
                }
            }
        }
    }

    /**
     * Created for each show; maps the SDK's playback events onto interstitial listener
     * notifications for its pid.
     */
    public class InterstitialAdInteractionListener implements KsFullScreenVideoAd.FullScreenVideoAdInteractionListener {

        public String mPlacementId;

        public InterstitialAdInteractionListener(String placement) {
            mPlacementId = placement;
        }

        @Override
        public void onAdClicked() {
            FunReportSdk.getInstance().onAdClick("ks", "is");
            AdStatsReporter.reportSubKeyIndexed(CommonUtils.appContext, "ksfv", mSubKey, getInterstitialSid());
            Reportable is = mPlacementIdToInterstitialSmashListener.get(mPlacementId);
            if (is != null) {
                ((InterstitialSmash) is).notifyClicked();
            }
        }

        /**
         * Dismissal is the only path that calls notifyClosed; loading a new ad is left to the next
         * loadInterstitial call.
         */
        @Override
        public void onPageDismiss() {
            AdStatsReporter.reportSubKeyEvent(CommonUtils.appContext, "ksfv", mSubKey, getInterstitialSid());
            Reportable is = mPlacementIdToInterstitialSmashListener.get(mPlacementId);
            if (is != null) {
                ((InterstitialSmash) is).notifyClosed();
            }
        }

        @Override
        public void onVideoPlayError(int code, int extra) {
            StringUtils.formatPair("onVideoPlayError, i : ", code);
            // A video that fails to play is a failed show.
            Reportable is = mPlacementIdToInterstitialSmashListener.get(mPlacementId);
            if (is != null) {
                ((InterstitialSmash) is).notifyError(CarpError.NO_FILL);
            }
        }

        @Override
        public void onVideoPlayEnd() {
            //Left blank intentionally
        }

        /**
         * Playback start counts as both opening and a successful show, notified in that order.
         */
        @Override
        public void onVideoPlayStart() {
            FunReportSdk.getInstance().onAdShow("ks", "is");
            AdStatsReporter.reportShowEndSub(CommonUtils.appContext, mSubKey, getInterstitialSid(), "681");
            Reportable is = mPlacementIdToInterstitialSmashListener.get(mPlacementId);
            if (is != null) {
                InterstitialSmash smash = (InterstitialSmash) is;
                smash.notifyOpened();
                smash.notifyShowSucceeded();
            }
        }

        @Override
        public void onSkippedVideo() {
            //Left blank intentionally
        }
    }

    //endregion

    private KsScene createKsScene(String placementId) {
        // The placement id is the numeric position id of the ad request
        return new KsScene.Builder(Long.parseLong(placementId)).build();
    }

    /**
     * Posts the init to the UI thread and uses compareAndSet, so even concurrent callers start the
     * SDK at most once.
     */
    private void initSDK(final String appId) {
        CommonUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the first call across all adapter instances passes this check, because the
                // flag is static, and only it starts the SDK with its config's appId.
                if (mDidCallInitSDK.compareAndSet(false, true)) {
                    StringUtils.newBuilder("appId = ").append(appId).toString();
                    // Initializes with the application context held by CommonUtils rather than
                    // with an activity.
                    KsAdSDK.init(CommonUtils.appContext, new SdkConfig.Builder().appId(appId).build());
                }
            }
        });
    }

    /**
     * Called on the UI thread from init and from automatic fetch; the listener is used only to
     * report that no request could be made.
     */
    private void loadRewardedVideo(String placementId, MarkerInterface listener) {
        StringUtils.newBuilder("loadRewardedVideo thread : ").append(Thread.currentThread()).toString();
        // An empty pid makes no request and marks the placement unavailable.
        if (TextUtils.isEmpty(placementId)) {
            ((RewardedVideoSmash) listener).onAvailabilityChanged(false);
            return;
        }

        // A null load manager makes the placement unavailable instead of throwing, which covers a
        // call made before the SDK init has run.
        if (KsAdSDK.getLoadManager() != null) {
            KsAdSDK.getLoadManager().loadRewardVideoAd(createKsScene(placementId), new RewardedVideoAdLoadListener(placementId));
        } else {
            ((RewardedVideoSmash) listener).onAvailabilityChanged(false);
        }
    }
}

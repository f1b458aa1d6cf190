/*
 * Connects Mintegral interstitial and rewarded video ads to the mediation layer's per-unit
 * listeners, with every unit identified by the "unitId" string in its JSON config. Each ad type
 * keeps its own maps from unit id to listener, SDK handler and an availability flag. The SDK is
 * set up once per process through the static initState and mintegralSdk, on the UI thread, and its
 * init callbacks notify only interstitial listeners. Loads create or reuse one handler per unit,
 * and that handler's listener wrapper writes the availability flag and passes SDK events on to the
 * stored listener. A show checks the flag and the handler's own readiness, then clears the flag,
 * so the next show needs a new load.
 */
package com.synovan.adapters;

import android.text.TextUtils;

import com.mintegral.msdk.MIntegralSDK;
import com.mintegral.msdk.interstitialvideo.out.InterstitialVideoListener;
import com.mintegral.msdk.interstitialvideo.out.MTGInterstitialVideoHandler;
import com.mintegral.msdk.out.MIntegralSDKFactory;
import com.mintegral.msdk.out.MTGRewardVideoHandler;
import com.mintegral.msdk.out.RewardVideoListener;
import com.mintegral.msdk.out.SDKInitStatusListener;
import com.galvotor.CarpError;
import com.galvotor.proguard.AdapterBase;
import com.galvotor.proguard.AdStatsReporter;
import com.galvotor.proguard.CommonUtils;
import com.galvotor.proguard.EventReporter;
import com.galvotor.proguard.InterstitialPlacementManager;
import com.galvotor.proguard.InterstitialSmash;
import com.galvotor.proguard.AdMarker;
import com.galvotor.proguard.MarkerInterface;
import com.galvotor.proguard.Reportable;
import com.galvotor.proguard.RewardedVideoSmash;
import com.galvotor.proguard.StringUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class MintegralAdapter extends AdapterBase {

    public static final String TAG = "MintegralAdapter";

    /**
     * Set on the first successful pass through initSDK and shared by all adapter instances, since
     * it is static.
     */
    public static MIntegralSDK mintegralSdk;

    /**
     * Shared by all adapter instances. initSDK starts the SDK only while this is NONE and moves it
     * through IN_PROGRESS to SUCCESS or FAILED. This class never sets it back to NONE.
     */
    public static InitState initState = InitState.INIT_STATE_NONE;

    public enum InitState {
        INIT_STATE_NONE,
        INIT_STATE_IN_PROGRESS,
        INIT_STATE_SUCCESS,
        INIT_STATE_FAILED
    }

    /**
     * Null means "not set", and initSDK then skips the SDK call; true becomes consent status 1 and
     * false becomes 0. Both flags are read only when the SDK is first started, so they must be set
     * before the first initSDK call to have any effect.
     */
    public static Boolean consentCollectingUserData = null;
    /**
     * When non-null, passed unchanged to setDoNotTrackStatus during the first SDK start.
     */
    public static Boolean doNotSellCollectingUserData = null;

    /**
     * Each rewarded map below is keyed by the config's "unitId". A second initRewardedVideo for
     * the same unit replaces the stored listener, so SDK events then reach only the newest one.
     */
    public ConcurrentHashMap<String, MarkerInterface> mRewardedVideoAdUnitIdToSmashListener = new ConcurrentHashMap<>();
    /**
     * Filled lazily by getRewardedVideoAdHandler, one handler per unit, and never removed here.
     */
    public ConcurrentHashMap<String, MTGRewardVideoHandler> mRewardedVideoAdUnitIdToAdHandler = new ConcurrentHashMap<>();
    /**
     * True after a load succeeds while a listener is registered, false after a load fails or after
     * any show attempt. A missing key reads as not available.
     */
    public ConcurrentHashMap<String, Boolean> mRewardedVideoAdsAvailability = new ConcurrentHashMap<>();
    /**
     * Written in initRewardedVideo and read by loadRewardVideo, so a unit loaded before it is
     * initialized gets a null placement id.
     */
    public ConcurrentHashMap<String, String> mRewardedVideoAdUnitIdToPlacementId = new ConcurrentHashMap<>();
    /**
     * Interstitial listeners per unit. The SDK init callbacks walk all of these values, so a
     * listener stored here before init completes hears the init result.
     */
    public ConcurrentHashMap<String, Reportable> mInterstitialAdUnitIdToSmashListener = new ConcurrentHashMap<>();
    /**
     * One interstitial handler per unit, created lazily by getInterstitialAdHandler.
     */
    public ConcurrentHashMap<String, MTGInterstitialVideoHandler> mInterstitialAdUnitIdToAdHandler = new ConcurrentHashMap<>();
    /**
     * Same rules as the rewarded flag: true on load success, false on load failure or after any
     * show attempt, and a missing key means not ready.
     */
    public ConcurrentHashMap<String, Boolean> mInterstitialAdsAvailability = new ConcurrentHashMap<>();

    public MintegralAdapter(String name) {
        super(name);
    }

    /**
     * Each call builds a fresh adapter with empty maps; only the SDK instance, init state and
     * privacy flags are shared.
     */
    public static MintegralAdapter startAdapter(String providerName) {
        return new MintegralAdapter(providerName);
    }

    /**
     * Interstitial API
     */

    @Override
    public void initInterstitial(final String sub, final JSONObject config,
                                 final Reportable listener) {

        // optString gives an empty string for a missing key, so a config without "unitId" stores
        // its listener under the empty key rather than failing.
        final String appId = config.optString("appId");
        final String appKey = config.optString("appKey");
        final String unitId = config.optString("unitId");
        mInterstitialAdUnitIdToSmashListener.put(unitId, listener);

        // Interstitial init is reported at once when the SDK is already up or has failed;
        // otherwise the callbacks in initSDK report it to every listener in the map, which is why
        // the listener is stored first.
        if (initState == InitState.INIT_STATE_SUCCESS) {
            ((InterstitialSmash) listener).onInitSuccess();
        } else if (initState == InitState.INIT_STATE_FAILED) {
            ((InterstitialSmash) listener).notifyInitFailed(CarpError.INTERNAL_ZC_ERROR);
        } else {
            // While init is IN_PROGRESS, initSDK does nothing, so this listener waits for the
            // onInitSuccess or onInitFail loop already pending.
            initSDK(unitId, appId, appKey);
        }
    }


    @Override
    public void loadInterstitial(final JSONObject config, final Reportable listener) {
        // The work runs on the UI thread, and the outcome is reported only through the listener:
        // at once for a bad config or an already-loaded ad, otherwise from the handler's load
        // callbacks.
        CommonUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String unitId = config.optString("unitId");
                String pid = config.optString("pid");
                if (TextUtils.isEmpty(unitId)) {
                    ((InterstitialSmash) listener).notifyLoadFailed(CarpError.PARAMS_ERROR);
                    return;
                }
                // An ad already loaded for this unit is reported as loaded again without another
                // SDK load.
                if (isInterstitialReady(config)) {
                    ((InterstitialSmash) listener).notifyLoadSucceeded();
                } else {
                    // Reuses the unit's handler if one exists. Success or failure arrives later in
                    // InterstitialVideoListenerWrapper's onVideoLoadSuccess or onVideoLoadFail.
                    MTGInterstitialVideoHandler mtgInterstitialVideoHandler =
                            getInterstitialAdHandler(pid, unitId);
                    mtgInterstitialVideoHandler.load();
                }
            }
        });
    }

    @Override
    public boolean isInterstitialReady(JSONObject config) {
        String unitId = config.optString("unitId");
        // The containsKey check keeps get from returning null, which would throw when unboxed to
        // boolean; an unknown unit reads as not ready.
        return mInterstitialAdsAvailability.containsKey(unitId) && mInterstitialAdsAvailability.get(unitId);
    }

    @Override
    public void showInterstitial(final JSONObject config, final Reportable listener) {
        CommonUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String unitId = config.optString("unitId");
                String pid = config.optString("pid");
                //verify if locally available
                if (isInterstitialReady(config)) {
                    MTGInterstitialVideoHandler mInterstitialAd = getInterstitialAdHandler(pid, unitId);
                    // The local flag is not enough on its own. The handler's isReady has the last
                    // word, and false there is reported to the listener as a show failure.
                    if (mInterstitialAd.isReady()) {
                        // Show stats are recorded just before show is called, not after the ad
                        // appears; onAdShow records the display separately.
                        AdStatsReporter.reportShowSub(CommonUtils.appContext, "mintegralis", mSubKey, getInterstitialSid());
                        mInterstitialAd.show();
                    } else {
                        String errorMessage = "not available for adUnitId = "+unitId+", adPlacementId = " + pid;
                        sendInterstitialShowFailedError(listener, errorMessage);
                    }
                    //no matter what - set no longer available
                    mInterstitialAdsAvailability.put(unitId, false);
                    // Returning here stops the not-available error below from being sent as well.
                    return;
                }
                //not available for show
                String errorMessage = "not available for adUnitId = "+unitId+", adPlacementId = " + pid;
                sendInterstitialShowFailedError(listener, errorMessage);
            }
        });
    }

    /**
     * Caches by unit id only. The placement id is used only when the handler is first built: if
     * unit "u1" is first requested with pid "p1" and later with "p2", the later call still returns
     * the "p1" handler.
     */
    private MTGInterstitialVideoHandler getInterstitialAdHandler(String placementId, String unitId) {
        if (mInterstitialAdUnitIdToAdHandler.containsKey(unitId)) {
            return mInterstitialAdUnitIdToAdHandler.get(unitId);
        }

        String handlerInfo = "adPlacementId : " + placementId + ", adUnitId : " + unitId;

        MTGInterstitialVideoHandler mtgInterstitialVideoHandler =
                new MTGInterstitialVideoHandler(CommonUtils.appContext, placementId, unitId);
        // The wrapper is bound to this unit id, and its callbacks use that id, not the ids the SDK
        // passes back, to find the listener and flag.
        mtgInterstitialVideoHandler.setInterstitialVideoListener(new InterstitialVideoListenerWrapper(unitId));
        mInterstitialAdUnitIdToAdHandler.put(unitId, mtgInterstitialVideoHandler);
        return mtgInterstitialVideoHandler;
    }

    /**
     * Rewarded Video API
     */

    @Override
    public void initRewardedVideo(final String sub, final JSONObject config, final MarkerInterface listener) {
        // Stores the listener and placement before loadRewardVideo runs, because that method reads
        // both from the maps rather than taking them as arguments.
        CommonUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final String unitId = config.optString("unitId");
                final String appId = config.optString("appId");
                final String placementId = config.optString("pid");
                final String appKey = config.optString("appKey");

                //add to mediation provider dictionary
                mRewardedVideoAdUnitIdToSmashListener.put(unitId, listener);
                mRewardedVideoAdUnitIdToPlacementId.put(unitId, placementId);

                // The rewarded path does not wait for init. The init callbacks walk only
                // interstitial listeners, so this listener hears nothing about init success or
                // failure, and the load below is issued right after initSDK is called.
                initSDK(unitId, appId, appKey);

                loadRewardVideo(unitId);
            }
        });


    }

    @Override
    public boolean isRewardedVideoAvailable(final JSONObject config) {
        String unitId = config.optString("unitId");
        // Delegates to the private overload, which checks the flag map for the config's unit.
        return isRewardedVideoAvailable(unitId);
    }

    @Override
    public void fetchRewardedVideoForAutomaticLoad(final JSONObject config,
                                                   final MarkerInterface listener) {
        CommonUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Here the unit id is named adId. Only the empty case uses the listener passed in;
                // results of the load go to the listener stored for the unit in initRewardedVideo.
                String adId = config.optString("unitId");
                // A config without a unit is answered on the listener passed in.
                if (TextUtils.isEmpty(adId)) {
                    ((RewardedVideoSmash) listener).onAvailabilityChanged(false);
                    return;
                }
                loadRewardVideo(adId);
            }
        });
    }

    @Override
    public void showRewardedVideo(final JSONObject config, final MarkerInterface listener) {
        CommonUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The same pid is used to build the handler, if none is cached, and as the
                // argument to show.
                String mPlacementId = config.optString("pid");
                String unitId = config.optString("unitId");
                if (isRewardedVideoAvailable(config)) {
                    MTGRewardVideoHandler mtgRewardVideoHandler =
                            getRewardedVideoAdHandler(mPlacementId, unitId);
                    // As with interstitials, the flag must be true and the handler must also
                    // report isReady before show is called.
                    if (mtgRewardVideoHandler.isReady()) {
                        // Event value 0 marks a show attempt. The wrapper sends 1 when the ad
                        // appears, and 2 or 3 on close depending on the reward flag.
                        AdStatsReporter.reportMintegralEvent(CommonUtils.appContext, mSubKey, getRewardVideoSid(), 0);
                        mtgRewardVideoHandler.show(mPlacementId);
                    } else {
                        String errorMessage = "video not available for adUnitId = " + unitId;
                        sendRewardedVideoShowFailedError(listener, errorMessage);
                    }
                    //no matter what - set no longer available
                    mRewardedVideoAdsAvailability.put(unitId, false);
                } else {
                    //not available for show
                    String errorMessage = "video not available for adUnitId = " + unitId;
                    sendRewardedVideoShowFailedError(listener, errorMessage);
                }
            }
        });
    }

    /**
     * Same caching rule as getInterstitialAdHandler: first placement id wins for a unit, and the
     * wrapper is bound to the unit id.
     */
    private MTGRewardVideoHandler getRewardedVideoAdHandler(String mPlacementId, String unitId) {
        if (mRewardedVideoAdUnitIdToAdHandler.containsKey(unitId)) {
            return mRewardedVideoAdUnitIdToAdHandler.get(unitId);
        }

        MTGRewardVideoHandler mtgRewardVideoHandler =
                new MTGRewardVideoHandler(CommonUtils.appContext, mPlacementId, unitId);
        mtgRewardVideoHandler.setRewardVideoListener(new RewardVideoListenerWrapper(unitId));
        mRewardedVideoAdUnitIdToAdHandler.put(unitId, mtgRewardVideoHandler);
        return mtgRewardVideoHandler;

    }

    private boolean isRewardedVideoAvailable(String unitId) {
        // Guarded the same way as isInterstitialReady, so an unknown unit reads as false and never
        // unboxes a null.
        return mRewardedVideoAdsAvailability.containsKey(unitId) && mRewardedVideoAdsAvailability.get(unitId);
    }


    // Load Reward Video
    private void loadRewardVideo(String unitId) {

        // Both values come from initRewardedVideo's maps; for a unit never initialized, get
        // returns null for each.
        MarkerInterface listener = mRewardedVideoAdUnitIdToSmashListener.get(unitId);
        String placementId = mRewardedVideoAdUnitIdToPlacementId.get(unitId);
        // An empty unit id is answered as unavailable without touching the SDK.
        if (TextUtils.isEmpty(unitId)) {
            ((RewardedVideoSmash) listener).onAvailabilityChanged(false);
            return;
        }
        // An ad already loaded is reported as available again instead of loading a second time.
        if (isRewardedVideoAvailable(unitId)) {
            ((RewardedVideoSmash) listener).onAvailabilityChanged(true);
        } else {
            MTGRewardVideoHandler mtgRewardVideoHandler = getRewardedVideoAdHandler(placementId, unitId);
            mtgRewardVideoHandler.load();
        }
    }

    /**
     * State checks and changes run inside the UI-thread runnable. Only the NONE state starts the
     * SDK; IN_PROGRESS, SUCCESS and FAILED all fall through, so repeat calls do nothing.
     */
    private void initSDK(final String adKey, final String appId, final String appKey) {

        String initInfo = "initSDK : appId = " + appId + ", appKey : " + appKey;

        CommonUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (initState == InitState.INIT_STATE_NONE) {
                    // Marked before the asynchronous init call, so later initSDK runs that arrive
                    // before the callback see IN_PROGRESS and do not start a second init.
                    initState = InitState.INIT_STATE_IN_PROGRESS;
                    mintegralSdk = MIntegralSDKFactory.getMIntegralSDK();
                    // Built from the appId and appKey of whichever caller reaches this point
                    // first; ids passed by later callers are not used.
                    Map<String, String> map = mintegralSdk.getMTGConfigurationMap(appId, appKey);
                    // Privacy settings are applied before init is called, so the SDK has them from
                    // the start.
                    if (consentCollectingUserData != null) {
                        int status = consentCollectingUserData ? 1 : 0;
                        mintegralSdk.setConsentStatus(CommonUtils.appContext, status);
                    }
                    if (doNotSellCollectingUserData != null) {
                        mintegralSdk.setDoNotTrackStatus(doNotSellCollectingUserData);
                    }
                    mintegralSdk.init(map, CommonUtils.appContext, new SDKInitStatusListener() {
                        @Override
                        public void onInitSuccess() {
                            // The state changes before the loop, so any initInterstitial after
                            // this point is answered directly. The loop reaches the interstitial
                            // listeners already stored.
                            initState = InitState.INIT_STATE_SUCCESS;
                            for (Reportable smash : mInterstitialAdUnitIdToSmashListener.values()) {
                                ((InterstitialSmash) smash).onInitSuccess();
                            }
                        }

                        // FAILED is final for this class. initSDK will not retry, and later
                        // initInterstitial calls report INTERNAL_ZC_ERROR straight away.
                        @Override
                        public void onInitFail() {
                            // Every interstitial registered so far hears about the failure.
                            initState = InitState.INIT_STATE_FAILED;
                            for (Reportable smash : mInterstitialAdUnitIdToSmashListener.values()) {
                                ((InterstitialSmash) smash).notifyInitFailed(CarpError.INTERNAL_ZC_ERROR);
                            }

                        }
                    });
                } else if (initState == InitState.INIT_STATE_IN_PROGRESS) {
                    //do nothing
                }

            }
        });
    }

    //<editor-fold defaultstate="collapsed" desc="Interstitial listeners">
    public class InterstitialVideoListenerWrapper implements InterstitialVideoListener {


        /**
         * The unit this wrapper reports for, fixed when the handler is created.
         */
        public String adUnitId;

        public InterstitialVideoListenerWrapper(String adUnitId) {
            this.adUnitId = adUnitId;
        }

        /**
         * Availability is set only in onVideoLoadSuccess; this earlier callback changes nothing.
         */
        @Override
        public void onLoadSuccess(String placementId, String unitId) {

        }

        @Override
        public void onVideoLoadSuccess(String s, String placementId) {
            // Load outcome stats use 200 for success and -1 for failure, tagged with the
            // interstitial sid and sub key.
            EventReporter.reportWithSub(CommonUtils.appContext, getInterstitialSid(), 200,
                    0L, "mintegralise", mSubKey);
            // The flag is set before the listener is told, so a listener that checks
            // isInterstitialReady inside notifyLoadSucceeded already sees true.
            mInterstitialAdsAvailability.put(adUnitId, true);
            if (mInterstitialAdUnitIdToSmashListener.containsKey(adUnitId)) {
                ((InterstitialSmash) mInterstitialAdUnitIdToSmashListener.get(adUnitId)).notifyLoadSucceeded();
            }
        }

        @Override
        public void onVideoLoadFail(String errorMsg) {
            StringUtils.concatDiscard("onVideoLoadFail : ", errorMsg);

            EventReporter.reportWithSub(CommonUtils.appContext, getInterstitialSid(), -1,
                    0L, "mintegralise", mSubKey);
            // The flag is cleared even if no listener is registered, and a registered one gets a
            // CarpError built from the SDK's message.
            mInterstitialAdsAvailability.put(adUnitId, false);
            if (mInterstitialAdUnitIdToSmashListener.containsKey(adUnitId)) {
                ((InterstitialSmash) mInterstitialAdUnitIdToSmashListener.get(adUnitId)).notifyLoadFailed(new CarpError(errorMsg));
            }
        }

        @Override
        public void onAdShow() {
            // Display stats are recorded before the listener is notified.
            AdStatsReporter.reportShowEndSub(CommonUtils.appContext, mSubKey, getInterstitialSid(), "683");
            // Display sends show success and opened; the later onVideoAdClicked sends clicked.
            if (mInterstitialAdUnitIdToSmashListener.containsKey(adUnitId)) {
                ((InterstitialSmash) mInterstitialAdUnitIdToSmashListener.get(adUnitId)).notifyShowSucceeded();
                ((InterstitialSmash) mInterstitialAdUnitIdToSmashListener.get(adUnitId)).notifyOpened();
            }

        }

        @Override
        public void onAdClose(boolean b) {
            // Close stats are recorded first, then the listener hears notifyClosed; the boolean
            // argument is ignored.
            AdStatsReporter.reportSubKeyEvent(
                    CommonUtils.appContext, "mintegralis", mSubKey, getInterstitialSid());
            if (mInterstitialAdUnitIdToSmashListener.containsKey(adUnitId)) {
                ((InterstitialSmash) mInterstitialAdUnitIdToSmashListener.get(adUnitId)).notifyClosed();

            }
        }

        /**
         * A show failure is not sent to the smash itself. It goes to the smash's manager through
         * onAdError, and if the smash has no manager listener nothing is reported.
         */
        @Override
        public void onShowFail(String errorMsg) {
            if (mInterstitialAdUnitIdToSmashListener.containsKey(adUnitId)) {
                Reportable listener = mInterstitialAdUnitIdToSmashListener.get(adUnitId);
                CarpError error = new CarpError(errorMsg);
                InterstitialSmash smash = (InterstitialSmash) listener;
                AdMarker managerListener = smash.listener;
                if (managerListener != null) {
                    ((InterstitialPlacementManager) managerListener).onAdError(error, smash);
                }
            }
        }

        @Override
        public void onVideoAdClicked(String s, String placementId) {
            // Click stats are recorded before notifyClicked reaches the listener.
            AdStatsReporter.reportSubKeyIndexed(
                    CommonUtils.appContext, "mintegralis", mSubKey, getInterstitialSid());
            if (mInterstitialAdUnitIdToSmashListener.containsKey(adUnitId)) {
                ((InterstitialSmash) mInterstitialAdUnitIdToSmashListener.get(adUnitId)).notifyClicked();
            }
        }

        @Override
        public void onAdCloseWithIVReward(boolean b, int i) {

        }

        @Override
        public void onVideoComplete(String placementId, String unitId) {

        }

        @Override
        public void onEndcardShow(String placementId, String unitId) {

        }
    }

    /**
     * The message text is not passed on; every local show failure reaches the listener as
     * UNKNOW_ZC_ERROR.
     */
    private void sendInterstitialShowFailedError(Reportable listener, String s) {
        ((InterstitialSmash) listener).notifyError(CarpError.UNKNOW_ZC_ERROR);
    }


    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Rewarded Video listeners">
    public class RewardVideoListenerWrapper implements RewardVideoListener {

        /**
         * The rewarded unit this wrapper reports for; SDK callback ids are ignored in its favor.
         */
        public String adUnitId;

        public RewardVideoListenerWrapper(String adUnitId) {
            this.adUnitId = adUnitId;
        }

        @Override
        public void onLoadSuccess(String placementId, String unitId) {

        }

        @Override
        public void onVideoLoadSuccess(String s, String placementId) {
            // Load stats are recorded whether or not a listener is registered.
            EventReporter.reportWithSub(CommonUtils.appContext, getRewardVideoSid(), 200,
                    0L, "mintegralve", mSubKey);
            // The availability flag is written only when a listener exists for the unit; otherwise
            // it stays as it was.
            if (mRewardedVideoAdUnitIdToSmashListener.containsKey(adUnitId)) {
                mRewardedVideoAdsAvailability.put(adUnitId, true);
                // onClosed is called first and any exception from it is swallowed, so
                // onAvailabilityChanged(true) below still runs.
                try {
                    ((RewardedVideoSmash) mRewardedVideoAdUnitIdToSmashListener.get(adUnitId)).onClosed();
                } catch (Throwable innerE) {
                    //do nothing
                }
                ((RewardedVideoSmash) mRewardedVideoAdUnitIdToSmashListener.get(adUnitId)).onAvailabilityChanged(true);

            }
        }

        @Override
        public void onVideoLoadFail(String errorMsg) {
            EventReporter.reportWithSub(CommonUtils.appContext, getRewardVideoSid(), -1,
                    0L, "mintegralve", mSubKey);
            if (mRewardedVideoAdUnitIdToSmashListener.containsKey(adUnitId)) {
                // On failure the listener first gets onShowFailed with the SDK message, with
                // errors swallowed, and then onAvailabilityChanged(false).
                mRewardedVideoAdsAvailability.put(adUnitId, false);
                try {
                    ((RewardedVideoSmash) mRewardedVideoAdUnitIdToSmashListener.get(adUnitId)).onShowFailed(new CarpError(errorMsg));
                } catch (Throwable innerE) {
                    //do nothing
                }
                ((RewardedVideoSmash) mRewardedVideoAdUnitIdToSmashListener.get(adUnitId)).onAvailabilityChanged(false);
            }
        }

        @Override
        public void onAdShow() {
            // Event value 1 marks the ad appearing, then the listener hears onVideoStarted.
            AdStatsReporter.reportMintegralEvent(CommonUtils.appContext, mSubKey, getRewardVideoSid(), 1);
            if (mRewardedVideoAdUnitIdToSmashListener.containsKey(adUnitId)) {
                ((RewardedVideoSmash) mRewardedVideoAdUnitIdToSmashListener.get(adUnitId)).onVideoStarted();
            }
        }

        @Override
        public void onAdClose(boolean b, String s, float v) {
            // b is the SDK's reward flag. When true the listener gets onVideoCompleted before the
            // stats call, which then records 2, and otherwise 3.
            if (b && mRewardedVideoAdUnitIdToSmashListener.containsKey(adUnitId)) {
                ((RewardedVideoSmash) mRewardedVideoAdUnitIdToSmashListener.get(adUnitId)).onVideoCompleted();
            }
            AdStatsReporter.reportMintegralEvent(CommonUtils.appContext, mSubKey,
                    getRewardVideoSid(), b ? 2 : 3);
            // After every close, rewarded or not, the listener is asked to start the next load.
            if (mRewardedVideoAdUnitIdToSmashListener.containsKey(adUnitId)) {
                ((RewardedVideoSmash) mRewardedVideoAdUnitIdToSmashListener.get(adUnitId)).startLoad();

            }
        }

        @Override
        public void onShowFail(String errorMsg) {
            // SDK show failures carry the SDK's message, unlike local ones, which use
            // UNKNOW_ZC_ERROR.
            if (mRewardedVideoAdUnitIdToSmashListener.containsKey(adUnitId)) {
                ((RewardedVideoSmash) mRewardedVideoAdUnitIdToSmashListener.get(adUnitId)).onVideoError(new CarpError(errorMsg));

            }
        }

        @Override
        public void onVideoAdClicked(String s, String placementId) {
            // Clicks are forwarded with no stats call, unlike the interstitial click path.
            if (mRewardedVideoAdUnitIdToSmashListener.containsKey(adUnitId)) {
                ((RewardedVideoSmash) mRewardedVideoAdUnitIdToSmashListener.get(adUnitId)).onVideoClicked();

            }
        }

        @Override
        public void onVideoComplete(String placementId, String unitId) {
        }

        @Override
        public void onEndcardShow(String placementId, String unitId) {
        }
    }

    /**
     * The message text is not passed on; every local rewarded show failure reaches the listener as
     * UNKNOW_ZC_ERROR.
     */
    private void sendRewardedVideoShowFailedError(MarkerInterface listener, String s) {
        ((RewardedVideoSmash) listener).onVideoError(CarpError.UNKNOW_ZC_ERROR);
    }
    //</editor-fold>

    public interface ResultListener {
        void onFail(CarpError error);

        void onSuccess();
    }

}

/*
 * Process-wide registry that wires interstitial and rewarded-video mediation for each slot id.
 * Callers first register a listener for a slot, which is wrapped in a ListenerForwarder and kept
 * in placements. startMediation then builds the slot's manager, attaches that forwarder and
 * creates one smash for each config entry from MediationConfig before starting or initialising
 * them. Later load and show calls look up the manager by slot id and do nothing if startMediation
 * has not run for that slot. The config is parsed lazily from the stored "mediation_config" text
 * and then cached.
 */
package com.galvotor.proguard;

import android.content.Context;
import android.content.IntentFilter;

import com.synovan.NetworkStateReceiver;
import com.synovan.PkxMediation;
import com.galvotor.InterstitialListener;
import com.galvotor.VideoListener;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class MediationManager implements ReportMarker {

    public MediationConfig config;
    public static MediationManager instance;
    public ConcurrentHashMap<Integer, InterstitialPlacementManager> interstitials = new ConcurrentHashMap<>();
    public ConcurrentHashMap<Integer, ListenerForwarder> placements = new ConcurrentHashMap<>();
    public ConcurrentHashMap<Integer, RewardedVideoManager> rewardedVideos = new ConcurrentHashMap<>();

    /**
     * Both synchronized blocks use the same monitor, so they act as a single lock taken on every
     * call.
     */
    public static MediationManager getInstance() {
        synchronized (MediationManager.class) {
            synchronized (MediationManager.class) {
                if (instance == null) {
                    instance = new MediationManager();
                }
                return instance;
            }
        }
    }

    /**
     * Replaces any earlier forwarder for the slot. It also installs the forwarder on the
     * InterstitialHolder and InterstitialManager singletons, so the latest call wins there for all
     * slots.
     */
    public void setInterstitialListener(int sid, InterstitialListener listener) {
        ListenerForwarder listenerForwarder = new ListenerForwarder(sid);
        listenerForwarder.interstitialListener = listener;
        placements.put(sid, listenerForwarder);
        InterstitialHolder.getInstance().setListener(listenerForwarder);
        InterstitialManager.getInstance().setListener(listenerForwarder);
    }

    public void showInterstitial(int sid) {
        StringUtils.formatPair("showInterstitial ", sid);
        if (interstitials.get(sid) == null) {
            return;
        }
        interstitials.get(sid).showInterstitial();
    }

    public void loadRewardedVideo(int sid) {
        StringUtils.formatPair("loadRewardedVideo : ", sid);
        if (rewardedVideos.get(sid) == null) {
            return;
        }
        rewardedVideos.get(sid).retryAllSmashes();
    }

    /**
     * Only stored here, so it must be set before startMediation, which copies the slot's forwarder
     * at that moment.
     */
    public void setVideoListener(int sid, VideoListener listener) {
        ListenerForwarder listenerForwarder = new ListenerForwarder(sid);
        listenerForwarder.videoListener = listener;
        placements.put(sid, listenerForwarder);
    }

    public void startMediation(int sid, PkxMediation.AD_UNIT adType) {
        ListenerForwarder placement;
        // Chooses by ordinal: 0 builds rewarded video and 1 builds interstitial. Any other ordinal
        // does nothing.
        switch (adType.ordinal()) {
            // interstitial
            case 1: {
                String logInfo = "startInterstitial : " + sid;
                InterstitialPlacementManager interstitial = new InterstitialPlacementManager(sid);
                //设置公共回调
                placement = placements.get(sid);
                interstitial.listener = placement;
                interstitial.listenerHolder.setListener(placement);
                interstitials.put(sid, interstitial);

                if (getConfig() != null && getConfig().interstitialConfigs.get(sid) != null) {
                    for (int i = 0; i < getConfig().interstitialConfigs.get(sid).size(); i++) {
                        JSONObject propertyObj = getConfig().interstitialConfigs.get(sid).get(i);
                        if (propertyObj == null) continue;
                        //超时的时间
                        int t = propertyObj.optInt("timeout");
                        //创建一个实例

                        InterstitialSmash smash = new InterstitialSmash(sid, propertyObj, t);
                        smash.listener = interstitial;
                        interstitial.addSmash(smash);
                    }
                    // The manager is started only when at least one smash was created, with the
                    // timeout configured for this slot.
                    if (interstitial.smashes.size() > 0) {
                        interstitial.setTimeout(getConfig().interstitialTimeouts.get(sid));
                        interstitial.start();
                    }
                }
                break;
            }
            // rewarded video
            case 0: {
                String logInfo = "startRewardedVideo : " + sid;
                //创建 视频广告管理器
                RewardedVideoManager rewardedVideo = new RewardedVideoManager(sid);
                //设置公共回调
                placement = placements.get(sid);
                rewardedVideo.listener = placement;
                //监听网络
                Context applicationContext = CommonUtils.appContext;
                rewardedVideo.useReceiver = true;
                if (rewardedVideo.networkReceiver == null) {
                    rewardedVideo.networkReceiver = new NetworkStateReceiver(applicationContext, rewardedVideo);
                }
                applicationContext.getApplicationContext().registerReceiver(rewardedVideo.networkReceiver,
                        new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));

                rewardedVideos.put(sid, rewardedVideo);

                if (getConfig() != null && getConfig().rewardConfigs.get(sid) != null) {
                    for (int i = 0; i < getConfig().rewardConfigs.get(sid).size(); i++) {
                        JSONObject propertyObj = getConfig().rewardConfigs.get(sid).get(i);
                        if (propertyObj == null) continue;
                        //超时的时间
                        int t = propertyObj.optInt("timeout");
                        //创建一个实例
                        RewardedVideoSmash smash = new RewardedVideoSmash(sid, propertyObj);
                        smash.listener = rewardedVideo;
                        rewardedVideo.addSmash(smash);
                    }
                    if (rewardedVideo.smashes.size() > 0) {
                        rewardedVideo.setTimeout(getConfig().rewardTimeouts.get(sid));
                        getConfig().rewardExTimes.get(sid).intValue();
                        rewardedVideo.initSmashes();
                    }
                }
                break;
            }
        }
    }

    /**
     * Returns the cached config after the first call. Later changes to the stored text are not
     * picked up here, and a missing value is passed to MediationConfig as null.
     */
    public MediationConfig getConfig() {
        if(this.config != null) return config;
        String configStr = SettingsStore.getInstance(CommonUtils.appContext).getPrefs().getString("mediation_config", null);
        this.config = new MediationConfig(configStr);
        return config;
    }

    /**
     * The fill request is reported before the slot lookup. When offline, fill end is reported with
     * "909", but the load is still attempted.
     */
    public void loadInterstitial(int sid) {
        AdStatsReporter.reportIsFill(CommonUtils.appContext, sid);
        String logInfo = "loadInterstitial : " + sid;
        if (interstitials.get(sid) == null) {
            return;
        }
        if (!CommonUtils.isNetworkConnected(CommonUtils.appContext)) {
            AdStatsReporter.reportFillEnd(CommonUtils.appContext, sid, "909");
        }
        interstitials.get(sid).loadInterstitial();
    }

}

/*
 * Static entry point, keyed by slot id (sid), that delegates to the MediationManager singleton.
 * The init, load and show calls are posted through CommonUtils.runOnUiThread and return at once.
 * The readiness checks and listener setters run on the caller's thread and read the manager's
 * interstitials and rewardedVideos maps directly. Both show calls also record the slot in
 * mCurShowSid.
 */
package com.synovan;

import com.galvotor.InterstitialListener;
import com.galvotor.VideoListener;
import com.galvotor.proguard.CommonUtils;
import com.galvotor.proguard.MediationManager;

public class PkxMediation {

    public enum AD_UNIT {

        REWARDED_VIDEO("rewardedVideo"),
        INTERSTITIAL("interstitial"),
        BANNER("banner");

        /**
         * mValue is what toString returns, for example "rewardedVideo" for REWARDED_VIDEO rather
         * than the constant's name.
         */
        public String mValue;

        AD_UNIT(String value) {
            this.mValue = value;
        }

        @Override
        public String toString() {
            return mValue;
        }
    }

    /**
     * Last slot id passed to a show method; it is written on the caller's thread before the show
     * is posted, so it records the request, not whether anything was shown.
     */
    public static int mCurShowSid;

    /**
     * 为指定广告位初始化所选的广告类型
     *
     * @param sid    广告位id
     * @param adUnit The ad unit selected for initialization.
     */
    public static void init(final int sid,final AD_UNIT adUnit) {
        CommonUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MediationManager.getInstance().startMediation(sid, adUnit);
            }
        });
    }

    /**
     * 用来检查条指定插屏广告位是否有可用广告
     *
     * @param sid 广告位id
     * @return true/false ready
     */
    public static boolean isInterstitialReady(int sid) {
        MediationManager mediationManager = MediationManager.getInstance();
        // A slot that was never initialized has no map entry and reads as not ready instead of
        // throwing.
        return (mediationManager.interstitials.get(sid) != null && mediationManager.interstitials.get(sid).isReady())? true : false;
    }

    /**
     * 用来检查指定激励广告位是否有可用广告
     * @param sid 广告位id
     * @return true/false
     */
    public static boolean isRewardedVideoAvailable(int sid) {
        MediationManager mediationManager = MediationManager.getInstance();
        // Availability is whatever hasPlayableSmash reports for the slot's entry; an unknown slot
        // gives false.
        return (mediationManager.rewardedVideos.get(sid) != null && mediationManager.rewardedVideos.get(sid).hasPlayableSmash())? true : false;
    }

    /**
     * 给指定插屏广告位加载广告
     * 使用手动加载模式时使用
     * @param sid 广告位id
     */
    public static void loadInterstitial(final int sid) {
        CommonUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MediationManager.getInstance().loadInterstitial(sid);
            }
        });
    }

    /**
     * 同 loadInterstitial,加载激励视频
     * @param sid
     */
    public static void loadRewardedVideo(final int sid) {
        CommonUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MediationManager.getInstance().loadRewardedVideo(sid);
            }
        });
    }

    /**
     * 为指定广告位配置插屏序列监听
     * @param sid 广告位id
     * @param listener 回调
     */
    public static void setInterstitialListener(int sid, InterstitialListener listener) {
        MediationManager.getInstance().setInterstitialListener(sid,listener);
    }

    /**
     * 为指定广告位设置激励序列监听
     * @param sid 广告位id
     * @param listener 回调
     */
    public static void setRewardedVideoListener(int sid, VideoListener listener) {
        MediationManager.getInstance().setVideoListener(sid,listener);
    }

    /**
     * 显示指定广告位的广告
     * @param sid 广告位id
     */
    public static void showInterstitial(final int sid) {
        mCurShowSid = sid;
        CommonUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MediationManager.getInstance().showInterstitial(sid);
            }
        });
    }

    /**
     * 显示指定广告位的激励视频活动
     * @param sid 广告位id
     */
    public static void showRewardedVideo(final int sid) {
        mCurShowSid = sid;
        CommonUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MediationManager mediImpl = MediationManager.getInstance();
                // Unknown slots are skipped, and nothing is reported for them here.
                if (mediImpl.rewardedVideos.get(sid) != null) {
                    mediImpl.rewardedVideos.get(sid).showNextSmash();
                }
            }
        });
    }

    /**
     * Integer variant of init: 0 starts interstitial mediation, 1 starts rewarded video, and any
     * other value does nothing, so BANNER can be reached only through the AD_UNIT overload.
     */
    public static void init(final int adapterId, final int adType) {
        CommonUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(adType == 0) {
                    MediationManager.getInstance().startMediation(adapterId, PkxMediation.AD_UNIT.INTERSTITIAL);
                } else if(adType == 1) {
                    MediationManager.getInstance().startMediation(adapterId, AD_UNIT.REWARDED_VIDEO);
                }
            }
        });
    }
}

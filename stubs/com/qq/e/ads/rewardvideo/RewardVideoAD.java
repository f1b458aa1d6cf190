// Stand-in for Tencent GDT's rewarded video: a load fills unless GDTADManager.fill is off (error
// 5003, no ad); a show starts, rewards when watched to the end, and closes.
package com.qq.e.ads.rewardvideo;

import android.app.Activity;
import android.content.Context;

import com.qq.e.comm.managers.GDTADManager;
import com.qq.e.comm.util.AdError;

public class RewardVideoAD {
    private final RewardVideoADListener listener;
    private boolean loaded;

    public RewardVideoAD(Context context, String posId, RewardVideoADListener listener, boolean volumeOn) {
        this.listener = listener;
    }

    /**
     * Answers within this call, unlike GDT, which answers later, once the video has loaded.
     */
    public void loadAD() {
        if (GDTADManager.fill) {
            loaded = true;
            listener.onADLoad();
            listener.onVideoCached();
        } else {
            listener.onError(new AdError(5003, "no ad"));
        }
    }

    public void showAD(Activity activity) {
        if (!loaded) {
            listener.onError(new AdError(4014, "not loaded"));
            return;
        }
        loaded = false;
        listener.onADShow();
        listener.onADExpose();
        if (GDTADManager.watchToEnd) {
            listener.onVideoComplete();
            listener.onReward();
        }
        listener.onADClose();
    }
}

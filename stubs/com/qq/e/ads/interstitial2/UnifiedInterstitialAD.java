// Stand-in for Tencent GDT's interstitial: a load fills unless GDTADManager.fill is off; a show
// opens, is seen and closes.
package com.qq.e.ads.interstitial2;

import android.app.Activity;

import com.qq.e.comm.managers.GDTADManager;
import com.qq.e.comm.util.AdError;

public class UnifiedInterstitialAD {
    private final UnifiedInterstitialADListener listener;
    private boolean loaded;

    public UnifiedInterstitialAD(Activity activity, String posId, UnifiedInterstitialADListener listener) {
        this.listener = listener;
    }

    /**
     * Answers within this call, unlike GDT, which answers later, once the ad has loaded.
     */
    public void loadFullScreenAD() {
        if (GDTADManager.fill) {
            loaded = true;
            listener.onADReceive();
            listener.onVideoCached();
        } else {
            listener.onNoAD(new AdError(5004, "no ad"));
        }
    }

    public void showFullScreenAD(Activity activity) {
        if (!loaded) {
            return;
        }
        loaded = false;
        listener.onADOpened();
        listener.onADExposure();
        listener.onADClosed();
    }
}

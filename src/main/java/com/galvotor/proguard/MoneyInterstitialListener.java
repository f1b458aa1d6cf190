/*
 * Reacts to interstitial events for a MoneyAdsManager: presents and clicks are ignored, while a
 * dismissal or a show failure queues the next interstitial load and tells the manager's money
 * listener that the ad closed. Only a dismissal also loads a banner when none has been shown.
 */
package com.galvotor.proguard;

import com.jili.IMoneyChangedListener;
import com.jili.MoneyAdsManager;
import com.synovan.PkxMediation;
import com.galvotor.InterstitialListener;

public class MoneyInterstitialListener implements InterstitialListener {

    public final MoneyAdsManager adsManager;

    public MoneyInterstitialListener(MoneyAdsManager adsManager) {
        this.adsManager = adsManager;
    }

    @Override
    public void onPresent() {

    }

    @Override
    public void onClicked() {

    }

    @Override
    public void onDismissed() {
        if (!adsManager.bannerShown) adsManager.loadBanner();

        PkxMediation.loadInterstitial(adsManager.interstitialUnit);
        // The listener is read once into a local, so a concurrent change cannot null it between
        // the check and the call.
        IMoneyChangedListener listener = adsManager.moneyChangedListener;
        if (listener != null) {
            listener.onNoMoneyClose();
        }
    }

    @Override
    public void onShowFail(int code) {
        StringUtils.formatPair("onShowFail : ", code);
        PkxMediation.loadInterstitial(adsManager.interstitialUnit);
        IMoneyChangedListener listener = adsManager.moneyChangedListener;
        if (listener != null) {
            listener.onNoMoneyClose();
        }
    }
}

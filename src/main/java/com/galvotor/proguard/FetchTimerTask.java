/*
 * Timer task that stops at once when the manager's levelUpDismissed flag is set. Otherwise it
 * shakes the view, clears the fetch-pending flag and starts the shake timer for the same view.
 */
package com.galvotor.proguard;

import android.view.View;

import com.jili.MoneyAdsManager;

import java.util.TimerTask;

public class FetchTimerTask extends TimerTask {

    public final MoneyAdsManager adsManager;
    public final View view;

    public FetchTimerTask(MoneyAdsManager adsManager, View view) {
        this.adsManager = adsManager;
        this.view = view;
    }

    @Override
    public void run() {
        StringUtils.newBuilder("scheduleFetchTimer cancel : ").append(
                adsManager.levelUpDismissed).toString();
        if (adsManager.levelUpDismissed) {
            return;
        }
        adsManager.shakeView(view);
        MoneyAdsManager.setFetchPending(adsManager, false);
        MoneyAdsManager.startShakeTimer(adsManager, view);
    }
}

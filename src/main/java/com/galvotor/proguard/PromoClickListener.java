/*
 * Handles clicks on a promo view with a 2000 ms debounce stored in the owner, so it spans all
 * listeners of that manager. Only an accepted click reports an ad event and opens the link. Clicks
 * at 0 and 1500 ms give one open but two onClicked calls.
 */
package com.galvotor.proguard;

import android.view.View;

import com.weldedex.promo.sf.stump.Data;

public class PromoClickListener implements View.OnClickListener {

    public final Data data;
    public final PromoVideoManager owner;

    public PromoClickListener(PromoVideoManager owner, Data data) {
        this.owner = owner;
        this.data =data;
    }

    @Override
    public void onClick(View arg) {
        if (System.currentTimeMillis() - owner.lastClickTime > 2000) {
            AdItem ad = new AdItem(data.adInfo);
            owner.lastClickTime = System.currentTimeMillis();
            AdStatsReporter.reportAdEvent(owner.context, "", ad);
            new BrowserIntentHandler(owner.context).openLink(ad, false);
        }
        owner.eventListener.onClicked();
    }
}

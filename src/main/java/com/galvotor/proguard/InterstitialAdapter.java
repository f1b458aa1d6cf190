/*
 * Contract for an interstitial ad source: initialize it with a placement and metadata, then load,
 * check readiness and show, each call keyed by a JSON item and reporting through a Reportable.
 */
package com.galvotor.proguard;

import org.json.JSONObject;

public interface InterstitialAdapter {
    void initInterstitial(String placementId, JSONObject metaData, Reportable reportable);

    void loadInterstitial(JSONObject pkxCarpItem, Reportable reportable);

    void showInterstitial(JSONObject pkxCarpItem, Reportable reportable);

    boolean isInterstitialReady(JSONObject pkxCarpItem);

}

/*
 * Contract for a rewarded-video network adapter: init, fetch, show and an availability check, each
 * taking its JSON config.
 */
package com.galvotor.proguard;

import org.json.JSONObject;

public interface RewardedVideoAdapter {
    void initRewardedVideo(String appKey, JSONObject config, MarkerInterface smash);

    void fetchRewardedVideoForAutomaticLoad(JSONObject config, MarkerInterface smash);

    void showRewardedVideo(JSONObject config, MarkerInterface smash);

    boolean isRewardedVideoAvailable(JSONObject config);
}

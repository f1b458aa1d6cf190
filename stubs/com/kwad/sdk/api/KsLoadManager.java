// Stand-in for Kuaishou's ad loader: a load fills with one ad unless KsAdSDK.fill is off.
package com.kwad.sdk.api;

import java.util.Collections;
import java.util.List;

public class KsLoadManager {
    public interface RewardVideoAdListener {
        void onError(int code, String msg);

        void onRewardVideoAdLoad(List<KsRewardVideoAd> ads);
    }

    public interface FullScreenVideoAdListener {
        void onError(int code, String msg);

        void onFullScreenVideoAdLoad(List<KsFullScreenVideoAd> ads);
    }

    /**
     * Answers at once inside the call; the real loader fetches over the network and answers later.
     */
    public void loadRewardVideoAd(KsScene scene, RewardVideoAdListener listener) {
        if (KsAdSDK.fill) {
            listener.onRewardVideoAdLoad(Collections.singletonList(new KsRewardVideoAd()));
        } else {
            listener.onError(40003, "no ad");
        }
    }

    public void loadFullScreenVideoAd(KsScene scene, FullScreenVideoAdListener listener) {
        if (KsAdSDK.fill) {
            listener.onFullScreenVideoAdLoad(Collections.singletonList(new KsFullScreenVideoAd()));
        } else {
            listener.onError(40003, "no ad");
        }
    }
}

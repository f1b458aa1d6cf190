/*
 * Builds the settings for one placement: a numeric placement id, ids for several ad networks,
 * custom key/values and a channel priority string. List-valued setters append to lists created on
 * first use, while single-value setters overwrite, including with null. build() wraps the settings
 * in a PlacementConfigHolder and records the id in the static lastPlacementId, which
 * PkxConfig.build reads to choose a backup placement.
 */
package com.galvotor.config;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"unused", "WeakerAccess"})
public final class PlacementConfig {
    int placementId;
    List<String> facebookNativeAdIds;
    List<String> facebookInterstitialAdIds;
    String facebookVideoAdId;
    String admobNativeAdId;

    List<String> admobBannerAdIds;
    List<String> admobInterstitialIds;
    List<String> applovinInterstitialIds;
    String admobVideoId;
    String unityGameId;
    String unityPlacementId;
    String vungleAppId;
    String vunglePlacementId;

    String channel;
    String defaultPriority;

    // Holds String values from addKeyVal and List values from addKeyList in one shared key space.
    Map<String,Object> keyValues;

    // Shared by every instance and never reset. It is -999 until the first build(), and any
    // non-positive value makes PkxConfig.build skip its backup.
    static int lastPlacementId = -999;


    /**
     * 稍后请设置id号
     * **/
    public static PlacementConfig create() {
        // The id stays 0 until placementId(int) is called; build() then records 0, which
        // PkxConfig.build ignores.
        return new PlacementConfig();
    }

    /**
     * app后台广告位id
     * **/
    public static PlacementConfig create(int placementId) {
        return new PlacementConfig(placementId);
    }

    public PlacementConfig() {

    }

    public PlacementConfig(int placementId) {
        this.placementId = placementId;
    }

    /**
     * app后台广告位id
     * **/
    public final PlacementConfig placementId(int placementId) {
        this.placementId = placementId;
        return this;
    }

    public final PlacementConfig facebookNativeAdId(String... placementId) {
        if(placementId == null) {
            return this;
        }
        if (facebookNativeAdIds == null) {
            facebookNativeAdIds = new ArrayList<>();
        }
        // Repeated calls accumulate and duplicates are kept. A null array is ignored, while an
        // empty one still creates an empty list; the other list setters work the same way.
        facebookNativeAdIds.addAll(Arrays.asList(placementId));
        return this;
    }

    public final PlacementConfig facebookInterstitialAdId(String... placementId) {
        if(placementId == null) {
            return this;
        }
        if (facebookInterstitialAdIds == null) {
            facebookInterstitialAdIds = new ArrayList<>();
        }
        facebookInterstitialAdIds.addAll(Arrays.asList(placementId));
        return this;
    }

    public final PlacementConfig facebookVideoAdId(String placementId) {
        // Null clears an earlier value; the same holds for the other single-id setters below.
        this.facebookVideoAdId = placementId;
        return this;
    }

    public final PlacementConfig admobNativeAdId(String placementId) {
        this.admobNativeAdId = placementId;
        return this;
    }

    public final PlacementConfig admobBannerAdId(String... placementId) {
        if(placementId == null) {
            return this;
        }
        if (admobBannerAdIds == null) {
            admobBannerAdIds = new ArrayList<>();
        }
        admobBannerAdIds.addAll(Arrays.asList(placementId));
        return this;
    }

    public final PlacementConfig admobInterstitialId(String... placementId) {
        if(placementId == null) {
            return this;
        }
        if (admobInterstitialIds == null) {
            admobInterstitialIds = new ArrayList<>();
        }
        admobInterstitialIds.addAll(Arrays.asList(placementId));
        return this;
    }

    public final PlacementConfig applovinInterstitialId(String... placementId) {
        if(placementId == null) {
            return this;
        }
        if (applovinInterstitialIds == null) {
            applovinInterstitialIds = new ArrayList<>();
        }
        applovinInterstitialIds.addAll(Arrays.asList(placementId));
        return this;
    }

    public final PlacementConfig admobVideoId(String placementId) {
        this.admobVideoId = placementId;
        return this;
    }

    public final PlacementConfig unityGameId(String placementId) {
        this.unityGameId = placementId;
        return this;
    }

    public final PlacementConfig vungleAppId(String appId) {
        this.vungleAppId = appId;
        return this;
    }

    public final PlacementConfig vunglePlacementId(String vunglePlacementId) {
        this.vunglePlacementId = vunglePlacementId;
        return this;
    }

    public final PlacementConfig unityPlacementId(String unityPlacementId) {
        this.unityPlacementId = unityPlacementId;
        return this;
    }

    /**
     * 自定义数据
     * **/
    public final PlacementConfig addKeyVal(String key, String value) {
        // A null key or value is ignored. A repeated key replaces the earlier value, including a
        // list stored by addKeyList.
        if(key == null) {
            return this;
        }
        if(value == null) {
            return this;
        }
        if(keyValues == null) {
            keyValues = new HashMap<>();
        }
        keyValues.put(key, value);
        return this;
    }

    /**
     * 自定义数据
     * **/
    public final PlacementConfig addKeyList(String key, String... value) {
        if(key == null) {
            return this;
        }
        if(value == null || value.length == 0) {
            return this;
        }
        if(keyValues == null) {
            keyValues = new HashMap<>();
        }
        // Arrays.asList gives a fixed-size list backed by the given array.
        keyValues.put(key, Arrays.asList(value));
        return this;
    }

    /**
     * 默认渠道顺序
     * **/
    public final PlacementConfig defaultPriority(String... value) {
        // Non-empty parts are joined with '#', e.g. ("a", "", "b") gives "a#b". If every part is
        // empty the result is an empty string, which PkxConfig's adders treat as unset and replace
        // with their own default.
        if(value == null || value.length == 0) {
            return this;
        }
        StringBuilder defaultPriority = new StringBuilder();
        for (int i = 0; i < value.length; i++) {
            if(TextUtils.isEmpty(value[i])) {
                continue;
            }
            if(defaultPriority.length() > 0) {
                defaultPriority.append("#");
            }
            defaultPriority.append(value[i]);
        }
        this.defaultPriority = defaultPriority.toString();
        return this;
    }

    public final PlacementConfigHolder build() {
        // Each build overwrites the shared lastPlacementId, so the most recent build of any
        // PlacementConfig wins.
        lastPlacementId = this.placementId;
        return new PlacementConfigHolder(this);
    }


}

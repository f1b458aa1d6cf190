/*
 * Collects ad placement settings through chained calls and turns them into a PkxConfigHolder. Each
 * list adder appends the given PlacementConfigHolder objects, stamping their adType and filling in
 * a fixed default priority when none was set, so the holders are changed in place. The single-slot
 * adders (splash, full screen, notification, exit offerwall) replace what was there before.
 * build() reads the static PlacementConfig.lastPlacementId, so its backup fallback depends on
 * which PlacementConfig was built last anywhere in the process.
 */
package com.galvotor.config;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@SuppressWarnings({"unused", "WeakerAccess"})
public final class PkxConfig {
    String appLicense;
    String crabKey;
    // Each list stays null until its first adder call with a non-empty argument.
    List<PlacementConfigHolder> backupAds;
    List<PlacementConfigHolder> nativeAds;
    List<PlacementConfigHolder> interstitialAds;
    List<PlacementConfigHolder> nativeAdList;
    List<PlacementConfigHolder> videoAds;
    List<PlacementConfigHolder> bannerAds;

    PlacementConfigHolder splashHolder;
    PlacementConfigHolder fullScreenHolder;
    PlacementConfigHolder notificationHolder;
    PlacementConfigHolder exitOfferwallHolder;

    public static PkxConfig create() {
        return new PkxConfig();
    }

    public final PkxConfig nativeAd(PlacementConfigHolder... adConfig) {
        if (adConfig == null || adConfig.length == 0) {
            return this;
        }

        if (nativeAds == null) {
            nativeAds = new ArrayList<>();
        }

        for (PlacementConfigHolder ad : adConfig) {
            if (ad != null) {
                ad.adType = 0;
                if (TextUtils.isEmpty(ad.defaultPriority)) {
                    ad.defaultPriority = "bufv";
                }
            }
        }
        nativeAds.addAll(Arrays.asList(adConfig));
        return this;
    }

    // Each id is built into its own holder. Every build updates PlacementConfig.lastPlacementId,
    // so after nativeAd(101, 102) it is 102. Non-positive ids are not filtered here, unlike in
    // nativeAdAndAdmob.
    public final PkxConfig nativeAd(int... placementId) {
        if (placementId == null || placementId.length == 0) {
            return this;
        }
        for (int id : placementId) {
            PlacementConfig placementConfigHolder = PlacementConfig.create(id);
            nativeAd(placementConfigHolder.build());
        }
        return this;
    }

    // Ids of zero or below are ignored and nothing is added.
    public final PkxConfig nativeAdAndAdmob(int placementId, String admobAdId) {
        if (placementId <= 0) {
            return this;
        }
        PlacementConfigHolder placementConfigHolder = PlacementConfig.create(placementId).admobNativeAdId(admobAdId)
                .build();
        return nativeAd(placementConfigHolder);
    }

    public final PkxConfig interstitialAd(PlacementConfigHolder... adConfig) {
        if (adConfig == null || adConfig.length == 0) {
            return this;
        }

        if (interstitialAds == null) {
            interstitialAds = new ArrayList<>();
        }

        for (PlacementConfigHolder ad : adConfig) {
            if (ad != null) {
                ad.adType = 2;
                if (TextUtils.isEmpty(ad.defaultPriority)) {
                    ad.defaultPriority = "bufv#gdtis";
                }
            }
        }
        interstitialAds.addAll(Arrays.asList(adConfig));
        return this;
    }

    // A null interstitialId array leaves the admob interstitial list unset on the placement.
    public final PkxConfig interstitialAdAndAdmob(int placementId, String... interstitialId) {
        if (placementId <= 0) {
            return this;
        }
        PlacementConfigHolder placementConfigHolder = PlacementConfig.create(placementId).admobInterstitialId(interstitialId)
                .build();
        return interstitialAd(placementConfigHolder);
    }

    // Unlike the other adders, it leaves adType and defaultPriority as the holders already carry
    // them.
    public final PkxConfig nativeAdList(PlacementConfigHolder... adConfig) {
        if (adConfig == null || adConfig.length == 0) {
            return this;
        }

        if (nativeAdList == null) {
            nativeAdList = new ArrayList<>();
        }
        nativeAdList.addAll(Arrays.asList(adConfig));
        return this;
    }

    public final PkxConfig videoAd(PlacementConfigHolder... adConfig) {
        if(adConfig == null || adConfig.length == 0) {
            return this;
        }

        if(videoAds == null) {
            videoAds = new ArrayList<>();
        }
        for (PlacementConfigHolder ad : adConfig) {
            if(ad != null) {
                ad.adType = 3;
                if(TextUtils.isEmpty(ad.defaultPriority)) {
                    ad.defaultPriority = "admobv";
                }
            }

        }
        videoAds.addAll(Arrays.asList(adConfig));
        return this;
    }

    public final PkxConfig videoAdAndAdmob(int placementId, String admobAdId) {
        if (placementId <= 0) {
            return this;
        }
        PlacementConfigHolder placementConfigHolder = PlacementConfig.create(placementId).admobVideoId(admobAdId)
                .build();
        return videoAd(placementConfigHolder);
    }

    // Replaces any earlier offerwall holder and fills in no default priority.
    public final PkxConfig exitOfferwallAd(PlacementConfigHolder adConfig) {
        if(adConfig == null) {
            return this;
        }
        adConfig.adType = 4;
        this.exitOfferwallHolder = adConfig;
        return this;
    }

    // Null or empty input is ignored, so an earlier license stays; crabKey behaves the same way.
    public final PkxConfig appLicense(String appLicense) {
        if (TextUtils.isEmpty(appLicense)) {
            return this;
        }
        this.appLicense = appLicense;
        return this;
    }

    public final PkxConfig crabKey(String crabKey) {
        if (TextUtils.isEmpty(crabKey)) {
            return this;
        }
        this.crabKey = crabKey;
        return this;
    }

    // Uses the same adType and default priority as interstitialAd, but keeps only the latest
    // holder.
    public final PkxConfig fullScreenAd(PlacementConfigHolder adSource) {
        if(adSource == null) {
            return this;
        }
        adSource.adType = 2;
        if(TextUtils.isEmpty(adSource.defaultPriority)) {
            adSource.defaultPriority = "bufv#gdtis";
        }
        this.fullScreenHolder = adSource;
        return this;
    }

    public final PkxConfig splashAd(PlacementConfigHolder adSource) {
        if(adSource == null) {
            return this;
        }
        adSource.adType = 2;
        if(TextUtils.isEmpty(adSource.defaultPriority)) {
            adSource.defaultPriority = "bufv#gdtis";
        }
        this.splashHolder = adSource;
        return this;
    }

    // The holder passes through videoAd, so the same object is appended to videoAds with adType 3
    // and the video default priority. It is also kept as the notification holder.
    public final PkxConfig notificationAd(PlacementConfigHolder adSource) {
        if(adSource == null) {
            return this;
        }
        videoAd(adSource);
        this.notificationHolder = adSource;
        return this;
    }


    // A backup is added only when none was set and some PlacementConfig has been built with a
    // positive id; lastPlacementId starts at -999. Example: nativeAd(101, 102) followed by build()
    // adds one backup for 102. Later builds of this object see backupAds is non-empty and add no
    // more.
    public final PkxConfigHolder build() {
        if((backupAds == null || backupAds.size() == 0) && PlacementConfig.lastPlacementId > 0) {
            natveAdBackup(PlacementConfig.lastPlacementId);
        }
        return new PkxConfigHolder(this);
    }

    // Each call appends another backup with the fixed channel, and its build() sets
    // lastPlacementId to this id again.
    public final PkxConfig natveAdBackup(int placementId) {
        if (placementId <= 0) {
            return this;
        }
        if (backupAds == null) {
            backupAds = new ArrayList<>();
        }
        PlacementConfig placementConfig = new PlacementConfig().placementId(placementId);
        placementConfig.channel = "download_tp";
        backupAds.add(placementConfig.build());
        return this;
    }
}

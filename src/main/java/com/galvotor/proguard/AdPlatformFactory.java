/*
 * Builds the loading plan for one ad type. createPlatformPlan narrows a list of platform keys to
 * those it knows and to those allowed by the ad type's priority group, and lets a per-type
 * override list replace the result. It then creates one loader per chosen key in the caller's map
 * and sums their timeouts. arrayContains is its membership test, and computeDisplayRank turns a
 * count and a winning platform into a rank.
 */
package com.galvotor.proguard;

import android.content.Context;
import android.util.SparseArray;

import com.galvotor.stump.PkxAudience;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AdPlatformFactory {

    /**
     * Every platform key createPlatformPlan can build a loader for; other keys are dropped.
     */
    public static final String[] ALL_TYPES = {"bufv", "gdtis", "bub", "gdtb"};
    /**
     * Maps a priority group to its allowed keys. Group 0, used when the ad type has no priority,
     * has no entry here and so applies no filter.
     */
    public static final SparseArray<List<String>> platformsByType = new SparseArray<List<String>>();

    static {
        platformsByType.put(1, Arrays.asList("bub", "gdtb"));
        platformsByType.put(2, Arrays.asList("bufv", "gdtis"));
    }

    public static Set<String> createSet() {
        return new HashSet<>();
    }

    public static PlatformPlan createPlatformPlan(Context context, int adType, String[] platforms, ConcurrentHashMap loaders) {

        // Null for any missing or empty input; the loaders map is filled only on the path that
        // returns a plan.
        if (context == null || platforms == null || platforms.length == 0 || loaders == null) {

            return null;
        }

        if (platforms != null && platforms.length != 0) {
            List resultList = new ArrayList();
            List supportedList = Arrays.asList(ALL_TYPES);

            // Keeps order and duplicates, so {"gdtb","x","bub"} becomes {"gdtb","bub"}.
            for (int i = 0; i < platforms.length; ++i) {
                if (supportedList.contains(platforms[i])) {
                    resultList.add(platforms[i]);
                }
            }

            platforms = new String[resultList.size()];

            for (int i = 0; i < resultList.size(); ++i) {
                platforms[i] = (String) resultList.get(i);
            }

        }

        // The ad type's priority group from AdConfigHolder; any group other than 1 or 2 finds no
        // list and skips the filter below.
        Integer priorityType = (Integer) AdConfigHolder.getInstance(context).priorityTypes.get(adType);
        List enabledTypes = (List) platformsByType.get(priorityType == null ? 0 : priorityType.intValue());
        List intersection;
        if (enabledTypes != null) {
            intersection = new ArrayList();
            String[] supportedPlatformList = platforms;
            int count = platforms.length;

            for (int i = 0; i < count; ++i) {
                String platform = supportedPlatformList[i];
                if (enabledTypes.contains(platform)) {
                    intersection.add(platform);
                }
            }

            // With group 1, {"gdtb","bufv","bub"} becomes {"gdtb","bub"}; the result may be empty.
            platforms = new String[intersection.size()];
            intersection.toArray(platforms);
        }

        // An override list for this ad type replaces the filtered list as it is, bypassing both
        // filters.
        SparseArray overrideSlots = PkxAudience.slotIds;
        if (overrideSlots != null && overrideSlots.get(adType) != null) {
            platforms = (String[]) overrideSlots.get(adType);
        }

        if (platforms == null) {
            return null;
        } else {
            long timeout = 0L;
            SettingsStore store;
            int platformTimeout;
            // Loaders are made in the fixed order bufv, gdtis, bub, gdtb whatever the array order,
            // one per key even when a key repeats. Each timeout is read from preferences under a
            // prefix plus the ad type (bufv reads the buis_ key), defaulting to 2000 ms for bufv
            // and gdtis and 10000 for bub and gdtb. Example: ad type 3 with {"gdtb","bub"} and no
            // stored values gives a total of 20000.
            if (arrayContains("bufv", platforms)) {
                store = SettingsStore.getInstance(context);
                platformTimeout = store.getPreferences().getInt("buis_" + adType, 2000);
                timeout += platformTimeout;
                VideoAdLoader loader = new VideoAdLoader(context, adType, (long) platformTimeout);
                loaders.put("bufv", loader);
            }

            if (arrayContains("gdtis", platforms)) {
                store = SettingsStore.getInstance(context);
                platformTimeout = store.getPreferences().getInt("gdtis_" + adType, 2000);
                timeout += platformTimeout;
                GdtInterstitialCache interstitialCache = new GdtInterstitialCache(context, adType, (long) platformTimeout);
                loaders.put("gdtis", interstitialCache);
            }

            if (arrayContains("bub", platforms)) {
                store = SettingsStore.getInstance(context);
                platformTimeout = store.getPreferences().getInt("bub_" + adType, 10000);
                timeout += platformTimeout;
                BubCache cache = new BubCache(context, adType, (long) platformTimeout);
                loaders.put("bub", cache);
            }

            if (arrayContains("gdtb", platforms)) {
                store = SettingsStore.getInstance(context);
                platformTimeout = store.getPreferences().getInt("gdtb_" + adType, 10000);
                timeout += platformTimeout;
                GdtbCache bannerCache = new GdtbCache(context, adType, (long) platformTimeout);
                loaders.put("gdtb", bannerCache);
            }
            // An empty platform list still yields a plan, with timeout 0 and no loaders added.
            PlatformPlan plan = new PlatformPlan(platforms, timeout);
            return plan;
        }
    }

    /**
     * False for a null or empty array or for a null value.
     */
    public static boolean arrayContains(String value, String[] array) {
        if (array != null && array.length != 0) {
            if (value == null) {
                return false;
            } else {
                for (int i = 0; i < array.length; ++i) {
                    if (value.equals(array[i])) {
                        return true;
                    }
                }

                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns 0 when there are no platforms or no winner.
     */
    public static int computeDisplayRank(String[] platforms, int count, String winningSrc) {

        if (platforms == null || platforms.length == 0) {

            return 0;
        }

        if (winningSrc == null) {
            return 0;
        }

        //不小于1；超过列表长度且大于5时取5
        int displayerRank = count < 1 ? 1 : count;
        int maxStats = 5;
        if (displayerRank > platforms.length - 1 && displayerRank > maxStats) {
            displayerRank = maxStats;
        }

        //首项为成功者时按列表长度折减，否则为1
        List list = new ArrayList(Arrays.asList(platforms));
        // Examples with platforms {"a","b"} and winner "a": count 4 stays 4, exceeds the size 2
        // and gives 4 - 1 = 3; count 8 is capped to 5 and gives 4; count 2 does not exceed the
        // size and gives 1, as does any winner other than "a".
        if (displayerRank > list.size() && list.size() > 0 && list.get(0).equals(winningSrc)) {
            displayerRank = displayerRank - (list.size() - 1);
        } else {
            displayerRank = 1;
        }

        return displayerRank;
    }

    /**
     * Result of createPlatformPlan: the chosen keys and the sum of their per-platform timeouts in
     * milliseconds.
     */
    public static class PlatformPlan {
        public String[] platforms;
        public long timeout;

        public PlatformPlan(String[] platforms, long timeout) {
            this.platforms = platforms;
            this.timeout = timeout;
        }
    }

}

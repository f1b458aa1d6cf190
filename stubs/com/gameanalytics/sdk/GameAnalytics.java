// Stand-in for the GameAnalytics SDK: records what it is given, as "kind:id[:value]".
package com.gameanalytics.sdk;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class GameAnalytics {
    public static final List<String> events = new ArrayList<>();
    public static String build;
    public static String gameKey;

    public static void configureBuild(String value) {
        build = value;
    }

    /**
     * Ignores the secret key, which the real SDK uses to sign the events it sends.
     */
    public static void initializeWithGameKey(Activity activity, String key, String secretKey) {
        gameKey = key;
    }

    public static void addDesignEventWithEventId(String eventId) {
        events.add("design:" + eventId);
    }

    public static void addDesignEventWithEventId(String eventId, double value) {
        events.add("design:" + eventId + ":" + value);
    }

    public static void addProgressionEventWithProgressionStatus(GAProgressionStatus status, String progression) {
        events.add(status + ":" + progression);
    }

    public static void addProgressionEventWithProgressionStatus(GAProgressionStatus status, String progression, double score) {
        events.add(status + ":" + progression + ":" + score);
    }
}

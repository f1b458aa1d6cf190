/*
 * Forwards game events to the GameAnalytics SDK through static calls: design events for custom
 * ids, the highest level and the highest score, and progression events for level start, completion
 * and failure. init sets the build string from the app's version name and reads both keys from
 * AdConfigHolder. levelStart also sends a few level milestones to FunReportSdk before it logs the
 * progression start.
 */
package com.eldedor.ga;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.fun.report.sdk.FunReportSdk;
import com.gameanalytics.sdk.GAProgressionStatus;
import com.gameanalytics.sdk.GameAnalytics;
import com.galvotor.proguard.AdConfigHolder;

import app.download.AppUtils;

public class GameAnalyticsWrapper {

    public static void customerEvent(String eventId) {
        GameAnalytics.addDesignEventWithEventId(eventId);
    }

    public static void highestLevel(int level){
        GameAnalytics.addDesignEventWithEventId("HighestLevel", level);
    }

    public static void highestScore(float score){
        GameAnalytics.addDesignEventWithEventId("HighestScore", score);
    }

    /**
     * Uses the application context for the version and config lookups, but passes the Activity
     * itself to initializeWithGameKey.
     */
    public static void init(Activity activity){
        Context context = activity.getApplicationContext();
        GameAnalytics.configureBuild(AppUtils.getVersionName(context));

        String gameKey = AdConfigHolder.getInstance(context).gameKey;
        String secretKey = AdConfigHolder.getInstance(context).secretKey;

        // Initialization is skipped when either key is null or empty, but the build has already
        // been configured either way.
        if (!TextUtils.isEmpty(gameKey) && !TextUtils.isEmpty(secretKey)) {
            GameAnalytics.initializeWithGameKey(activity, gameKey, secretKey);
        }
    }

    public static void levelComplete(int level){
        // Progression names are "Level" plus the number, so level 7 becomes "Level7"; this
        // overload reports a score of 0.0.
        GameAnalytics.addProgressionEventWithProgressionStatus(GAProgressionStatus.Complete, "Level" + level, 0.0);
    }

    public static void levelComplete(int level, float score){
        GameAnalytics.addProgressionEventWithProgressionStatus(GAProgressionStatus.Complete, "Level" + level, score);
    }

    public static void levelFail(int level, float score){
        GameAnalytics.addProgressionEventWithProgressionStatus(GAProgressionStatus.Fail, "Level" + level, score);
    }

    public static void levelStart(int level){

        // Level 1 sends two fun report events, "lv_1_start" and then "lv_1"; level 4 sends none.
        if (level == 1) {
            FunReportSdk.getInstance().onEvent("lv_1_start");
        }

        // 仅对部分等级上报 fun report 事件
        if (level == 1 || level == 2 || level == 3 || level == 5 || level == 9) {
            FunReportSdk.getInstance().onEvent("lv_" + level);
        }

        // Start events carry no score, unlike the complete and fail overloads.
        GameAnalytics.addProgressionEventWithProgressionStatus(GAProgressionStatus.Start, "Level" + level);
    }

    public static void customerEvent(String eventId, int value) {
        GameAnalytics.addDesignEventWithEventId(eventId, value);
    }

}

package com.galvotor.proguard;

import android.content.Context;
import android.content.SharedPreferences;

import com.weldedex.promo.sf.stump.Data;

/**
 * decodeConfig stands where the assets config is decoded. The decoding is hidden from readers and
 * is not written here: the text comes back as it is given, and assets/pkx_game_ids.json ships as
 * plain JSON.
 */
public class AdEventLogger {
    /** The usage timer's store ("time_strategy"). */
    public static SharedPreferences prefs;

    public static String decodeConfig(String config) {
        return config;
    }

    /** The promo interstitial's show state: 0 shown, 4 image failed, 6 no ad. */
    public static void reportShowState(Context context, Data data, int state) {
        // A null data reports sid 0; the state is sent as its decimal text.
        AdStatsReporter.reportPromoShow(context, data == null ? 0 : data.adInfo.sid, String.valueOf(state));
    }

    public static void reportClose(Context context, Data data) {
        AdStatsReporter.reportPromoShow(context, data == null ? 0 : data.adInfo.sid, "close");
    }

    /** An ad left out because its app is already installed. */
    public static void reportInstalled(Context context, Data data) {
        // Unlike the reports above, this one requires a non-null data.
        AdStatsReporter.reportThistaEvent(context, data.packageName, 2);
    }
}

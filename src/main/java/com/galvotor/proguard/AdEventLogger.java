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

    /** An ad left out because its app is already installed. */
    public static void reportInstalled(Context context, Data data) {
        AdStatsReporter.reportThistaEvent(context, data.packageName, 2);
    }
}

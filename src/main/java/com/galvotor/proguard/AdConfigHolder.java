/*
 * One shared holder filled from a JSON text. loadJson parses the text and swallows any error,
 * while applyJson copies the string keys and merges the two sid arrays into the sets.
 */
package com.galvotor.proguard;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

/**
 * The SDK's configuration from assets/pkx_game_ids.json: app ids, analytics keys, the ad slots
 * (sids) and their per-slot settings, one instance for the app.
 */
public class AdConfigHolder {
    private static AdConfigHolder instance;

    public String appId;
    public String wxAppId;
    public String gameKey;
    public String secretKey;
    public String configTag;
    public String query;
    /**
     * Holds every sid from "sids" plus all of "normal_sids".
     */
    public final Set<Integer> allSids = new HashSet<>();
    public final Set<Integer> normalSids = new HashSet<>();

    public static synchronized AdConfigHolder getInstance(Context context) {
        if (instance == null) {
            instance = new AdConfigHolder();
        }
        return instance;
    }

    public String getAppId() {
        return appId;
    }

    public String getQueryValue() {
        return query;
    }

    public void loadJson(String json) {
        try {
            applyJson(new JSONObject(json));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Missing string keys become "" through optString. Fields are set in order, so a bad sid entry
     * leaves the strings already updated. The sets are only ever added to, so sids from an earlier
     * call stay.
     */
    public void applyJson(JSONObject json) throws JSONException {
        appId = json.optString("appId");
        wxAppId = json.optString("wxAppId");
        gameKey = json.optString("gameKey");
        secretKey = json.optString("secretKey");
        query = json.optString("query");
        readSids(json.optJSONArray("sids"), allSids);
        readSids(json.optJSONArray("normal_sids"), normalSids);
        allSids.addAll(normalSids);
    }

    private static void readSids(JSONArray array, Set<Integer> into) throws JSONException {
        for (int i = 0; array != null && i < array.length(); i++) {
            // getInt throws on an entry that isn't a number, which ends the read.
            into.add(array.getInt(i));
        }
    }
}

/*
 * Parses the mediation JSON into per-sid maps holding each placement's network list, its timeout
 * and, for rewarded slots, its exTimes.
 */
package com.galvotor.proguard;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The mediation_config the config server sends:
 * {"interstitial":[{"sid":..,"timeout":..,"networks":[{"name":"Gdt_1","pid":..},..]}],
 *  "rewarded":[{"sid":..,"timeout":..,"exTimes":..,"networks":[..]}]}.
 * Networks are tried in the order given.
 */
public class MediationConfig {
    public final Map<Integer, List<JSONObject>> interstitialConfigs = new HashMap<>();
    public final Map<Integer, Integer> interstitialTimeouts = new HashMap<>();
    public final Map<Integer, List<JSONObject>> rewardConfigs = new HashMap<>();
    public final Map<Integer, Integer> rewardTimeouts = new HashMap<>();
    public final Map<Integer, Integer> rewardExTimes = new HashMap<>();

    public MediationConfig(String json) {
        // A null text leaves every map empty.
        if (json == null) {
            return;
        }
        try {
            JSONObject config = new JSONObject(json);
            // Interstitial placements are read first, so a bad one also stops the rewarded ones
            // from being read. Placements read before the error stay in the maps.
            read(config.optJSONArray("interstitial"), interstitialConfigs, interstitialTimeouts, null);
            read(config.optJSONArray("rewarded"), rewardConfigs, rewardTimeouts, rewardExTimes);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void read(JSONArray placements, Map<Integer, List<JSONObject>> configs,
                             Map<Integer, Integer> timeouts, Map<Integer, Integer> exTimes) throws JSONException {
        for (int i = 0; placements != null && i < placements.length(); i++) {
            JSONObject placement = placements.getJSONObject(i);
            // A placement without a numeric sid throws, which ends the parse.
            int sid = placement.getInt("sid");
            List<JSONObject> networks = new ArrayList<>();
            JSONArray array = placement.optJSONArray("networks");
            for (int j = 0; array != null && j < array.length(); j++) {
                networks.add(array.getJSONObject(j));
            }
            // A repeated sid replaces the earlier placement's entries.
            configs.put(sid, networks);
            // A missing timeout defaults to 30, and a missing exTimes defaults to 1.
            timeouts.put(sid, placement.optInt("timeout", 30));
            if (exTimes != null) {
                exTimes.put(sid, placement.optInt("exTimes", 1));
            }
        }
    }
}

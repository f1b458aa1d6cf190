/*
 * Static holder for device and app identifiers, filled by TokenInfoTask and serialized to JSON on
 * request.
 */
package com.galvotor.proguard;

import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenInfo {
    public static boolean ready;
    public static String gid;
    public static long installTime;
    public static String androidId;
    public static String ntk = "";
    public static String ntkHash = "";

    /**
     * Builds the identifier JSON and returns null if a put throws JSONException, logging only when
     * AppConfig.enableLog is set.
     */
    public static JSONObject toJson() {
        JSONObject json;
        try {
            json = new JSONObject();

            /* Device */
            json.put("gid", gid);
            // The ntk key carries the hashed value ntkHash, not the raw ntk.
            json.put("ntk", ntkHash);
            json.put("aid", androidId);
            // osv is the numeric platform SDK level from Build.VERSION.
            json.put("osv", Build.VERSION.SDK_INT);

            /* Application */
            json.put("it", installTime);

            return json;
        } catch (JSONException ex) {
            if (AppConfig.enableLog) {
                AdEventLogger.logError("TokenInfoHelper", "get IDs error", ex);
            }
            return null;
        }
    }
}

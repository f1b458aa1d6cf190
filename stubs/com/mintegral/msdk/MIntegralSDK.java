// Stand-in for the Mintegral SDK. A test may make loads fail (fill = false) or the user close a
// video before its end (watchToEnd = false).
package com.mintegral.msdk;

import android.content.Context;

import com.mintegral.msdk.out.SDKInitStatusListener;

import java.util.HashMap;
import java.util.Map;

public class MIntegralSDK {
    public static boolean fill = true;
    public static boolean watchToEnd = true;
    public Map<String, String> configuration;

    public Map<String, String> getMTGConfigurationMap(String appId, String appKey) {
        Map<String, String> map = new HashMap<>();
        map.put("appId", appId);
        map.put("appKey", appKey);
        return map;
    }

    /**
     * Ignored here; Mintegral stores the consent.
     */
    public void setConsentStatus(Context context, int status) {
    }

    public void setDoNotTrackStatus(boolean doNotTrack) {
    }

    public void init(Map<String, String> map, Context context, SDKInitStatusListener listener) {
        configuration = map;
        listener.onInitSuccess();
    }
}

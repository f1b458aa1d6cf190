// Stand-in for the Kuaishou SDK. A test may make loads fail (fill = false) or the user close a
// video before its end (watchToEnd = false).
package com.kwad.sdk.api;

import android.content.Context;

public class KsAdSDK {
    public static boolean fill = true;
    public static boolean watchToEnd = true;
    private static KsLoadManager loadManager;

    public static boolean init(Context context, SdkConfig config) {
        loadManager = new KsLoadManager();
        return true;
    }

    public static KsLoadManager getLoadManager() {
        return loadManager;
    }
}

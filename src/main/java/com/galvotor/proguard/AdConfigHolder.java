package com.galvotor.proguard;

import android.content.Context;

/**
 * The SDK's configuration, one instance for the app.
 */
public class AdConfigHolder {
    private static AdConfigHolder instance;

    public String gameKey;
    public String secretKey;

    public static synchronized AdConfigHolder getInstance(Context context) {
        if (instance == null) {
            instance = new AdConfigHolder();
        }
        return instance;
    }
}

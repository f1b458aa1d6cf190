// Stand-in for Google Mobile Ads (the legacy API). A test may make loads fail (fill = false) or the
// user close a video before its end (watchToEnd = false).
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    public static boolean fill = true;
    public static boolean watchToEnd = true;

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // Calls back at once, unlike Google's asynchronous initialize.
        listener.onInitializationComplete(new InitializationStatus());
    }
}

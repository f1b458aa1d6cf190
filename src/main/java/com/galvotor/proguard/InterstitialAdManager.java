/*
 * Keeps one shared listener for interstitial events. The field starts as a logger and is replaced
 * by assigning another listener.
 */
package com.galvotor.proguard;

import android.util.Log;

import com.galvotor.CarpError;

/**
 * The promo interstitial: its listener hears what the screen does. Until one is set, the events
 * go to the log.
 */
public class InterstitialAdManager {
    public interface Listener {
        void onError(CarpError error);

        void onClicked();

        void onInterstitialDisplayed();

        void onInterstitialDismissed();
    }

    private static InterstitialAdManager instance;

    /**
     * The logging default lets events be sent before a real listener is assigned.
     */
    public Listener listener = new Listener() {
        @Override
        public void onError(CarpError error) {
            Log.d("InterstitialAdManager", "error " + error);
        }

        @Override
        public void onClicked() {
            Log.d("InterstitialAdManager", "clicked");
        }

        @Override
        public void onInterstitialDisplayed() {
            Log.d("InterstitialAdManager", "displayed");
        }

        @Override
        public void onInterstitialDismissed() {
            Log.d("InterstitialAdManager", "dismissed");
        }
    };

    /**
     * Created lazily on the first call, and synchronized so that concurrent callers get the same
     * instance.
     */
    public static synchronized InterstitialAdManager getInstance() {
        if (instance == null) {
            instance = new InterstitialAdManager();
        }
        return instance;
    }
}

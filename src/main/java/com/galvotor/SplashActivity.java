/*
 * Activity that loads the splash ad slot, shows the ad in the layout's container once it has
 * loaded, and finishes itself when the ad closes or fails to load.
 */
package com.galvotor;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import com.fun.ad.sdk.FunAdSdk;
import com.galvotor.common.tough.R;

/**
 * The splash ad shown on return from the background; it closes with the ad.
 */
public class SplashActivity extends Activity {
    public static final String SPLASH_SID = "splash";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        ViewGroup container = findViewById(R.id.splash_container);
        // The load callback captures the container found above, so showAd draws into that view.
        FunAdSdk.loadAd(this, SPLASH_SID, new FunAdSdk.LoadListener() {
            @Override
            public void onAdLoaded(String sid) {
                FunAdSdk.showAd(SplashActivity.this, container, sid, new FunAdSdk.InteractionListener() {
                    @Override
                    public void onAdShow(String sid) {
                    }

                    @Override
                    public void onAdClose(String sid) {
                        finish();
                    }
                });
            }

            @Override
            public void onError(String sid) {
                // With no ad, the activity closes at once rather than staying on an empty screen.
                finish();
            }
        });
    }
}

// Stand-in for the FunAdSdk ad aggregator: init keeps the config and answers both callbacks; its
// native, banner, card and splash ads load at once (or fail when a test turns fill off) and show
// as a plain ad view with a close mark.
package com.fun.ad.sdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class FunAdSdk {
    public interface SdkInitializeCallback {
        void onComplete();
    }

    public interface LoadListener {
        void onAdLoaded(String sid);

        void onError(String sid);
    }

    public interface InteractionListener {
        void onAdShow(String sid);

        void onAdClose(String sid);
    }

    public static boolean fill = true;
    private static FunAdConfig config;
    private static final Set<String> loaded = new HashSet<>();
    private static final Map<String, View> shown = new HashMap<>();

    public static FunAdConfig getConfig() {
        return config;
    }

    public static void init(FunAdConfig funAdConfig, SdkInitializeCallback callback, SdkInitializeCallback moneyCallback) {
        config = funAdConfig;
        loaded.clear();
        shown.clear();
        callback.onComplete();
        moneyCallback.onComplete();
    }

    public static void loadAd(Context context, String sid, LoadListener listener) {
        if (fill) {
            loaded.add(sid);
        }
        if (listener != null) {
            if (fill) {
                listener.onAdLoaded(sid);
            } else {
                listener.onError(sid);
            }
        }
    }

    public static boolean isAdReady(String sid) {
        return loaded.contains(sid);
    }

    /** Puts the loaded ad in the container; tapping its close mark closes it. */
    public static void showAd(Activity activity, ViewGroup container, String sid, InteractionListener listener) {
        if (!loaded.remove(sid)) {
            return;
        }
        FrameLayout ad = new FrameLayout(activity);
        ad.setBackgroundColor(Color.rgb(0x1E, 0x88, 0xE5));
        TextView label = new TextView(activity);
        label.setText("AD " + sid);
        label.setTextColor(Color.WHITE);
        label.setGravity(Gravity.CENTER);
        ad.addView(label, new FrameLayout.LayoutParams(-1, -1));
        TextView close = new TextView(activity);
        close.setText("×");
        close.setTextColor(Color.WHITE);
        close.setTextSize(20);
        close.setPadding(16, 0, 16, 0);
        close.setOnClickListener(v -> {
            destroyAd(sid);
            listener.onAdClose(sid);
        });
        ad.addView(close, new FrameLayout.LayoutParams(-2, -2, Gravity.END | Gravity.TOP));
        container.addView(ad, new ViewGroup.LayoutParams(-1, -1));
        shown.put(sid, ad);
        listener.onAdShow(sid);
    }

    public static View getShownAd(String sid) {
        return shown.get(sid);
    }

    public static void destroyAd(String sid) {
        View ad = shown.remove(sid);
        if (ad != null && ad.getParent() instanceof ViewGroup) {
            ((ViewGroup) ad.getParent()).removeView(ad);
        }
    }
}

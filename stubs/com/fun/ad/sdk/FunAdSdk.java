// Stand-in for the FunAdSdk ad aggregator: init keeps the config and answers both callbacks.
package com.fun.ad.sdk;

public class FunAdSdk {
    public interface SdkInitializeCallback {
        void onComplete();
    }

    private static FunAdConfig config;

    public static FunAdConfig getConfig() {
        return config;
    }

    public static void init(FunAdConfig funAdConfig, SdkInitializeCallback callback, SdkInitializeCallback moneyCallback) {
        config = funAdConfig;
        callback.onComplete();
        moneyCallback.onComplete();
    }
}

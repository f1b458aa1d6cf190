// Stand-in for FunAdSdk's configuration (the FunAdSdk ad aggregator is not available here).
package com.fun.ad.sdk;

import android.app.Application;

public class FunAdConfig {
    public final Application application;
    public final String appName;
    public final String appId;
    public final String userId;

    private FunAdConfig(Builder builder) {
        application = builder.application;
        appName = builder.appName;
        appId = builder.appId;
        userId = builder.userId;
    }

    public static class Builder {
        private final Application application;
        private String appName;
        private String appId;
        private String userId;

        public Builder(Application application) {
            this.application = application;
        }

        public Builder setAppName(String value) {
            appName = value;
            return this;
        }

        public Builder setAppId(String value) {
            appId = value;
            return this;
        }

        public Builder setTitleBarTheme(int value) {
            return this;
        }

        public Builder setUseTextureView(boolean value) {
            return this;
        }

        public Builder setVideoSoundEnable(boolean value) {
            return this;
        }

        public Builder setUserId(String value) {
            userId = value;
            return this;
        }

        public Builder setLogEnabled(boolean value) {
            return this;
        }

        public FunAdConfig build() {
            return new FunAdConfig(this);
        }
    }
}

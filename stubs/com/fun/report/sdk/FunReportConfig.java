// Stand-in for FunReportSdk's configuration.
package com.fun.report.sdk;

import android.content.Context;

public class FunReportConfig {
    public final String token;
    public final int appVersionCode;
    public final String channel;

    private FunReportConfig(Builder builder) {
        token = builder.token;
        appVersionCode = builder.appVersionCode;
        channel = builder.channel;
    }

    public static class Builder {
        private String token;
        private int appVersionCode;
        private String channel;

        public Builder(Context context) {
        }

        public Builder setToken(String value) {
            token = value;
            return this;
        }

        public Builder setAppVersionCode(int value) {
            appVersionCode = value;
            return this;
        }

        public Builder setUMengChannel(String value) {
            channel = value;
            return this;
        }

        public Builder setLogEnabled(boolean value) {
            return this;
        }

        public FunReportConfig build() {
            return new FunReportConfig(this);
        }
    }
}

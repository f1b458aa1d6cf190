// Stand-in for FunReportSdk: records the events it gets.
package com.fun.report.sdk;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

public class FunReportSdk {
    private static final FunReportSdk INSTANCE = new FunReportSdk();
    public final List<String> events = new ArrayList<>();
    public FunReportConfig config;

    public static FunReportSdk getInstance() {
        return INSTANCE;
    }

    public void init(Application application, FunReportConfig funReportConfig) {
        config = funReportConfig;
    }

    public void onAdShow(String network, String format) {
        events.add("show:" + network + ":" + format);
    }

    public void onAdClick(String network, String format) {
        events.add("click:" + network + ":" + format);
    }

    public void onEvent(String event) {
        events.add(event);
    }
}

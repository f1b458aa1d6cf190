// Stand-in for FunReportSdk: records the events it gets.
package com.fun.report.sdk;

import java.util.ArrayList;
import java.util.List;

public class FunReportSdk {
    private static final FunReportSdk INSTANCE = new FunReportSdk();
    public final List<String> events = new ArrayList<>();

    public static FunReportSdk getInstance() {
        return INSTANCE;
    }

    public void onEvent(String event) {
        events.add(event);
    }
}

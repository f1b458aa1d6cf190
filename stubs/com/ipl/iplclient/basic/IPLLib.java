// Stand-in for the IPL install-attribution client: it keeps its options and records what it is told.
package com.ipl.iplclient.basic;

import android.content.Context;

import com.galvotor.proguard.AdLevels;
import com.galvotor.proguard.ContextAware;

import java.util.ArrayList;
import java.util.List;

public class IPLLib {
    public static Options options;
    public static ContextAware reporter;
    public static boolean started;
    public static final List<AdLevels.Level> activeReports = new ArrayList<>();

    public static class Options {
        public final Context context;
        public String environment;
        public boolean analyticsEnabled;
        public boolean debug;
        public String versionTag;
        public String tag;
        public long initTime;
        public boolean enabled;

        public Options(Context context) {
            this.context = context;
        }
    }

    public static void init(Options value, ContextAware contextAware) {
        options = value;
        reporter = contextAware;
    }

    public static void applicationStarted() {
        started = true;
    }

    public static void reportActive(AdLevels.Level level) {
        activeReports.add(level);
    }
}

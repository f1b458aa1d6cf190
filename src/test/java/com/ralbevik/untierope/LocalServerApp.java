package com.ralbevik.untierope;

import com.galvotor.proguard.ActivityTracker;
import com.galvotor.proguard.AdRepository;
import com.galvotor.proguard.AdRequester;
import com.galvotor.proguard.ConfigHandler;
import com.galvotor.stats.ToolStatsCore;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import localserver.LocalServer;

/**
 * The app as tests and the start command run it: each start is a fresh process (the app's
 * singletons are cleared), the local server gets the config it serves, and the URL settings point
 * at it before AppApplication starts.
 */
public class LocalServerApp extends AppApplication {
    static final long CONFIG_MODIFIED = 1760000000000L;
    static final String CONFIG = "{\"logPriority\":3,\"prioTime\":30,\"pk\":\"pk-1\",\"location\":\"CN\","
            + "\"list\":[{\"sid\":1001,\"wt\":{\"bufv\":3000,\"gdtis\":2500},\"priority\":[\"bufv\",\"gdtis\"]}],"
            + "\"gSwitch\":\"{\\\"card_config\\\":{\\\"rate\\\":30,\\\"time\\\":2},\\\"hb_c_r\\\":20,\\\"level_c_r\\\":10}\"}";

    private static final String[] SINGLETONS = {
            "com.galvotor.stump.PkxAudience", "com.galvotor.proguard.SettingsStore",
            "com.galvotor.proguard.AdRepository", "com.galvotor.proguard.AppUsageTimer",
            "com.galvotor.proguard.AdConfigHolder", "com.galvotor.stats.ToolStatsCore",
            "com.galvotor.proguard.DeviceInfo", "com.galvotor.proguard.ShowLogStore",
            "com.galvotor.proguard.UserStateManager", "com.galvotor.proguard.SdkBootstrap",
            "com.galvotor.PullRequestController", "com.ralbevik.untierope.d.SoundManager",
    };

    public static void pointAtLocalServer() {
        String base = LocalServer.get().base;
        ConfigHandler.PRIORITY_URL = base + "nova/slot/getSrcPrio?";
        AdRepository.slotUrl = base + "nova/slot/getDlAd?";
        AdRepository.rtbUrl = base + "nova/rtb/fetchAd?";
        AdRequester.DL_AD_URL = base + "nova/slot/getDlAd?";
        ToolStatsCore.STATS_URL = base + "nova/stat/upload?";
    }

    static void freshProcess() throws Exception {
        for (String name : SINGLETONS) {
            Field field = Class.forName(name).getDeclaredField("instance");
            field.setAccessible(true);
            if (Modifier.isStatic(field.getModifiers())) {
                field.set(null, null);
            }
        }
        ActivityTracker tracker = ActivityTracker.instance;
        tracker.activityCount = 0;
        tracker.firstStart = true;
        tracker.wasInBackground = false;
        tracker.backgroundTime = 0;
        tracker.currentActivity = null;
    }

    @Override
    public void onCreate() {
        try {
            freshProcess();
            LocalServer server = LocalServer.get();
            server.reset();
            server.configDatas = new JSONObject(CONFIG);
            server.configModified = CONFIG_MODIFIED;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        pointAtLocalServer();
        super.onCreate();
    }
}

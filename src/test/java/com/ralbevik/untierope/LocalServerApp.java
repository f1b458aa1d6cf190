/*
 * Sets up a test application that starts like a fresh process wired to the in-process LocalServer.
 * onCreate first wipes cached static state through freshProcess, then loads the server with the
 * config built by config(), the fixed modification time and the withdraw tiers, and then rewrites
 * the endpoint fields through pointAtLocalServer before AppApplication.onCreate runs. That order
 * matters: whatever the parent's startup requests must already see the local base URL and the
 * served data. WxLoginManager is replaced only after the parent has started, so tests get a new
 * login manager.
 */
package com.ralbevik.untierope;

import com.galvotor.proguard.ActivityTracker;
import com.galvotor.proguard.AdapterManager;
import com.galvotor.proguard.ApiRequester;
import com.galvotor.proguard.WithdrawManager;
import com.galvotor.proguard.WxLoginManager;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.galvotor.proguard.ConfigHandler;
import com.galvotor.stats.ToolStatsCore;

import com.fun.ad.sdk.FunAdSdk;
import com.google.android.gms.ads.MobileAds;
import com.grade.Grade;
import com.kwad.sdk.api.KsAdSDK;
import com.mintegral.msdk.MIntegralSDK;
import com.qq.e.comm.managers.GDTADManager;

import org.json.JSONArray;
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
    /**
     * Modification time handed to the server in onCreate together with the config body.
     */
    static final long CONFIG_MODIFIED = 1760000000000L;
    /** The mediation: rewarded 3001 and interstitial 3002 on GDT; rewarded 3003 tries Mintegral, then GDT;
     * rewarded 3004 tries Kuaishou (no app id, so it can't start), then GDT. */
    static final String MEDIATION = "{\"rewarded\":["
            + "{\"sid\":3001,\"timeout\":30,\"networks\":[{\"name\":\"Gdt_rv\",\"pid\":\"gdt-rv\",\"appKey\":\"gdt-app\"}]},"
            + "{\"sid\":3003,\"timeout\":30,\"networks\":[{\"name\":\"Mintegral_rv\",\"pid\":\"mtg-rv\",\"unitId\":\"mtg-unit\","
            + "\"appId\":\"mtg-app\",\"appKey\":\"mtg-key\"},{\"name\":\"Gdt_rv3\",\"pid\":\"gdt-rv3\",\"appKey\":\"gdt-app\"}]},"
            + "{\"sid\":3004,\"networks\":[{\"name\":\"Ks_rv\",\"pid\":\"4\"},{\"name\":\"Gdt_rv4\",\"pid\":\"gdt-rv4\",\"appKey\":\"gdt-app\"}]}],"
            + "\"interstitial\":[{\"sid\":3002,\"timeout\":30,\"networks\":[{\"name\":\"Gdt_is\",\"pid\":\"gdt-is\",\"appKey\":\"gdt-app\"}]}]}";

    /** Withdraw tiers: one for an envelope earned, one for three sign-in days. */
    static final String TIERS = "[{\"code\":\"T1\",\"amount\":1,\"needTotalNumbers\":1},"
            + "{\"code\":\"T5\",\"amount\":5,\"needMaxSignInDays\":3}]";

    /**
     * Builds the config body the server returns: logging and priority settings, one slot entry
     * (sid 1001) weighting bufv 3000 and gdtis 2500 in that priority order, and gSwitch. gSwitch
     * is stored as a JSON string, not an object, and mediation_config inside it is a string too,
     * so a reader has to parse twice to reach the mediation slots.
     */
    static String config() {
        try {
            JSONObject gSwitch = new JSONObject().put("card_config", new JSONObject().put("rate", 30).put("time", 2))
                    .put("hb_c_r", 20).put("level_c_r", 10).put("mediation_config", MEDIATION);
            return new JSONObject().put("logPriority", 3).put("prioTime", 30).put("pk", "pk-1").put("location", "CN")
                    .put("list", new JSONArray().put(new JSONObject().put("sid", 1001)
                            .put("wt", new JSONObject().put("bufv", 3000).put("gdtis", 2500))
                            .put("priority", new JSONArray().put("bufv").put("gdtis"))))
                    .put("gSwitch", gSwitch.toString()).toString();
        } catch (JSONException e) {
            // JSONException is checked, so it is wrapped here to spare config() and onCreate a
            // throws clause.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Classes whose static field named exactly instance is cleared by freshProcess; a listed class
     * without that field makes getDeclaredField throw, and onCreate then fails with
     * IllegalStateException.
     */
    private static final String[] SINGLETONS = {
            "com.galvotor.stump.PkxAudience", "com.galvotor.proguard.SettingsStore",
            "com.galvotor.proguard.AdRepository", "com.galvotor.proguard.AppUsageTimer",
            "com.galvotor.proguard.AdConfigHolder", "com.galvotor.stats.ToolStatsCore",
            "com.galvotor.proguard.DeviceInfo", "com.galvotor.proguard.ShowLogStore",
            "com.galvotor.proguard.UserStateManager", "com.galvotor.proguard.SdkBootstrap",
            "com.galvotor.PullRequestController", "com.ralbevik.untierope.util.SoundManager",
            "com.galvotor.proguard.MediationManager", "com.ralbevik.untierope.helper.CarpVideoManager",
            "com.jili.MoneyAdsManager",
    };

    /**
     * Points the priority, stats and API endpoints at the local server's base; the first two end
     * in '?' ready for query parameters.
     */
    public static void pointAtLocalServer() {
        String base = LocalServer.get().base;
        ConfigHandler.PRIORITY_URL = base + "nova/slot/getSrcPrio?";
        ToolStatsCore.STATS_URL = base + "nova/stat/upload?";
        ApiRequester.BASE_URL = base;
    }

    /**
     * Resets static state as a process restart would: the listed singletons are nulled, the ad-SDK
     * fakes are set to fill and play to the end, the WeChat fake to installed and not refusing,
     * the rating dialog to fixed values, and the activity tracker to a first start in the
     * foreground.
     */
    static void freshProcess() throws Exception {
        for (String name : SINGLETONS) {
            Field field = Class.forName(name).getDeclaredField("instance");
            field.setAccessible(true);
            // Only static fields are cleared, because Field.set with a null target throws for an
            // instance field.
            if (Modifier.isStatic(field.getModifiers())) {
                field.set(null, null);
            }
        }
        AdapterManager.INSTANCE = new AdapterManager();
        Grade.dialogStyle = 0;
        Grade.lowRatingLimit = 4;
        Grade.maxShow = 3;
        WithdrawManager.instance = null;
        WXAPIFactory.installed = true;
        WXAPIFactory.refuse = false;
        GDTADManager.fill = GDTADManager.watchToEnd = true;
        MIntegralSDK.fill = MIntegralSDK.watchToEnd = true;
        KsAdSDK.fill = KsAdSDK.watchToEnd = true;
        MobileAds.fill = MobileAds.watchToEnd = true;
        FunAdSdk.fill = true;
        // The tracker object itself is kept and its fields reset, so anything already holding this
        // reference sees the reset state too.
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
            // The server is reset before it is loaded for this start.
            server.reset();
            server.configDatas = new JSONObject(config());
            server.configModified = CONFIG_MODIFIED;
            server.tiers = new JSONArray(TIERS);
        } catch (Exception e) {
            // Any failure while clearing singletons or parsing the config stops the application
            // start instead of letting it run half set up.
            throw new IllegalStateException(e);
        }
        // Runs before super.onCreate so anything requested during the parent's startup goes to the
        // local server.
        pointAtLocalServer();
        super.onCreate();
        // Set after super.onCreate, so any manager created during the parent's startup is replaced
        // for the test.
        WxLoginManager.INSTANCE = new WxLoginManager();
    }
}

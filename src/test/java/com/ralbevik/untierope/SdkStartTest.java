package com.ralbevik.untierope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import com.fun.ad.sdk.FunAdSdk;
import com.fun.report.sdk.FunReportSdk;
import com.galvotor.entity.Data;
import com.galvotor.proguard.ActivityTracker;
import com.galvotor.proguard.AdConfigHolder;
import com.galvotor.proguard.AdItem;
import com.galvotor.proguard.AdLevels;
import com.galvotor.proguard.AdRepository;
import com.galvotor.proguard.AdRequester;
import com.galvotor.proguard.LoadCallback;
import com.galvotor.proguard.AppUsageTimer;
import com.galvotor.proguard.SettingsStore;
import com.galvotor.stump.PkxAudience;
import com.gameanalytics.sdk.GameAnalytics;
import com.ipl.iplclient.basic.IPLLib;
import com.ralbevik.untierope.activity.LaunchActivity;
import com.ralbevik.untierope.activity.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import download.io.TokenStore;
import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    static boolean statsHas(String text) {
        synchronized (LocalServer.get().statsEvents) {
            for (JSONObject event : LocalServer.get().statsEvents) {
                if (event.optString("data").contains(text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void startReadsTheConfigAndStartsTheSdks() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AdConfigHolder config = AdConfigHolder.getInstance(app);
        assertEquals("untierope", config.getAppId());
        assertEquals("untierope-game-key", config.gameKey);
        assertTrue(config.allSids.contains(1001) && config.allSids.contains(1002));
        assertEquals("untierope", FunAdSdk.getConfig().appId);
        assertEquals(TokenStore.getTK(app), FunAdSdk.getConfig().userId);
        assertEquals(TokenStore.getTK(app), FunReportSdk.getInstance().config.token);
        assertTrue(IPLLib.started);
        assertEquals(SettingsStore.getInstance(app).getPrefs().getLong("ipl_sdk_init_time", 0), IPLLib.options.initTime);
        assertTrue(ActivityTracker.initialized);
        assertTrue(SettingsStore.getInstance(app).getFirstStartTime() > 0);

        // A config that does not parse is printed and skipped; the rest of the start goes on.
        PkxAudience.init(app, "{not json", null);
        assertEquals("untierope", config.getAppId());
        assertTrue(IPLLib.started);
    }

    @Test
    public void configFetchStoresPrioritiesThenKeepsThemOn304AndOnError() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LocalServer server = LocalServer.get();
        SharedPreferences prefs = SettingsStore.getInstance(app).getPrefs();
        waitFor(() -> prefs.contains("key_motion_rate"));
        assertEquals("bufv#gdtis", prefs.getString("priotity_1001", null));
        assertEquals(3000, prefs.getInt("buis_1001", 0));
        assertEquals(2500, prefs.getInt("gdtis_1001", 0));
        assertEquals(30, prefs.getInt("key_card_rate", 0));
        assertEquals(20, prefs.getInt("key_hb_c_rate", 0));
        assertEquals(3, prefs.getInt("log_priotity", 0));
        assertEquals("pk-1", prefs.getString("dawn_dawnh_pk", null));
        assertEquals(LocalServerApp.CONFIG_MODIFIED / 1000 * 1000, prefs.getLong("ls_priotity_server", 0));
        assertEquals("Thu, 01 Jan 1970 00:00:00 GMT", server.configRequests.get(0));

        // 30 minutes later (prioTime) the next fetch asks If-Modified-Since; a 304 keeps the store.
        server.configDatas = new JSONObject("{\"list\":[{\"sid\":1001,\"wt\":{\"bufv\":1},\"priority\":[\"gdtis\"]}]}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31));
        waitFor(() -> server.configRequests.size() == 2);
        Thread.sleep(200);
        assertEquals("Thu, 09 Oct 2025 08:53:20 GMT", server.configRequests.get(1));
        assertEquals("bufv#gdtis", prefs.getString("priotity_1001", null));
        assertEquals(LocalServerApp.CONFIG_MODIFIED / 1000 * 1000, prefs.getLong("ls_priotity_server", 0));

        // A server error leaves the stored config too.
        server.configStatus = 500;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31));
        waitFor(() -> server.configRequests.size() == 3);
        Thread.sleep(200);
        assertEquals("bufv#gdtis", prefs.getString("priotity_1001", null));
        assertEquals(3000, prefs.getInt("buis_1001", 0));

        // Once the server has a newer config, it is taken.
        server.configStatus = 200;
        server.configModified = LocalServerApp.CONFIG_MODIFIED + 60000;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31));
        waitFor(() -> "gdtis".equals(prefs.getString("priotity_1001", null)));
        assertEquals(1, prefs.getInt("buis_1001", 0));
    }

    @Test
    public void activityTrackerCountsForegroundActivitiesAndStartsAnalytics() {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("cf", 0).edit().putBoolean("agree", true).commit();
        IPLLib.activeReports.clear();
        GameAnalytics.gameKey = null;
        ActivityController<LaunchActivity> launch = Robolectric.buildActivity(LaunchActivity.class).setup();
        assertEquals(0, ActivityTracker.instance.activityCount);
        assertEquals(AdLevels.Level.LEVEL_1, IPLLib.activeReports.get(0));

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(1, ActivityTracker.instance.activityCount);
        assertEquals(AdLevels.Level.LEVEL_2, IPLLib.activeReports.get(1));
        assertEquals("untierope-game-key", GameAnalytics.gameKey);
        assertEquals(main.get(), ActivityTracker.instance.getCurrentActivity());

        main.pause().stop();
        assertEquals(0, ActivityTracker.instance.activityCount);
        assertTrue(ActivityTracker.instance.backgroundTime > 0);
        main.start();
        assertTrue(ActivityTracker.instance.wasInBackground);
        assertEquals(1, ActivityTracker.instance.activityCount);
        launch.destroy();
    }

    @Test
    public void installReceiverReportsAndDeletesThePackagesRecords() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AdRepository repo = AdRepository.getInstance(app);
        Data data = new Data();
        data.channel = "download";
        data.pkg = "com.example.game";
        data.sType = "download";
        data.id = 77;
        repo.saveRecord(new AdItem(data));
        assertEquals(1, repo.queryRecords("com.example.game").size());

        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game"));
        app.sendBroadcast(added);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(repo.queryRecords("com.example.game").isEmpty());
        waitFor(() -> statsHas("\"thista\",\"\":\"com.example.game\",\"\":0"));
        waitFor(() -> statsHas("\"key\":\"thi\""));

        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.game")));
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> statsHas("\"thista\",\"\":\"com.example.game\",\"\":5"));
    }

    @Test
    public void usageTimerAddsUsedTimeAndStatsReachTheServer() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        long before = com.galvotor.proguard.AdEventLogger.prefs.getLong("art_app_used_time", -1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        long after = com.galvotor.proguard.AdEventLogger.prefs.getLong("art_app_used_time", -1);
        assertEquals(before + 3600000L, after);
        assertNotNull(AppUsageTimer.getInstance().context);
        // The start's heartbeat is uploaded.
        waitFor(() -> statsHas("\"key\":\"hb\""));
        assertFalse(LocalServer.get().statsEvents.isEmpty());
    }

    static class Answers<T> implements LoadCallback<T> {
        final List<Object> got = new ArrayList<>();

        public void onSuccess(int code, T result) {
            got.add(result);
        }

        public void onFailure(int code, String message) {
            got.add(code + ":" + message);
        }

        public void onStart() {
        }
    }

    @Test
    public void adRequestsAnswerAgainWhenTheServerSaysNotModified() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LocalServer server = LocalServer.get();
        server.adDatas = new JSONObject("{\"logId\":\"l1\",\"list\":[{\"channel\":\"download\",\"id\":5,"
                + "\"pkg\":\"com.example.game\",\"vUrl\":\"http://127.0.0.1/v.mp4\"}]}");
        server.adModified = LocalServerApp.CONFIG_MODIFIED;

        // Native ads: the second request gets a 304 and is answered from the cache.
        Answers<com.galvotor.entity.Model> natives = new Answers<>();
        SharedPreferences prefs = SettingsStore.getInstance(app).getPrefs();
        AdRepository.getInstance(app).requestNativeAd(1001, 1, natives, 1);
        waitFor(() -> natives.got.size() == 1 && prefs.contains("last_modified_1001"));
        AdRepository.getInstance(app).requestNativeAd(1001, 1, natives, 1);
        waitFor(() -> natives.got.size() == 2);
        for (Object got : natives.got) {
            assertEquals("com.example.game", ((com.galvotor.entity.Model) got).dataList.get(0).pkg);
        }

        // Download ads keep no answer: a 304 is answered as no fill.
        Answers<com.weldedex.promo.sf.stump.Model> downloads = new Answers<>();
        AdRequester.requestDlAd(app, 7, downloads);
        waitFor(() -> downloads.got.size() == 1 && prefs.contains("last_modified_7"));
        assertEquals("com.example.game", ((com.weldedex.promo.sf.stump.Model) downloads.got.get(0))
                .getDataList().iterator().next().packageName);
        AdRequester.requestDlAd(app, 7, downloads);
        waitFor(() -> downloads.got.size() == 2);
        assertEquals("304:no fill", downloads.got.get(1));
    }
}

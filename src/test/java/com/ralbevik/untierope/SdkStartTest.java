/*
 * Checks what the app's start does: it reads the ad config, gives the ad, report and other SDKs
 * their settings, and fetches and refreshes the remote config. It also checks activity tracking,
 * the package install receiver and the usage timer. The two static helpers are shared with the
 * other test classes. waitFor polls a condition while running the main looper, and statsHas
 * searches the stats events the LocalServer has received. Many checks wait rather than assert at
 * once, because fetches and uploads finish on other threads and come back through the main looper.
 */
package com.ralbevik.untierope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import com.fun.ad.sdk.FunAdConfig;
import com.fun.ad.sdk.FunAdSdk;
import com.fun.report.sdk.FunReportSdk;
import com.galvotor.entity.Data;
import com.galvotor.proguard.ActivityTracker;
import com.galvotor.proguard.AdConfigHolder;
import com.galvotor.proguard.AdItem;
import com.galvotor.proguard.AdLevels;
import com.galvotor.proguard.AdRepository;
import com.galvotor.proguard.AppUsageTimer;
import com.galvotor.proguard.SettingsStore;
import com.galvotor.stump.PkxAudience;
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
import java.util.function.BooleanSupplier;

import download.io.TokenStore;
import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {

    /**
     * Tries up to 200 rounds, each idling the main looper and then sleeping 25 ms, so it gives up
     * after about 200 × 25 = 5000 ms of sleep. The final assert fails the test if the condition is
     * still false.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Returns true if any recorded event's data string contains text. The match is a plain
     * substring, so text can be any fragment of the event's JSON. The list is scanned under its
     * own lock, so a writer that takes the same lock cannot change it mid-scan.
     */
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
        // The app id, game key and sids come from the app's ad config.
        assertEquals("untierope", config.getAppId());
        assertEquals("untierope-game-key", config.gameKey);
        assertTrue(config.allSids.contains(1001) && config.allSids.contains(1002));
        assertEquals("untierope", FunAdSdk.getConfig().appId);
        // Both SDKs identify the user by the same stored token.
        assertEquals(TokenStore.getTK(app), FunAdSdk.getConfig().userId);
        assertEquals(TokenStore.getTK(app), FunReportSdk.getInstance().config.token);
        assertTrue(IPLLib.started);
        // The init time given to the IPL options is the one saved in the settings under
        // ipl_sdk_init_time.
        assertEquals(SettingsStore.getInstance(app).getPrefs().getLong("ipl_sdk_init_time", 0), IPLLib.options.initTime);
        assertTrue(ActivityTracker.initialized);
        assertTrue(SettingsStore.getInstance(app).getFirstStartTime() > 0);
        // Bugly's crash handler takes over uncaught exceptions.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler().getClass().getName().startsWith("com.tencent.bugly"));

        // A config that does not parse is printed and skipped; the rest of the start goes on.
        FunAdConfig before = FunAdSdk.getConfig();
        // An unparsable config is passed here: start still builds a new FunAdConfig, and the app
        // id is kept.
        PkxAudience.init(app, "{not json", null);
        assertNotSame(before, FunAdSdk.getConfig());
        assertEquals("untierope", FunAdSdk.getConfig().appId);
    }

    @Test
    public void configFetchStoresPrioritiesThenKeepsThemOn304AndOnError() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LocalServer server = LocalServer.get();
        SharedPreferences prefs = SettingsStore.getInstance(app).getPrefs();
        // key_motion_rate is waited for as the sign that the first fetch's config has been stored.
        // The other keys are then checked at once.
        waitFor(() -> prefs.contains("key_motion_rate"));
        assertEquals("bufv#gdtis", prefs.getString("priotity_1001", null));
        assertEquals(3000, prefs.getInt("buis_1001", 0));
        assertEquals(2500, prefs.getInt("gdtis_1001", 0));
        assertEquals(30, prefs.getInt("key_card_rate", 0));
        assertEquals(20, prefs.getInt("key_hb_c_rate", 0));
        assertEquals(3, prefs.getInt("log_priotity", 0));
        assertEquals("pk-1", prefs.getString("dawn_dawnh_pk", null));
        // The stored modified time is in whole seconds: integer division followed by
        // multiplication drops the milliseconds, so 1234567 would give 1234000, which is the
        // precision of an HTTP date header.
        assertEquals(LocalServerApp.CONFIG_MODIFIED / 1000 * 1000, prefs.getLong("ls_priotity_server", 0));
        // configRequests keeps the If-Modified-Since value of each request. The first fetch sends
        // the header formatted from time zero, because nothing was stored yet.
        assertEquals("Thu, 01 Jan 1970 00:00:00 GMT", server.configRequests.get(0));

        // 30 minutes later (prioTime) the next fetch asks If-Modified-Since; a 304 keeps the store.
        server.configDatas = new JSONObject("{\"list\":[{\"sid\":1001,\"wt\":{\"bufv\":1},\"priority\":[\"gdtis\"]}]}");
        // Moving the looper clock 31 minutes passes the 30-minute interval, so one more fetch
        // starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31));
        waitFor(() -> server.configRequests.size() == 2);
        // The sleep gives the response time to be handled after the request is counted, so the
        // values below are checked after the 304 and not before it.
        Thread.sleep(200);
        // The second header is the stored modified time, so the server answers 304 and the stored
        // values stay.
        assertEquals("Thu, 09 Oct 2025 08:53:20 GMT", server.configRequests.get(1));
        assertEquals("bufv#gdtis", prefs.getString("priotity_1001", null));
        assertEquals(LocalServerApp.CONFIG_MODIFIED / 1000 * 1000, prefs.getLong("ls_priotity_server", 0));

        // A server error leaves the stored config too.
        server.configStatus = 500;
        // Another 31 minutes bring a third fetch, which now gets status 500.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31));
        waitFor(() -> server.configRequests.size() == 3);
        Thread.sleep(200);
        assertEquals("bufv#gdtis", prefs.getString("priotity_1001", null));
        assertEquals(3000, prefs.getInt("buis_1001", 0));

        // Once the server has a newer config, it is taken.
        server.configStatus = 200;
        // A modified time 60000 ms (one minute) later than the stored one makes the server send
        // the configDatas list with status 200.
        server.configModified = LocalServerApp.CONFIG_MODIFIED + 60000;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31));
        waitFor(() -> "gdtis".equals(prefs.getString("priotity_1001", null)));
        // The new list's values replace the old ones, so buis_1001 changes from 3000 to 1.
        assertEquals(1, prefs.getInt("buis_1001", 0));
    }

    @Test
    public void activityTrackerCountsForegroundActivitiesAndKeepsTheGame() {
        Application app = RuntimeEnvironment.getApplication();
        // The agree flag in the cf preferences lets LaunchActivity proceed as it does after
        // consent.
        app.getSharedPreferences("cf", 0).edit().putBoolean("agree", true).commit();
        // activeReports is cleared so that indexes 0 and 1 below are this test's reports.
        IPLLib.activeReports.clear();
        ActivityController<LaunchActivity> launch = Robolectric.buildActivity(LaunchActivity.class).setup();
        // The launch screen is not counted as a foreground activity, but its start reports
        // LEVEL_1.
        assertEquals(0, ActivityTracker.instance.activityCount);
        assertEquals(AdLevels.Level.LEVEL_1, IPLLib.activeReports.get(0));

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(1, ActivityTracker.instance.activityCount);
        assertEquals(AdLevels.Level.LEVEL_2, IPLLib.activeReports.get(1));
        assertEquals(main.get(), ActivityTracker.instance.getCurrentActivity());

        // Stopping the only counted activity drops the count to 0 and records a background time.
        // Starting it again marks that the app came back from the background.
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
        // A download record for com.example.game with id 77 is saved, so the install broadcast has
        // one record to find.
        Data data = new Data();
        data.channel = "download";
        data.pkg = "com.example.game";
        data.sType = "download";
        data.id = 77;
        repo.saveRecord(new AdItem(data));
        assertEquals(1, repo.queryRecords("com.example.game").size());

        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game"));
        // An added-package broadcast for the same package deletes its records and leads to two
        // stats events.
        app.sendBroadcast(added);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(repo.queryRecords("com.example.game").isEmpty());
        waitFor(() -> statsHas("\"thista\",\"\":\"com.example.game\",\"\":0"));
        waitFor(() -> statsHas("\"key\":\"thi\""));

        // A removed-package broadcast reports the same package with another status value.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.game")));
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> statsHas("\"thista\",\"\":\"com.example.game\",\"\":5"));
    }

    @Test
    public void usageTimerAddsUsedTimeAndStatsReachTheServer() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // The used time is read after the first idle, so timers set up during start have already
        // run.
        long before = com.galvotor.proguard.AdEventLogger.prefs.getLong("art_app_used_time", -1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        long after = com.galvotor.proguard.AdEventLogger.prefs.getLong("art_app_used_time", -1);
        // One hour is 3600000 ms, so the stored total must grow by exactly that amount.
        assertEquals(before + 3600000L, after);
        assertNotNull(AppUsageTimer.getInstance().context);
        // The start's heartbeat is uploaded.
        waitFor(() -> statsHas("\"key\":\"hb\""));
    }
}

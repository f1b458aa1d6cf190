/*
 * Robolectric tests of rewarded and interstitial mediation on the slots in
 * LocalServerApp.MEDIATION, driven through UnityRequest as the game calls it or through
 * PkxMediation directly. Before each test MainActivity starts with consent, and the test waits
 * until SettingsStore holds key_motion_rate before it begins, then clears the message log so only
 * the test's own messages remain. Static fill and watchToEnd switches on the fake SDKs decide each
 * network's load and play result, and idle() drains the main looper so posted callbacks arrive
 * before the asserts.
 */
package com.ralbevik.untierope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.galvotor.CarpError;
import com.galvotor.InterstitialListener;
import com.galvotor.VideoListener;
import com.galvotor.proguard.SettingsStore;
import com.mintegral.msdk.MIntegralSDK;
import com.qq.e.comm.managers.GDTADManager;
import com.ralbevik.untierope.activity.MainActivity;
import com.ralbevik.untierope.api.UnityRequest;
import com.synovan.PkxMediation;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Collections;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediationTest {
    /**
     * Kept so a test can drive the activity's lifecycle, as the release check destroys it.
     */
    private ActivityController<MainActivity> main;

    /** Records the events it gets, in order. */
    static class Events implements VideoListener, InterstitialListener {
        /**
         * Synchronized because the interstitial test polls it through waitFor while callbacks may
         * still be added.
         */
        final List<String> got = Collections.synchronizedList(new ArrayList<>());

        public void onStart() { got.add("start"); }
        public void onEnd() { got.add("end"); }
        public void onCompleted() { got.add("completed"); }
        public void onError(CarpError error) { got.add("error:" + error.getErrorMessage()); }
        public void onClose() { got.add("close"); }
        public void onClick() { got.add("click"); }
        public void onPlayable() { got.add("playable"); }
        public void onPresent() { got.add("present"); }
        public void onClicked() { got.add("clicked"); }
        public void onDismissed() { got.add("dismissed"); }
        public void onShowFail(int code) { got.add("showFail:" + code); }
    }

    @Before
    public void startGameWithConfig() throws Exception {
        MainScreenTest.agreed();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        Application app = RuntimeEnvironment.getApplication();
        SdkStartTest.waitFor(() -> SettingsStore.getInstance(app).getPrefs().contains("key_motion_rate"));
        UnityPlayer.messages.clear();
    }

    static void idle() {
        // Runs every task already due on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> videoCallbacks(String object) {
        // Arguments of VideoCallback messages to one game object, in the order they were sent.
        List<String> list = new ArrayList<>();
        for (String[] m : UnityPlayer.messages) {
            if (m[0].equals(object) && m[1].equals("VideoCallback")) {
                list.add(m[2]);
            }
        }
        return list;
    }

    @Test
    public void initWithShowVideoPlaysOnceLoadedAndTellsHowItEnded() {
        // Loads and plays in one call; with the fake filling and watched to the end, Player hears
        // suss.
        UnityRequest.initWithShowVideo("Player");
        idle();
        assertEquals(List.of("suss"), videoCallbacks("Player"));

        // A video not watched to the end is reported as false.
        GDTADManager.watchToEnd = false;
        UnityRequest.initWithShowVideo("Player");
        idle();
        assertEquals(List.of("suss", "false"), videoCallbacks("Player"));

        // A failed load is reported as no fill and nothing plays.
        GDTADManager.fill = false;
        UnityRequest.initWithShowVideo("Player");
        idle();
        assertEquals(List.of("suss", "false", "no fill"), videoCallbacks("Player"));
    }

    @Test
    public void initVideoThenShowVideoWaitsForTheLoadAndReleaseDropsTheListener() {
        // With no fill, a show before any successful load reports loading and the video stays
        // unplayable.
        GDTADManager.fill = false;
        UnityRequest.initVideo("Shop");
        UnityRequest.showVideo("Shop");
        idle();
        assertEquals("false", UnityRequest.isCarpPlayable());
        assertTrue(videoCallbacks("Shop").contains("loading"));

        GDTADManager.fill = true;
        // Once a load succeeds the video is playable and the show ends with suss.
        UnityRequest.initVideo("Shop");
        idle();
        assertEquals("suss", UnityRequest.isCarpPlayable());
        UnityRequest.showVideo("Shop");
        idle();
        assertEquals("suss", videoCallbacks("Shop").get(videoCallbacks("Shop").size() - 1));

        UnityRequest.initVideo("Shop");
        idle();
        // After MainActivity is destroyed, a direct show on slot 3001 sends the game nothing more.
        main.pause().stop().destroy();
        int before = UnityPlayer.messages.size();
        PkxMediation.showRewardedVideo(3001);
        idle();
        assertEquals(before, UnityPlayer.messages.size());
    }

    @Test
    public void whenTheFirstNetworkFailsTheSecondServes() {
        // Slot 3003 lists the Mintegral network first; with it not filling, the second network
        // must serve.
        MIntegralSDK.fill = false;
        Events events = new Events();
        PkxMediation.setRewardedVideoListener(3003, events);
        PkxMediation.init(3003, PkxMediation.AD_UNIT.REWARDED_VIDEO);
        idle();
        assertEquals(List.of("playable"), events.got);
        assertTrue(PkxMediation.isRewardedVideoAvailable(3003));
        PkxMediation.showRewardedVideo(3003);
        idle();
        // After the close the next video loads at once.
        assertEquals(List.of("playable", "start", "completed", "close", "playable"), events.got);

        // A network that can't start is passed over the same way.
        Events second = new Events();
        PkxMediation.setRewardedVideoListener(3004, second);
        PkxMediation.init(3004, PkxMediation.AD_UNIT.REWARDED_VIDEO);
        idle();
        assertEquals(List.of("playable"), second.got);
    }

    @Test
    public void interstitialLoadsShowsAndReportsItsDismissal() throws Exception {
        Events events = new Events();
        PkxMediation.setInterstitialListener(3002, events);
        PkxMediation.init(3002, PkxMediation.AD_UNIT.INTERSTITIAL);
        idle();
        // init alone loads no interstitial; it is ready only after loadInterstitial and no longer
        // after being shown.
        assertFalse(PkxMediation.isInterstitialReady(3002));
        PkxMediation.loadInterstitial(3002);
        idle();
        assertTrue(PkxMediation.isInterstitialReady(3002));
        PkxMediation.showInterstitial(3002);
        idle();
        // The dismissal is polled rather than asserted after idle, since it may arrive off the
        // main looper.
        SdkStartTest.waitFor(() -> events.got.contains("dismissed"));
        assertEquals(List.of("present", "dismissed"), events.got);
        assertFalse(PkxMediation.isInterstitialReady(3002));
    }

    @Test
    public void connectivityReturnReloadsAVideoThatFailedOffline() {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network makes the device look offline while the load fails.
        shadowOf(cm).setActiveNetworkInfo(null);
        GDTADManager.fill = false;
        UnityRequest.initVideo("Shop");
        idle();
        assertEquals("false", UnityRequest.isCarpPlayable());

        GDTADManager.fill = true;
        // Restoring wifi and broadcasting CONNECTIVITY_ACTION triggers a reload, which now fills
        // since the fake was switched back on.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("noConnectivity", false));
        idle();
        assertEquals("suss", UnityRequest.isCarpPlayable());
    }
}

/*
 * Robolectric tests of the reward features the game calls through UnityRequest: red envelopes in
 * HbActivity, video envelopes, big-envelope tasks, card and native ads, the level-up dialog and
 * the splash ad on return from the background. startGame opens MainActivity with consent, waits
 * for key_motion_rate and hb_uid in SettingsStore, clears recorded messages and started intents,
 * and registers the Money and Task game objects as listeners. Payments are checked on both sides:
 * MoneyCallback messages to the game and the user record in LocalServer.usersByUid found by the
 * app's uid. waitFor is used where the answer comes back from a server request rather than from
 * the looper.
 */
package com.ralbevik.untierope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fun.ad.sdk.FunAdSdk;
import com.fun.report.sdk.FunReportSdk;
import com.galvotor.SplashActivity;
import com.galvotor.common.tough.R;
import com.galvotor.proguard.SettingsStore;
import com.jili.HbActivity;
import com.jili.MoneyAdsManager;
import com.ralbevik.untierope.activity.MainActivity;
import com.ralbevik.untierope.api.UnityRequest;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class MoneyTest {
    private ActivityController<MainActivity> main;
    private Application app;

    @Before
    public void startGame() throws Exception {
        app = RuntimeEnvironment.getApplication();
        MainScreenTest.agreed();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // hb_uid is awaited as well, since tests look up the server's user record by that uid.
        SdkStartTest.waitFor(() -> SettingsStore.getInstance(app).getPrefs().contains("key_motion_rate")
                && SettingsStore.getInstance(app).getPrefs().contains("hb_uid"));
        UnityPlayer.messages.clear();
        // Intents started during setup are dropped so getNextStartedActivity sees only those the
        // test causes.
        shadowOf(main.get()).clearNextStartedActivities();
        UnityRequest.setMoneyChangedListener("Money");
        UnityRequest.setTaskCompleteListener("Task");
    }

    static List<String> sent(String object, String method) {
        List<String> list = new ArrayList<>();
        // Iterates under the list's lock because waitFor calls this while other threads may still
        // be sending messages.
        synchronized (UnityPlayer.messages) {
            for (String[] m : UnityPlayer.messages) {
                if (m[0].equals(object) && m[1].equals(method)) {
                    list.add(m[2]);
                }
            }
        }
        return list;
    }

    private HbActivity openEnvelope() {
        UnityRequest.startHB();
        shadowOf(Looper.getMainLooper()).idle();
        // startHB must have started HbActivity; Robolectric does not run it, so the intent is used
        // to build it here.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(HbActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(HbActivity.class, intent).setup().get();
    }

    @Test
    public void openingTheEnvelopeAddsItsAmountToTheBalance() throws Exception {
        HbActivity envelope = openEnvelope();
        envelope.findViewById(R.id.btn_open).performClick();
        SdkStartTest.waitFor(() -> !sent("Money", "MoneyCallback").isEmpty());
        // One message pays 0.3 and reports a balance of 0.3; the server's balance for the uid must
        // agree.
        assertEquals(List.of("0.3,0.3,false"), sent("Money", "MoneyCallback"));
        assertEquals("0.3", UnityRequest.getMoney());
        String uid = UnityRequest.getUid();
        assertEquals(0.3, LocalServer.get().usersByUid.get(uid).balance, 0.001);
        assertEquals(View.VISIBLE, envelope.findViewById(R.id.got_money).getVisibility());
        assertEquals("+0.30 元", ((TextView) envelope.findViewById(R.id.money_content)).getText().toString());
        // Two seconds after the amount shows, the envelope closes itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(envelope.isFinishing());
    }

    @Test
    public void videoEnvelopePaysDoubleAndNoEnvelopeShowsTheInterstitial() throws Exception {
        assertEquals("true", UnityRequest.isHbAvailable());
        // getHB pays the plain 0.3 envelope; the video envelope then pays 0.6, so the second
        // message reads 0.6 and 0.9, since 0.3 + 0.6 = 0.9, which getMoney also returns.
        UnityRequest.getHB();
        SdkStartTest.waitFor(() -> sent("Money", "MoneyCallback").size() == 1);
        UnityRequest.startHBVideo("true");
        shadowOf(Looper.getMainLooper()).idle();
        UnityRequest.completeVideo();
        shadowOf(Looper.getMainLooper()).idle();
        SdkStartTest.waitFor(() -> sent("Money", "MoneyCallback").size() == 2);
        assertEquals(List.of("0.3,0.3,false", "0.6,0.9,true"), sent("Money", "MoneyCallback"));
        assertEquals(0.9, Double.parseDouble(UnityRequest.getMoney()), 0.001);

        // Ten envelopes a day: after that, startHB shows the interstitial and its close says so.
        SettingsStore.getInstance(app).getPrefs().edit().putInt("key_hb_count", 10).commit();
        assertEquals("false", UnityRequest.isHbAvailable());
        // Report events are cleared so the check sees only the interstitial shown now.
        FunReportSdk.getInstance().events.clear();
        UnityRequest.startHB();
        shadowOf(Looper.getMainLooper()).idle();
        // With the daily count reached, no envelope activity is started.
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        SdkStartTest.waitFor(() -> sent("Money", "HBCallback").contains("close"));
        assertTrue(FunReportSdk.getInstance().events.contains("show:gdt:is"));
    }

    @Test
    public void bigEnvelopeShowsItsTasksAndPaysWhenAllAreDone() {
        // As both calls show, the string is a task count followed by a name and two numbers per
        // task: 3,5 leaves the single task undone (0/1) and the receive button disabled, while 5,5
        // and 2,2 complete both (2/2).
        UnityRequest.startBigHB("1,观看视频,3,5");
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("0/1", ((TextView) dialog.findViewById(R.id.process_text)).getText().toString());
        ListView list = dialog.findViewById(R.id.my_recycler_view);
        assertEquals(1, list.getAdapter().getCount());
        assertFalse(dialog.findViewById(R.id.big_hb_recieve).isEnabled());
        dialog.findViewById(R.id.big_hb_close).performClick();
        assertFalse(dialog.isShowing());

        UnityRequest.startBigHB("2,通关,5,5,签到,2,2");
        shadowOf(Looper.getMainLooper()).idle();
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("2/2", ((TextView) dialog.findViewById(R.id.process_text)).getText().toString());
        assertEquals(2, ((ListView) dialog.findViewById(R.id.my_recycler_view)).getAdapter().getCount());
        // Receiving with all tasks done sends onTaskCompleted to the Task object.
        dialog.findViewById(R.id.big_hb_recieve).performClick();
        assertEquals(List.of("onTaskCompleted"), sent("Task", "TaskCallBack"));
    }

    @Test
    public void cardAndNativeAdsShowAndClose() {
        UnityRequest.loadCardAd();
        UnityRequest.showCardAd();
        shadowOf(Looper.getMainLooper()).idle();
        // The shown card's parent is its holder, which must be detached once the card closes.
        View card = FunAdSdk.getShownAd("card");
        View holder = (View) card.getParent();
        // Its close mark runs the app's close: the card's holder goes and the next card loads.
        ((ViewGroup) card).getChildAt(1).performClick();
        assertNull(holder.getParent());
        assertTrue(FunAdSdk.isAdReady("card"));

        // closeEvent shows a card key_card_rate percent of the time, after key_card_delay seconds.
        SettingsStore.getInstance(app).putIntPref("key_card_rate", 100);
        SettingsStore.getInstance(app).putIntPref("key_card_delay", 2);
        UnityRequest.closeEvent();
        // After 1 s of the 2 s delay no card is shown; after 2 more seconds it is up and is closed
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(FunAdSdk.getShownAd("card"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ((ViewGroup) FunAdSdk.getShownAd("card")).getChildAt(1).performClick();
        // Rate 0 shows no card even once the delay has passed.
        SettingsStore.getInstance(app).putIntPref("key_card_rate", 0);
        UnityRequest.closeEvent();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(FunAdSdk.getShownAd("card"));

        HbActivity envelope = openEnvelope();
        UnityRequest.showHbNativeAd("120");
        shadowOf(Looper.getMainLooper()).idle();
        // The envelope's native ad is placed in HbActivity's own container and removed by
        // closeHbNativeAd.
        assertEquals(envelope.findViewById(R.id.hb_native_adview_container), FunAdSdk.getShownAd("hb_native").getParent());
        UnityRequest.closeHbNativeAd();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(FunAdSdk.getShownAd("hb_native"));
    }

    @Test
    public void levelUpShowsItsAdAndTellsTheGameWhenClosed() throws Exception {
        UnityRequest.levelUp("3");
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog title carries the level passed to levelUp.
        assertEquals("第 3 关", ((TextView) dialog.findViewById(R.id.level_up_text)).getText().toString());
        UnityRequest.showLevelUpNativeAd();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(dialog.findViewById(R.id.level_up_native_container), FunAdSdk.getShownAd("level_native").getParent());
        UnityRequest.closeLevelUpNativeAd();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(FunAdSdk.getShownAd("level_native"));

        // The dialog's envelope button pays once; continue then closes it and tells the Task
        // object onLevelUpClosed.
        dialog.findViewById(R.id.level_up_hb).performClick();
        SdkStartTest.waitFor(() -> sent("Money", "MoneyCallback").size() == 1);
        dialog.findViewById(R.id.btn_continue).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("onLevelUpClosed"), sent("Task", "TaskCallBack"));
        assertTrue(MoneyAdsManager.getInstance().levelUpDismissed);

        UnityRequest.reportLevel("7");
        String uid = UnityRequest.getUid();
        // reportLevel reaches the server asynchronously, so the user's level is polled until it
        // reads 7.
        SdkStartTest.waitFor(() -> LocalServer.get().usersByUid.get(uid).level == 7);
    }

    @Test
    public void splashAdShowsOnlyAfterSpConfigSecondsInTheBackground() {
        // sp_config is the number of seconds in the background after which a return shows the
        // splash ad: 2 s is under 5 and starts nothing, 6 s starts SplashActivity.
        SettingsStore.getInstance(app).putIntPref("sp_config", 5);
        main.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        main.restart().resume();
        assertNull(shadowOf(main.get()).getNextStartedActivity());

        main.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        main.restart().resume();
        Intent splash = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
        // Building the splash activity shows its ad under SPLASH_SID.
        assertNotNull(FunAdSdk.getShownAd(SplashActivity.SPLASH_SID));
    }
}

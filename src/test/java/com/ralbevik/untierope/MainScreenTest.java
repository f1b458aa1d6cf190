/*
 * Robolectric tests of the launch path and the main screen: the agreement dialog, login outcomes,
 * the progress bar and splash, the anti-addiction notice and the double back-press exit. Each test
 * builds MainActivity with start() and checks it through fakes: UnityPlayer.messages records the
 * object, method and argument sent to the game, while YSDKApi.loginFlag and loginLimitNotice
 * choose what the fake login answers. These are static and outlive one test, so reset() clears
 * them before each; agreed() stores consent first for tests that skip the dialog. Posted work on
 * the main looper runs only when idle advances it.
 */
package com.ralbevik.untierope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fun.ad.sdk.R;
import com.ralbevik.untierope.activity.LaunchActivity;
import com.ralbevik.untierope.activity.MainActivity;
import com.ralbevik.untierope.api.UnityRequest;
import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.module.antiaddiction.model.AntiAddictRet;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Before
    public void reset() {
        UnityPlayer.messages.clear();
        YSDKApi.loginFlag = 0;
        YSDKApi.loginLimitNotice = null;
        YSDKApi.reported.clear();
        // dialogShowing is static, so a dialog left open by an earlier test would otherwise block
        // this test's anti-addiction dialog.
        MainActivity.dialogShowing = false;
    }

    /**
     * Writes the agree flag into the cf preferences with commit, which is synchronous, so it is
     * stored before the activity reads it.
     */
    static void agreed() {
        RuntimeEnvironment.getApplication().getSharedPreferences("cf", Context.MODE_PRIVATE)
                .edit().putBoolean("agree", true).commit();
    }

    static MainActivity start() {
        // setup() drives create, start, resume and visible, so whatever the activity starts in
        // those callbacks has already happened on return.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs a call on another thread, as Unity's player thread or YSDK's callback thread does. */
    static void offUiThread(Runnable call) throws InterruptedException {
        Thread thread = new Thread(call);
        thread.start();
        // join waits for the call, so anything it posts to the main looper is queued before the
        // test idles.
        thread.join();
    }

    static void idle(long ms) {
        // Advances the main looper's clock by ms and runs every task that falls due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static boolean sent(String object, String method, String arg) {
        for (String[] m : UnityPlayer.messages) {
            // All three parts must match exactly; a message sent with another argument does not
            // count.
            if (m[0].equals(object) && m[1].equals(method) && m[2].equals(arg)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void launchOpensMainAndFinishes() {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // During setup LaunchActivity must start MainActivity and finish itself.
        Intent next = shadowOf(launch).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launch.isFinishing());
    }

    @Test
    public void agreementDialogAgreeStoresConsentAndLogsIn() {
        MainActivity activity = start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        FrameLayout container = activity.findViewById(R.id.unity_container);
        // Before consent the game view is not attached to its container.
        assertEquals(0, container.getChildCount());

        // The two titles in the declaration open their URLs.
        TextView declaration = dialog.findViewById(R.id.declaration);
        Spanned text = (Spanned) declaration.getText();
        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        // Exactly two clickable spans, ordered as the two titles appear in the text.
        assertEquals(2, spans.length);
        assertEquals("《服务条款》", text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString());
        assertEquals("《隐私政策》", text.subSequence(text.getSpanStart(spans[1]), text.getSpanEnd(spans[1])).toString());
        spans[0].onClick(declaration);
        // Each span starts an intent whose data string is the matching URL resource.
        assertEquals(activity.getString(R.string.url_usre_agreement),
                shadowOf(activity).getNextStartedActivity().getDataString());
        spans[1].onClick(declaration);
        assertEquals(activity.getString(R.string.url_privacy_prolicy),
                shadowOf(activity).getNextStartedActivity().getDataString());

        dialog.findViewById(R.id.admit_button).performClick();
        // Lets the work posted by the click run before the dialog, preference and container are
        // checked.
        idle(100);
        assertFalse(dialog.isShowing());
        assertTrue(activity.getSharedPreferences("cf", Context.MODE_PRIVATE).getBoolean("agree", false));
        assertEquals(1, container.getChildCount());

        // The next launch goes straight to the login.
        MainActivity second = start();
        assertEquals(1, ((FrameLayout) second.findViewById(R.id.unity_container)).getChildCount());
    }

    @Test
    public void agreementCancelFinishesWithoutConsent() {
        MainActivity activity = start();
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_button).performClick();
        assertTrue(activity.isFinishing());
        assertFalse(activity.getSharedPreferences("cf", Context.MODE_PRIVATE).getBoolean("agree", false));
    }

    @Test
    public void guestLoginAttachesUnityAndRunsProgressThenOpenGameHidesSplash() {
        agreed();
        MainActivity activity = start();
        idle(100);
        assertTrue(YSDKApi.gameStarted);
        assertEquals(1, ((FrameLayout) activity.findViewById(R.id.unity_container)).getChildCount());
        View bar = activity.findViewById(R.id.progressBar);
        idle(2100);
        // The slow run stops at 70 %: the bar is (100 - 70) * 2.45 dp wide and the splash stays.
        assertEquals(MainActivity.dpToPx(activity, 73), bar.getLayoutParams().width);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splash_view).getVisibility());
        // While the bar is stalled the game has not yet been told the start ad closed.
        assertFalse(sent("GameManager", "OnStartADCloseEvent", "true"));

        // openGame is the game's ready signal: splash and bar are hidden and GameManager gets
        // OnStartADCloseEvent with true.
        UnityRequest.openGame();
        idle(300);
        assertEquals(View.GONE, activity.findViewById(R.id.splash_view).getVisibility());
        assertEquals(View.GONE, bar.getVisibility());
        assertTrue(sent("GameManager", "OnStartADCloseEvent", "true"));

        // A second guest login, as after the registration window closes, leaves the game as it is.
        UnityPlayer.messages.clear();
        YSDKApi.login(ePlatform.Guest);
        idle(300);
        assertEquals(1, ((FrameLayout) activity.findViewById(R.id.unity_container)).getChildCount());
        assertFalse(sent("GameManager", "OnStartADCloseEvent", "true"));

        activity.onBackPressed();
        // Back presses on the activity are forwarded to the game's GameManager object.
        assertTrue(sent("GameManager", "onBackPressed", "onBackPressed"));
    }

    @Test
    public void loginErrorShowsClosingDialog() throws Exception {
        agreed();
        // loginFlag 2004 makes the fake login fail at start, and the activity shows the matching
        // message.
        YSDKApi.loginFlag = 2004;
        MainActivity activity = start();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("微信登录失败，请重试", shadowOf(dialog).getMessage().toString());

        // An error answered off the UI thread shows its dialog on it.
        YSDKApi.loginFlag = 3100;
        offUiThread(() -> YSDKApi.login(ePlatform.Guest));
        idle(10);
        assertEquals("您尚未登录或者之前的登录已过期，请重试",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // A failed login never attaches the game view.
        assertEquals(0, ((FrameLayout) activity.findViewById(R.id.unity_container)).getChildCount());
        // The dialog's negative button ends the activity.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(10);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void antiAddictNoticeShowsOneDialogAtATime() {
        agreed();
        AntiAddictRet notice = new AntiAddictRet();
        // Type 1 opens a dialog; YSDKApi.reported grows by one for each notice that opens one.
        notice.type = 1;
        notice.title = "健康游戏提示";
        notice.content = "今日游戏时间已到";
        YSDKApi.loginLimitNotice = notice;
        MainActivity activity = start();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("今日游戏时间已到", shadowOf(dialog).getMessage().toString());
        assertEquals(1, YSDKApi.reported.size());

        // A second notice while the first is open shows nothing more.
        AntiAddictRet second = new AntiAddictRet();
        second.type = 2;
        activity.showAntiAddictDialog(second);
        assertEquals(dialog, ShadowDialog.getLatestDialog());
        assertEquals(1, YSDKApi.reported.size());

        // The positive button closes the dialog and frees the slot, so the same second notice now
        // shows and is reported.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);
        activity.showAntiAddictDialog(second);
        assertEquals(2, YSDKApi.reported.size());

        // Type 0 shows nothing.
        MainActivity.dialogShowing = false;
        AntiAddictRet none = new AntiAddictRet();
        activity.showAntiAddictDialog(none);
        assertEquals(2, YSDKApi.reported.size());
    }

    @Test
    public void unityBackPressedTwiceWithinTwoSecondsFinishes() throws Exception {
        agreed();
        MainActivity activity = start();
        // The first press, made off the UI thread, only posts the toast; an immediate second call,
        // with no looper time passed, finishes the activity.
        offUiThread(UnityRequest::onBackPressed);
        idle(10);
        assertEquals("再按一下退出游戏", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        UnityRequest.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}

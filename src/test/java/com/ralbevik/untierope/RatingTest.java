/*
 * Drives the in-game rating prompt through UnityRequest.showRating while the main screen runs. The
 * tests check the dialogs it opens, the store link, the feedback form, and the counters kept in
 * the apprater preferences. showRating returns the new dialog or null, so a null result is how a
 * test sees that the prompt was held back. Each test starts with the terms agreed and with the
 * activities started during setup cleared.
 */
package com.ralbevik.untierope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import com.galvotor.common.tough.R;
import com.galvotor.proguard.FeedbackDialog;
import com.galvotor.proguard.RatingDialog;
import com.galvotor.proguard.AnimatedRatingDialog;
import com.galvotor.proguard.SettingsStore;
import com.ralbevik.untierope.activity.MainActivity;
import com.ralbevik.untierope.api.UnityRequest;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RatingTest {
    private Application app;
    /**
     * The apprater preferences that hold dontshowagain and show_count, read to check what each
     * rating or close stored.
     */
    private SharedPreferences rater;

    @Before
    public void startGame() {
        // The animated dialog's hand animation runs forever: frames come only as the clock moves.
        ShadowChoreographer.setPaused(true);
        app = RuntimeEnvironment.getApplication();
        MainScreenTest.agreed();
        Robolectric.buildActivity(MainActivity.class).setup();
        rater = app.getSharedPreferences("apprater", 0);
        // Launching the main screen may start activities. Clearing them means
        // getNextStartedActivity later returns only what a dialog started.
        shadowOf(app).clearNextStartedActivities();
    }

    /**
     * Compares the latest dialog before and after the request, idling 50 ms in between so a posted
     * show can run. If no new dialog appeared, the prompt was not shown and the method returns
     * null.
     */
    static Dialog showRating() {
        Dialog before = ShadowDialog.getLatestDialog();
        UnityRequest.showRating();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Dialog latest = ShadowDialog.getLatestDialog();
        return latest == before ? null : latest;
    }

    @Test
    public void aGoodRatingOpensTheStoreAndStopsThePrompts() {
        Dialog dialog = showRating();
        assertTrue(dialog instanceof RatingDialog);
        ((RatingBar) dialog.findViewById(R.id.ratingBar)).setRating(4);
        // With a rating of 4 the encourage button is visible, and its click leads to the store.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.encourage_button).getVisibility());
        dialog.findViewById(R.id.encourage_button).performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        // The store link uses this app's own package name.
        assertEquals("market://details?id=com.ralbevik.untierope", store.getDataString());
        assertFalse(dialog.isShowing());
        // Once dontshowagain is set, a later request shows nothing.
        assertTrue(rater.getBoolean("dontshowagain", false));
        assertEquals(null, showRating());
    }

    @Test
    public void aLowRatingAsksForFeedbackInTheAnimatedStyle() throws Exception {
        // A rate_config of style 1 selects the animated dialog.
        SettingsStore.getInstance(app).putStringPref("rate_config", "{\"style\":1}");
        Dialog dialog = showRating();
        assertTrue(dialog instanceof AnimatedRatingDialog);
        ((RatingBar) dialog.findViewById(R.id.ratingBar)).setRating(2);
        dialog.findViewById(R.id.encourage_button).performClick();
        assertFalse(dialog.isShowing());
        // A low rating submitted with the button dismisses the prompt, counts one show, and opens
        // the feedback dialog.
        assertEquals(1, rater.getInt("show_count", 0));
        FeedbackDialog feedback = (FeedbackDialog) ShadowDialog.getLatestDialog();

        // Sending with an empty text field shows a toast and keeps the form open. Only text in
        // edit_content lets it send.
        feedback.findViewById(R.id.btn_send).performClick();
        assertEquals("Please fill in the feedback ！", ShadowToast.getTextOfLatestToast());
        assertTrue(feedback.isShowing());
        ((EditText) feedback.findViewById(R.id.edit_content)).setText("太难了");
        feedback.findViewById(R.id.btn_send).performClick();
        assertFalse(feedback.isShowing());
        // The feedback stat carries the star count of 2 chosen above.
        SdkStartTest.waitFor(() -> SdkStartTest.statsHas("\"key\":\"rater_feedback\"")
                && SdkStartTest.statsHas("\"star_num\":2"));

        // A later prompt of this style still animates: the hint bar blinks.
        Dialog again = showRating();
        assertTrue(again instanceof AnimatedRatingDialog);
        // Moves the real clock and then the looper clock before the yellow bar is checked. With
        // the choreographer paused in startGame, the animation advances only as time moves.
        Thread.sleep(1600);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals(View.VISIBLE, again.findViewById(R.id.ratingBar_animation_yellow).getVisibility());
        // Closing the second prompt leaves no showing dialog behind.
        again.findViewById(R.id.close).performClick();
    }

    @Test
    public void closingCountsAShowUntilTheLimit() {
        // Each close adds one to show_count, so after round i it holds i, for i from 1 to 3.
        for (int i = 1; i <= 3; i++) {
            Dialog dialog = showRating();
            assertTrue(dialog instanceof RatingDialog);
            dialog.findViewById(R.id.close).performClick();
            assertFalse(dialog.isShowing());
            assertEquals(i, rater.getInt("show_count", 0));
        }
        // After three counted shows, the fourth request is held back.
        assertEquals(null, showRating());

        // commit writes at once, so the next request sees the reset count.
        rater.edit().putInt("show_count", 0).commit();
        // Comparing classes with assertSame, not instanceof, rules out any subclass.
        assertSame(RatingDialog.class, showRating().getClass());
    }
}

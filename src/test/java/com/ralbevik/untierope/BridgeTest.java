/*
 * Robolectric tests of the Unity bridge calls in UnityRequest. Before each test the agreement is
 * accepted, the recorded analytics events are cleared and the game is freshly started, so every
 * assert sees only the events of its own test.
 */
package com.ralbevik.untierope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;

import com.fun.report.sdk.FunReportSdk;
import com.gameanalytics.sdk.GameAnalytics;
import com.ralbevik.untierope.activity.MainActivity;
import com.ralbevik.untierope.api.UnityRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private MainActivity activity;

    @Before
    public void startGame() {
        MainScreenTest.agreed();
        GameAnalytics.events.clear();
        FunReportSdk.getInstance().events.clear();
        activity = MainScreenTest.start();
    }

    @Test
    public void vibrateUsesTheGivenMilliseconds() {
        // The argument is a string of milliseconds, passed to the vibrator unchanged.
        UnityRequest.Vibrate("150");
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(150, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void analyticsEventsReachTheSdks() {
        UnityRequest.customerEvent("shop_open");
        UnityRequest.customerEvent("coins,30");
        UnityRequest.levelStart("1");
        UnityRequest.levelStart("4");
        UnityRequest.levelComplete("4");
        // A level argument may carry a number after a comma, used as the event value: "5,120"
        // gives 120.0, while a bare "4" gives 0.0.
        UnityRequest.levelComplete("5,120");
        assertEquals(Arrays.asList("design:shop_open", "design:coins:30.0", "Start:Level1", "Start:Level4",
                "Complete:Level4:0.0", "Complete:Level5:120.0"), GameAnalytics.events);
        // Only some levels are reported to FunReport; level 1 also sends its start event.
        assertEquals(Arrays.asList("lv_1_start", "lv_1"), FunReportSdk.getInstance().events);
    }

    @Test
    public void setSpThenGetSpGivesTheValueBack() {
        // The argument is a key and a default joined by a comma; a stored value wins over the
        // default.
        assertEquals("0", UnityRequest.getSP("coins,0"));
        UnityRequest.setSP("coins,5");
        assertEquals("5", UnityRequest.getSP("coins,0"));
        // Without a comma there is no default, and the call returns the text null even though
        // coins holds 5; setSP without a value then leaves the stored 5 unchanged.
        assertEquals("null", UnityRequest.getSP("coins"));
        UnityRequest.setSP("coins");
        assertEquals("5", UnityRequest.getSP("coins,0"));
    }
}

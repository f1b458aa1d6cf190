/*
 * Tests the cash features the game calls through UnityRequest: daily sign-in, the task tiers,
 * withdrawal through a WeChat login, and the withdraw dialog, all against the LocalServer. Answers
 * come back as UnityPlayer messages, read through MoneyTest.sent by object and method name. Each
 * test starts from the main screen after the app has stored hb_uid, with the message list emptied.
 * Most tests first earn one envelope through getHB so there is a balance to work with.
 */
package com.ralbevik.untierope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.galvotor.common.tough.R;
import com.galvotor.proguard.SettingsStore;
import com.ralbevik.untierope.activity.MainActivity;
import com.ralbevik.untierope.api.UnityRequest;
import com.ralbevik.untierope.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class WithdrawTest {
    private Application app;
    private LocalServer server;

    @Before
    public void startGame() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = LocalServer.get();
        MainScreenTest.agreed();
        Robolectric.buildActivity(MainActivity.class).setup();
        // hb_uid appearing in the settings is taken as the sign that the start's network setup
        // finished, so requests are made only after it.
        SdkStartTest.waitFor(() -> SettingsStore.getInstance(app).getPrefs().contains("hb_uid"));
        // Clearing the messages makes every count below start at zero.
        UnityPlayer.messages.clear();
    }

    /**
     * Once the condition holds, one more idle runs any main-thread work still queued, so later
     * asserts see its effects.
     */
    static void settle(java.util.function.BooleanSupplier until) throws Exception {
        SdkStartTest.waitFor(until);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Registers Money as the receiver of balance changes, then asks for an envelope and waits for
     * the one MoneyCallback it causes.
     */
    private void earnAnEnvelope() throws Exception {
        UnityRequest.setMoneyChangedListener("Money");
        UnityRequest.getHB();
        settle(() -> MoneyTest.sent("Money", "MoneyCallback").size() == 1);
    }

    @Test
    public void signInWorksOnceADay() throws Exception {
        // The second sign-in on the same day answers false, and the server counts only one day.
        UnityRequest.completeSignIn("Sign");
        settle(() -> MoneyTest.sent("Sign", "onCompleteCallBack").size() == 1);
        UnityRequest.completeSignIn("Sign");
        settle(() -> MoneyTest.sent("Sign", "onCompleteCallBack").size() == 2);
        assertEquals(List.of("suss", "false"), MoneyTest.sent("Sign", "onCompleteCallBack"));
        assertEquals(1, server.signInDays);
    }

    @Test
    public void taskStateListsTheTiersOrNoneWhenThereAreNone() throws Exception {
        earnAnEnvelope();
        UnityRequest.getTaskState("Task");
        settle(() -> MoneyTest.sent("Task", "onTaskCallBack").size() == 1);
        JSONObject state = new JSONObject(MoneyTest.sent("Task", "onTaskCallBack").get(0));
        // With one envelope earned, the first tier has CurMoney, Status, TaskType, NeedCount and
        // TotalCount all equal to 1, and the second tier has TaskType 0.
        assertFalse(state.getBoolean("todayAlready"));
        JSONArray tasks = state.getJSONArray("TxTask");
        assertEquals(2, tasks.length());
        JSONObject ready = tasks.getJSONObject(0);
        assertEquals(1, ready.getInt("CurMoney"));
        assertEquals(1, ready.getInt("Status"));
        assertEquals(1, ready.getInt("TaskType"));
        assertEquals(1, ready.getInt("NeedCount"));
        assertEquals(1, ready.getInt("TotalCount"));
        assertEquals(0, tasks.getJSONObject(1).getInt("TaskType"));

        // When the server has an empty tier list, the state has no TxTask key at all.
        server.tiers = new JSONArray();
        UnityRequest.getTaskState("Task");
        settle(() -> MoneyTest.sent("Task", "onTaskCallBack").size() == 2);
        assertFalse(new JSONObject(MoneyTest.sent("Task", "onTaskCallBack").get(1)).has("TxTask"));
    }

    @Test
    public void wxtxLogsInThroughWeChatThenWithdrawsOrFailsWhenRefused() throws Exception {
        earnAnEnvelope();
        // With refuse set, the WeChat stub answers with a refusal. The started intent is that
        // answer, and it is fed to WXEntryActivity the way the callback would be.
        WXAPIFactory.refuse = true;
        UnityRequest.wxtx("Tx");
        Intent answer = shadowOf(app).getNextStartedActivity();
        Robolectric.buildActivity(WXEntryActivity.class, answer).setup();
        settle(() -> MoneyTest.sent("Tx", "onTXCallBack").size() == 1);
        assertEquals("false", MoneyTest.sent("Tx", "onTXCallBack").get(0));

        WXAPIFactory.refuse = false;
        // Without refusal, the answer reaches WXEntryActivity, the login stores a token made from
        // the code, and the withdrawal runs.
        UnityRequest.wxtx("Tx");
        answer = shadowOf(app).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), answer.getComponent().getClassName());
        Robolectric.buildActivity(WXEntryActivity.class, answer).setup();
        settle(() -> MoneyTest.sent("Tx", "onTXCallBack").size() == 2);
        assertEquals("suss", MoneyTest.sent("Tx", "onTXCallBack").get(1));
        assertTrue(SettingsStore.getInstance(app).getToken().startsWith("token-wx-code-"));
        settle(() -> MoneyTest.sent("Money", "MoneyCallback").size() == 2);
        // The 1 元 tier is cashed out of the 0.3 balance.
        assertEquals("-1.0,-0.7,false", MoneyTest.sent("Money", "MoneyCallback").get(1));
        // The balance of 0.3 minus the 1.0 tier gives -0.7, which getMoney now returns as well.
        assertEquals("-0.7", UnityRequest.getMoney());
        // T1 is the code of the only tier cashed out.
        assertEquals(List.of("T1"), server.withdrawnCodes);
    }

    @Test
    public void withdrawScreenShowsBalanceTiersAndRecords() throws Exception {
        earnAnEnvelope();
        // A token that is stored and known to the server lets startTX go on without a WeChat
        // login.
        SettingsStore.getInstance(app).putStringPref("key_token", "token-earlier");
        server.tokens.add("token-earlier");
        UnityRequest.startTX();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog screen = ShadowDialog.getLatestDialog();
        TextView tier = screen.findViewById(R.id.item1);
        // The tier rows fill only after the server answers, so item1 becoming visible shows the
        // dialog is loaded.
        settle(() -> tier.getVisibility() == View.VISIBLE);
        assertEquals("¥0.30", ((TextView) screen.findViewById(R.id.tx_total)).getText().toString());
        // The first tier is selected, and item3 stays hidden because the server has two tiers.
        assertEquals("1 元 1/1", tier.getText().toString());
        assertTrue(tier.isSelected());
        assertFalse(screen.findViewById(R.id.item2).isSelected());
        assertEquals(View.GONE, screen.findViewById(R.id.item3).getVisibility());

        // Withdrawing shows the server's result in tx_tips, and the server records code T1.
        screen.findViewById(R.id.btn_tx).performClick();
        TextView tips = screen.findViewById(R.id.tx_tips);
        settle(() -> tips.getText().length() > 0);
        assertEquals("提现成功", tips.getText().toString());
        assertEquals(List.of("T1"), server.withdrawnCodes);

        // The record list ends with the withdrawn entry, its amount 1 followed by success.
        screen.findViewById(R.id.btn__record).performClick();
        TextView records = screen.findViewById(R.id.tx_content);
        settle(() -> records.getText().length() > 0);
        assertTrue(records.getText().toString().endsWith("1  success"));
    }
}

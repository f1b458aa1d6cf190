/*
 * Drives a sign-in and cash withdrawal flow against the server through ApiRequester. getState
 * downloads the withdrawal tiers, turns them into an ordered TxTask list for taskCallback, and
 * remembers the single tier code and amount that withdraw submits. signIn, login and withdraw each
 * refresh that state once they get a response. withdraw first needs a stored token and starts
 * WeChat authorization when there is none; after a successful withdrawal reportCashTest posts the
 * amount and updates the balance in MoneyAdsManager.
 */
package com.galvotor.proguard;

import android.text.TextUtils;

import com.jili.IMoneyChangedListener;
import com.jili.ISignCallBack;
import com.jili.ITaskCallBack;
import com.jili.IWxtxCallBack;
import com.jili.MoneyAdsManager;
import com.jili.TxTask;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WithdrawManager {

    /**
     * Starts true; getState clears it on todayAlready, for ready or doing tasks that need sign-in
     * days, or when the head task is type 0. Nothing in this class sets it back to true.
     */
    public boolean withdrawEnabled = true;
    public static WithdrawManager instance;
    /**
     * Code of the first status-1 tier from the last getState with needCallback, or null when there
     * was none.
     */
    public String withdrawCode;
    /**
     * Amount of that tier; unlike withdrawCode it is not reset when no tier is found, so it keeps
     * the previous value.
     */
    public int withdrawAmount;
    /**
     * Receives the task list from getState; it is checked for null before each use, so it may be
     * left unset.
     */
    public ITaskCallBack taskCallback;

    public static boolean setWithdrawEnabled(WithdrawManager withdrawManager, boolean withdrawEnabled) {
        return withdrawManager.withdrawEnabled = withdrawEnabled;
    }

    /**
     * Lazy creation with a second check under the class lock.
     */
    public static WithdrawManager getInstance() {
        if (instance == null) {
            synchronized (WithdrawManager.class) {
                if (instance == null) {
                    instance = new WithdrawManager();
                }
            }
        }

        return instance;
    }

    /**
     * Posts the sign-in task code; on success the caller is told first and then the state is
     * reloaded with its callback. A JSONException while building the body is printed and no
     * request is sent, so callBack hears nothing.
     */
    public void signIn(ISignCallBack callBack) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("taskCode", "S00001");
            ApiRequester.requestJsonData("api/v1/task/signIn?", null, jsonObject,
                    new AdCallback() {
                        @Override
                        public void onSuccess(String response) {
                            callBack.onSuccess();
                            getState(true);
                        }

                        @Override
                        public void onFailure(int error) {
                            callBack.onFail();
                        }

                    }
            );
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * With needCallback false the response is ignored before parsing, so withdrawCode and
     * withdrawAmount keep their values and taskCallback is not called.
     */
    public final void getState(final boolean needCallback) {
        ApiRequester.requestSignedData("api/v1/task/withdrawal?", null,
                new AdCallback() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            if (!needCallback) {
                                return;
                            }

                            JSONObject jsonObject = new JSONObject(response);
                            boolean todayWithdraw = jsonObject.optBoolean("todayAlready");
                            if (todayWithdraw) {
                                WithdrawManager.setWithdrawEnabled(WithdrawManager.this, false);
                            }

                            JSONArray amountList = jsonObject.optJSONArray("amountList");
                            // No tiers is an empty list; the ready tier's code is taken afresh.
                            if (amountList == null) {
                                amountList = new JSONArray();
                            }
                            withdrawCode = null;
                            List<TxTask> readyTxTasks = new ArrayList<>();
                            List<TxTask> waitTxTasks = new ArrayList<>();
                            List<TxTask> doingTxTasks = new ArrayList<>();
                            // Items are sorted by status: 1 and 0 become the ready task only if
                            // none came before, later ones wait, 3 goes to doing, and any other
                            // status is dropped. Example: status 1 amount 30 code A, status 1
                            // amount 50, status 3 amount 100, none needing sign-in days, gives
                            // ready [30], wait [50], doing [100] and withdrawCode A.
                            for (int i = 0; i < amountList.length(); ++i) {
                                JSONObject item = amountList.optJSONObject(i);
                                int status = item.optInt("status");
                                int amount = item.optInt("amount");
                                int needMaxSignInDays = item.optInt("needMaxSignInDays", 0);
                                int needSignInDays = item.optInt("needSignInDays", 999);
                                int needEarnTotalNumbers = item.optInt("needEarnTotalNumbers");
                                int needTotalNumbers = item.optInt("needTotalNumbers");
                                TxTask task;
                                // needMaxSignInDays above 0 gives a type 0 task, otherwise type 1.
                                if (status == 1) {
                                    if (readyTxTasks.size() > 0) {
                                        // A later status-1 tier is listed as waiting with the same
                                        // value in both count arguments and status 0, and its code
                                        // is not kept.
                                        task = needMaxSignInDays > 0 ?
                                                new TxTask(0, amount, needMaxSignInDays, needMaxSignInDays, 0)
                                                : new TxTask(1, amount, needTotalNumbers, needTotalNumbers, 0);
                                        waitTxTasks.add(task);
                                    } else {
                                        if (needMaxSignInDays > 0) {
                                            task = new TxTask(0, amount, needSignInDays, needMaxSignInDays, status);
                                            WithdrawManager.setWithdrawEnabled(WithdrawManager.this, false);
                                        } else {
                                            task = new TxTask(1, amount, needEarnTotalNumbers, needTotalNumbers, status);
                                        }
                                        // Only the first status-1 item sets withdrawCode and its
                                        // amount, which withdraw then submits and reports.
                                        withdrawCode = item.optString("code", "");
                                        withdrawAmount = amount;
                                        readyTxTasks.add(task);
                                    }
                                }

                                if (status == 0) {
                                    // A status-0 tier that comes first becomes the ready task
                                    // without setting withdrawCode, and no later status-1 tier can
                                    // set it, so withdraw fails for this state.
                                    if (readyTxTasks.size() > 0) {
                                        task = needMaxSignInDays > 0 ?
                                                new TxTask(0, amount, needSignInDays, needMaxSignInDays, status) :
                                                new TxTask(1, amount, needTotalNumbers, needTotalNumbers, status);
                                        waitTxTasks.add(task);
                                    } else {
                                        if (needMaxSignInDays > 0) {
                                            task = new TxTask(0, amount, needSignInDays, needMaxSignInDays, status);
                                            WithdrawManager.setWithdrawEnabled(WithdrawManager.this, false);
                                        } else {
                                            task = new TxTask(1, amount, needEarnTotalNumbers, needTotalNumbers, status);
                                        }
                                        readyTxTasks.add(task);
                                    }
                                }

                                // Status 3 goes to doing whatever the other lists hold; its type 0
                                // form also clears withdrawEnabled.
                                if (status == 3) {
                                    if (needMaxSignInDays > 0) {
                                        task = new TxTask(0, amount, needSignInDays, needMaxSignInDays, status);
                                        WithdrawManager.setWithdrawEnabled(WithdrawManager.this, false);
                                    } else {
                                        task = new TxTask(1, amount, needTotalNumbers, needTotalNumbers, status);
                                    }
                                    doingTxTasks.add(task);
                                }
                            }

                            // Final order is ready, then waiting, then doing, each in server
                            // order; a type 0 task at the head clears withdrawEnabled.
                            readyTxTasks.addAll(waitTxTasks);
                            readyTxTasks.addAll(doingTxTasks);
                            if (readyTxTasks.size() > 0 && readyTxTasks.get(0).getTaskType() == 0) {
                                WithdrawManager.setWithdrawEnabled(WithdrawManager.this, false);
                            }

                            if (taskCallback != null) {
                                taskCallback.onTaskCallBack(todayWithdraw, readyTxTasks);
                            }
                        } catch (JSONException e) {
                            // A response that is not valid JSON is reported like a request
                            // failure.
                            if (needCallback && taskCallback != null) {
                                taskCallback.onTaskCallBack(false, null);
                            }

                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int error) {
                        if (needCallback && taskCallback != null) {
                            taskCallback.onTaskCallBack(false, null);
                        }
                    }
                });
    }

    /**
     * Exchanges a WeChat auth code for an access token, stores it under "key_token", then refreshes
     * the state for the logged-in user.
     */
    public final void login(String code) {
        List<KeyValuePair> params = new ArrayList<>();
        params.add(new KeyValuePair("code", code));
        params.add(new KeyValuePair("type", "WeChat"));
        params.add(new KeyValuePair("invt", "0"));
        ApiRequester.requestJsonData("api/v1/users/login?", params, null,
                new AdCallback() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String token = jsonObject.optString("accessToken");
                            // An empty token is not stored, so withdraw will keep starting WeChat
                            // authorization until a login returns one.
                            if (!TextUtils.isEmpty(token)) {
                                SettingsStore.getInstance(CommonUtils.appContext).putStringPref("key_token", token);
                            }

                            // Runs whether or not a token came back.
                            getState(true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // On failure nothing happens: no token is stored and no state is loaded.
                    @Override
                    public void onFailure(int error) {
                    }
                });
    }

    /**
     * Parses the withdrawal history into WithdrawRecord objects and hands them to the listener.
     */
    public void queryWithdrawRecords(final WithdrawRecordsListener listener) {
        ApiRequester.requestSignedData("api/v1/task/withdrawal/record?", null,
                new AdCallback() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            List<WithdrawRecord> records = new ArrayList<>();
                            JSONArray result = jsonObject.optJSONArray("result");
                            // Records keep the server's order; a request failure or a parse error
                            // leaves the listener uncalled.
                            for (int i = 0; i < result.length(); ++i) {
                                JSONObject record = result.optJSONObject(i);
                                String method = record.optString("method");
                                String time = record.optString("time");
                                int amount = record.optInt("amount");
                                int id = record.optInt("id");
                                String status = record.optString("status");
                                records.add(new WithdrawRecord(method, time, amount, id, status));
                            }
                            listener.onRecords(records);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int error) {
                    }
                });
    }

    /**
     * Reports the withdrawn tier's cash-out and then sets the balance from the server's "tcs" total.
     */
    public void reportCashTest() {
        List<KeyValuePair> params = new ArrayList<>();
        // Read when the request is built, so the amount is the tier just withdrawn even if the
        // following getState replaces withdrawAmount; an int 30 is sent as "30.0" and the listener
        // gets -30.0.
        final double cash = withdrawAmount;
        params.add(new KeyValuePair("p", String.valueOf(cash)));
        params.add(new KeyValuePair("pid", MoneyAdsManager.getInstance().getUid()));
        params.add(new KeyValuePair("pname", "test"));
        params.add(new KeyValuePair("pemail", "www.test.com"));
        ApiRequester.requestData("cash/report?", params,
                new AdCallback() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            double tcs = jsonObject.optDouble("tcs", MoneyAdsManager.getInstance().getTotalMoney());
                            MoneyAdsManager.getInstance().setLeftMoney(tcs);
                            // The delta passed is the amount sent as "p", and the new balance is
                            // tcs. If "tcs" is missing the balance stays as it was.
                            IMoneyChangedListener moneyListener = MoneyAdsManager.getInstance().getMoneyChangedListener();
                            if (moneyListener != null) {
                                moneyListener.onMoneyChanged(0.0D - cash, tcs, false);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onFailure(int error) {
                    }
                });
    }

    public void withdraw(final IWxtxCallBack callBack) {
        String token = SettingsStore.getInstance(CommonUtils.appContext).getToken();
        if (TextUtils.isEmpty(token)) {
            // 没有登录token时先发起微信授权
            WxLoginManager loginManager = WxLoginManager.INSTANCE;
            // Stored before the installed check, so it is in place when an authorization reply
            // arrives.
            loginManager.loginCallBack = new WechatLoginCallback(this, callBack);
            IWXAPI api = loginManager.wxApi;
            // Without WeChat there is no login, so the withdrawal fails.
            if (api == null || !api.isWXAppInstalled()) {
                callBack.onFail();
            } else {
                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                req.state = "wechat_sdk_demo_test";
                req.transaction = "pkx_test";
                loginManager.wxApi.sendReq(req);
            }
        } else {
            // No tier code means there is nothing to submit.
            if (TextUtils.isEmpty(withdrawCode)) {
                callBack.onFail();
                return;
            }

            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", withdrawCode);
                // On success the caller is told first, then the cash report and state reload
                // start; on failure the state is reloaded too, so taskCallback sees the server's
                // view either way.
                ApiRequester.requestJsonData("api/v1/task/withdrawal?", null,
                        jsonObject, new AdCallback() {
                            @Override
                            public void onSuccess(String response) {
                                callBack.onSuccess();
                                reportCashTest();
                                getState(true);
                            }

                            @Override
                            public void onFailure(int error) {
                                callBack.onFail();
                                getState(true);
                            }
                        });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}

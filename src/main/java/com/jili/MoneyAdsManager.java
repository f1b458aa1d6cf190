/*
 * A lazily created singleton, using a main-looper handler, that ties game calls to server requests
 * and ad loads. Envelope claims go to the server through getHb, whose answer updates the stored
 * total, the daily claim count in prefs, the listener and the open HbActivity. Ad containers are
 * added onto the current activity's content view and removed in their close callbacks. The
 * withdraw screen shares WithdrawManager's single taskCallback slot, which tx swaps in and
 * restores. The uid fallback, the claim count and the card-ad settings all come from
 * SettingsStore's prefs.
 */
package com.jili;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fun.ad.sdk.FunAdSdk;
import com.galvotor.SplashActivity;
import com.galvotor.VideoListener;
import com.galvotor.CarpError;
import com.galvotor.common.tough.R;
import com.galvotor.proguard.ActivityTracker;
import com.galvotor.proguard.AdCallback;
import com.galvotor.proguard.ApiRequester;
import com.galvotor.proguard.CommonUtils;
import com.galvotor.proguard.FetchTimerTask;
import com.galvotor.proguard.KeyValuePair;
import com.galvotor.proguard.MediationManager;
import com.galvotor.proguard.MoneyInterstitialListener;
import com.galvotor.proguard.MoneyResponseHandler;
import com.galvotor.proguard.SettingsStore;
import com.galvotor.proguard.WithdrawManager;
import com.galvotor.proguard.WithdrawRecord;
import com.ralbevik.untierope.helper.CarpVideoManager;
import com.synovan.PkxMediation;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;

import download.io.TokenStore;

/**
 * The money module: the user's balance on the money server, red envelopes (ten a day; an envelope
 * after a rewarded video is worth double), the big envelope and level-up rewards, and the ads
 * around them: an interstitial when no envelope is left, a banner, card ads and native ads; and the
 * way out: sign-in, withdraw tiers and WeChat withdrawal, through WithdrawManager.
 */
public class MoneyAdsManager {
    /**
     * Base envelope amount; getHb sends it doubled, 0.6, when claimed with video.
     */
    public static final double HB_AMOUNT = 0.3;
    /**
     * Daily cap that isHbAvailable checks against key_hb_count.
     */
    public static final int HB_PER_DAY = 10;
    /**
     * Placement ids passed to FunAdSdk for each ad slot.
     */
    static final String CARD_SID = "card";
    static final String BANNER_SID = "banner";
    static final String HB_NATIVE_SID = "hb_native";
    static final String LEVEL_NATIVE_SID = "level_native";

    private static MoneyAdsManager instance;

    /**
     * getUid falls back to the hb_uid pref while this is null or empty.
     */
    public String uid;
    public boolean rewardRequesting;
    public boolean bannerShown;
    /**
     * Interstitial placement id taken from the mediation config; 0 means none has been picked yet.
     */
    public int interstitialUnit;
    public IMoneyChangedListener moneyChangedListener;
    /**
     * True while no level-up dialog is open; levelUp clears it and the dismiss listener sets it
     * back.
     */
    public boolean levelUpDismissed = true;
    /**
     * While true, startShakeTimer schedules nothing; it is set when a timer is scheduled and
     * cleared only through setFetchPending.
     */
    private boolean fetchPending;
    private ITaskCompleteListener taskCompleteListener;
    /**
     * Shake intervals by scene, filled by parseMotionRateConfig; only the level key is read.
     */
    private final Map<String, Integer> motionRates = new HashMap<>();
    /**
     * Main-looper handler, so work posted here can touch views whichever thread posts it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Random random = new Random();
    private Dialog levelUpDialog;
    /**
     * Set when the rewarded video reports completion; completeVideo consumes it once.
     */
    private boolean videoCompleted;
    /**
     * Whether the pending video reward is the doubled envelope; it is passed to getHb.
     */
    private boolean videoFlag;

    public static synchronized MoneyAdsManager getInstance() {
        if (instance == null) {
            instance = new MoneyAdsManager();
        }
        return instance;
    }

    /**
     * Shared application context from CommonUtils, used here for prefs, requests and ad loads.
     */
    private static Context context() {
        return CommonUtils.appContext;
    }

    private static SharedPreferences prefs() {
        return SettingsStore.getInstance(context()).getPrefs();
    }

    /**
     * May return null; loadBanner, showCardAd and showSplashAd return early in that case.
     */
    private static Activity currentActivity() {
        return ActivityTracker.instance.getCurrentActivity();
    }

    /** Asks the money server who this user is and what they hold. */
    public void init() {
        // The stored token goes as tk, and MoneyResponseHandler takes the answer.
        List<KeyValuePair> params = new ArrayList<>();
        params.add(new KeyValuePair("tk", TokenStore.getTK(context())));
        ApiRequester.requestData("api/v1/users/init?", params, new MoneyResponseHandler(this));
    }

    public void initAds() {
        startInterstitial();
        loadBanner();
        loadCardAd();
        // Preloads the envelope and level-up native slots without a listener, so showNative can
        // show them at once when they are ready.
        FunAdSdk.loadAd(context(), HB_NATIVE_SID, null);
        FunAdSdk.loadAd(context(), LEVEL_NATIVE_SID, null);
    }

    /** The mediation's interstitial placement, started once the mediation config names one. */
    private void startInterstitial() {
        // Runs its setup once: after a placement is picked, later calls return here, so hb can
        // call it freely.
        if (interstitialUnit != 0) {
            return;
        }
        // Picks the first key of interstitialConfigs; with none configured, interstitialUnit stays
        // 0.
        Iterator<Integer> sids = MediationManager.getInstance().getConfig().interstitialConfigs.keySet().iterator();
        if (!sids.hasNext()) {
            return;
        }
        interstitialUnit = sids.next();
        // The listener is registered before the load starts, so the load's callbacks have a
        // receiver.
        PkxMediation.setInterstitialListener(interstitialUnit, new MoneyInterstitialListener(this));
        PkxMediation.init(interstitialUnit, PkxMediation.AD_UNIT.INTERSTITIAL);
        PkxMediation.loadInterstitial(interstitialUnit);
    }

    public String getUid() {
        // The in-memory uid wins; an empty string comes back when neither is set.
        return !TextUtils.isEmpty(uid) ? uid : prefs().getString("hb_uid", "");
    }

    public double getTotalMoney() {
        return SettingsStore.getInstance(context()).getTotal();
    }

    public void setLeftMoney(double total) {
        SettingsStore.getInstance(context()).setTotal(total);
    }

    public void setMoneyChangedListener(IMoneyChangedListener listener) {
        moneyChangedListener = listener;
    }

    public IMoneyChangedListener getMoneyChangedListener() {
        return moneyChangedListener;
    }

    public void setTaskCompleteListener(ITaskCompleteListener listener) {
        taskCompleteListener = listener;
    }

    public static void setRewardRequesting(MoneyAdsManager manager, boolean value) {
        manager.rewardRequesting = value;
    }

    private static int today() {
        Calendar c = Calendar.getInstance();
        // The day key is year*1000 plus day of year; since DAY_OF_YEAR never exceeds 366, each
        // calendar day gets its own key, and the key changes at local midnight.
        return c.get(Calendar.YEAR) * 1000 + c.get(Calendar.DAY_OF_YEAR);
    }

    private int claimedToday() {
        // The stored count only applies when it was written today; on a new day this returns 0
        // without touching prefs.
        return prefs().getInt("key_hb_day", 0) == today() ? prefs().getInt("key_hb_count", 0) : 0;
    }

    public boolean isHbAvailable() {
        // e.g. 9 claims today leaves one more; at 10 this is false.
        return claimedToday() < HB_PER_DAY;
    }

    /** Opens an envelope, or, with none left today, shows the interstitial instead. */
    public void hb(Activity activity) {
        if (isHbAvailable()) {
            // HbActivity's open button then calls getHb(false).
            activity.startActivity(new Intent(activity, HbActivity.class));
            return;
        }
        // Called again here, so a mediation config that arrived after initAds still gets a
        // placement before the show.
        startInterstitial();
        PkxMediation.showInterstitial(interstitialUnit);
    }

    /** Claims an envelope on the money server; its answer carries the new total. */
    public void getHb(final boolean withVideo) {
        // Doubled to 0.6 when earned with video; this amount is what the server is asked to add.
        final double amount = withVideo ? HB_AMOUNT * 2 : HB_AMOUNT;
        List<KeyValuePair> params = new ArrayList<>();
        params.add(new KeyValuePair("pid", getUid()));
        params.add(new KeyValuePair("amount", String.valueOf(amount)));
        ApiRequester.requestData("api/v1/users/reward?", params, new AdCallback() {
            @Override
            public void onSuccess(String response) {
                double total;
                try {
                    // tcs in the answer is the new total; a missing or non-numeric tcs takes the
                    // failure path with code -1.
                    total = new JSONObject(response).getDouble("tcs");
                } catch (JSONException e) {
                    onFailure(-1);
                    return;
                }
                setLeftMoney(total);
                // claimedToday is read before this edit is applied, so on a new day the count
                // starts from 0 and becomes 1.
                prefs().edit().putInt("key_hb_day", today()).putInt("key_hb_count", claimedToday() + 1).apply();
                if (moneyChangedListener != null) {
                    moneyChangedListener.onMoneyChanged(amount, total, withVideo);
                }
                // current is the open envelope screen, if any; a claim made from another screen
                // may find none and only notify the listener.
                if (HbActivity.current != null) {
                    HbActivity.current.showGot(amount);
                }
            }

            @Override
            public void onFailure(int code) {
                // With the envelope open, finishing it is all that happens, since its onDestroy
                // sees claimed already set; the listener hears onNoMoneyClose only when no
                // envelope screen is open.
                if (HbActivity.current != null) {
                    HbActivity.current.finish();
                } else if (moneyChangedListener != null) {
                    moneyChangedListener.onNoMoneyClose();
                }
            }
        });
    }

    /** Plays a rewarded video; completeVideo then grants its envelope. */
    public void playVideoAd(boolean flag) {
        // Reset before loading, so a completion from an earlier video cannot grant this one.
        videoFlag = flag;
        videoCompleted = false;
        // Captured now; the video is shown on this activity when onPlayable fires, even if another
        // activity has come forward by then.
        final Activity activity = currentActivity();
        CarpVideoManager.getInstance().init(activity, new VideoListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onEnd() {
            }

            @Override
            public void onCompleted() {
                // Only marks completion; the reward waits for the game to call completeVideo.
                videoCompleted = true;
            }

            @Override
            public void onError(CarpError error) {
                if (moneyChangedListener != null) {
                    moneyChangedListener.onNoMoneyClose();
                }
            }

            @Override
            public void onClose() {
            }

            @Override
            public void onClick() {
            }

            @Override
            public void onPlayable() {
                // Shown as soon as it is playable, so this init both loads and plays the video.
                CarpVideoManager.getInstance().showVideo(activity);
            }
        });
    }

    public void completeVideo() {
        // Consumed before granting, so a second completeVideo call for the same video grants
        // nothing.
        if (videoCompleted) {
            videoCompleted = false;
            getHb(videoFlag);
        }
    }

    /**
     * The activity's root content frame, where banner and card containers are added.
     */
    private static ViewGroup content(Activity activity) {
        return activity.findViewById(android.R.id.content);
    }

    /** Loads the banner and shows it under the current screen; callers may be off the main thread. */
    public void loadBanner() {
        handler.post(() -> FunAdSdk.loadAd(context(), BANNER_SID, new FunAdSdk.LoadListener() {
            @Override
            public void onAdLoaded(String sid) {
                Activity activity = currentActivity();
                if (activity == null) {
                    return;
                }
                FrameLayout banner = new FrameLayout(activity);
                // A 50 dp strip pinned to the bottom of the current activity's content view, drawn
                // over whatever that screen shows.
                content(activity).addView(banner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        CommonUtils.dpToPx(activity, 50), Gravity.BOTTOM));
                bannerShown = true;
                FunAdSdk.showAd(activity, banner, sid, new FunAdSdk.InteractionListener() {
                    @Override
                    public void onAdShow(String sid) {
                    }

                    @Override
                    public void onAdClose(String sid) {
                        bannerShown = false;
                        // Removes the container from the activity it was added to, not from
                        // whichever activity is current now.
                        content(activity).removeView(banner);
                    }
                });
            }

            @Override
            public void onError(String sid) {
            }
        }));
    }

    public void loadCardAd() {
        FunAdSdk.loadAd(context(), CARD_SID, null);
    }

    /** Shows the card ad over the game; closing it loads the next one. */
    public void showCardAd() {
        Activity activity = currentActivity();
        if (activity == null) {
            return;
        }
        // When the ad is not ready a load starts, but the show below still runs at once.
        if (!FunAdSdk.isAdReady(CARD_SID)) {
            loadCardAd();
        }
        FrameLayout card = new FrameLayout(activity);
        content(activity).addView(card, new FrameLayout.LayoutParams(CommonUtils.dpToPx(activity, 300),
                CommonUtils.dpToPx(activity, 250), Gravity.CENTER));
        FunAdSdk.showAd(activity, card, CARD_SID, new FunAdSdk.InteractionListener() {
            @Override
            public void onAdShow(String sid) {
            }

            @Override
            public void onAdClose(String sid) {
                content(activity).removeView(card);
                loadCardAd();
            }
        });
        // If showAd put nothing into the container, the container is removed at once instead of
        // staying empty on screen.
        if (card.getChildCount() == 0) {
            content(activity).removeView(card);
        }
    }

    /** The game closed something: a card ad follows, key_card_rate percent of the time, after key_card_delay seconds. */
    public void closeEvent() {
        int rate = prefs().getInt("key_card_rate", 0);
        // nextInt(100) gives 0 to 99, so rate 30 fires about 30% of the time; 0 never fires and
        // 100 or more always does.
        if (random.nextInt(100) < rate) {
            // key_card_delay is in seconds and is converted to ms here; 0 posts at once.
            handler.postDelayed(this::showCardAd, prefs().getInt("key_card_delay", 0) * 1000L);
        }
    }

    /**
     * Shows the slot's native ad in the container when ready, or else loads it and shows it on
     * load; on close it reloads for the next time.
     */
    private void showNative(ViewGroup container, String sid) {
        Activity activity = currentActivity();
        FunAdSdk.InteractionListener listener = new FunAdSdk.InteractionListener() {
            @Override
            public void onAdShow(String sid) {
            }

            @Override
            public void onAdClose(String sid) {
                // sid here is the callback's own parameter, the slot that closed.
                FunAdSdk.loadAd(context(), sid, null);
            }
        };
        if (FunAdSdk.isAdReady(sid)) {
            FunAdSdk.showAd(activity, container, sid, listener);
        } else {
            FunAdSdk.loadAd(context(), sid, new FunAdSdk.LoadListener() {
                @Override
                public void onAdLoaded(String sid) {
                    FunAdSdk.showAd(activity, container, sid, listener);
                }

                @Override
                public void onError(String sid) {
                }
            });
        }
    }

    private void closeNative(String sid) {
        // Destroy, then reload, so the next show has a fresh ad.
        FunAdSdk.destroyAd(sid);
        FunAdSdk.loadAd(context(), sid, null);
    }

    /** A native ad of the given height (dp) under the open envelope. */
    public void showHbNativeAd(int height) {
        if (HbActivity.current == null) {
            return;
        }
        ViewGroup container = HbActivity.current.findViewById(R.id.hb_native_adview_container);
        // height is in dp and is converted with the container's own context before the relayout.
        container.getLayoutParams().height = CommonUtils.dpToPx(container.getContext(), height);
        container.requestLayout();
        showNative(container, HB_NATIVE_SID);
    }

    public void closeHbNativeAd() {
        closeNative(HB_NATIVE_SID);
    }

    /** The big envelope: its tasks' progress; it can be claimed once every task is done. */
    public void bigHb(BigHbTask task1, BigHbTask task2) {
        Activity activity = currentActivity();
        List<BigHbTask> tasks = new ArrayList<>();
        tasks.add(task1);
        // task1 is always listed and task2 only when present, so the total is 1 or 2.
        if (task2 != null) {
            tasks.add(task2);
        }
        int done = 0;
        List<String> rows = new ArrayList<>();
        for (BigHbTask task : tasks) {
            if (task.current >= task.target) {
                done++;
            }
            // Progress is capped at target, e.g. 7 of 5 shows 5/5; the tab separates name from
            // progress for getView.
            rows.add(task.name + "\t" + Math.min(task.current, task.target) + "/" + task.target);
        }
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(R.layout.big_hb);
        ((TextView) dialog.findViewById(R.id.process_text)).setText(
                activity.getString(com.fun.ad.sdk.R.string.big_hb_progress, done, tasks.size()));
        ((ListView) dialog.findViewById(R.id.my_recycler_view)).setAdapter(
                new ArrayAdapter<String>(activity, R.layout.user_item, R.id.user_name, rows) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View row = super.getView(position, convertView, parent);
                        // Splits the row back into name and progress for the two text views.
                        String[] parts = rows.get(position).split("\t");
                        ((TextView) row.findViewById(R.id.user_name)).setText(parts[0]);
                        ((TextView) row.findViewById(R.id.u_id)).setText(parts[1]);
                        return row;
                    }
                });
        View receive = dialog.findViewById(R.id.big_hb_recieve);
        // Claimable only when every task met its target; e.g. 1 of 2 done leaves the button
        // disabled.
        receive.setEnabled(done == tasks.size());
        receive.setOnClickListener(v -> {
            dialog.dismiss();
            // The big envelope is always claimed with video, at the doubled amount.
            getHb(true);
            if (taskCompleteListener != null) {
                taskCompleteListener.onTaskCompleted();
            }
        });
        dialog.findViewById(R.id.big_hb_close).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /** The level-up view: its envelope shakes until the view closes, and tapping it claims it. */
    public void levelUp(int level) {
        Activity activity = currentActivity();
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(R.layout.level_native_ad_container);
        ((TextView) dialog.findViewById(R.id.level_up_text)).setText(
                activity.getString(com.fun.ad.sdk.R.string.level_up, level));
        View envelope = dialog.findViewById(R.id.level_up_hb);
        envelope.setOnClickListener(v -> {
            // Hidden at once, so the envelope can be tapped only once per dialog.
            v.setVisibility(View.GONE);
            getHb(false);
        });
        dialog.findViewById(R.id.btn_continue).setOnClickListener(v -> dialog.dismiss());
        // Every way the dialog closes resets the level-up state, swaps the native ad for a fresh
        // load and tells the task listener.
        dialog.setOnDismissListener(d -> {
            levelUpDismissed = true;
            levelUpDialog = null;
            closeNative(LEVEL_NATIVE_SID);
            if (taskCompleteListener != null) {
                taskCompleteListener.onLevelUpClosed();
            }
        });
        levelUpDismissed = false;
        levelUpDialog = dialog;
        dialog.show();
        // startShakeTimer does nothing while another shake timer is still pending.
        startShakeTimer(this, envelope);
    }

    public void showLevelUpNativeAd() {
        // Only while a level-up dialog is open; otherwise the call does nothing.
        if (levelUpDialog != null) {
            showNative(levelUpDialog.findViewById(R.id.level_up_native_container), LEVEL_NATIVE_SID);
        }
    }

    public void closeLevelUpNativeAd() {
        closeNative(LEVEL_NATIVE_SID);
    }

    public void reportLevel(int level) {
        List<KeyValuePair> params = new ArrayList<>();
        params.add(new KeyValuePair("pid", getUid()));
        params.add(new KeyValuePair("level", String.valueOf(level)));
        // Both outcomes are ignored; the level report is sent and forgotten.
        ApiRequester.requestData("api/v1/users/level?", params, new AdCallback() {
            @Override
            public void onSuccess(String response) {
            }

            @Override
            public void onFailure(int code) {
            }
        });
    }

    /** Runs on the timer's thread; the shake itself runs on the main thread. */
    public void shakeView(View view) {
        handler.post(() -> {
            // Swings from -12 to 12 degrees about the view's centre; 80 ms steps with 5 repeats in
            // REVERSE give six swings, about 480 ms.
            RotateAnimation shake = new RotateAnimation(-12, 12, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            shake.setDuration(80);
            shake.setRepeatCount(5);
            shake.setRepeatMode(Animation.REVERSE);
            view.startAnimation(shake);
        });
    }

    public static void setFetchPending(MoneyAdsManager manager, boolean pending) {
        manager.fetchPending = pending;
    }

    /** The next shake, after the "level" interval of motion_config (ms; 2000 by default). */
    public static void startShakeTimer(MoneyAdsManager manager, View view) {
        // One pending timer at a time: calls made before setFetchPending clears the flag are
        // dropped.
        if (manager.fetchPending) {
            return;
        }
        manager.fetchPending = true;
        Integer period = manager.motionRates.get("level");
        // A daemon Timer thread is created per call; FetchTimerTask then runs with this manager
        // and view.
        new Timer(true).schedule(new FetchTimerTask(manager, view), period == null ? 2000 : period);
    }

    /** motion_config: the envelope's shake intervals in ms by scene, e.g. {"level":1500}. */
    public void parseMotionRateConfig(String json) {
        try {
            JSONObject config = new JSONObject(json);
            for (Iterator<String> it = config.keys(); it.hasNext(); ) {
                String key = it.next();
                // getInt throws on a non-numeric value, which stops the loop, though keys stored
                // before it stay in place.
                motionRates.put(key, config.getInt(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void showSplashAd() {
        Activity activity = currentActivity();
        if (activity != null) {
            activity.startActivity(new Intent(activity, SplashActivity.class));
        }
    }

    /** The withdraw screen: the balance, the tiers (the ready one chosen), withdraw and the records. */
    public void tx(Activity activity) {
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(R.layout.tx);
        ((TextView) dialog.findViewById(R.id.tx_total)).setText(
                activity.getString(com.fun.ad.sdk.R.string.tx_total, getTotalMoney()));
        TextView tips = dialog.findViewById(R.id.tx_tips);
        TextView content = dialog.findViewById(R.id.tx_content);
        int[] items = {R.id.item1, R.id.item2, R.id.item3, R.id.item4};
        WithdrawManager manager = WithdrawManager.getInstance();
        // The previous callback is restored on the first answer, so this screen's handler runs
        // only once.
        ITaskCallBack previous = manager.taskCallback;
        manager.taskCallback = (todayAlready, tasks) -> {
            manager.taskCallback = previous;
            for (int i = 0; i < items.length; i++) {
                TextView item = dialog.findViewById(items[i]);
                // Up to four tier rows: tiers beyond four are not shown, and rows without a tier
                // are hidden.
                boolean shown = tasks != null && i < tasks.size();
                item.setVisibility(shown ? View.VISIBLE : View.GONE);
                if (shown) {
                    TxTask task = tasks.get(i);
                    item.setText(activity.getString(com.fun.ad.sdk.R.string.tx_item, task.getCurTaskMoney(),
                            task.getNeedCount(), task.getTotalCount()));
                    // Only the first tier, and only with status 1, is marked as the ready one.
                    item.setSelected(task.getTaskStatus() == 1 && i == 0);
                }
            }
            // Withdraw stays disabled after today's withdrawal or while there is no withdraw code.
            dialog.findViewById(R.id.btn_tx).setEnabled(!todayAlready && !TextUtils.isEmpty(manager.withdrawCode));
        };
        // getState(true) brings the answer that the callback above handles, so the callback has to
        // be set first.
        manager.getState(true);
        dialog.findViewById(R.id.btn_tx).setOnClickListener(v -> manager.withdraw(new IWxtxCallBack() {
            @Override
            public void onFail() {
                tips.setText(com.fun.ad.sdk.R.string.tx_fail);
            }

            @Override
            public void onSuccess() {
                tips.setText(com.fun.ad.sdk.R.string.tx_done);
                // Disabled after success, so this dialog allows one withdrawal.
                v.setEnabled(false);
            }
        }));
        dialog.findViewById(R.id.btn__record).setOnClickListener(v -> manager.queryWithdrawRecords(records -> {
            StringBuilder sb = new StringBuilder();
            for (WithdrawRecord record : records) {
                // One line per record, with time, amount and status two spaces apart; trim drops
                // the last newline.
                sb.append(record.time).append("  ").append(record.amount).append("  ").append(record.status).append('\n');
            }
            content.setText(sb.toString().trim());
        }));
        dialog.findViewById(R.id.tx_back).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    public void wxtx(IWxtxCallBack callBack) {
        WithdrawManager.getInstance().withdraw(callBack);
    }

    public void completeSignIn(ISignCallBack callBack) {
        WithdrawManager.getInstance().signIn(callBack);
    }

    public void getTaskState(ITaskCallBack callBack) {
        // Replaces whatever callback is in the single slot, including one that tx or
        // WechatLoginCallback put there for the time being.
        WithdrawManager.getInstance().taskCallback = callBack;
        WithdrawManager.getInstance().getState(true);
    }
}

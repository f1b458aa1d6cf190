/*
 * Periodically fetches per-slot ad source priorities and related settings from a server, and
 * stores them for the rest of the SDK. A message with what == 5 makes this handler start a
 * ConfigFetchTask on TaskExecutor's executor. The task builds the query from the common
 * parameters, the comma-joined slot ids, fixed image sizes and the stored pk, and then calls
 * ApiClient.fetchIfModified with the last-modified value it saved earlier. On a 200 response
 * parseConfig writes timeouts, priority orders and many switches into SettingsStore and other
 * stores, and then schedules the next round; a 304, a failure or an error reschedules with the
 * stored interval instead. Each new round returns to this handler through ConfigCallback, which
 * posts message 5 again after the computed delay.
 */
package com.galvotor.proguard;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.jili.MoneyAdsManager;
import com.galvotor.PullRequestController;
import download.io.TokenStore;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fetch task is started only when handleMessage runs on the main looper, so a handler bound to
 * another looper never fetches.
 */
public class ConfigHandler extends Handler {

    public static final String TAG = ConfigHandler.class.getSimpleName();
    public Context context;
    /**
     * Ends with "?" so that the encoded query can be appended directly; the field is static and
     * not final, so it can be replaced at runtime before a fetch.
     */
    public static String PRIORITY_URL = "https://adserver.example/nova/slot/getSrcPrio?";

    @Override
    public void handleMessage(Message msg) {
        // Message 5 is the only what value acted on; removeMessages drops any other pending fetch
        // messages, so several scheduled triggers collapse into one run.
        if (5 == msg.what) {
            removeMessages(5);
            ConfigFetchTask configTask = new ConfigFetchTask(context, configCallback);

            if (Looper.getMainLooper() == Looper.myLooper()) {
                TaskExecutor.getInstance().executor.execute(configTask);
            }
        }
        super.handleMessage(msg);
    }

    public interface ConfigCallback {
        // posts the next fetch message on the handler after the given delay
        void scheduleFetch(long delayMillis);
    }

    /**
     * Used by every ConfigFetchTask to come back to this handler, since the static task holds no
     * reference to it; the delay comes from scheduleNextFetch.
     */
    public ConfigCallback configCallback = new ConfigCallback() {
        @Override
        public void scheduleFetch(long delayMillis) {
            sendEmptyMessageDelayed(5, delayMillis);
        }
    };

    public ConfigHandler(Context context) {
        this.context = context;
    }

    /**
     * Performs one request-and-parse round off the main thread and reports its outcome and elapsed
     * time through EventReporter.
     */
    public static class ConfigFetchTask implements Runnable {

        public Context context;
        public ConfigCallback callback;


        public ConfigFetchTask(Context context, ConfigCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        public void run() {
            // Taken before the request so that every outcome, including the URL error, reports the
            // total elapsed milliseconds.
            long startTime = SystemClock.elapsedRealtime();
            try {
                String q = AdConfigHolder.getInstance(context).getQueryValue();
                //General parameter
                List<KeyValuePair> list = ParamBuilder.buildCommonParams(context, q);
                //sid
                Set<Integer> sid = AdConfigHolder.getInstance(context).allSids;
                // Joins the slot ids with commas and then strips the trailing comma: {3, 7} gives
                // "3,7," and then "3,7", and an empty set gives an empty value.
                StringBuilder sb = new StringBuilder();
                Iterator<Integer> it = sid.iterator();
                while (it.hasNext()) {
                    sb.append(it.next());
                    sb.append(",");
                }
                String sidText = sb.toString();
                if (sidText.length() > 0) {
                    sidText = sidText.substring(0, sidText.length() - 1);
                }
                list.add(new KeyValuePair("sid", sidText));
                // res
                list.add(new KeyValuePair("res", "1080*460,244*244,170*170,108*108"));
                //pk
                list.add(new KeyValuePair("pk", SettingsStore.getInstance(context).getDawnhPk()));

                // The URL is built by plain concatenation, so a MalformedURLException skips the
                // request, reports -102 and reschedules.
                String queryString = QueryEncoder.encode(list);
                URL url = new URL(PRIORITY_URL + queryString);

                // The last argument is the stored "ls_priotity_server" value, or 0 if nothing was
                // stored, which lets the server answer 304 when nothing has changed.
                ApiClient.fetchIfModified(url, new ApiClient.ResponseCallback() {
                    @Override
                    public void onSuccess(int statusCode, Object data) {

                        ApiClient.ApiResponse apiResponse = (ApiClient.ApiResponse) data;

                        // The last-modified value is saved on every 200, before parsing, so the
                        // next request sends it even if parsing later fails.
                        if (200 == statusCode) {
                            SharedPreferences.Editor editor = SettingsStore.getInstance(context).getPrefs().edit();
                            editor.putLong("ls_priotity_server", apiResponse.lastModified);
                            AdPrefs.applyEditor(editor);
                        }

                        JSONObject response = apiResponse.response;
                        try {
                            // A 200 with a body is parsed. A 304 reschedules and returns without
                            // reporting. Any other code that reaches onSuccess is only reported
                            // and does not reschedule.
                            if (200 == statusCode && response != null) {
                                parseConfig(response);
                            } else if (304 == statusCode) {
                                scheduleNextFetch(0);
                                return;
                            }

                            EventReporter.reportSource(context, statusCode, SystemClock.elapsedRealtime() - startTime);
                        } catch (JSONException exception) {
                            scheduleNextFetch(0);
                            EventReporter.reportSource(context, -101, SystemClock.elapsedRealtime() - startTime);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String reason) {
                        // A failed request still calls saveLsPriority before it reports and
                        // reschedules.
                        SettingsStore.getInstance(context).saveLsPriority();

                        EventReporter.reportSource(context, statusCode, SystemClock.elapsedRealtime() - startTime);
                        scheduleNextFetch(0);
                    }
                }, SettingsStore.getInstance(context).getPrefs().getLong("ls_priotity_server", 0));
            } catch (MalformedURLException e) {
                EventReporter.reportSource(context, -102, SystemClock.elapsedRealtime() - startTime);
                scheduleNextFetch(0);
            }
        }

        /**
         * The interval is in minutes. Anything below 30, including the 0 passed by the error
         * paths, reuses the stored "key_pri_time" value, which defaults to 360, so the delay is
         * 21,600,000 ms. Larger values are stored first and then used.
         */
        public final void scheduleNextFetch(int interval) {
            long delayMillis;
            if (interval < 30) {
                int oldTime = SettingsStore.getInstance(context).getPrefs().getInt("key_pri_time", 360);
                delayMillis = oldTime * 60000L;
            } else {
                SettingsStore.getInstance(context).getPrefs().edit().putInt("key_pri_time", interval).apply();
                // Multiplied as int and then widened; for example 45 gives 2,700,000 ms.
                delayMillis = interval * 60 * 1000;
            }
            callback.scheduleFetch(delayMillis);
        }

        /**
         * Applies one server response to local storage. It throws JSONException when "datas"
         * cannot be read either as an encrypted string or as a plain object, and also when a
         * nested structure it reads strictly is malformed.
         */
        public final void parseConfig(JSONObject response) throws JSONException {
            JSONObject datas;
            // First treats "datas" as a string and decrypts it with CommonUtils.desDecrypt. If any
            // of this fails (the value is not a string, decryption fails or the text is not JSON),
            // it falls back to reading "datas" as a plain JSON object.
            try {
                String datasStr = response.getString("datas");
                String key = "YOUR_KEY";
                String iv = "YOUR_IV_";
                datasStr = CommonUtils.desDecrypt(datasStr, key, iv);
                datas = new JSONObject(datasStr);
            } catch (Exception e) {
                datas = response.getJSONObject("datas");
            }
            // Holds one entry per ad slot. If it is absent, only the global settings below are
            // applied.
            JSONArray list = datas.optJSONArray("list");

            if (list != null) {

                for (int i = 0; i < list.length(); i++) {
                    JSONObject slot = list.optJSONObject(i);
                    if (slot != null) {
                        //广告位ID
                        int sid = slot.optInt("sid");
                        //是否是常规广告位
                        if (AdConfigHolder.getInstance(context).normalSids.contains(sid)) {
                            //key广告位ID， 广告位信息
                            TokenStore.saveSlotInfo(context, sid, slot.toString());
                        }
                        // Each network's timeout is stored per slot and defaults to 2000 when its
                        // key is missing. A missing or empty "wt" object leaves the earlier values
                        // untouched.
                        JSONObject timeOutObj = slot.optJSONObject("wt");
                        if (timeOutObj != null && timeOutObj.length() != 0) {
                            //下载的超时
                            int downloadTimeOut = timeOutObj.optInt("download", 2000);
                            SettingsStore.getInstance(context).setDawn(sid, downloadTimeOut);
                            int facebookTimeOut = timeOutObj.optInt("facebook", 2000);
                            SettingsStore.getInstance(context).setFilbert(sid, facebookTimeOut);
                            //在线广告的超时时间
                            int onLineTimeOut = timeOutObj.optInt("online", 2000);
                            SettingsStore.getInstance(context).setOl(sid, onLineTimeOut);

                            //谷歌
                            int admobTimeOut = timeOutObj.optInt("admob", 2000);
                            SettingsStore.getInstance(context).setAlmond(sid, admobTimeOut);

                            //dlh
                            int dlhTimeOut = timeOutObj.optInt("dlh", 2000);
                            SettingsStore.getInstance(context).setDawnH(sid, dlhTimeOut);

                            //admob1
                            int admob1TimeOut = timeOutObj.optInt("admob1", 2000);
                            SettingsStore.getInstance(context).setAlmond1(sid, admob1TimeOut);

                            //admobb
                            int admobbTimeOut = timeOutObj.optInt("admobb", 2000);
                            SettingsStore.getInstance(context).setAlmondB(sid, admobbTimeOut);

                            //isb
                            int isbTimeOut = timeOutObj.optInt("isb", 2000);
                            SettingsStore.getInstance(context).setPnb(sid, isbTimeOut);

                            //avoc
                            int avocTimeOut = timeOutObj.optInt("avoc", 2000);
                            SettingsStore.getInstance(context).setAvoc(sid, avocTimeOut);

                            //facebook1
                            int facebook1TimeOut = timeOutObj.optInt("facebook1", 2000);
                            SettingsStore.getInstance(context).setFilbert1(sid, facebook1TimeOut);

                            //adx
                            int adxTimeOut = timeOutObj.optInt("adx", 2000);
                            SettingsStore.getInstance(context).setApricot(sid, adxTimeOut);

                            //admobis
                            int admobisTimeOut = timeOutObj.optInt("admobis", 2000);
                            SettingsStore.getInstance(context).setAlmondIs(sid, admobisTimeOut);

                            //alis
                            int alisTimeOut = timeOutObj.optInt("alis", 2000);
                            SettingsStore.getInstance(context).setAppleIs(sid, alisTimeOut);

                            //isis
                            int isisTimeOut = timeOutObj.optInt("isis", 2000);
                            SettingsStore.getInstance(context).setLemonIs(sid, isisTimeOut);

                            //ogury
                            int oguryTimeOut = timeOutObj.optInt("ogury", 2000);
                            SettingsStore.getInstance(context).setOg(sid, oguryTimeOut);

                            //fbis
                            int fbisTimeOut = timeOutObj.optInt("fbis", 2000);
                            SettingsStore.getInstance(context).setFilbertIs(sid, fbisTimeOut);

                            //bufv
                            int bufvTimeOut = timeOutObj.optInt("bufv", 2000);
                            SettingsStore.getInstance(context).setBuis(sid, bufvTimeOut);

                            //gdtis
                            int gdtisTimeOut = timeOutObj.optInt("gdtis", 2000);
                            SettingsStore.getInstance(context).setGdtIs(sid, gdtisTimeOut);

                            //bub
                            int bubTimeOut = timeOutObj.optInt("bub", 2000);
                            SettingsStore.getInstance(context).setBub(sid, bubTimeOut);

                            //gdtb
                            int gdtbTimeOut = timeOutObj.optInt("gdtb", 2000);
                            SettingsStore.getInstance(context).setGdtB(sid, gdtbTimeOut);

                            //bun
                            int bunTimeOut = timeOutObj.optInt("bun", 2000);
                            SettingsStore.getInstance(context).setBun(sid, bunTimeOut);

                            //gdtn
                            int gdtnTimeOut = timeOutObj.optInt("gdtn", 2000);
                            SettingsStore.getInstance(context).setGdtN(sid, gdtnTimeOut);

                            //buc
                            int bucTimeOut = timeOutObj.optInt("buc", 2000);
                            SettingsStore.getInstance(context).setBuc(sid, bucTimeOut);

                            //adxis
                            int adxisTimeOut = timeOutObj.optInt("adxis", 2000);
                            SettingsStore.getInstance(context).setApricotIs(sid, adxisTimeOut);

                        }

                        // Joins the order with "#" and drops the trailing separator, so
                        // ["admob","facebook"] becomes "admob#facebook" under "priotity_<sid>".
                        // The same text is then split back into an array for
                        // PullRequestController.
                        JSONArray platformOrder = slot.optJSONArray("priority");
                        if (platformOrder != null && platformOrder.length() > 0) {

                            StringBuilder priority = new StringBuilder();
                            for (int m = 0; m < platformOrder.length(); m++) {
                                priority.append(platformOrder.get(m));
                                priority.append("#");
                            }
                            String priorityStr = priority.toString();
                            SharedPreferences.Editor priorityEditor = SettingsStore.getInstance(context).getPrefs().edit();
                            priorityEditor.putString("priotity_" + sid, priorityStr.substring(0, priorityStr.length() - 1));
                            AdPrefs.applyEditor(priorityEditor);

                            String[] priotityArr = priority.toString().substring(0, priority.toString().length() - 1).split("#");
                            PullRequestController.getInstance(context).updatePriorityChange(sid, priotityArr);
                        }
                    }
                }
            }
            // The log priority defaults to 3 and is written to two preference files. The second
            // write is wrapped in a try block, so a failure there does not stop the parse.
            int logPriority = datas.optInt("logPriority", 3);
            SharedPreferences.Editor logEditor = SettingsStore.getInstance(context).getPrefs().edit();
            logEditor.putInt("log_priotity", logPriority);
            AdPrefs.applyEditor(logEditor);
            try {
                context.getSharedPreferences("video_pref_def", 0).edit().putInt("key_vsdk_log_pt", logPriority).apply();
            } catch (Exception e) {
            }

            // Runs after every slot has been processed, and only when parsing reached this point.
            SettingsStore.getInstance(context).saveLsPriority();

            // Stored only when positive, so a 0 or missing value keeps the earlier count.
            int fbct = datas.optInt("fbct", 0);
            if (fbct > 0) {
                SettingsStore.getInstance(context).putIntPref("key_filbert_ct", fbct);
            }
            // A missing prioTime becomes 0, so the stored interval is used. The next round is
            // scheduled here, before the remaining fields are applied.
            int prioTime = datas.optInt("prioTime");
            scheduleNextFetch(prioTime);
            // optString gives an empty string when "pk" is absent, and that value overwrites the
            // stored pk that the next request sends.
            String pk = datas.optString("pk");
            SettingsStore.getInstance(context).setDawnhPk(pk);
            String location = datas.optString("location");
            SettingsStore.getInstance(context).setLocation(location);
            // Both flags default to on when absent; any positive value counts as true.
            boolean isSusOrder = datas.optInt("isSus", 1) > 0 ? true : false;
            SettingsStore.getInstance(context).putBooleanPref("k_isSus", isSusOrder);
            boolean itwd = datas.optInt("itwd", 1) > 0 ? true : false;
            SettingsStore.getInstance(context).putBooleanPref("itwd", itwd);
            // The browser list is kept as its JSON text and is stored only when it is non-empty.
            JSONArray priorityArray = datas.optJSONArray("priorityBrowsers");
            if (priorityArray != null && priorityArray.length() > 0) {
                SharedPreferences.Editor browsersEditor = SettingsStore.getInstance(context).getPrefs().edit();
                browsersEditor.putString("key_priority_browsers", priorityArray.toString());
                AdPrefs.applyEditor(browsersEditor);
            }

            JSONObject pInfo = datas.optJSONObject("pInfo");
            if (null != pInfo) {
                String fbfi = pInfo.optString("fbfi");
                SettingsStore.getInstance(context).putStringPref("key_fbfi", fbfi);

                int fbc = pInfo.optInt("fbc");
                SettingsStore.getInstance(context).putIntPref("fbc", fbc);

                // Defaults to on when absent; any positive value counts as true.
                int itwdp = pInfo.optInt("itwdp", 1);
                boolean s = itwdp > 0 ? true : false;
                SettingsStore.getInstance(context).putBooleanPref("itwdp", s);

                int analysisSwitch = pInfo.optInt("analysisSwitch", 1);
                SettingsStore.getInstance(context).putIntPref("analysis_switch", analysisSwitch);

                int gpSwitch = pInfo.optInt("gpSwitch", 1);
                SettingsStore.getInstance(context).putIntPref("gp_dir_switch", gpSwitch);

                // Defaults to 60. Only an explicit 0 leaves callLimit unchanged. This value goes
                // into an in-memory field, not into preferences.
                int inputMaxPullTime = pInfo.optInt("input_max_pull_time", 60);
                if (inputMaxPullTime != 0) {
                    SettingsStore.getInstance(context).callLimit = inputMaxPullTime;
                }
            }

            // optString also returns the text of an object value, so gSwitch may arrive as a
            // string or as an object. Malformed text makes the next line throw to the caller,
            // which reschedules.
            String gSwitch = datas.optString("gSwitch");
            if (!TextUtils.isEmpty(gSwitch)) {
                JSONObject gSwitObj = new JSONObject(gSwitch);
                int callLimit = gSwitObj.optInt("call_limit", 0);
                SettingsStore.getInstance(context).putIntPref("game_sf_limit", callLimit);
                // Stores each entry's limit text under its sid; getJSONObject throws if an element
                // is not an object.
                JSONArray config = gSwitObj.optJSONArray("id_config");
                if (config != null && config.length() > 0) {
                    for (int m = 0, len = config.length(); m < len; m++) {
                        JSONObject item = config.getJSONObject(m);
                        int sid = item.optInt("sid");
                        String limit = item.optString("limit");
                        SettingsStore.getInstance(context).setCallLimit(sid, limit);
                    }
                }

                // The ad, hybrid and protect configs are also handed to CarpConfigStore, using the
                // context held by UserStateManager rather than this task's context.
                JSONObject aConfig = gSwitObj.optJSONObject("ad_config");
                if (aConfig != null && aConfig.length() > 0) {
                    String adGameConfig = aConfig.toString();
                    SettingsStore.getInstance(context).putStringPref("sf_config", adGameConfig);
                    CarpConfigStore.saveFsConfig(UserStateManager.getInstance().context, adGameConfig);
                }

                JSONObject rConfig = gSwitObj.optJSONObject("rater_config");
                if (rConfig != null && rConfig.length() > 0) {
                    String adGameConfig = rConfig.toString();
                    SettingsStore.getInstance(context).putStringPref("rate_config", adGameConfig);
                }

                JSONObject ab_config = gSwitObj.optJSONObject("admobb_config");
                if (ab_config != null && ab_config.length() > 0) {
                    String adGameConfig = ab_config.toString();
                    SettingsStore.getInstance(context).putStringPref("almondb_config", adGameConfig);
                }

                String hybridConfig = gSwitObj.optString("hybrid_config");
                if (!TextUtils.isEmpty(hybridConfig)) {
                    SettingsStore.getInstance(context).putStringPref("hybrid_config", hybridConfig);
                    CarpConfigStore.saveHybridConfig(UserStateManager.getInstance().context, hybridConfig);
                }

                String pConfig = gSwitObj.optString("protect_config");
                if (!TextUtils.isEmpty(pConfig)) {
                    SettingsStore.getInstance(context).putStringPref("protect_config", pConfig);
                    CarpConfigStore.saveProConfig(UserStateManager.getInstance().context, pConfig);
                }

                // Holds up to three optional blocks: "is", "video" and "is_no". A slot id is
                // stored only when it is non-zero, while the other fields are always overwritten
                // and become 0 when their keys are missing.
                JSONObject dlConfig = gSwitObj.optJSONObject("dl_config");

                if (dlConfig != null && dlConfig.length() > 0) {
                    JSONObject dlIs = dlConfig.optJSONObject("is");
                    Context ctx = context;
                    if (dlIs != null) {
                        int dl_is = dlIs.optInt("sid");
                        if (dl_is != 0) {
                            AdPrefs.putInt(ctx, "pid_dl_is", dl_is);
                        }
                        AdPrefs.putInt(ctx, "key_dl_is_new_user", dlIs.optInt("new"));
                        AdPrefs.putInt(ctx, "key_dl_is_switch", dlIs.optInt("switch"));
                        AdPrefs.putInt(ctx, "key_dl_is_time_interval", dlIs.optInt("interval"));
                        AdPrefs.putInt(ctx, "key_dl_is_show_total", dlIs.optInt("show_times"));
                    }

                    JSONObject dlVd = dlConfig.optJSONObject("video");
                    if (dlVd != null) {
                        int dl_vd = dlVd.optInt("sid");
                        if (dl_vd != 0) {
                            AdPrefs.putInt(ctx, "pid_dl_vd", dl_vd);
                        }

                        AdPrefs.putInt(ctx, "key_dl_vd_new_user", dlVd.optInt("new"));
                        AdPrefs.putInt(ctx, "key_dl_vd_switch", dlVd.optInt("switch"));
                        AdPrefs.putInt(ctx, "key_dl_vd_time_interval", dlVd.optInt("interval"));
                        AdPrefs.putInt(ctx, "key_dl_vd_show_total", dlVd.optInt("show_times"));
                    }

                    JSONObject dlIsNo = dlConfig.optJSONObject("is_no");
                    if (dlIsNo != null) {
                        AdPrefs.setDlIsNewNo(ctx, dlIsNo.optInt("new"));

                        AdPrefs.putInt(ctx, "key_dl_is_switch_no", dlIsNo.optInt("switch"));
                        AdPrefs.putInt(ctx, "key_dl_is_interval_no", dlIsNo.optInt("interval"));
                        AdPrefs.putInt(ctx, "key_dl_is_s_total_no", dlIsNo.optInt("show_times"));
                    }
                }

                // Stored under the same key name that MediationManager.getConfig reads, and also
                // passed straight to UserStateManager.resetConfig.
                String mediationConfig = gSwitObj.optString("mediation_config");
                if (!TextUtils.isEmpty(mediationConfig)) {
                    StringUtils.concatDiscard("mediation_config : ", mediationConfig);
                    SettingsStore.getInstance(context).putStringPref("mediation_config", mediationConfig);
                    UserStateManager.getInstance().resetConfig(mediationConfig);
                }
                JSONObject cardConfig = gSwitObj.optJSONObject("card_config");
                if (cardConfig != null && cardConfig.length() > 0) {
                    int rate = cardConfig.optInt("rate");
                    int time = cardConfig.optInt("time");
                    SettingsStore.getInstance(context).putIntPref("key_card_rate", rate);
                    SettingsStore.getInstance(context).putIntPref("key_card_delay", time);
                }
                // These rates default to 0 and are always overwritten, even when their keys are
                // absent.
                int hbRate = gSwitObj.optInt("hb_c_r");
                SettingsStore.getInstance(context).putIntPref("key_hb_c_rate", hbRate);

                int lvlRate = gSwitObj.optInt("level_c_r");
                SettingsStore.getInstance(context).putIntPref("key_level_c_rate", lvlRate);

                int motionR = gSwitObj.optInt("motion_r");
                SettingsStore.getInstance(context).putIntPref("key_motion_rate", motionR);

                //sp_config
                int spConfig = gSwitObj.optInt("sp_config", -1);
                StringUtils.formatPair("spConfig : ", spConfig);
                if (spConfig > 0) {
                    SettingsStore.getInstance(context).putIntPref("sp_config", spConfig);
                }
                String motionConfig = gSwitObj.optString("motion_config", "");
                // An empty motion config returns early; nothing else follows it in this method.
                if (TextUtils.isEmpty(motionConfig)) return;
                SettingsStore.getInstance(context).putStringPref("key_motion_rate_config", motionConfig);
                MoneyAdsManager.getInstance().parseMotionRateConfig(motionConfig);
            }
        }
    }

}

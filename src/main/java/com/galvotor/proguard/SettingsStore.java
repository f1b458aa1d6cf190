/*
 * Single store for ad-mediation settings, held in the private "_tough_prefs" preferences and
 * opened lazily by getPrefs. Most keys are a fixed prefix plus a sub id or domain. The set methods
 * for each network hand their prefix, sub id, this store and priority to
 * StringUtils.sendFormatted. The typed put helpers write through AdPrefs.applyEditor.
 * incrementCounter and canCall share a per-key pull time and count that limit calls within a
 * five-minute window.
 */
package com.galvotor.proguard;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;


import java.nio.charset.Charset;
import java.util.List;

import org.json.JSONStringer;

public class SettingsStore {
    static {
        Charset.forName("UTF-8");
    }

    public static volatile SettingsStore instance = null;
    public SharedPreferences prefs;
    public Context context;

    /**
     * The cap that canCall compares each count against; setCallLimit stores a preference and does
     * not change this field.
     */
    public int callLimit = 60;

    public SettingsStore(Context context) {
        // Keeps the application context, which lasts as long as the process, rather than a
        // caller's activity, since the singleton outlives it.
        this.context = context.getApplicationContext();
    }

    /**
     * Double-checked lazy singleton on a volatile field; only the first caller's
     * context is used.
     */
    public static SettingsStore getInstance(Context context) {
        if (instance == null) {
            synchronized (SettingsStore.class) {
                if (instance == null) {
                    instance = new SettingsStore(context);
                }
            }
        }

        return instance;
    }

    /**
     * Like the other network setters below, this passes its key prefix, the sub id, this store and
     * the priority to StringUtils.sendFormatted.
     */
    public void setAppleIs(int subId, int priority) {
        StringUtils.sendFormatted(TYPE_APPLEIS, subId, this, priority);
    }

    public void setAlmond1(int subId, int priority) {
        StringUtils.sendFormatted(TYPE_ALMOND1, subId, this, priority);
    }

    public void setAlmondB(int subId, int priority) {
        StringUtils.sendFormatted(TYPE_ALMONDB, subId, this, priority);
    }

    public void setAlmondIs(int subId, int priority) {
        StringUtils.sendFormatted(TYPE_ALMONDIS, subId, this, priority);
    }

    public void setAlmond(int subId, int priority) {
        StringUtils.sendFormatted(TYPE_ALMOND, subId, this, priority);
    }

    public void setApricotIs(int subId, int priority) {
        StringUtils.sendFormatted(TYPE_APRICOTIS, subId, this, priority);
    }

    public int getLogPriority() {
        // Defaults to Log.INFO when no level has been stored.
        return getPrefs().getInt("log_priotity", Log.INFO);
    }

    public void setBub(int subId, int priority) {
        StringUtils.sendFormatted(TYPE_BUB , subId, this, priority);
    }



    /**
     * Opens the preferences on first use, checking twice under the same class lock that
     * getInstance uses.
     */
    public final SharedPreferences getPrefs() {
        if (prefs == null) {
            synchronized (SettingsStore.class) {
                if (prefs == null) {
                    prefs = context.getSharedPreferences("_tough_prefs", Context.MODE_PRIVATE);
                }
            }
        }
        return prefs;
    }

    public void setBun(int subId, int priority) {
        StringUtils.sendFormatted(TYPE_BUN , subId, this, priority);
    }

    public void setBuis(int subId, int priority) {
        StringUtils.sendFormatted(TYPE_BUIS, subId, this, priority);
    }

    public void setDawnH(int subId, int priority) {
        StringUtils.sendFormatted(TYPE_DAWNH, subId, this, priority);
    }

    public void setDawn(int subId, int priority) {
        StringUtils.sendFormatted(TYPE_DAWN , subId, this, priority);
    }

    public void setFilbert1(int subId, int priority) {
        StringUtils.sendFormatted(TYPE_FILBERT1, subId, this, priority);
    }

    public void setFilbertIs(int subId, int priority) {
        StringUtils.sendFormatted(TYPE_FILBERTIS, subId, this, priority);
    }

    public void setFilbert(int subId, int priority) {
        StringUtils.sendFormatted(TYPE_FILBERT, subId, this, priority);
    }

    public void setKeyFillState(int subId, int priority) {
        StringUtils.sendFormatted(TYPE_KEYFILLSTATE, subId, this, priority);
    }

    public void setGdtB(int subId, int priority) {
        StringUtils.sendFormatted(TYPE_GDTB, subId, this, priority);
    }

    public void setGdtIs(int subId, int priority) {
        StringUtils.sendFormatted(TYPE_GDTIS, subId, this, priority);
    }

    public void setGdtN(int subId, int priority) {
        StringUtils.sendFormatted(TYPE_GDTN, subId, this, priority);
    }

    public void setLemonIs(int subId, int priority) {
        StringUtils.sendFormatted(TYPE_LEMONIS , subId, this, priority);
    }

    public void setOl(int subId, int priority) {
        StringUtils.sendFormatted(TYPE_OL, subId, this, priority);
    }

    public void setOg(int subId, int priority) {
        StringUtils.sendFormatted(TYPE_OG, subId, this, priority);
    }

    public void setPnb(int subId, int priority) {
        StringUtils.sendFormatted(TYPE_PNB , subId, this, priority);
    }

    public final void putIntPref(String key, int value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt(key, value);
        AdPrefs.applyEditor(editor);
    }

    /**
     * Counts calls in five-minute windows of 300 000 ms each. Once a window has passed since the
     * stored pull time (or none exists, which reads as 0), the pull time resets to now and the
     * count restarts at 1. Otherwise the count goes up by 1. Example: a pull time 2 minutes ago
     * and a count of 7 gives 8.
     */
    public void incrementCounter(String key) {
        long startTime = getPullTime(key);
        boolean timedOut = System.currentTimeMillis() - startTime >= 5 * 60 * 1000;

        int subKeyCount;
        if (timedOut) {
            SharedPreferences.Editor editor = getPrefs().edit();
            editor.putLong(StringUtils.concat(key, "_pull_time"), System.currentTimeMillis());
            AdPrefs.applyEditor(editor);
            subKeyCount = 1;
        } else {
            subKeyCount = 1 + getPrefs().getInt(key, 0);
        }

        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt(key, subKeyCount);
        AdPrefs.applyEditor(editor);
    }

    public int getIdle() {
        return getIntPref("idle", 0);
    }

    public boolean isOrgUser() {
        // Defaults to true when the flag has never been written.
        return getPrefs().getBoolean("org_user", true);
    }

    public boolean isRefresh() {
        return getPrefs().getBoolean("sf_isRefresh", false);
    }

    public long getLastShowTime() {
        return getPrefs().getLong(KEY_LAST_SHOW_TIME, 0L);
    }

    public long getPriTimeMillis() {
        // Stored in minutes, default 360, and converted to milliseconds with long arithmetic: 360
        // × 60 × 1000 = 21 600 000.
        return getPrefs().getInt(KEY_PRI_TIME, 360) * 60L * 1000;
    }

    public long getStartTime() {
        return getPrefs().getLong(KEY_START_TIME, 0L);
    }

    public double getTotal() {
        // Stored as a string, default "0.00". A value that is not a number makes the Double
        // constructor throw NumberFormatException.
        String value = getPrefs().getString(KEY_TOTAL, "0.00");
        return new Double(value);
    }

    public void saveLsPriority() {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putLong(LS_PRIOTITY_CLIENT, System.currentTimeMillis());
        AdPrefs.applyEditor(editor);
    }

    public void setAvoc(int subId, int priority) {
        // TYPE_AVOC has no trailing underscore, so one is added here: sub id 5 gives "avoc_5".
        String key = TYPE_AVOC + "_" + subId;
        getPrefs().edit().putInt(key, priority).apply();
    }

    public void setDawnhPk(String pk) {
        // Null or empty input is ignored and the previous value is kept; setLocation does the
        // same.
        if (TextUtils.isEmpty(pk)) {
            return;
        }
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(DAWN_DAWNH_PK, pk);
        editor.apply();
    }

    public void setLocation(String content) {
        if (TextUtils.isEmpty(content)) {
            return;
        }
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(LOCATION, content);
        editor.apply();
    }

    /**
     * Allowed when there is no pull time yet, or when more than five minutes have passed since it.
     * Inside the window it is allowed only while the stored count is below callLimit. Example: a
     * pull time 2 minutes ago with count 60 and the default limit of 60 returns false.
     */
    public boolean canCall(String id) {
        long startTime = getPullTime(id);
        if (startTime == 0) {
            return true;
        }

        long elapsed = System.currentTimeMillis() - startTime;
        if (elapsed > 5 * 60 * 1000) {
            return true;
        }
        if (!(elapsed <= 5 * 60 * 1000)) {
            return true;
        }
        int count = getPrefs().getInt(id, 0);
        if (count >= callLimit) {
            return false;
        }
        return true;
    }

    public void setLastModified(String domain, long lastModified) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor
                .putLong(LAST_MODIFIED + domain, lastModified);
        AdPrefs.applyEditor(editor);
    }

    public long getLastModified(int domain) {
        return getPrefs().getLong(LAST_MODIFIED + domain, 0L);
    }

    private static final String TYPE_APPLEIS = "appleis_";
    private static final String TYPE_BUB = "bub_";
    private static final String TYPE_BUN = "bun_";
    private static final String TYPE_BUIS = "buis_";
    private static final String TYPE_DAWNH = "dawnh_";
    private static final String TYPE_DAWN = "dawn_";
    private static final String TYPE_FILBERT1 = "filbert1_";
    private static final String TYPE_FILBERTIS = "filbertis_";
    private static final String TYPE_FILBERT = "filbert_";
    private static final String TYPE_KEYFILLSTATE = "key_fill_state_";
    private static final String TYPE_GDTB = "gdtb_";
    private static final String TYPE_GDTIS = "gdtis_";
    private static final String TYPE_GDTN = "gdtn_";
    private static final String TYPE_LEMONIS = "lemonis_";
    private static final String TYPE_OL = "ol_";
    private static final String TYPE_OG = "og_";
    private static final String TYPE_PNB = "pnb_";

    private static final String CALL_LIMIT = "call_limit_";

    private static final String KEY_FILBERTID_SET = "key_filbertid_set";
    private static final String KEY_FILBERT1ID_SET = "key_filbert1id_set";
    private static final String KEY_TOKEN = "key_token";
    private static final String KEY_LAST_SHOW_TIME = "key_last_show_time";
    private static final String KEY_PRI_TIME = "key_pri_time";
    private static final String KEY_START_TIME = "key_start_time";
    private static final String KEY_FIRST_START_TIME = "key_first_start_time";
    private static final String KEY_TOTAL = "key_total";

    private static final String TYPE_APRICOTIS = "apricotis_";
    private static final String TYPE_BUC = "buc_";

    private static final String TYPE_AVOC = "avoc";
    private static final String DAWN_DAWNH_PK = "dawn_dawnh_pk";
    private static final String LOCATION = "k_location";

    private static final String TYPE_APRICOT = "apricot_";

    private static final String LAST_MODIFIED = "last_modified_"; // 带 domain

    private static final String TYPE_ALMOND1 = "almond1_";
    private static final String TYPE_ALMONDB = "almondb_";
    private static final String TYPE_ALMONDIS = "almondis_";
    private static final String TYPE_ALMOND = "almond_";

    private static final String LS_PRIOTITY_CLIENT = "ls_priotity_client";

    public void setBuc(int subId, int priority) {
        StringUtils.sendFormatted(TYPE_BUC, subId, this, priority);
    }
    public void setApricot(int subId, int priority) {
        StringUtils.sendFormatted(TYPE_APRICOT, subId, this, priority);
    }

    public void setFilbertIdSet(int subId, List<String> requestIds) {
        // A null or empty list leaves any earlier value in place. Otherwise the ids are stored as
        // a JSON array string: sub id 2 with ["a", "b"] writes ["a","b"] under
        // "key_filbertid_set2". If the JSON building fails, the exception is swallowed and nothing
        // is written. setFilbert1IdSet follows the same steps under its own prefix.
        if (requestIds == null || requestIds.size() == 0) {
            return;
        }
        try {
            JSONStringer stringer = new JSONStringer().array();
            for (String requestId : requestIds) {
                stringer.value(requestId);
            }
            stringer.endArray();
            SharedPreferences.Editor editor = getPrefs().edit();
            editor.putString(KEY_FILBERTID_SET + subId, stringer.toString());
            editor.apply();
        } catch (Exception e) {

        }

    }

    public final int getIntPref(String key, int defaultValue) {
        SharedPreferences prefs = getPrefs();
        return prefs.getInt(key, defaultValue);
    }

    public long getPriorityServerTime(int subId) {
        String key = "priotity_server" + subId;
        long startTime = getPrefs().getLong(key, 0L);
        return startTime;
    }

    public long getFirstStartTime() {
        return getPrefs().getLong(KEY_FIRST_START_TIME, 0L);
    }

    public void setPriorityServer(int subId, long entry) {
        String key = "priotity_server" + subId;
        // Uses commit, so this write reaches disk before the method returns, unlike the
        // apply-based writes elsewhere in this class.
        getPrefs().edit().putLong(key, entry).commit();
    }

    /**
     * Reads "priotity_" plus the sub id, falling back to savedArray when the key is absent, and
     * splits on "#": "a#b#c" gives [a, b, c]. savedArray must not be null when the key is absent,
     * or split throws NullPointerException.
     */
    public String[] getPriorityArray(int subId, String savedArray) {
        String key = "priotity_";
        SharedPreferences prefs = getPrefs();
        String content = prefs.getString(key + subId, savedArray);
        return content.split("#");
    }



    public final void putLongPref(String key, long value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putLong(key, value);
        AdPrefs.applyEditor(editor);
    }

    public final long getPullTime(String key) {
        SharedPreferences prefs = getPrefs();
        // The pull time is kept under the key plus "_pull_time" and is 0 when never set.
        return prefs.getLong(key + "_pull_time", 0L);
    }


    public final void putBooleanPref(String key, boolean value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean(key, value);
        AdPrefs.applyEditor(editor);
    }

    public String getDawnhPk() {
        SharedPreferences prefs = getPrefs();
        // Returns "" rather than null when no value is stored.
        return prefs.getString(DAWN_DAWNH_PK, "");
    }

    public void setCallLimit(int subId, String limit) {
        // Stored as a string under "call_limit_" plus the sub id.
        putStringPref(CALL_LIMIT + subId, limit);
    }

    public void setTotal(double total) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(KEY_TOTAL, String.valueOf(total));
        AdPrefs.applyEditor(editor);
    }

    public final void putStringPref(String key, String value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(key, value);
        AdPrefs.applyEditor(editor);
    }

    public int getFillState(int subId) {
        // Returns 0 when no value is stored for the sub id.
        return getIntPref(TYPE_KEYFILLSTATE + subId, 0);
    }

    public void setFilbert1IdSet(int subId, List<String> requestIds) {
        if (requestIds == null || requestIds.size() == 0) {
            return;
        }
        try {
            JSONStringer stringer = new JSONStringer().array();
            for (String requestId : requestIds) {
                stringer.value(requestId);
            }
            stringer.endArray();
            SharedPreferences.Editor editor = getPrefs().edit();
            editor.putString(KEY_FILBERT1ID_SET + subId, stringer.toString());
            editor.apply();
        } catch (Exception e) {

        }
    }

    public String getToken() {
        return getPrefs().getString(KEY_TOKEN, null);
    }

    public void setLastShowTime(long current) {
        putLongPref(KEY_LAST_SHOW_TIME, current);
    }
}

/*
 * Builds JSON event payloads for ad lifecycle and behavior events and hands each one to
 * ToolStatsCore.reportEvent under a category string. Most methods first read the log priority from
 * SettingsStore and return without sending when it is below a threshold, which is 1 for most
 * methods and 3 or 4 for a few. Each payload is built with a JSONStringer, opens with a "key"
 * entry and usually carries System.currentTimeMillis(); a JSON error drops the event silently.
 * Some methods also change local state before reporting: AdRepository records, ShowLogStore
 * entries for "native" items, and per-item fill states in SettingsStore. Many public methods only
 * fix a category and forward to reportShowSubIndexed, reportKeyEventIfEnabled or reportShowEvent.
 */
package com.galvotor.proguard;

import android.content.Context;
import android.text.TextUtils;

import com.galvotor.entity.Data;
import com.galvotor.stats.ToolStatsCore;
import com.galvotor.stump.PkxAudience;

import org.json.JSONException;
import org.json.JSONStringer;

public class AdStatsReporter {

    /**
     * Sends the generic ad event, then records "native" items in ShowLogStore. Only reportAdEvent
     * checks the log priority, so the store update happens even when logging is off.
     */
    public static void reportAdShow(Context context, AdItem item) {
        reportAdEvent(context, "", item);

        // item.type must be non-null, because equals is called on it and a NullPointerException is
        // not caught here.
        if (item.type.equals("native")) {
            ShowLogStore logStorage = ShowLogStore.getInstance(context);
            logStorage.recordClick(item);
        }
    }

    /**
     * Saves the item through AdRepository before reporting, so the record is kept even when the
     * log priority suppresses the event.
     */
    public static void reportAdClick(Context context, AdItem item) {
        AdRepository repository = AdRepository.getInstance(context);
        repository.saveRecord(item);
        reportAdEvent(context, "", item);
    }

    /**
     * Same sequence as reportAdClick: the item is stored first and reported second.
     */
    public static void reportAdCallback(Context context, AdItem item) {
        AdRepository repository = AdRepository.getInstance(context);
        repository.saveRecord(item);
        reportAdEvent(context, "", item);
    }

    public static void reportAdLoad(Context context, AdItem item) {
        reportAdEvent(context, "", item);
    }

    /**
     * Records "native" items in ShowLogStore whatever the log priority. At priority 1 or above it
     * also sends a "show" payload under the item's own type as the category.
     */
    public static void reportAdResult(Context context, AdItem item) {
        if (item.type.equals("native")) {
            ShowLogStore logStore = ShowLogStore.getInstance(context);
            logStore.recordShow(item);
        }

        if (1 <= SettingsStore.getInstance(context).getLogPriority()) {
            ToolStatsCore toolStatsCore = ToolStatsCore.getInstance(context);
            try {
                JSONStringer jSONStringer = new JSONStringer().object().key("key").value("show").key("").value(item.sourceId).key("").value(System.currentTimeMillis());
                // TextUtils.isEmpty treats null and "" alike, so "logid" is added only for a real,
                // non-empty id.
                if (!TextUtils.isEmpty(item.logId)) {
                    jSONStringer.key("logid").value(item.logId);
                }
                // The item id is wrapped in a one-element "ids" array here, while reportAdEvent
                // writes it as a plain value.
                jSONStringer.key("ids").array().value(item.id).endArray();
                // The package name is added only for "online" and "cmbrand" items.
                if (item.type.equals("online") || item.type.equals("cmbrand")) {
                    jSONStringer.key("").value(item.pkgName);
                }
                jSONStringer.endObject();
                toolStatsCore.reportEvent(item.type, jSONStringer.toString(), 0);
            } catch (JSONException e) {
            }
        }
    }

    /**
     * Note the argument mapping to reportShowSubIndexed: requestId becomes the "sub" value, itemId
     * the data and eventCode the index.
     */
    public static void reportMintegralEvent(Context context, String requestId, int itemId, int eventCode) {
        reportShowSubIndexed(context, "mintegral", requestId, itemId, eventCode);
    }

    /**
     * Same mapping as reportMintegralEvent, with a different fixed category.
     */
    public static void reportAltEvent(Context context, String requestId, int itemId, int eventCode) {
        reportShowSubIndexed(context, "", requestId, itemId, eventCode);
    }

    /**
     * cmd is passed in the sub position, not as the category; itemId becomes the data and index
     * the index.
     */
    public static void reportIndexedEvent(Context context, String cmd, int itemId, int index) {
        reportShowSubIndexed(context, "", cmd, itemId, index);
    }

    /**
     * Same mapping as reportIndexedEvent, with the category fixed to "funv".
     */
    public static void reportFunvEvent(Context context, String cmd, int itemId, int index) {
        reportShowSubIndexed(context, "funv", cmd, itemId, index);
    }

    public static void reportSubEvent(Context context, String cmd, int itemId, int index) {
        reportShowSubIndexed(context, "", cmd, itemId, index);
    }

    public static void reportDefaultEvent(Context context, String cmd, int itemId, int index) {
        reportShowSubIndexed(context, "", cmd, itemId, index);
    }

    /**
     * Gated at priority 1. The payload carries eventCode and the timestamp, and any Exception, not
     * only JSONException, is swallowed.
     */
    public static void reportEmptyEvent(Context context, int eventCode) {
        if (1 <= SettingsStore.getInstance(context).getLogPriority()) {
            ToolStatsCore toolStatsCore = ToolStatsCore.getInstance(context);
            try {
                String str = "";
                toolStatsCore.reportEvent(str, new JSONStringer().object().key("key").value(str).key("").value(eventCode).key("").value(System.currentTimeMillis()).endObject().toString(), 0);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Has no log-priority check, so it sends whenever it is called. Otherwise it builds the same
     * payload as reportKeyEventIfEnabled.
     */
    public static void reportKeyEvent(Context context, String cmd, int itemId) {
        ToolStatsCore toolStatsCore = ToolStatsCore.getInstance(context);
        try {
            String str = "";
            toolStatsCore.reportEvent(cmd, new JSONStringer().object().key("key").value(str).key("").value(itemId).key("").value(System.currentTimeMillis()).endObject().toString(), 0);
        } catch (Exception e) {
        }
    }

    /**
     * Returns early below priority 1. Otherwise it sends itemId and the timestamp under the
     * caller's category.
     */
    public static void reportKeyEventIfEnabled(Context context, String cmd, int itemId) {
        if (1 > SettingsStore.getInstance(context).getLogPriority()) {
            return;
        }
        ToolStatsCore toolStatsCore = ToolStatsCore.getInstance(context);
        try {
            String str = "";
            toolStatsCore.reportEvent(cmd, new JSONStringer().object().key("key").value(str).key("").value(itemId).key("").value(System.currentTimeMillis()).endObject().toString(), 0);
        } catch (Exception e) {
        }
    }

    /**
     * Fixes the category to "funn" and keeps the priority gate of reportKeyEventIfEnabled.
     */
    public static void reportFunnKeyEvent(Context context, int itemId) {
        reportKeyEventIfEnabled(context, "funn", itemId);
    }

    /**
     * Builds the same payload as reportKeyEventIfEnabled, but under a fixed category instead of
     * one the caller supplies.
     */
    public static void reportKeyOnly(Context context, int itemId) {
        if (1 > SettingsStore.getInstance(context).getLogPriority()) {
            return;
        }
        ToolStatsCore toolStatsCore = ToolStatsCore.getInstance(context);
        try {
            String str = "";
            toolStatsCore.reportEvent(str, new JSONStringer().object().key("key").value(str).key("").value(itemId).key("").value(System.currentTimeMillis()).endObject().toString(), 0);
        } catch (Exception e) {
        }
    }

    /**
     * Not gated by log priority. Adds a "sub" entry between the key and the data value.
     */
    public static void reportSubKeyEvent(Context context, String cmd, String sub, int data) {
        String str = "";
        ToolStatsCore toolStatsCore = ToolStatsCore.getInstance(context);
        try {
            toolStatsCore.reportEvent(cmd, new JSONStringer().object().key("key").value(str).key("sub").value(sub).key("").value(data).key("").value(System.currentTimeMillis()).endObject().toString(), 0);
        } catch (Exception e) {
        }
    }

    /**
     * Gated version of reportSubKeyEvent with an identical payload.
     */
    public static void reportSubKeyIndexed(Context context, String cmd, String sub, int data) {
        if (1 <= SettingsStore.getInstance(context).getLogPriority()) {
            ToolStatsCore toolStatsCore = ToolStatsCore.getInstance(context);
            try {
                String str = "";
                toolStatsCore.reportEvent(cmd, new JSONStringer().object().key("key").value(str).key("sub").value(sub).key("").value(data).key("").value(System.currentTimeMillis()).endObject().toString(), 0);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Resets the fill state for data to 0 unless it is currently 1, so a fill still marked by
     * reportIsFill survives. This state change runs before, and apart from, the priority check.
     */
    public static void reportShowEnd(Context context, int data, String reason) {
        SettingsStore settings = SettingsStore.getInstance(context);
        if (settings.getFillState(data) != 1) {
            settings.setKeyFillState(data, 0);
        }
        if (1 <= SettingsStore.getInstance(context).getLogPriority()) {
            String str = "";
            ToolStatsCore toolStatsCore = ToolStatsCore.getInstance(context);
            try {
                // Sends an "is_show" event marked "end", with the caller's reason under "info".
                toolStatsCore.reportEvent("behavior", new JSONStringer().object().key("key").value("is_show").key(str).value(data).key(str).value("end").key("info").value(reason).key(str).value(System.currentTimeMillis()).endObject().toString(), 0);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Same state handling and payload as reportShowEnd, plus a "sub" entry placed right after the
     * key.
     */
    public static void reportShowEndSub(Context context, String sub, int data, String info) {
        SettingsStore settings = SettingsStore.getInstance(context);
        if (settings.getFillState(data) != 1) {
            settings.setKeyFillState(data, 0);
        }
        if (1 > SettingsStore.getInstance(context).getLogPriority()) {
            return;
        }
        ToolStatsCore toolStatsCore = ToolStatsCore.getInstance(context);
        try {
            String str = "";
            toolStatsCore.reportEvent("behavior", new JSONStringer().object().key("key").value("is_show").key("sub").value(sub).key(str).value(data).key(str).value("end").key("info").value(info).key(str).value(System.currentTimeMillis()).endObject().toString(), 0);
        } catch (Exception e) {
        }
    }

    /**
     * reason must be non-null because equals is called on it. Any reason other than "908" sets the
     * fill state to 2; with "908" the state is left as it was.
     */
    public static void reportFillEnd(Context context, int data, String reason) {
        if (!reason.equals("908")) {
            SettingsStore settings = SettingsStore.getInstance(context);
            settings.setKeyFillState(data, 2);
        }
        if (1 <= SettingsStore.getInstance(context).getLogPriority()) {
            String str = "";
            ToolStatsCore toolStatsCore = ToolStatsCore.getInstance(context);
            try {
                toolStatsCore.reportEvent("behavior", new JSONStringer().object().key("key").value("is_fill").key(str).value(data).key(str).value("end").key("info").value(reason).key(str).value(System.currentTimeMillis()).endObject().toString(), 0);
            } catch (Exception e) {
            }
        }
    }

    /**
     * One of three methods here, with reportBehaviorEnd and reportBehavior, that pass 1 rather
     * than 0 as the last reportEvent argument.
     */
    public static void reportPromoShow(Context context, int data, String actionType) {
        if (1 > SettingsStore.getInstance(context).getLogPriority()) {
            return;
        }
        ToolStatsCore toolStatsCore = ToolStatsCore.getInstance(context);
        try {
            String str = "";
            toolStatsCore.reportEvent("behavior", new JSONStringer().object().key("key").value("is_promo").key(str).value(data).key(str).value("show").key("info").value(actionType).key(str).value(System.currentTimeMillis()).endObject().toString(), 1);
        } catch (Exception e) {
        }
    }

    /**
     * Sends a "show" payload holding the sub value, the data and the timestamp under the caller's
     * category.
     */
    public static void reportShowSub(Context context, String cmd, String sub, int data) {
        if (1 > SettingsStore.getInstance(context).getLogPriority()) {
            return;
        }
        ToolStatsCore toolStatsCore = ToolStatsCore.getInstance(context);
        try {
            toolStatsCore.reportEvent(cmd, new JSONStringer().object().key("key").value("show").key("sub").value(sub).key("").value(data).key("").value(System.currentTimeMillis()).endObject().toString(), 0);
        } catch (Exception e) {
        }
    }

    /**
     * Shared target of the indexed wrappers above. The index is written before the data, so the
     * two ints appear in the opposite order to the method's parameters.
     */
    public static void reportShowSubIndexed(Context context, String cmd, String sub, int data, int index) {
        if (1 > SettingsStore.getInstance(context).getLogPriority()) {
            return;
        }
        ToolStatsCore toolStatsCore = ToolStatsCore.getInstance(context);
        try {
            String str = "";
            toolStatsCore.reportEvent(cmd, new JSONStringer().object().key("key").value("show").key("sub").value(sub).key(str).value(index).key(str).value(data).key(str).value(System.currentTimeMillis()).endObject().toString(), 0);
        } catch (Exception e) {
        }
    }

    /**
     * The "start" counterpart of reportShowEnd. Unlike that method, it leaves the fill state
     * unchanged.
     */
    public static void reportIsShowBehavior(Context context, int data) {
        if (1 > SettingsStore.getInstance(context).getLogPriority()) {
            return;
        }
        ToolStatsCore toolStatsCore = ToolStatsCore.getInstance(context);
        try {
            String str = "";
            toolStatsCore.reportEvent("behavior", new JSONStringer().object().key("key").value("is_show").key(str).value(data).key(str).value("start").key(str).value(System.currentTimeMillis()).endObject().toString(), 0);
        } catch (Exception e) {
        }
    }

    public static void reportFunnShow(Context context, int data) {
        reportShowEvent(context, "funn", data);
    }

    /**
     * Sends dataCode and the timestamp under the fixed "funb" category.
     */
    public static void reportFunbEvent(Context context, int dataCode) {
        if (1 > SettingsStore.getInstance(context).getLogPriority()) {
            return;
        }
        ToolStatsCore toolStatsCore = ToolStatsCore.getInstance(context);
        try {
            String str = "";
            toolStatsCore.reportEvent("funb", new JSONStringer().object().key("key").value(str).key(str).value(dataCode).key(str).value(System.currentTimeMillis()).endObject().toString(), 0);
        } catch (Exception e) {
        }
    }

    /**
     * Sets the fill state to 1 before the priority check. reportShowEnd and reportShowEndSub leave
     * that value in place, and reportFillEnd overwrites it with 2.
     */
    public static void reportIsFill(Context context, int data) {
        SettingsStore settings = SettingsStore.getInstance(context);
        settings.setKeyFillState(data, 1);
        if (1 > SettingsStore.getInstance(context).getLogPriority()) {
            return;
        }
        String str = "";
        ToolStatsCore toolStatsCore = ToolStatsCore.getInstance(context);
        try {
            toolStatsCore.reportEvent("behavior", new JSONStringer().object().key("key").value("is_fill").key(str).value(data).key(str).value("start").key(str).value(System.currentTimeMillis()).endObject().toString(), 0);
        } catch (Exception e) {
        }
    }

    /**
     * Category is "native" and the key value "thista"; cmd and dataCode follow as values.
     */
    public static void reportThistaEvent(Context context, String cmd, int dataCode) {
        if (1 > SettingsStore.getInstance(context).getLogPriority()) {
            return;
        }
        ToolStatsCore toolStatsCore = ToolStatsCore.getInstance(context);
        try {
            String str = "";
            String keyValue = "thista";
            toolStatsCore.reportEvent("native", new JSONStringer().object().key("key").value(keyValue).key(str).value(cmd).key(str).value(dataCode).key(str).value(System.currentTimeMillis()).endObject().toString(), 0);
        } catch (JSONException e) {
        }
    }

    /**
     * Uses threshold 4, the highest in this class. The payload holds the ad id, the timestamp and
     * the caller's content.
     */
    public static void reportBehaviorEnd(Context context, AdItem adItem, String content) {
        if (4 <= SettingsStore.getInstance(context).getLogPriority()) {
            ToolStatsCore toolStatsCore = ToolStatsCore.getInstance(context);
            try {
                String str = "";
                toolStatsCore.reportEvent("behavior", new JSONStringer().object().key("key").value(str).key(str).value(adItem.id).key(str).value(System.currentTimeMillis()).key(str).value(content).endObject().toString(), 1);
            } catch (JSONException e) {
            }
        }
    }

    /**
     * Sends a "show" payload with dataCode under the caller's category at priority 1 or above.
     */
    public static void reportShowEvent(Context context, String cmd, int dataCode) {
        if (1 > SettingsStore.getInstance(context).getLogPriority()) {
            return;
        }
        ToolStatsCore toolStatsCore = ToolStatsCore.getInstance(context);
        try {
            String str = "";
            toolStatsCore.reportEvent(cmd, new JSONStringer().object().key("key").value("show").key(str).value(dataCode).key(str).value(System.currentTimeMillis()).endObject().toString(), 0);
        } catch (Exception e) {
        }
    }

    /**
     * The only method here that checks context for null, returning quietly; it is gated at
     * priority 3.
     */
    public static void reportBehavior(Context context, int data) {
        if (context == null) {
            return;
        }
        if (3 > SettingsStore.getInstance(context).getLogPriority()) {
            return;
        }
        ToolStatsCore toolStatsCore = ToolStatsCore.getInstance(context);
        try {
            String str = "";
            toolStatsCore.reportEvent("behavior", new JSONStringer().object().key("key").value(str).key(str).value(data).key(str).value(System.currentTimeMillis()).endObject().toString(), 1);
        } catch (JSONException e) {
        }
    }

    /**
     * The type argument becomes the "key" value, while the category sent is adItem.type. The
     * referrer and "directgp" entries are added only when type is empty.
     */
    public static void reportAdEvent(Context context, String type, AdItem adItem) {
        if (1 > SettingsStore.getInstance(context).getLogPriority()) {
            return;
        }
        ToolStatsCore toolStatsCore = ToolStatsCore.getInstance(context);
        try {
            JSONStringer jSONStringer = new JSONStringer().object().key("key").value(type).key("").value(System.currentTimeMillis());
            if (!TextUtils.isEmpty(adItem.logId)) {
                jSONStringer.key("logid").value(adItem.logId);
            }
            // adItem.data may be null, so both the pos read and the fbId read are guarded. A pos
            // of -1 is left out of the payload.
            Data data = adItem.data;
            if (data != null) {
                int pos = data.pos;
                if (pos != -1) {
                    jSONStringer.key("pos").value(pos);
                }
            }
            jSONStringer.key("").value(adItem.id);

            int timeToClick = adItem.timeToClick;
            // The package name is added for four item types: "online", "cmbrand", "facebook" and
            // "facebook1".
            if (adItem.type.equals("online") || adItem.type.equals("cmbrand") || adItem.type.equals("facebook") || adItem.type.equals("facebook1")) {
                jSONStringer.key("").value(adItem.pkgName);
            }

            // The referrer comes from PkxAudience and is added only when it is non-null.
            String ref = PkxAudience.getReferrer();
            if ("".equals(type) && ref != null) {
                jSONStringer.key("referrer").value(ref);
            }

            jSONStringer.key("").value(adItem.sourceId);
            if (type.equals("")) {
                jSONStringer.key("directgp").value(adItem.clicked);
            }
            if (data != null) {
                String fbId = data.fbId;
                if (!TextUtils.isEmpty(fbId)) {
                    jSONStringer.key("fbid").value(fbId);
                }
            }

            jSONStringer.endObject();
            // The event is filed under the item's type, so the same AdItem always lands in the
            // same category.
            toolStatsCore.reportEvent(adItem.type, jSONStringer.toString(), 0);
        } catch (JSONException e) {
        }
    }
}

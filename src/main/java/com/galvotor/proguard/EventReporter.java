/*
 * Builds small JSON event records and hands each one to ToolStatsCore.reportEvent under the
 * "behavior" type. Most methods first compare a threshold with SettingsStore's log priority and
 * drop the event when the priority is lower: 1 for the hsv and hlv values, 2 for status events, 3
 * for the others. reportRatingStars and reportFeedback send without any check. Every record
 * carries a millisecond "ts", and JSON building errors are swallowed. The session, funnel and buce
 * helpers all funnel into reportEventFull.
 */
package com.galvotor.proguard;

import android.content.Context;
import android.text.TextUtils;

import com.galvotor.stats.ToolStatsCore;

import org.json.JSONException;
import org.json.JSONStringer;

public class EventReporter {

    /**
     * Sends a "dle" event, which gets the native host ip. Its logId is written into the "sub"
     * field, while the separate logId field stays unset.
     */
    public static void reportSession(Context context, int sid, int co, long tsi, String logId) {
        reportWithSub(context, sid, co, tsi, "dle", logId);
    }

    public static void reportFunnel(Context context, int sid, int co, long tsi) {
        reportWithId(context, sid, co, tsi, "funne");
    }

    /**
     * Catches any Exception, not only JSONException, so no reporting failure reaches the caller.
     */
    public static void reportHsv(Context context, String value) {
        if (1 > SettingsStore.getInstance(context).getLogPriority()) {
            return;
        }
        ToolStatsCore instance = ToolStatsCore.getInstance(context);
        try {
            instance.reportEvent("behavior", new JSONStringer().object().key("key").value("hsvkey").key("hsvalue").value(value).key("ts").value(System.currentTimeMillis()).endObject().toString(), 1);
        } catch (Exception unused) {
        }
    }

    public static void reportShare(Context context, String event) {

        if (3 > SettingsStore.getInstance(context).getLogPriority()) {
            return;
        }
        try {
            ToolStatsCore.getInstance(context).reportEvent("behavior", new JSONStringer().object().key("key").value("share").key("event").value(event).key("ts").value(System.currentTimeMillis()).endObject().toString(), 1);
        } catch (JSONException unused) {
        }
    }

    public static void reportRating(Context context, String event) {
        if (3 > SettingsStore.getInstance(context).getLogPriority()) {
            return;
        }
        try {
            ToolStatsCore instance = ToolStatsCore.getInstance(context);
            JSONStringer object = new JSONStringer().object().key("key").value("rater").key("event").value(event).key("ts").value(System.currentTimeMillis());

            object.endObject();
            instance.reportEvent("behavior", object.toString(), 1);
        } catch (JSONException unused) {
        }
    }

    public static void reportBuce(Context context, int sid, int co, long tsi) {
        reportWithId(context, sid, co, tsi, "buce");
    }

    /**
     * Passes an empty "sub" and a null logId, so the record has no logId field.
     */
    static public void reportWithId(Context context, int sid, int co, long tsi, String key) {
        reportEventFull(context, sid, co, tsi, key, "", null);
    }

    public static void reportWithSub(Context context, int sid, int co, long tsi, String key, String sub) {
        reportEventFull(context, sid, co, tsi, key, sub, null);
    }

    /**
     * Reports the key "dln" with state "0" through reportStatus, so it needs log priority 2.
     */
    public static void reportDln(Context context, int sid) {
        reportStatus(context, "dln", Integer.toString(0), sid);
    }


    /**
     * aid is written under the key "sid". Example: the key "ole" resolves the "online" host, while
     * "dle" and "dlhe" resolve "native"; any other key skips the lookup and has no ip field.
     */
    public static void reportEventFull(Context context, int aid, int co, long tsi, String key, String sub, String logId) {

        if (3 > SettingsStore.getInstance(context).getLogPriority()) {
            return;
        }
        try {
            ToolStatsCore instance = ToolStatsCore.getInstance(context);
            JSONStringer object = new JSONStringer().object().key("key").value(key).key("sub").value(sub).key("sid").value(aid).key("co").value(co).key("tsi").value(tsi).key("ts").value(System.currentTimeMillis());
            // A null or empty logId leaves the field out; reportWithId and reportWithSub always
            // pass null.
            if (!TextUtils.isEmpty(logId)) {
                object.key("logId").value(logId);
            }

            // native and online events also carry the ip resolved for their host
            String hsName = "";
            if (key.equals("dlhe") || key.equals("dle")) {
                hsName = "native";

            } else if (key.equals("ole")) {
                hsName = "online";

            }
            String hostIp = null;
            if (!TextUtils.isEmpty(hsName)) {
                hostIp = AdRepository.resolveHost(hsName);
            }
            // An empty or null host result adds no ip field.
            if (!TextUtils.isEmpty(hostIp)) {
                object.key("ip").value(hostIp);
            }

            // The object is closed only after the optional logId and ip keys, which could not be
            // added once it is closed.
            object.endObject();

            instance.reportEvent("behavior", object.toString(), 1);
        } catch (JSONException unused) {

        }
    }

    public static void reportHlv(Context context, String value) {
        if (1 > SettingsStore.getInstance(context).getLogPriority()) {
            return;
        }
        ToolStatsCore instance = ToolStatsCore.getInstance(context);
        try {
            instance.reportEvent("behavior", new JSONStringer().object().key("key").value("hlvkey").key("hlvalue").value(value).key("ts").value(System.currentTimeMillis()).endObject().toString(), 1);
        } catch (Exception unused) {
        }
    }

    /**
     * state is written under "st" and aid under "sid".
     */
    static public void reportStatus(Context context, String key, String state, int aid) {
        if (2 > SettingsStore.getInstance(context).getLogPriority()) {
            return;
        }
        try {
            ToolStatsCore.getInstance(context).reportEvent("behavior", new JSONStringer().object().key("key").value(key).key("st").value(state).key("sid").value(aid).key("ts").value(System.currentTimeMillis()).endObject().toString(), 1);
        } catch (JSONException unused) {
        }
    }

    /**
     * Records co and tsi under the fixed key "srce".
     */
    public static void reportSource(Context context, int co, long tsi) {
        if (3 > SettingsStore.getInstance(context).getLogPriority()) {
            return;
        }
        try {
            ToolStatsCore.getInstance(context).reportEvent("behavior", new JSONStringer().object().key("key").value("srce").key("co").value(co).key("tsi").value(tsi).key("ts").value(System.currentTimeMillis()).endObject().toString(), 1);
        } catch (JSONException unused) {
        }
    }

    /**
     * Has no priority check, so rating stars are sent at every log level.
     */
    public static void reportRatingStars(Context context, int count, int lastAction, float stars) {
        try {
            ToolStatsCore.getInstance(context).reportEvent("behavior", new JSONStringer().object().key("key").value("rater").key("count").value(count).key("en").value(lastAction).key("stars").value(stars).key("ts").value(System.currentTimeMillis()).endObject().toString(), 1);
        } catch (JSONException unused) {
        }
    }

    /**
     * Sends the feedback's name, content, email and star count as given, with no priority check.
     */
    public static void reportFeedback(Context context, RaterFeedback feedback) {
        try {
            ToolStatsCore.getInstance(context).reportEvent("behavior", new JSONStringer().object().key("key").value("rater_feedback").key("ts").value(System.currentTimeMillis()).key("name").value(feedback.name).key("content").value(feedback.content).key("email").value(feedback.email).key("star_num").value(feedback.starNum).endObject().toString(), 1);
        } catch (JSONException unused) {
        }
    }

    public static void reportRaterFeedback(Context context, String event) {

        if (3 > SettingsStore.getInstance(context).getLogPriority()) {
            return;
        }
        try {
            ToolStatsCore instance = ToolStatsCore.getInstance(context);
            JSONStringer object = new JSONStringer().object().key("key").value("rater_feedback").key("event").value(event).key("ts").value(System.currentTimeMillis());

            object.endObject();
            instance.reportEvent("behavior", object.toString(), 1);
        } catch (JSONException unused) {
        }
    }

    /**
     * The heartbeat state is written under "st".
     */
    public static void reportHeartbeat(Context context, int state) {
        if (3 > SettingsStore.getInstance(context).getLogPriority()) {
            return;
        }
        try {
            ToolStatsCore instance = ToolStatsCore.getInstance(context);
            JSONStringer object = new JSONStringer().object().key("key").value("hb").key("st").value(state).key("ts").value(System.currentTimeMillis());

            object.endObject();
            instance.reportEvent("behavior", object.toString(), 1);
        } catch (JSONException unused) {
        }
    }
}

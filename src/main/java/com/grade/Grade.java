package com.grade;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.format.DateUtils;

import com.galvotor.proguard.AdPrefs;
import com.galvotor.proguard.RateDialogRunnable;
import com.galvotor.proguard.SettingsStore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The rating prompt. Its state is in the "apprater" prefs: the time before which it waits
 * (first_show_time, a day after the first start), how often it has shown (show_count, at most
 * maxShow times) and dontshowagain once the user went to the store. The config server's
 * rate_config may set the dialog style, the rating below which feedback is asked, and maxShow.
 */
public class Grade {
    public static int dialogStyle;
    public static float rating;
    public static int lastAction;
    public static float lowRatingLimit = 4;
    public static int maxShow = 3;
    private static SharedPreferences prefs;

    public static void init(Context context) {
        prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        if (!prefs.contains("first_show_time")) {
            // Set only on the first start, to one day from now. Later starts keep the stored time.
            prefs.edit().putLong("first_show_time", System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS).apply();
        }
    }

    /**
     * Needs init first, because prefs is only set there.
     */
    public static void setFirstShowTime(long time) {
        prefs.edit().putLong("first_show_time", time).apply();
    }

    private static void readConfig(Context context) {
        String config = SettingsStore.getInstance(context).getPrefs().getString("rate_config", null);
        if (config == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject(config);
            // Each key falls back to the current value, so a missing key keeps the default or the
            // last config read. If the text is not JSON, every field stays as it was.
            dialogStyle = json.optInt("style", dialogStyle);
            lowRatingLimit = (float) json.optDouble("lowLimit", lowRatingLimit);
            maxShow = json.optInt("maxShow", maxShow);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** Shows the rating dialog when its time has come, it has not shown too often and the user has not rated. */
    public static void showRatingDialogUntilPermit(Activity activity) {
        readConfig(activity);
        // Reads prefs set by init, so init must have run.
        if (prefs.getBoolean("dontshowagain", false)
                || prefs.getInt("show_count", 0) >= maxShow
                || System.currentTimeMillis() < prefs.getLong("first_show_time", 0L)) {
            return;
        }
        // Clears the rating left by an earlier show.
        rating = 0;
        activity.runOnUiThread(new RateDialogRunnable(activity, prefs.edit()));
    }

    /** The app's store page, in the store app or else in the browser. */
    public static void rateApp(Context context) {
        String pkg = context.getPackageName();
        try {
            // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the store page.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    public static void saveEditor(SharedPreferences.Editor editor) {
        AdPrefs.applyEditor(editor);
    }

    /** A show that ended without a store visit still counts. */
    public static void closeDialog(Context context, SharedPreferences.Editor editor, Dialog dialog, int showCount) {
        if (editor != null) {
            // Stores showCount as given, so the caller does the counting.
            editor.putInt("show_count", showCount);
            saveEditor(editor);
        }
        dialog.dismiss();
    }
}

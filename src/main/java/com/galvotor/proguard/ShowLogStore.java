/*
 * Logs ad shows and clicks as rows keyed by ad id, pairs a click with the same ad's unclicked show
 * rows, and prunes rows older than a day; every method is synchronized on the shared singleton.
 */
package com.galvotor.proguard;

import android.content.ContentValues;
import android.content.Context;
import android.database.DefaultDatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

/**
 * Show and click times of native ads, in the brecord table of tough_ts.db, kept for a day.
 */
public class ShowLogStore {
    private static ShowLogStore instance;
    private final TsDatabaseHelper helper;

    private ShowLogStore(Context context) {
        // Application context, so the singleton does not hold on to an activity.
        helper = new TsDatabaseHelper(context.getApplicationContext(), new DefaultDatabaseErrorHandler());
    }

    public static synchronized ShowLogStore getInstance(Context context) {
        if (instance == null) {
            instance = new ShowLogStore(context);
        }
        return instance;
    }

    public synchronized void recordShow(AdItem item) {
        ContentValues values = new ContentValues();
        values.put("logid", item.logId);
        values.put("adid", item.id);
        values.put("pkg", item.pkgName);
        values.put("show_ts", System.currentTimeMillis());
        helper.getWritableDatabase().insert("brecord", null, values);
    }

    public synchronized void recordClick(AdItem item) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("click_ts", System.currentTimeMillis());
        // The update stamps click_ts on every unclicked row for this ad id; only when none matched
        // is a click-only row inserted, with show_ts left null.
        if (db.update("brecord", values, "adid=? AND click_ts IS NULL", new String[]{String.valueOf(item.id)}) == 0) {
            values.put("logid", item.logId);
            values.put("adid", item.id);
            values.put("pkg", item.pkgName);
            db.insert("brecord", null, values);
        }
    }

    public synchronized void deleteExpiredLogs() {
        // A row's age comes from show_ts, or from click_ts for click-only rows; e.g. at now =
        // 100000000 the cutoff is 13600000 ms.
        String limit = String.valueOf(System.currentTimeMillis() - 86400000L);
        helper.getWritableDatabase().delete("brecord",
                "coalesce(show_ts, click_ts) < CAST(? AS INTEGER)", new String[]{limit});
    }
}

/*
 * Keeps a running total of app usage time in the shared preferences held by AdEventLogger.
 * updateUsedTime adds the realtime elapsed since its previous call to the stored total, and
 * scheduleTick runs it and then reposts itself an hour later on the main-thread handler.
 * addUsedTime folds in an earlier usage figure once, guarded by its own key.
 */
package com.galvotor.proguard;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class AppUsageTimer {

    public static AppUsageTimer instance;
    public boolean debugEnabled;
    public Context context;
    public final List<Object> listeners = new LinkedList<>();
    public boolean started = false;
    public Handler handler;

    public AppUsageTimer() {
        new ArrayList<>();
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Lazily creates the one shared timer, checking again inside the class lock so that two
     * threads can't both create it.
     */
    public static AppUsageTimer getInstance() {
        if (instance == null) {
            synchronized (AppUsageTimer.class) {
                if (instance == null) {
                    instance = new AppUsageTimer();
                }
            }
        }
        return instance;
    }

    /**
     * Runs only while art_old_app_used_time still holds its -11 default, so the old figure is
     * added once. A negative input stores 0 and leaves the total alone; usedTime 500 with a total
     * of 1000 stores 500 and makes the total 1500.
     */
    public void addUsedTime(long usedTime) {
        // -11 means no old used time has been stored yet
        long missing = -11L;
        long oldUsedTime = AdEventLogger.prefs.getLong("art_old_app_used_time", missing);
        if (missing != oldUsedTime) {
            return;
        }

        if (usedTime < 0L) {
            AdEventLogger.prefs.edit().putLong("art_old_app_used_time", 0L).apply();
        } else {
            AdEventLogger.prefs.edit().putLong("art_old_app_used_time", usedTime).apply();
            long appUsedTime = AdEventLogger.prefs.getLong("art_app_used_time", 0L);
            AdEventLogger.prefs.edit().putLong("art_app_used_time", appUsedTime + usedTime).apply();
        }
    }

    public static void scheduleTick(AppUsageTimer timer) {
        if (timer.debugEnabled) {
            StringUtils.newBuilder("AppRunTimeCallback mListeners size()").
                    append(timer.listeners.size()).toString();
        }

        long currentTime = timer.updateUsedTime();
        if (timer.debugEnabled) {
            String message = "current time=" + currentTime;
        }

        // runs again in one hour
        timer.handler.postDelayed(new UsageTickTask(timer), 3600000L);
    }

    /**
     * Synchronized so that reading and storing the elapsed mark and the total can't interleave.
     * With a last mark of 10000 and a current 13600, it adds 3600 ms and returns the new total.
     */
    public final synchronized long updateUsedTime() {
        long elapsed = SystemClock.elapsedRealtime();
        long stored = AdEventLogger.prefs.getLong("art_last_sys_elap_time", 0L);
        AdEventLogger.prefs.edit().putLong("art_last_sys_elap_time", elapsed).apply();
        // nothing is added on the first call; after a reboot the whole uptime counts
        if (0L == stored) {
            elapsed = 0L;
        } else if (elapsed >= stored) {
            elapsed -= stored;
        }

        stored = AdEventLogger.prefs.getLong("art_app_used_time", 0L);
        AdEventLogger.prefs.edit().putLong("art_app_used_time", elapsed + stored).apply();
        return elapsed + stored;
    }
}

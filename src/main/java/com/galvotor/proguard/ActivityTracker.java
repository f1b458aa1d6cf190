/*
 * Watches every activity of the app through one lifecycle callback object installed by register,
 * and forwards each event to the extra callbacks in the callbacks set. It keeps state shared by
 * those callbacks: the current activity, a count of started activities and the moment the app went
 * to the background. Starts and stops of activities other than the splash and launcher activity
 * move activityCount. When the count drops to zero the background time is stamped, and a later
 * resume after a return from the background can show a splash ad once the configured number of
 * seconds has passed. None of this runs until register has succeeded.
 */
package com.galvotor.proguard;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;

import com.ipl.iplclient.basic.IPLLib;
import com.jili.MoneyAdsManager;
import com.eldedor.ga.GameAnalyticsWrapper;
import com.galvotor.SplashActivity;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A single-constant enum, so instance is the one tracker and the JVM creates it once.
 */
public enum ActivityTracker {

    instance;

    public static final String TAG = ActivityTracker.class.getSimpleName();

    /**
     * Set only after a successful registration; it stays false when no Application can be reached
     * from the given context.
     */
    public static boolean initialized = false;

    /**
     * Number of started activities, not counting the splash activity or the launcher activity;
     * volatile so a value written on one thread is seen on others.
     */
    public volatile int activityCount;
    public final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        // Wall-clock time at which the launcher activity last started.
        public long startTime = 0L;

        public void onActivityCreated(Activity activity, Bundle bundle) {
            // The launcher activity reports LEVEL_1 and every other activity reports LEVEL_2, once
            // per creation.
            if (ActivityTracker.isLauncherActivity(activity)) {
                IPLLib.reportActive(AdLevels.Level.LEVEL_1);
            } else {
                IPLLib.reportActive(AdLevels.Level.LEVEL_2);
            }

            // Matched by type or by simple class name, so a subclass with another name matches by
            // type and an unrelated class named UnityPlayerActivity matches by name; either way
            // GameAnalyticsWrapper.init runs and the activity becomes the current one.
            if (activity instanceof UnityPlayerActivity ||
                    activity.getClass().getSimpleName().equals("UnityPlayerActivity")) {
                GameAnalyticsWrapper.init(activity);
                currentActivity = new WeakReference<>(activity);
            }

            // Every registered callback gets the event after the tracker's own work; an exception
            // from one is caught so the rest still run.
            Iterator<Application.ActivityLifecycleCallbacks> iterator = callbacks.iterator();

            while (iterator.hasNext()) {
                Application.ActivityLifecycleCallbacks callback = iterator.next();
                if (callback != null) {
                    try {
                        callback.onActivityCreated(activity, bundle);
                    } catch (Exception e) {
                    }
                }
            }

        }

        public void onActivityStarted(Activity activity) {
            // Forwarded before the count and flags below change, so forwarded callbacks see the
            // state as it was before this start.
            Iterator<Application.ActivityLifecycleCallbacks> iterator = callbacks.iterator();

            while (iterator.hasNext()) {
                Application.ActivityLifecycleCallbacks callback = iterator.next();
                if (callback != null) {
                    try {
                        callback.onActivityStarted(activity);
                    } catch (Exception e) {
                        ;
                    }
                }
            }

            if (ActivityTracker.isLauncherActivity(activity)) {
                startTime = System.currentTimeMillis();
            }

            // Splash and launcher activities are left out on both start and stop, which keeps this
            // increment paired with the decrement in onActivityStopped.
            if (!(activity instanceof SplashActivity) && !ActivityTracker.isLauncherActivity(activity)) {
                // A start from zero is either the first start of the process or a return from the
                // background: the first time only clears firstStart, and every later one sets
                // wasInBackground. A start while another counted activity is already started, as
                // when moving between screens, clears it.
                if (activityCount == 0) {
                    if (firstStart) {
                        firstStart = false;
                    } else {
                        wasInBackground = true;
                    }
                } else {
                    wasInBackground = false;
                }

                ++activityCount;
            }
        }

        public void onActivityResumed(Activity activity) {
            // Every resume replaces the current activity; it is held weakly so a finished activity
            // can be collected.
            currentActivity = new WeakReference<>(activity);
            Iterator<Application.ActivityLifecycleCallbacks> iterator = callbacks.iterator();

            while (iterator.hasNext()) {
                Application.ActivityLifecycleCallbacks callback = iterator.next();
                if (callback != null) {
                    try {
                        callback.onActivityResumed(activity);
                    } catch (Exception e) {
                        ;
                    }
                }
            }

            // Threshold in seconds from the sp_config preference; zero, negative or missing turns
            // the splash-on-return off.
            int splashSeconds = SettingsStore.getInstance(CommonUtils.appContext).getPrefs().getInt("sp_config", 0);
            if (splashSeconds <= 0) {
                return;
            }

            // Example: sp_config 30, stamp at elapsedRealtime 100000 and resume at 140000 gives
            // 40000 > 30000, so the ad shows and backgroundTime is zeroed so one background stay
            // shows it once; a resume at 120000 shows nothing.
            if (wasInBackground && backgroundTime > 0L && SystemClock.elapsedRealtime() - backgroundTime > splashSeconds * 1000L) {
                backgroundTime = 0L;
                MoneyAdsManager.getInstance().showSplashAd();
            }
        }

        public void onActivityPaused(Activity activity) {
            Iterator<Application.ActivityLifecycleCallbacks> iterator = callbacks.iterator();

            while (iterator.hasNext()) {
                Application.ActivityLifecycleCallbacks callback = iterator.next();
                if (callback != null) {
                    try {
                        callback.onActivityPaused(activity);
                    } catch (Exception e) {
                    }
                }
            }

        }

        public void onActivityStopped(Activity activity) {
            if (ActivityTracker.isLauncherActivity(activity)) {
                long elapsed = System.currentTimeMillis() - startTime;
                if (elapsed > 1000L) {
                    long elapsedSeconds = elapsed / 1000L;
                }
            }

            Iterator<Application.ActivityLifecycleCallbacks> iterator = callbacks.iterator();

            while (iterator.hasNext()) {
                Application.ActivityLifecycleCallbacks callback = iterator.next();
                if (callback != null) {
                    try {
                        callback.onActivityStopped(activity);
                    } catch (Exception e) {
                        ;
                    }
                }
            }

            if (!(activity instanceof SplashActivity) && !ActivityTracker.isLauncherActivity(activity)) {
                --activityCount;
                // Zero means no counted activity is started; elapsedRealtime is used so wall-clock
                // changes do not alter the gap measured in onActivityResumed.
                if (activityCount == 0) {
                    backgroundTime = SystemClock.elapsedRealtime();
                }
            }
        }

        public void onActivityDestroyed(Activity activity) {
            Iterator<Application.ActivityLifecycleCallbacks> iterator = callbacks.iterator();

            while (iterator.hasNext()) {
                Application.ActivityLifecycleCallbacks callback = iterator.next();
                if (callback != null) {
                    try {
                        callback.onActivityDestroyed(activity);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        }

        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            Iterator<Application.ActivityLifecycleCallbacks> iterator = callbacks.iterator();

            while (iterator.hasNext()) {
                Application.ActivityLifecycleCallbacks callback = iterator.next();
                if (callback != null) {
                    callback.onActivitySaveInstanceState(activity, bundle);
                }
            }

        }
    };
    /**
     * Extra lifecycle callbacks that receive each event this tracker sees; a HashSet, so the
     * forwarding order is not defined and an instance added twice is held once.
     */
    public final Set<Application.ActivityLifecycleCallbacks> callbacks = new HashSet<>();

    /**
     * elapsedRealtime when the count last fell to zero, or 0 once a splash ad has been shown for
     * that stay.
     */
    public volatile long backgroundTime;
    public WeakReference<Activity> currentActivity = null;
    public volatile boolean firstStart = true;
    public volatile boolean wasInBackground;

    /**
     * Static setters that assign the field and return the new value.
     */
    public static boolean setFirstStart(ActivityTracker activityTracker, boolean firstStart) {
        return activityTracker.firstStart = firstStart;
    }

    public static boolean setWasInBackground(ActivityTracker activityTracker, boolean wasInBackground) {
        return activityTracker.wasInBackground = wasInBackground;
    }

    /**
     * Null when nothing has been resumed yet or the activity has been collected.
     */
    public Activity getCurrentActivity() {
        return currentActivity == null ? null : currentActivity.get();
    }

    /**
     * Accepts any Context: an Application is used as is, otherwise its application context is
     * tried, and with neither the method returns quietly. Exceptions are printed, not thrown.
     */
    public void register(Context context) {
        try {
            Application application;
            if (context instanceof Application) {
                application = (Application) context;
            } else {
                context = context.getApplicationContext();
                if (context instanceof Application) {
                    application = (Application) context;
                } else {
                    application = null;
                }
            }

            if (application == null) {
                return;
            }

            application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
            initialized = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * True when the activity's component equals the component of the package's launch intent.
     */
    public static boolean isLauncherActivity(Activity activity) {
        Context context = activity.getApplication();
        PackageManager manager = context.getPackageManager();
        Intent intent = manager.getLaunchIntentForPackage(activity.getPackageName());
        ComponentName component = intent.getComponent();
        return component.equals(activity.getComponentName());
    }

    private ActivityTracker() {
    }

}

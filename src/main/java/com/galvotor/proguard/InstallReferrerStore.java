/*
 * Stores install attribution data in the private "IPLPrefStorage" preferences: the Play install
 * referrer, a deeplink, a combined install-info snapshot, and recent content-report times. Each
 * save method writes only once, because it returns early when a stored flag or value already
 * exists. getInstallInfo builds the snapshot the first time it runs while both a deeplink and a
 * referrer are stored. The buildReferrerInfo and referrerInfoFromClient helpers create
 * ReferrerInfo objects that saveInstallReferrer can persist.
 */
package com.galvotor.proguard;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.ReferrerDetails;
import com.ipl.iplclient.basic.IPLLib;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class InstallReferrerStore {

    public static InstallReferrerStore instance;

    public Context context;
    public SharedPreferences prefs;


    public InstallReferrerStore(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("IPLPrefStorage", Context.MODE_PRIVATE);
    }


    /**
     * Lazy singleton with a double check; only the context from the first call is used.
     */
    public static InstallReferrerStore getInstance(Context context) {

        if (instance == null) {
            synchronized (InstallReferrerStore.class) {
                if (instance == null) {
                    instance = new InstallReferrerStore(context);
                }
            }
        }

        return instance;
    }


    public String getDeeplinkContent() {
        return prefs.getString("deeplinkContent", null);
    }



        /**
         * Returns 0 when no count has been stored.
         */
        public int getDeeplinkRetryCount() {
            if (AppConfig.enableLog) {
                AdEventLogger.logEvent("IPLPrefStorage", prefs.getInt("deeplinkRetryCount", 0) + " retried");
            }
            return prefs.getInt("deeplinkRetryCount", 0);
        }

    /**
     * Returns null until saveInstallReferrer has run. The retry count falls back to -100 when
     * "REFERRER_rep" is absent.
     */
    public ReferrerInfo getReferrerInfo() {
        if (hasInstallReferrer()) {
            long receivedTime = prefs.getLong("RECEIVED_TIME", 0L);
            long installToNow = prefs.getLong("INSTALL_TO_NOW", 0L);
            String referrerContent = prefs.getString("REFERRER_CONTENT", null);
            long referrerClickTime = prefs.getLong("REFERRER_ct", 0L);
            long installBeginTime = prefs.getLong("REFERRER_bgn_inst", 0L);
            int retryCount = prefs.getInt("REFERRER_rep", -100);
            return new ReferrerInfo(referrerClickTime, installBeginTime, retryCount, receivedTime, installToNow, referrerContent);
        }
        return null;
    }

    public boolean hasDeeplink() {
        return getDeeplinkContent() != null;
    }

    public synchronized boolean hasInstallReferrer() {
            return prefs.getBoolean("INSTALL_REFERRER_EXISTS", false);
    }



    /**
     * Returns the stored snapshot if one exists. Otherwise, when both a deeplink and a referrer
     * are present, it saves one and calls itself again. apply updates the in-memory preferences at
     * once, so the second call finds installInfoExist set and returns without recursing further.
     * It returns null when either piece is missing.
     */
    public InstallInfo getInstallInfo(IPLLib.ClientInfo measurement) {
        boolean hasInstallInfo = prefs.getBoolean("installInfoExist", false);
        if (hasInstallInfo) {

            InstallInfo info = new InstallInfo();

            info.installTime = prefs.getLong("installTimeMillis", 0);

            prefs.getLong("firstActiveTimeMillis", 0);
            info.sign = prefs.getString("sign", null);
            info.lc = prefs.getString("lc", null);
            info.referrer = prefs.getString("REFERRER_CONTENT", null);
            info.deeplink = prefs.getString("deeplinkContent", "");
            // The default here is 3, unlike the 0 that getDeeplinkRetryCount uses.
            info.retryCount =  prefs.getInt("deeplinkRetryCount", 3);
            info.deepLinkFetchedTime = prefs.getLong("deepLinkFetchedTime", 0);
            info.androidId = prefs.getString("androidId", null);

            return info;
        } else if (hasDeeplink() && hasInstallReferrer()) {
            saveInstallInfo(measurement);
            return getInstallInfo(measurement);
        }

        return null;
    }




    public long getCountL() {
        return prefs.getLong("cnt_l", 0);
    }

    public long getCountAf() {
        return prefs.getLong("cnt_af", 0);
    }


    /**
     * The first saved deeplink wins. Passing null makes SharedPreferences remove the key, so
     * hasDeeplink stays false and a later call can still save a value. The confirmation time is
     * copied later into the snapshot by saveInstallInfo.
     */
    public synchronized void saveDeeplink(String content) {

        if (hasDeeplink()) return;

        if (AppConfig.enableLog) {
            AdEventLogger.logEvent("IPLPrefStorage", "deeplink confirmed!value is " + (content == null ? "null" : content));
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("deeplinkContent", content);
        editor.putLong("deeplinkConfirmedTime", System.currentTimeMillis());
        editor.apply();
    }

    /**
     * The first referrer wins; later calls only log. The exists flag and the fields are written in
     * one apply, so readers see them together.
     */
    public synchronized void saveInstallReferrer(ReferrerInfo referrerInfo) {
        if (hasInstallReferrer()) {
            if (AppConfig.enableLog) {
                AdEventLogger.logEvent("IPLPrefStorage", "data exists!");
            }
            return;
        }

        if (AppConfig.enableLog) {
            AdEventLogger.logEvent("IPLPrefStorage", "data confirmed!value is "
                    + (referrerInfo.referrerContent == null ? "null" : referrerInfo.referrerContent));
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("INSTALL_REFERRER_EXISTS", true);

        editor.putLong("RECEIVED_TIME", referrerInfo.receivedTime);
        editor.putLong("INSTALL_TO_NOW", referrerInfo.installToNow);

        editor.putString("REFERRER_CONTENT", referrerInfo.referrerContent);
        editor.putLong("REFERRER_ct",referrerInfo.referrerClickTime);
        editor.putLong("REFERRER_bgn_inst",referrerInfo.installBeginTime );
        editor.apply();
    }

    public ReferrerInfo buildReferrerInfo(String result, int retryCout) {
        long receivedTime = System.currentTimeMillis();
        final PackageManager packageManager = context.getPackageManager();
        long installTime = -1;
        try {
             installTime = packageManager.getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException ignore) {
        }
        // installToNow is now minus the first install time. If the package lookup fails,
        // installTime stays -1, so the result is now + 1.
        long installToNow = receivedTime - installTime;
        return new ReferrerInfo(0,0, retryCout, receivedTime, installToNow, result);
    }

    /**
     * Click and install-begin times come from ReferrerDetails in seconds, not milliseconds. On
     * RemoteException the info has zero times and empty content "".
     */
    public ReferrerInfo referrerInfoFromClient(InstallReferrerClient referrerClient, int retryCout) {

        long receivedTime = System.currentTimeMillis();
        PackageManager packageManager = context.getPackageManager();
        long installTime = -1;
        try {
            installTime = packageManager.getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException ignore) {
        }
        long installToNow = receivedTime - installTime;
        String result = "";
        try {
            ReferrerDetails referrerDetails = referrerClient.getInstallReferrer();
            result = referrerDetails.getInstallReferrer();
            long referrerClickTime = referrerDetails.getReferrerClickTimestampSeconds(); // 点击推荐项的时间
            long installBeginTime = referrerDetails.getInstallBeginTimestampSeconds(); // 在Play Store上安装开始时间
            return new ReferrerInfo(referrerClickTime,installBeginTime, retryCout, receivedTime, installToNow, result);
        } catch (RemoteException e1) {
        }
        return new ReferrerInfo(0,0, retryCout, receivedTime, installToNow, result);
    }

        /**
         * Runs once. It copies the stored referrer, deeplink, retry count and deeplink
         * confirmation time under the snapshot keys, adds install time and Android id, and sets
         * installInfoExist in the same apply.
         */
        public final synchronized void saveInstallInfo(IPLLib.ClientInfo measurement) {
            boolean hasInstallInfo = prefs.getBoolean("installInfoExist", false);
            if (hasInstallInfo) {
                return;
            }

            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("installTimeMillis", PackageUtil.getInstallTime(context));
            editor.putLong("firstActiveTimeMillis", measurement.firstActiveTime);
            editor.putString("sign", measurement.sign);
            editor.putString("lc", measurement.lc);
            editor.putString("referrer", prefs.getString("REFERRER_CONTENT", null));
            editor.putString("deepLink", getDeeplinkContent());
            editor.putInt("deeplinkRetryCount", getDeeplinkRetryCount());
            editor.putLong("deepLinkFetchedTime", prefs.getLong("deeplinkConfirmedTime", 0));
            editor.putString("androidId", PackageUtil.getAndroidId(context));
            editor.putBoolean("installInfoExist", true);
            editor.apply();
        }



        /**
         * Keeps at most the two newest report times. With none stored it saves just the new one.
         * With one stored it keeps both. With two or more stored it drops the smallest and adds
         * the new one. Example: {100, 200} plus 300 becomes {200, 300}. A time already present is
         * stored once, because the set removes duplicates.
         */
        public synchronized void saveContentReportTime(long contentReportTime) {

        long[] savedTimes = getContentReportTimes();
        Set<String> setForSave = new HashSet<>();


        if (savedTimes.length == 0) {
            setForSave.add(String.valueOf(contentReportTime));
        } else {
            long lastTime = Long.MAX_VALUE;
            for (long t : savedTimes) {
                setForSave.add(Long.toString(t));
                if (lastTime > t) {
                    lastTime = t;
                }
            }


            if (savedTimes.length > 1) {
                setForSave.remove(Long.toString(lastTime));
            }
            setForSave.add(Long.toString(contentReportTime));
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet("contentReportTime", setForSave);
        editor.apply();
    }

    /**
     * Returns an empty array when nothing is stored. The order follows the set's iteration order,
     * not time. A stored string that is not a number makes Long.valueOf throw
     * NumberFormatException.
     */
    public long[] getContentReportTimes() {
        Set<String> times = prefs.getStringSet("contentReportTime", null);
        if (times == null) {

            return new long[0];
        } else {
            long[] ret = new long[times.size()];
            Iterator<String> iterator = times.iterator();
            int index = 0;
            while (iterator.hasNext()) {
                ret[index] = Long.valueOf(iterator.next());
                index ++;
            }

            return ret;
        }

    }
}

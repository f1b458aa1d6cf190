/*
 * Bootstraps several ad, reporting, crash and analytics SDKs from one JSON configuration and keeps
 * process-wide state in static fields. init(Context, String, String) decodes and applies the
 * config to AdConfigHolder and may start Bugly. It then creates the singleton, whose constructor
 * schedules a priority-config message, queues a preload task and may register a package receiver.
 * After that it initialises the ad, report, IPL and grade SDKs, the usage timer, user state and
 * activity tracking. getInstance works only after an init overload has created the singleton.
 * Package install and removal broadcasts pass through onPackageAddReceived into stats reports and
 * cleanup of cached ad rows.
 */
package com.galvotor.stump;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;

import com.fun.ad.sdk.FunAdConfig;
import com.fun.ad.sdk.FunAdSdk;
import com.fun.report.sdk.FunReportConfig;
import com.fun.report.sdk.FunReportSdk;
import com.grade.Grade;
import com.ipl.iplclient.basic.IPLLib;
import com.jili.MoneyAdsManager;
import com.galvotor.proguard.AdConfigHolder;
import com.galvotor.proguard.AdEventLogger;
import com.galvotor.proguard.AdInitCallback;
import com.galvotor.proguard.AdItem;
import com.galvotor.proguard.AdRepository;
import com.galvotor.proguard.AdRequester;
import com.galvotor.proguard.AdStatsReporter;
import com.galvotor.proguard.ActivityTracker;
import com.galvotor.proguard.AppContextHolder;
import com.galvotor.proguard.AppUsageTimer;
import com.galvotor.proguard.CacheSetupTask;
import com.galvotor.proguard.CarpConfigStore;
import com.galvotor.proguard.CommonUtils;
import com.galvotor.proguard.ConfigHandler;
import com.galvotor.proguard.FloatingViewLifecycle;
import com.galvotor.proguard.MoneyAdsInitCallback;
import com.galvotor.proguard.PreloadTask;
import com.galvotor.proguard.SdkBootstrap;
import com.galvotor.proguard.SettingsStore;
import com.galvotor.proguard.TaskExecutor;
import com.galvotor.proguard.UsageTickTask;
import com.galvotor.proguard.UserStateManager;
import com.galvotor.stats.PkxCacheProvider;
import com.galvotor.stats.ToolStatsCore;
import com.pkxapps.carp.video.PkxVideoSDK;
import com.tencent.bugly.crashreport.CrashReport;

import app.download.DownloadConfig;
import download.SdkFlags;
import download.io.TokenStore;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ALL")
public class PkxAudience {

    public static PkxAudience instance;

    public static SparseArray<String[]> slotIds = new SparseArray<>(1);
    // 默认国外
    public static Region region = Region.OVERSEA;

    public static String admobTestDeviceId;
    public static Boolean admobTestUnitId = false;


    /**
     * Maps a network and format key to a short code, for example "csjRewardVideo" to "c_rv".
     * Double-brace initialisation makes this an anonymous HashMap subclass. The reference is
     * final, but the entries can still be changed.
     */
    public static final HashMap<String, String> adTypeCodes = new HashMap<String, String>() {
        {
            put("gdtFullscreenVideo", "g_fv");
            put("gdtRewardVideo", "g_rv");
            put("gdtNativeExpress", "g_n");
            put("csjFullscreenVideo", "c_fv");
            put("csjRewardVideo", "c_rv");
            put("csjNativeExpress", "c_n");
            put("ksFullscreenVideo", "k_fv");
            put("ksRewardVideo", "k_rv");
            put("ksNativeExpress", "k_n");
        }

    };

    /**
     * Only ToolStatsCore receives the environment argument. The slot, RTB, priority and
     * download-ad URLs get the same fixed strings on every call.
     */
    public static void setEnvironment(final String environment){
        AdRepository.slotUrl = "https://api.example/nova/slot/getDlAd?";
        AdRepository.rtbUrl  = "https://api.example/nova/rtb/fetchAd?";
        ToolStatsCore.setEnvironment(environment);
        ConfigHandler.PRIORITY_URL = "https://api.example/nova/slot/getSrcPrio?";
        AdRequester.DL_AD_URL = "https://api.example/nova/slot/getDlAd?";
    }

    /**
     * Returns null when no ReferrerGetter is registered. Otherwise it returns whatever the getter
     * reports. getLc follows the same rule.
     */
    public static String getReferrer() {
        String referrer = null;
        if (referrerGetter != null)
            referrer = referrerGetter.getReferrer();
        return referrer;
    }

    public static String getLc() {
        String lc = null;
        if (referrerGetter != null)
            lc = referrerGetter.getLc();
        return lc;
    }

    public interface ReferrerGetter {

        String getReferrer();

        String getLc();
    }

    public static ReferrerGetter referrerGetter;

    /**
     * Replaces any earlier getter. Passing null makes getReferrer and getLc return null again.
     */
    public static void setReferrerGet(ReferrerGetter referrerGetter) {
        PkxAudience.referrerGetter = referrerGetter;
    }

    /**
     * 设置区域, 支持国外和中国
     *
     * @param region 默认 OVERSEA（国外）
     * @see Region
     */
    @Deprecated
    public static void setRegion(Region region) {
        PkxAudience.region = region;
    }

    /**
     * 是否国外
     */
    @Deprecated
    public static boolean isOversea() {
        return region == Region.OVERSEA;
    }

    @Deprecated
    public static Region getRegion() {
        return region;
    }

    /**
     * The possible region
     */
    public enum Region {
        /**
         * 中国大陆地区
         */
        CHINA,
        /**
         * 国外地区
         */
        OVERSEA
    }

    public PkxAudience(Context context) {
        ToolStatsCore.init(context);

        ConfigHandler configService = new ConfigHandler(context);
        // Nothing is scheduled here when the device reports no network connection.
        if (CommonUtils.isNetworkConnected(configService.context)) {
            SharedPreferences prefs = SettingsStore.getInstance(configService.context).getPrefs();
            long lastFetchTime = prefs.getLong("ls_priotity_client", 0);
            long fetchInterval = SettingsStore.getInstance(configService.context).getPriTimeMillis();
            // The last fetch time is read from "ls_priotity_client", defaulting to 0. If the clock
            // is behind that time, delta is negative and saveLsPriority runs instead of a message.
            // If delta exceeds the interval, message 5 is sent at once. Otherwise it waits for the
            // remainder: with an interval of 3,600,000 and a delta of 1,000,000, the delay is
            // 2,600,000 ms. With no stored time, delta equals the current epoch millis, so the
            // message fires immediately unless the interval is even larger.
            long delta = System.currentTimeMillis() - lastFetchTime;
            long delay;
            if (delta < 0) {
                delay = -1;
            } else if (delta > fetchInterval) {
                delay = 0;
            } else {
                delay = fetchInterval - delta;
            }
            if (delay == -1) {
                SettingsStore.getInstance(configService.context).saveLsPriority();
            } else {
                configService.sendEmptyMessageDelayed(5, delay);
            }
        }

        // The preload runs on the shared TaskExecutor pool, off the calling thread.
        TaskExecutor.getInstance().executor.execute(new PreloadTask(context));

        /**
         * android 26 目标，可以监听安装包添加和删除动作。
         */
        if (Build.VERSION.SDK_INT >= 26) {
            if (Build.VERSION.SDK_INT >= 26) {
                try {
                    ApplicationInfo info = context.getApplicationInfo();
                    // The receiver is registered only when both the device SDK and the app's
                    // targetSdkVersion are at least 26. Any exception is swallowed so construction
                    // continues.
                    if (info != null && info.targetSdkVersion >= 26) {
                        IntentFilter intentFilter = new IntentFilter();
                        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
                        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
                        intentFilter.addDataScheme("package");
                        context.registerReceiver(new InstallBroadReceiver(), intentFilter);
                    }
                } catch (Exception e) {
                    e.getMessage();
                }

            }

        }


    }

    /**
     * 初始化
     *
     * @param context
     * @param appIdsJson 配置 json
     */
    public static void init(Context context, String appIdsJson) {
        // Only this overload forces the DownloadConfig production and no-debug values before
        // delegating with a null tag. initWithJsonInAssets skips these assignments.
        DownloadConfig.debugMode = false;
        DownloadConfig.verboseLog = false;
        DownloadConfig.environment = "prod";
        init(context, appIdsJson, null);
    }

    public static void initWithJsonInAssets(Application app) {
        // Reads "pkx_game_ids.json" from assets in 4096-byte chunks and decodes it with the
        // platform default charset. Any failure, such as a missing asset, leaves idsJson null, and
        // the method returns without initialising anything.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        BufferedInputStream in = null;
        String idsJson = null;
        try {
            byte[] buf = new byte[4096];
            int count;
            // assets/pkx_game_ids.json
            in = new BufferedInputStream(app.getAssets().open("pkx_game_ids.json"));
            while ((count = in.read(buf)) > 0) {
                bos.write(buf, 0, count);
            }
            idsJson = bos.toString();
        } catch (Exception e) {
        } finally {
            CommonUtils.closeQuietly(in);
        }

        if (idsJson == null)
            return;

        PkxAudience.init(app, idsJson, null);
    }

    public static void init(Context context, String appIdsJson, String configTag) {
        if (context != null) {
            // CommonUtils.appContext must be set before the later reads of it by AdConfigHolder,
            // TokenStore and getVersionCode.
            CommonUtils.initAppContext(context.getApplicationContext());
        }
        Application application = toApplication(context);
        // !Various Ad needs!
        try {
            // The raw config goes through AdEventLogger.decodeConfig before parsing. A
            // JSONException skips applyConfig and Bugly, but the rest of init still runs.
            String pidsJson = AdEventLogger.decodeConfig(appIdsJson);
            JSONObject jsonObject = new JSONObject(pidsJson);

            applyConfig(context, jsonObject, configTag);
            // init Bugly
            if (application != null) {
                // Bugly starts only when "bugly_app_id" is non-empty and an Application was
                // resolved. The version stays "" if the package lookup fails, and String.valueOf
                // turns a null versionName into "null".
                String buglyAppId = jsonObject.optString("bugly_app_id");
                if (!TextUtils.isEmpty(buglyAppId)) {
                    String version = "";
                    CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(application);
                    PackageManager pm = application.getPackageManager();
                    try {
                        PackageInfo packageInfo = pm.getPackageInfo(application.getPackageName(), 0);
                        version = packageInfo.versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    strategy.setAppVersion(String.valueOf(version));
                    CrashReport.initCrashReport(application, buglyAppId, false, strategy);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Holding the class lock means the singleton, and with it the constructor's receiver
        // registration and preload, is created once. Every later init call still runs all the
        // steps after this block. The context must be non-null here.
        synchronized (PkxAudience.class) {
            if (instance == null) {
                instance = new PkxAudience(context.getApplicationContext());
            }
        }
        SdkFlags.setEnabled(false);

        //获取applicationName
        String applicationName = "";
        try {
            PackageManager packageManager = application.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(application.getPackageName(), 0);
            ApplicationInfo appInfo = packageInfo.applicationInfo;
            // If the manifest label is a literal string rather than a resource, labelRes is 0 and
            // getString throws. The catch then leaves applicationName as "".
            int stringId = appInfo.labelRes;
            applicationName = application.getResources().getString(stringId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The app id comes from AdConfigHolder, which applyConfig filled above, so the config must
        // be applied before this point. The user id is the TokenStore token, the same one given to
        // the report SDK below.
        final FunAdConfig config = new FunAdConfig
                .Builder(application)
                .setAppName(applicationName)
                .setAppId(AdConfigHolder.getInstance(CommonUtils.appContext).appId)
                .setTitleBarTheme(1)
                .setUseTextureView(true)
                .setVideoSoundEnable(true)
                .setUserId(TokenStore.getTK(CommonUtils.appContext))
                .setLogEnabled(false)
                .build();

        FunAdSdk.init(config, new AdInitCallback(), new MoneyAdsInitCallback());

        FunReportConfig funReportConfig = new FunReportConfig
                .Builder(application.getApplicationContext())
                .setToken(TokenStore.getTK(CommonUtils.appContext))
                .setAppVersionCode(CommonUtils.getVersionCode(CommonUtils.appContext))
                .setUMengChannel("umeng")
                .setLogEnabled(false)
                .build();
        FunReportSdk.getInstance().init(application, funReportConfig);
        MoneyAdsManager.getInstance().init();

        SettingsStore settingsStore = SettingsStore.getInstance(context);
        // When getFirstStartTime reports 0, the current time is recorded as the first start.
        // Otherwise it overwrites "key_start_time".
        if (0 == settingsStore.getFirstStartTime()) {
            settingsStore.putLongPref("key_first_start_time", System.currentTimeMillis());
        } else {
            settingsStore.putLongPref("key_start_time", System.currentTimeMillis());
        }

        AppUsageTimer appUsageTimer = AppUsageTimer.getInstance();
        // The started flag keeps repeated init calls from posting a second UsageTickTask. The
        // context and the "time_strategy" prefs are assigned before the task is posted.
        if (!appUsageTimer.started) {
            appUsageTimer.started = true;
            appUsageTimer.debugEnabled = false;
            appUsageTimer.context = context.getApplicationContext();
            AdEventLogger.prefs = appUsageTimer.context.getApplicationContext().getSharedPreferences("time_strategy",
                    Context.MODE_PRIVATE);
            appUsageTimer.handler.post(new UsageTickTask(appUsageTimer));
        }
        // Runs on every init call, whether or not the timer was just started.
        AppUsageTimer.getInstance().addUsedTime(0L);

        SdkBootstrap.getInstance().init(context);

        IPLLib.Options options = new IPLLib.Options(context);
        options.environment = "prod";
        options.analyticsEnabled = false;
        options.debug = false;
        options.versionTag = "r1";
        options.tag = "123";

        SettingsStore store = SettingsStore.getInstance(context);
        SharedPreferences prefs = store.getPrefs();
        // The first init time is stored under "ipl_sdk_init_time" and reused afterwards, so
        // options.initTime stays the same across launches.
        long initTime = prefs.getLong("ipl_sdk_init_time", 0L);

        if (initTime == 0L) {
            initTime = System.currentTimeMillis();
            store.putLongPref("ipl_sdk_init_time", initTime);
        }
        options.initTime = initTime;
        options.enabled = true;

        IPLLib.init(options, new AppContextHolder(context));
        // applicationStarted is called after IPLLib.init in the same call.
        IPLLib.applicationStarted();

        Grade.init(context);

        // cache module
        TaskExecutor.getInstance().executor.execute(new CacheSetupTask(context));


        Context applicationContext = context.getApplicationContext();
        // Each init call whose application context is an Application registers a new
        // FloatingViewLifecycle instance.
        if (applicationContext instanceof Application) {
            ((Application) applicationContext).registerActivityLifecycleCallbacks(new FloatingViewLifecycle());
        }

        // Install time is recorded first, then the manager is initialised, then onStatus receives
        // the stored "full_screen_id", defaulting to 0.
        UserStateManager.getInstance().initInstallTime(context);
        UserStateManager.getInstance().init(context);
        UserStateManager.getInstance().onStatus(
                SettingsStore.getInstance(context).getPrefs().getInt("full_screen_id", 0));

        // Stored "hybrid_config" and "protect_config" strings, which are null when absent, go to
        // CarpConfigStore along with the context UserStateManager holds after its init above.
        String carpGame = SettingsStore.getInstance(context).getPrefs().getString("hybrid_config", null);
        CarpConfigStore.saveHybridConfig(UserStateManager.getInstance().context, carpGame);

        String carpPro = SettingsStore.getInstance(context).getPrefs().getString("protect_config", null);
        CarpConfigStore.saveProConfig(UserStateManager.getInstance().context, carpPro);


        Application app = toApplication(context);
        if (app != null) {
            ActivityTracker.instance.register(app);
        }

    }

    /**
     * Returns the context itself when it is an Application. Otherwise it returns its application
     * context if that is an Application, and null in every other case, including a null context.
     */
    public static Application toApplication(Context context) {
        if (context == null)
            return null;
        // is Application
        if (context instanceof Application)
            return (Application) context;
            // get context's Application Instance
        else {
            Context application = context.getApplicationContext();
            if (application instanceof Application)
                return (Application) application;
        }
        return null;
    }

    /**
     * 加载配置 json
     */
    public static void loadConfigs(final Context context, final String jsonConfig) {
        AdConfigHolder.getInstance(context).loadJson(jsonConfig);
    }

    /**
     * 应用配置，tag 不为空时一并保存。
     */
    public static void applyConfig(Context context, final JSONObject config, final String tag) {
        // 保存配置选项
        final AdConfigHolder configHolder = AdConfigHolder.getInstance(context);
        // A null or empty tag leaves any earlier configTag unchanged.
        if (!TextUtils.isEmpty(tag))
            configHolder.configTag = tag;
        try {
            // applyJson runs under the class lock, so concurrent applyConfig calls apply their
            // JSON one at a time. A JSONException is only printed.
            synchronized (PkxAudience.class) {
                configHolder.applyJson(config);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static String getAdmobTestDeviceId() {
        return admobTestDeviceId;
    }

    public static void setAdmobTestDeviceId(String admobTestDeviceId) {
        PkxAudience.admobTestDeviceId = admobTestDeviceId;
        // The id is forwarded to PkxVideoSDK only when CommonUtils.isClassAvailable reports that
        // class, so this setter also works in builds without the video module.
        if (CommonUtils.isClassAvailable("com.pkxapps.carp.video.PkxVideoSDK"))
            PkxVideoSDK.setBoomTestDeviceId(admobTestDeviceId);
    }

    public static Boolean getIsAdmobTestUnitId() {
        return admobTestUnitId;
    }

    public static void setAdmobTestUnitId(Boolean admobTestUnitId) {
        PkxAudience.admobTestUnitId = admobTestUnitId;
        // Same forwarding rule as the device-id setter, with any exception printed rather than
        // thrown.
        try {
            if (CommonUtils.isClassAvailable("com.pkxapps.carp.video.PkxVideoSDK"))
                PkxVideoSDK.setBoomTestUnitId(admobTestUnitId);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void onDestroy() {
    }

    /**
     * 通过 sdk 获取单例实例.
     * <p>
     * 必须在调用 {@link #init(Context, String)} 或 {@link #init(Context, String, String)}
     *
     * @return sigleton
     */
    public static PkxAudience getInstance() {
        // Throws IllegalStateException until an init overload has assigned instance.
        PkxAudience result = instance;
        if (result == null)
            throw new IllegalStateException("Please call init first.");
        return result;
    }

    public static void reportEvent(String eventName, Bundle params) {
        try {
            // For event "open" and a Bundle holding a=1, this builds {"open":"{\"a\":1}"}, with
            // the inner object stored as a string. A null Bundle gives "{}".
            JSONObject json = new JSONObject();
            JSONObject obj = new JSONObject();
            if (params != null) {
                for (String key : params.keySet()) {
                    obj.put(key, params.get(key));
                }
            }
            json.put(eventName, obj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public static class InstallBroadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Both package-added and package-removed broadcasts are routed to
            // onPackageAddReceived.
            onPackageAddReceived(context, intent);
        }

    }

    public static void onPackageAddReceived(Context context, Intent intent) {
        if (context == null || intent == null)
            return;

        String action = intent.getAction();

        // A data string such as "package:com.foo" yields "com.foo" as its scheme-specific part.
        String packageName = URI.create(intent.getDataString())
                .getSchemeSpecificPart();
        if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            boolean isReplacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
            // An update (EXTRA_REPLACING true) gives state 1 and a fresh install gives state 0.
            // The state is reported before updates return early.
            int installState = isReplacing ? 1 : 0;
            AdStatsReporter.reportThistaEvent(context, packageName, installState);
            /**
             * 应用升级不做处理
             */
            if (installState != 0)
                return;
            // On a fresh install, each stored AdItem for the package is reported as "thi". Rows
            // for that pkgName are then deleted from provider table 2, and delete failures are
            // ignored.
            AdRepository repo = AdRepository.getInstance(context);
            List<AdItem> ads = repo.queryRecords(packageName);
            if (ads == null || ads.size() == 0)
                return;


            for (AdItem ad : ads) {
                AdStatsReporter.reportAdEvent(context, "thi", ad);
                if (!TextUtils.isEmpty(packageName)) {
                    String[] selectionArgs = new String[1];
                    selectionArgs[0] = packageName;
                    try {
                        repo.context.getContentResolver().delete(PkxCacheProvider.getContentUri(repo.context, 2),
                                "pkgName=?", selectionArgs);
                    } catch (Throwable e) {
                    }

                }
            }
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            // A removal is reported with state 5 and touches no stored records.
            AdStatsReporter.reportThistaEvent(context, packageName, 5);
        }

    }

}

package com.galvotor.proguard;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The user's install time, full-screen state and the mediation config in force.
 */
public class UserStateManager {
    private static UserStateManager instance;
    public Context context;
    public int status;
    public String mediationConfig;

    public static synchronized UserStateManager getInstance() {
        if (instance == null) {
            instance = new UserStateManager();
        }
        return instance;
    }

    /** Keeps the first install time in _tough_prefs the first time it is asked. */
    public void initInstallTime(Context context) {
        SettingsStore store = SettingsStore.getInstance(context);
        if (store.getPrefs().getLong("key_install_time", 0L) != 0L) {
            return;
        }
        long installTime = System.currentTimeMillis();
        try {
            installTime = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        store.putLongPref("key_install_time", installTime);
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
        mediationConfig = SettingsStore.getInstance(context).getPrefs().getString("mediation_config", null);
    }

    public void onStatus(int status) {
        this.status = status;
    }

    public void resetConfig(String config) {
        mediationConfig = config;
    }
}

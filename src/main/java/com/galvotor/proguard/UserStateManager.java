package com.galvotor.proguard;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The user's install time and full-screen state; it hands a new mediation config to mediation.
 */
public class UserStateManager {
    private static UserStateManager instance;
    public Context context;
    public int status;

    public static synchronized UserStateManager getInstance() {
        if (instance == null) {
            instance = new UserStateManager();
        }
        return instance;
    }

    /** Keeps the first install time in _tough_prefs the first time it is asked. */
    public void initInstallTime(Context context) {
        SettingsStore store = SettingsStore.getInstance(context);
        // A stored 0 counts as unset, so the install time is written only once.
        if (store.getPrefs().getLong("key_install_time", 0L) != 0L) {
            return;
        }
        long installTime = System.currentTimeMillis();
        try {
            // The package's first install time. If the lookup fails, the current time is stored
            // instead.
            installTime = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        store.putLongPref("key_install_time", installTime);
    }

    public void init(Context context) {
        // The application context is kept, so the singleton does not hold an activity.
        this.context = context.getApplicationContext();
    }

    public void onStatus(int status) {
        this.status = status;
    }

    /** A new mediation config from the server replaces the one mediation read before. */
    public void resetConfig(String config) {
        // The whole config is replaced, not merged. A null string gives an empty config.
        MediationManager.getInstance().config = new MediationConfig(config);
    }
}

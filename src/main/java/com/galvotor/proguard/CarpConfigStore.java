/*
 * Saves config strings under three fixed keys of one private prefs file.
 */
package com.galvotor.proguard;

import android.content.Context;

/**
 * Keeps the game configs that the config server sends, in the "carp_config" prefs.
 */
public class CarpConfigStore {

    /**
     * A null context saves nothing. apply writes to disk in the background, but a read right after
     * still sees the new value in memory.
     */
    private static void save(Context context, String key, String value) {
        if (context == null) {
            return;
        }
        context.getSharedPreferences("carp_config", Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static void saveHybridConfig(Context context, String config) {
        save(context, "hybrid", config);
    }

    public static void saveProConfig(Context context, String config) {
        save(context, "protect", config);
    }

    public static void saveFsConfig(Context context, String config) {
        save(context, "fs", config);
    }
}

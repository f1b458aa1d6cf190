/*
 * One shared source of a device id: the Android id, or a stored token when the Android id is
 * empty.
 */
package com.galvotor.proguard;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import download.io.TokenStore;

public class DeviceInfo {
    private static DeviceInfo instance;
    private final Context context;

    private DeviceInfo(Context context) {
        // Keeping the application context avoids holding the first caller's activity alive.
        this.context = context.getApplicationContext();
    }

    public static synchronized DeviceInfo getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceInfo(context);
        }
        return instance;
    }

    /** The Android id, or the app's own token where the device gives none. */
    public String getDeviceId() {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null or empty ANDROID_ID falls back to the token.
        return TextUtils.isEmpty(id) ? TokenStore.getTK(context) : id;
    }
}

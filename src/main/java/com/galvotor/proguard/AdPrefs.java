/*
 * Static helpers that read and write ad-related SharedPreferences in two files, "dl_ad_data" and
 * "unware_sfs_limit_config". Every write goes through applyEditor, which picks commit or apply by
 * platform level. Readers return fixed defaults when a key was never stored.
 */
package com.galvotor.proguard;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;


public class AdPrefs {

    /**
     * On API 8 (FROYO) and below, Editor.apply does not exist, so the write is committed
     * synchronously. Newer levels apply asynchronously to disk, with the in-memory values updated
     * at once.
     */
    public static void applyEditor(SharedPreferences.Editor editor) {
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            editor.commit();
        }else{
            editor.apply();
        }
    }

    public static int getDlVdShowNum(Context context) {
        // Mode 0 is MODE_PRIVATE, and this is the same file the put helpers write.
        SharedPreferences sharedPreferences = context.getSharedPreferences("dl_ad_data", 0);
        return sharedPreferences.getInt("key_dl_vd_show_num", 0);
    }

    public static void setDlVdNewUser(Context context, int dlVdNew) {
        putInt(context, "key_dl_vd_new_user", dlVdNew);
    }

    public static int getDlSNumNo(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("dl_ad_data", 0);
        return sharedPreferences.getInt("key_dl_is_s_num_no", 0);
    }

    /**
     * Stores isNew only while the stored value is still 0, so the first nonzero value sticks.
     * After setDlIsNewNo(ctx, 2), a later call with 5 changes nothing, while a call with 0 keeps
     * the slot open.
     */
    public static void setDlIsNewNo(Context context, int isNew) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("dl_ad_data", 0);
        int defaultValue = sharedPreferences.getInt("key_dl_is_new_no", 0);
        if (defaultValue == 0) {
            putInt(context, "key_dl_is_new_no", isNew);
        }
    }

    public static boolean isInstantUser(Context context) {
        final SharedPreferences sharedPreferences = context.getSharedPreferences("unware_sfs_limit_config",
                Context.MODE_PRIVATE);
        // Defaults to true when the flag has never been written.
        return sharedPreferences.getBoolean("key_is_instant_user", true);
    }

    public static void putInt(Context context, String key, int value) {
        SharedPreferences sharedPref = context.getSharedPreferences("dl_ad_data",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(key, value);
        AdPrefs.applyEditor(editor);
    }

    public static void putLong(Context context, String key, long value) {
        SharedPreferences sharedPref = context.getSharedPreferences("dl_ad_data",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong(key, value);
        AdPrefs.applyEditor(editor);
    }

    /**
     * 设置多组件排序顺序索引
     */
    public static void setHybridOrderIndex(Context context,int index){
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "unware_sfs_limit_config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("hybrid_order_index", index);
        AdPrefs.applyEditor(editor);
    }

    /**
     * 获取多组件排序顺序索引
     */
    public static int getHybridOrderIndex(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "unware_sfs_limit_config", Context.MODE_PRIVATE);
        return sharedPreferences.getInt("hybrid_order_index", 0);
    }
}

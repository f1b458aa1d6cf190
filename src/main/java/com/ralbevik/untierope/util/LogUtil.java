package com.ralbevik.untierope.util;

import android.util.Log;

/**
 * Logs to logcat; print also writes the line to standard output.
 */
public class LogUtil {

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void print(String tag, String msg) {
        Log.d(tag, msg);
        // The standard output line reads as tag, colon, space, message.
        System.out.println(tag + ": " + msg);
    }
}

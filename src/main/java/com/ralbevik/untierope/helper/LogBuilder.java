package com.ralbevik.untierope.helper;

import android.content.Context;

import com.ralbevik.untierope.util.LogUtil;

import app.download.AppUtils;

/**
 * Starts the app's log with a line naming the package and its version.
 */
public class LogBuilder {

    public static void init(Context context) {
        // Logged at debug level under the tag LogBuilder, through LogUtil.log.
        LogUtil.log("LogBuilder", "start " + context.getPackageName() + " " + AppUtils.getVersionName(context));
    }
}

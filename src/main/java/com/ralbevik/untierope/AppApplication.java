/*
 * Sets up the application process. onCreate stores the instance in a static context. Then, only in
 * the main process (the one whose name equals the package name), it initializes the main-thread
 * runner, logging and PkxAudience from assets, in that order. Secondary processes stop once the
 * static context is set. getConfigJSON is a standalone static helper that reads a whole asset file
 * into a string.
 */
package com.ralbevik.untierope;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.galvotor.stump.PkxAudience;
import com.ralbevik.untierope.helper.LogBuilder;
import com.ralbevik.untierope.core.MainThreadRunner;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

public class AppApplication extends MultiDexApplication {

    /**
     * Assigned before the process check in onCreate, so it is set in every process of the app once
     * onCreate has run.
     */
    public static Context sApp;

    @Override
    public void onCreate() {
        super.onCreate();
        sApp = this;
        // 如果是其他进程，不做多余的操作
        if (!isMainProcess(this)) {
            return;
        }

        MainThreadRunner.init(this);

        LogBuilder.init(this);
        initPKX();
    }

    private void initPKX() {
        PkxAudience.initWithJsonInAssets(this);
    }

    public static String getConfigJSON(String fileName, Context context) {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        BufferedInputStream in = null;
        try {
            in = new BufferedInputStream(context.getAssets().open(fileName));
            int buf_size = 4096;
            byte[] buffer = new byte[buf_size];
            int len = 0;
            // read returns -1 at end of stream, which ends the loop; each chunk of up to 4096
            // bytes is appended in order.
            while ((len = in.read(buffer)) > 0) {
                byteBuffer.write(buffer, 0, len);
            }
        } catch (IOException e) {
            // On failure the error is logged and the bytes read so far, possibly none, are still
            // returned, so an unreadable asset yields an empty or partial string rather than an
            // exception.
            Log.e("", "IOException :" + e.getMessage());
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ignored) {
            }
        }
        // The bytes are decoded with the platform default charset.
        return byteBuffer.toString();
    }

    private static boolean isMainProcess(Context context) {
        // A null name from a failed lookup compares unequal, so the process then counts as not
        // main and onCreate skips initialization.
        return context.getPackageName().equals(getProcessName(context));
    }

    private static String getProcessName(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfoList =
                activityManager != null ? activityManager.getRunningAppProcesses() : null;

        if (processInfoList == null) {
            return null;
        }

        // This process is matched by pid, and entries with no name are skipped.
        for (final ActivityManager.RunningAppProcessInfo info : processInfoList) {
            if (info.pid == android.os.Process.myPid() && info.processName != null) {
                return info.processName;
            }
        }
        return null;
    }
}

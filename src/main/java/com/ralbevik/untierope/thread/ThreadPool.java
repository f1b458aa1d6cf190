/*
 * Static dispatcher that sends Runnables to a general dynamic pool, a smaller critical pool, the
 * main-thread Handler, one background HandlerThread, or a single-thread fixed-rate scheduler.
 * startup must run on the UI thread before any other call except schedule, because the pools and
 * handlers stay null until then. In debug builds every entry point except the two UI posts wraps
 * the task in ShowExceptionRunnable.
 */
package com.ralbevik.untierope.thread;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.ralbevik.untierope.config.Config;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPool {

    private static DynamicThreadPool sDynamicPool;
    private static DynamicThreadPool sDynamicCriticalPool;
    /**
     * Built at class load, so schedule works before startup; with one thread, a slow periodic task
     * delays every other scheduled task.
     */
    private static ScheduledThreadPoolExecutor scheduledPool = new ScheduledThreadPoolExecutor(1);
    private static Handler sUiHandler = null, sWorkerHandler = null;
    private static HandlerThread sHandlerThread = null;

    public static void runOnPool(Runnable runnable) {
        if (Config.DEBUG) {
            sDynamicPool.execute(new ShowExceptionRunnable(runnable));
        } else {
            sDynamicPool.execute(runnable);
        }
    }

    public static Executor getPoolExecutor() {
        return sDynamicPool;
    }

    public static void runOnUi(Runnable runnable) {
        sUiHandler.post(runnable);
    }

    public static void postOnUiDelayed(Runnable runnable, int delayMillis) {
        if (Config.DEBUG) {
            sUiHandler.postDelayed(runnable, delayMillis);
        } else {
            sUiHandler.postDelayed(runnable, delayMillis);
        }
    }

    public static void runCriticalTask(Runnable runnable) {
        if (Config.DEBUG) {
            sDynamicCriticalPool.execute(new ShowExceptionRunnable(runnable));
        } else {
            sDynamicCriticalPool.execute(runnable);
        }
    }

    public static void runOnWorker(Runnable runnable) {
        if (Config.DEBUG) {
            sWorkerHandler.post(new ShowExceptionRunnable(runnable));
        } else {
            sWorkerHandler.post(runnable);
        }
    }

    public static void postOnWorkerDelayed(Runnable runnable, int delayMillis) {
        if (Config.DEBUG) {
            sWorkerHandler.postDelayed(new ShowExceptionRunnable(runnable), delayMillis);
        } else {
            sWorkerHandler.postDelayed(runnable, delayMillis);
        }
    }

    public static Looper getWorkerLooper() {
        return sHandlerThread.getLooper();
    }

    public static Handler getWorkerHandler() {
        return sWorkerHandler;
    }

    /**
     * delay is the period between starts; a run that overruns makes the next start late rather
     * than overlap, and a run that throws cancels later runs.
     */
    public static ScheduledFuture<?> schedule(Runnable runnable, long initialDelay, long delay, TimeUnit unit) {
        if (Config.DEBUG) {
            return scheduledPool.scheduleAtFixedRate(new ShowExceptionRunnable(runnable),
                    initialDelay, delay, unit);
        } else {
            return scheduledPool.scheduleAtFixedRate(runnable, initialDelay, delay, unit);
        }
    }

    public static void startup(Context context) {

        ThreadUtils.ensureUiThread();
        // Both bounds collapse to constants: core is max(2, min(2, 4)) = 2 and the maximum is
        // max(2, 10) = 10.
        int corePoolSize = Math.max(2, Math.min(2, 4));
        int maximumPoolSize = Math.max(2, 10);
        int keepAliveTime = 0;
        sDynamicPool = new DynamicThreadPool(new LinkedBlockingQueue(), corePoolSize, maximumPoolSize, keepAliveTime, 2);
        AsyncTask.setDefaultExecutor(sDynamicPool);
        corePoolSize = Math.max(2, Math.min(2, 4));
        // The critical pool keeps 2 core threads and allows at most 3 on low-memory devices,
        // otherwise 4.
        if (DevicesUtils.lowPhysicalMemoryDevices(context)) {
            // 是低内存设备，最大线程数少点
            maximumPoolSize = 3;
        } else {
            maximumPoolSize = 4;
        }
        keepAliveTime = 0;
        sDynamicCriticalPool = new DynamicThreadPool(new LinkedBlockingQueue(), corePoolSize, maximumPoolSize, keepAliveTime, 4);
        // A Handler built without a Looper binds to the calling thread, which is why startup
        // checks for the UI thread first.
        sUiHandler = new Handler();

        sHandlerThread = new HandlerThread("internal");
        // This is a Java thread priority, one below the normal level of 5.
        sHandlerThread.setPriority(4);
        sHandlerThread.start();
        // getLooper blocks until the started thread has prepared its Looper, so start must come
        // first.
        sWorkerHandler = new Handler(sHandlerThread.getLooper());

    }

    public static void shutdown() {
        // Only the worker thread stops; work queued on it is dropped, while the pools and
        // scheduler keep running.
        sHandlerThread.quit();
    }
}

/*
 * Process-wide dispatcher that turns call parameters into a DownloadRequest, wraps it in a
 * DownloadTask or PostTask and posts it to one of two background HandlerThreads. Each thread has
 * one Looper, so tasks posted to the same handler run one after another, in posting and delay
 * order. The scheduling methods return the task as a DownloadJob. postBlocking instead waits on a
 * latch for the callback and returns the resulting status.
 */
package app.download;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class DownloadManager {
    public final static int DEFAULT_TIMEOUT_SECONDS = 60;

    /**
     * getInstance creates this lazily with double-checked locking; volatile makes the fully built
     * instance visible to every thread.
     */
    public static volatile DownloadManager instance = null;

    public final Handler priorityHandler;
    public final Handler normalHandler;

    public DownloadManager() {
        // Both threads are started in the constructor and live as long as the singleton; their
        // priorities are 7 and 8.
        priorityHandler = createHandler("priority_thread", Thread.NORM_PRIORITY + 2);
        normalHandler = createHandler("normal_thread", Thread.NORM_PRIORITY + 3);
    }

    public static DownloadManager getInstance() {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) {
                    instance = new DownloadManager();
                }
            }
        }
        return instance;
    }

    private Looper getLooper(HandlerThread thread) {
        return thread.getLooper();
    }

    /**
     * start() must come before getLooper, which blocks until the new thread has prepared its
     * Looper; on a thread that was never started it returns null.
     */
    private Handler createHandler(String name, int priority) {
        HandlerThread thread = new HandlerThread(name);
        thread.setPriority(priority);
        thread.start();
        return new Handler(getLooper(thread));
    }

    private synchronized void enqueueNormal(BaseDownloadTask task) {
        normalHandler.post(task);
    }

    /**
     * Quitting the Looper drops every message still queued on it, so tasks not yet run on that
     * thread never run.
     */
    public synchronized void quitThread(HandlerThread thread) {
        getLooper(thread).quit();
    }

    private synchronized void scheduleNormalDelayed(BaseDownloadTask task, long delayInMillis) {
        normalHandler.postDelayed(task, delayInMillis);
    }

    private synchronized void schedulePriorityDelayed(BaseDownloadTask task, long delayInMillis) {
        priorityHandler.postDelayed(task, delayInMillis);
    }

    // 异步的网络请求
    public void enqueueGetWithHeaders(Context context, int appId, String url, List<String> headerList,
                                      Map<String, List<String>> headerMap,
                                      Map<String, String> rawHeaders, DownloadCallback callback) {
        // headerList names the response headers to copy into headerMap once the response arrives;
        // rawHeaders are sent as extra request headers.
        DownloadRequest request = new DownloadRequest(url);
        request.headerNames = headerList;
        request.headers = headerMap;
        request.params = rawHeaders;
        request.flags = appId;
        DownloadTask task = new DownloadTask(context, request, callback);
        enqueueNormal(task);
    }

    public void enqueueDownload(Context context, int appId, String url, String userAgent,
                                String filePath, long totalBytes, DownloadCallback callback) {
        DownloadRequest request = new DownloadRequest(url, filePath);
        request.totalBytes = totalBytes;
        request.flags = appId;
        // The user agent travels in contentType, which configureConnection sends as User-Agent.
        request.contentType = userAgent;
        DownloadTask task = new DownloadTask(context, request, callback);
        enqueueNormal(task);
    }

    // 调度文件下载
    public DownloadJob scheduleDownload(Context context, int flags, String url, String userAgent,
                                        String filePath, long totalBytes, DownloadCallback callback, boolean urgentEnqueue,
                                        long delay) {
        DownloadRequest request = new DownloadRequest(url, filePath);
        request.totalBytes = totalBytes;
        request.flags = flags;
        request.contentType = userAgent;
        DownloadTask task = new DownloadTask(context, request, callback);
        // urgentEnqueue selects the priority thread; on either thread, delay counts milliseconds
        // from now.
        if(urgentEnqueue){
        	schedulePriorityDelayed(task, delay);
        }else{
        	scheduleNormalDelayed(task, delay);
        }
        
        return task;
    }

    // 调度网络请求
    public DownloadJob scheduleGet(Context context, int flags, String url, String userAgent,
                                        DownloadCallback callback, boolean urgentEnqueue) {
        DownloadRequest request = new DownloadRequest(url);
        request.flags = flags;
        request.contentType = userAgent;
        DownloadTask task = new DownloadTask(context, request, callback);
        // An urgent GET is posted with zero delay to the priority thread; a normal one goes
        // straight onto the normal queue.
        if(urgentEnqueue){
        	schedulePriorityDelayed(task, 0);
        }else{
        	enqueueNormal(task);
        }
        
        return task;
    }

    // 异步的网络请求
    public void enqueueGet(Context context, int appId, String url, DownloadCallback callback) {
        DownloadRequest request = new DownloadRequest(url);
        request.flags = appId;
        DownloadTask task = new DownloadTask(context, request, callback);
        enqueueNormal(task);
    }

    // 异步的网络请求
    public void enqueuePost(Context context, int appId, String url, byte[] body,
                            List<String> headerList, Map<String, List<String>> headerMap, Map<String, String> params,
                            DownloadCallback callback) {
        DownloadRequest request = new DownloadRequest(url);
        request.headerNames = headerList;
        request.headers = headerMap;
        request.params = params;
        request.flags = appId;
        // The PostTask constructor reads body.length into request.totalBytes, so body must not be
        // null.
        PostTask task = new PostTask(context, body, request, callback);
        enqueueNormal(task);
    }

    // 同步的网络请求
    public int postBlocking(Context context, int appId, String url, byte[] body,
                            Map<String, String> params, String contentType) {
        DownloadRequest request = new DownloadRequest(url);
        request.params = params;
        request.flags = appId;
        request.contentType = contentType;
        // Turns off automatic redirect following for this POST, because configureConnection passes
        // resumable to setInstanceFollowRedirects.
        request.resumable = false;
        CountDownLatch latch = new CountDownLatch(1);
        // A one-element array lets the anonymous callback, which runs on the normal thread, hand
        // back the status. The latch's countDown and await order makes that write visible here.
        final int[] resultStatus = {0};
        PostTask task = new PostTask(context, body, request, new DownloadCallback() {

            @Override
            public void onProgress(Context context, DownloadRequest request, long bytesLoaded) {
            }

            @Override
            public void onStart(Context context, DownloadRequest request, long bytesLoaded) {
            }

            @Override
            public void onComplete(Context context, DownloadRequest request, byte[] response) {
                resultStatus[0] = request.status;
                latch.countDown();
            }
        });

        enqueueNormal(task);

        try {
            // Waits at most 60 seconds, and on timeout the result is still 0. Called from the
            // normal thread itself, this would block the queue the task needs, so it would always
            // time out.
            latch.await(DEFAULT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
        	 // 等待时被中断
            return 195;
        }

        // Holds the request.status seen in onComplete: 200 on success, 497 once retries ran out,
        // or another failure code; 0 if no callback arrived in time.
        return resultStatus[0];
    }


}

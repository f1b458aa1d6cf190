/*
 * Stats events are wrapped with category, priority, raw data and a timestamp, appended to a shared
 * in-memory queue, and each report schedules an upload on one background thread. upload takes the
 * whole queue as one batch and posts it with the package name. On a non-200 answer or an
 * exception, the batch goes back in front of any events added meanwhile, so order is kept. The
 * queue lives only in memory.
 */
package com.galvotor.stats;

import android.content.Context;
import android.util.Log;

import com.galvotor.proguard.ApiClient;
import com.galvotor.proguard.HttpResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Queues the SDK's stats events and uploads them, in batches, to the stats endpoint. A batch the
 * server does not take goes back to the queue and leaves with the next upload.
 */
public class ToolStatsCore {
    public static String STATS_URL = "https://stats.example/nova/stat/upload?";
    /**
     * Appended as env= to the upload URL; setEnvironment changes it for later uploads.
     */
    public static String environment = "prod";
    private static ToolStatsCore instance;

    private final Context context;
    private final List<JSONObject> queue = new ArrayList<>();
    /**
     * A single thread runs uploads one at a time, so two batches never post concurrently.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private ToolStatsCore(Context context) {
        this.context = context.getApplicationContext();
    }

    public static void init(Context context) {
        getInstance(context);
    }

    public static void setEnvironment(String env) {
        environment = env;
    }

    public static synchronized ToolStatsCore getInstance(Context context) {
        if (instance == null) {
            instance = new ToolStatsCore(context);
        }
        return instance;
    }

    public void reportEvent(String category, String json, int priority) {
        try {
            // data holds the caller's JSON as a string, not as a nested object.
            JSONObject event = new JSONObject().put("category", category).put("priority", priority)
                    .put("data", json).put("ts", System.currentTimeMillis());
            synchronized (queue) {
                queue.add(event);
            }
            executor.execute(this::upload);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void upload() {
        List<JSONObject> batch;
        synchronized (queue) {
            if (queue.isEmpty()) {
                return;
            }
            // Copy and clear under the lock, so reportEvent can keep adding while the HTTP post
            // runs unlocked.
            batch = new ArrayList<>(queue);
            queue.clear();
        }
        boolean sent = false;
        try {
            String body = new JSONObject().put("pkg", context.getPackageName()).put("events", new JSONArray(batch)).toString();
            HttpResponse response = ApiClient.postData(URI.create(STATS_URL + "env=" + environment), body, null);
            sent = response.statusCode == 200;
        } catch (Exception e) {
            Log.w("ToolStatsCore", "upload failed: " + e);
        }
        if (!sent) {
            synchronized (queue) {
                queue.addAll(0, batch);
            }
        }
    }
}

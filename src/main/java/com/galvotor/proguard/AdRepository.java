/*
 * Persists and fetches ad data through a content provider and a background executor. getInstance
 * builds one shared repository. requestNativeAd checks connectivity and queues an AdRequestTask,
 * which reads and writes the response cache behind content URI 3 through loadCacheEntry and
 * saveCacheEntry. saveRecord and saveAdData upsert per-package records behind URI 2, and
 * queryRecords reads back the ones from the last 24 hours. Storage errors are swallowed, so
 * callers get empty or default results instead of exceptions.
 */
package com.galvotor.proguard;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.galvotor.CarpError;
import com.galvotor.entity.Data;
import com.galvotor.entity.Model;
import com.galvotor.stats.PkxCacheProvider;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public class AdRepository {
    /**
     * Base URL for native requests; it ends in "?", so AdRequestTask appends the encoded query
     * directly.
     */
    public static String slotUrl = "https://ads.example/nova/slot/getDlAd?";
    public static String rtbUrl = "https://ads.example/nova/rtb/fetchAd?";
    public static AdRepository instance;
    public Context context;

    /**
     * The init task runs through TaskExecutor, so the constructor can return before it finishes.
     */
    public AdRepository(Context context) {
        new ReentrantLock();
        String libVersion = SdkInfo.version;
        this.context = context;

        TaskExecutor.execute(new RepositoryInitTask(this));

        ShowLogStore.getInstance(context).deleteExpiredLogs();
    }

    /**
     * Maps "native" to slotUrl and "online" to rtbUrl, then resolves that host to an IP string
     * with a blocking DNS lookup. Any other id gives an empty URL that fails to parse, so it
     * returns null, as an unresolvable host does.
     */
    public static String resolveHost(String adId) {
        String hostUrl;
        if(adId.equals("native")) {
            hostUrl = slotUrl;
        } else if(adId.equals("online")) {
            hostUrl = rtbUrl;
        } else {
            hostUrl = "";
        }

        String hostAddress = null;
        try {
            URL url = new URL(hostUrl);
            InetAddress inetAddress = InetAddress.getByName(url.getHost());
            hostAddress = inetAddress.getHostAddress();
        } catch (MalformedURLException e) {
        } catch (UnknownHostException e) {
        }

        return hostAddress;
    }

    /**
     * Skips null items and items without a package name. item.data, when present, is wrapped under
     * "data", so an item without data is stored as "{}". The row is keyed by package and
     * item.type.
     */
    public void saveRecord(AdItem item) {
        if(item != null) {
            if(!TextUtils.isEmpty(item.pkgName)) {
                try {
                    String pkgName = item.pkgName;
                    JSONObject cdata = new JSONObject();
                    if(item.data != null) {
                        cdata.put("data", Data.toJson(item.data));
                    }

                    this.saveAdData(pkgName, cdata.toString(), item.type);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Returns null for an empty package name. Otherwise it returns the package's records of any
     * stype whose ctime is within the last 86400000 ms (24 hours), each parsed from cdata.
     */
    public List<AdItem> queryRecords(String condition) {
        if(TextUtils.isEmpty(condition)) {
            return null;
        } else {
            String[] projection = new String[]{"cdata", "ctime"};
            String selection = "pkgName=? AND ctime>= ?";
            String[] selectionArgs = new String[]{condition, String.valueOf(System.currentTimeMillis() - 86400000L)};
            List<AdItem> list = new ArrayList<>();
            Cursor cursor = null;

            try {
                cursor = this.context.getContentResolver().query(PkxCacheProvider.getContentUri(this.context, 2), projection, selection, selectionArgs, null);
                if(cursor != null) {
                    while(cursor.moveToNext()) {
                        String data = cursor.getString(0);
                        // Malformed JSON throws out of the loop, so the list holds only the rows
                        // parsed before it.
                        JSONObject dataJsonObject = new JSONObject(data);
                        AdItem item = AdItem.parse(dataJsonObject);
                        list.add(item);
                    }
                }
            } catch (Exception e) {
            } finally {
                if(cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }

            }

            return list;
        }
    }

    /**
     * Synchronized so concurrent first calls create one instance, which holds the application
     * context rather than the caller's.
     */
    public static synchronized AdRepository getInstance(Context context) {
        if(instance == null) {
            instance = new AdRepository(context.getApplicationContext());
        }

        return instance;
    }

    /**
     * Calls onStart before anything else, so callers always get onStart followed by a result.
     */
    public void requestNativeAd(int slotId, int page, LoadCallback<Model> callback, int pageId) {
        String pageIdText = String.valueOf(pageId);
        callback.onStart();
        // The device id goes into the cache key and is also passed as the task's placementId.
        String deviceId = DeviceInfo.getInstance(this.context).getDeviceId();
        // The key ends with slot and page joined by underscores, e.g. slot 5, page 2 ends in
        // "_5_2", so each page of a slot is cached separately.
        StringBuilder keyBuilder = StringUtils.concatFive("native_", deviceId, "_", "native", "_").append(slotId).append("_").append(page);
        String cacheKey = keyBuilder.toString();
        // When offline, failure 1000 is reported straight after onStart and no task is queued.
        if(!CommonUtils.isNetworkConnected(this.context)) {
            callback.onFailure(1000, CarpError.NETWORK_ZC_ERROR.getErrorMessage());
        } else {
            TaskExecutor taskExecutor = TaskExecutor.getInstance();
            AdRequestTask requestTask = new AdRequestTask(this, deviceId, pageIdText, page, slotId, "native", slotUrl, cacheKey, callback);
            taskExecutor.executor.execute(requestTask);
        }
    }

    /**
     * Never returns null: when no row matches or the query fails, value stays null and timestamp
     * stays 0.
     */
    public AdRepository.CacheEntry loadCacheEntry(String requestId) {
        String[] projection = new String[]{"data", "ts"};
        String[] selectionArgs = new String[]{requestId};
        AdRepository.CacheEntry cacheEntry = new AdRepository.CacheEntry();
        cacheEntry.key = requestId;
        Cursor cursor = null;

        try {
            cursor = this.context.getContentResolver().query(PkxCacheProvider.getContentUri(this.context, 3), projection, "key=?", selectionArgs, null);
            if(cursor != null && cursor.moveToFirst()) {
                String cachedData = cursor.getString(0);
                cacheEntry.value = cachedData;
                long timestamp = cursor.getLong(1);
                cacheEntry.timestamp = timestamp;
            }
        } catch (Exception e) {
        } finally {
            if(cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

        }

        return cacheEntry;
    }

    /**
     * Updates first and inserts only when no row matched, so repeated saves for a key rewrite one
     * row.
     */
    public void saveCacheEntry(AdRepository.CacheEntry cacheEntry) {
        ContentValues contentValues = new ContentValues(4);
        contentValues.put("key", cacheEntry.key);
        contentValues.put("data", cacheEntry.value);
        contentValues.put("ts", cacheEntry.timestamp);
        String selection = "key=?";
        String[] selectionArgs = new String[]{cacheEntry.key};

        try {
            int updateRows = this.context.getContentResolver().update(PkxCacheProvider.getContentUri(this.context, 3), contentValues, selection, selectionArgs);
            if (updateRows < 1) {
                this.context.getContentResolver().insert(PkxCacheProvider.getContentUri(this.context, 3), contentValues);
            }
        } catch (Throwable e) {
        }

    }

    /**
     * Upserts by package and stype with ctime set to now. status is set to 0 only on insert, so
     * updates keep a row's existing status.
     */
    public void saveAdData(String pkgName, String cdata, String stype) {
        try {
            ContentValues contentValues = new ContentValues(5);
            contentValues.put("pkgName", pkgName);
            contentValues.put("ctime", System.currentTimeMillis());
            contentValues.put("cdata", cdata);
            contentValues.put("stype", stype);
            String selection = "pkgName=? AND stype =?";
            String[] selectionArgs = new String[]{pkgName, stype};
            int i = this.context.getContentResolver().update(PkxCacheProvider.getContentUri(this.context, 2), contentValues, selection, selectionArgs);
            if (i == 0) {
                contentValues.put("status", 0);
                this.context.getContentResolver().insert(PkxCacheProvider.getContentUri(this.context, 2), contentValues);
            }
        } catch (Throwable e) {
        }

    }

    /**
     * One row of the response cache; AdRequestTask stores the raw response JSON in value and the
     * save time, in epoch ms, in timestamp.
     */
    public static class CacheEntry {
        public String key;
        public String value;
        public long timestamp;
    }
}

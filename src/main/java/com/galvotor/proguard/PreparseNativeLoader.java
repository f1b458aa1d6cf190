/*
 * Channel cache that requests native ads for a slot from AdRepository and keeps parsed results in
 * a Data-to-Native map. Its load callback drives the inherited requested, loading and failed flags
 * read by the controller's polling loop. A local broadcast about pre-parse results removes the
 * matching entries, getStatus reports how many remain, and getAd returns their ads. Every access
 * to the map is synchronized on the map itself.
 */
package com.galvotor.proguard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galvotor.entity.Data;
import com.galvotor.entity.Model;
import com.galvotor.entity.strategy.Native;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PreparseNativeLoader extends TimedCache<List<Native>> {
/**
 * Insertion order is kept, so getAd returns ads in the order they were stored.
 */
public LinkedHashMap<Data, Native> parsedAds;
public LoadCallback<Model> loadCallback;
public BroadcastReceiver cacheResultReceiver;

public android.os.Handler timeoutHandler;

    public PreparseNativeLoader(Context context, int slotId, long cacheTimeout, int supplyStrategy) {
        super(context, slotId, cacheTimeout);
        parsedAds = new LinkedHashMap<Data, Native>();
        // onStart and onFailure set the flags the controller checks; onSuccess changes nothing
        // here.
        loadCallback = new LoadCallback<Model>() {
            @Override
            public void onSuccess(int dataSize, Model s) {
            }

            @Override
            public void onStart() {
                // Setting requested keeps runRequestLoop from requesting this cache again until
                // resetChannelState clears it.
                requested = true;
                loading = true;
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                // failed makes runRequestLoop drop this channel on its next pass.
                failed = true;
                loading = false;
            }
        };

        cacheResultReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("action_notify_preparse_cache_result".equals(action)) {
                    // A missing id becomes -1 and a missing result type becomes 0, so an entry
                    // matched by id is removed unless the result type is 1.
                    long adId = intent.getLongExtra("ad_id", -1L);
                    int parseResultTypeIndex = intent.getIntExtra("parse_result_type", 0);

                    synchronized (parsedAds) {
                        if (parsedAds.size() > 0) {
                            Iterator<Data> iterator = parsedAds.keySet().iterator();

                            // Removal goes through the iterator, the only way to remove entries
                            // while iterating a LinkedHashMap without a concurrent-modification
                            // error.
                            while (iterator.hasNext()) {
                                Data data = iterator.next();

                                if (data.id == adId) {
                                    if (parseResultTypeIndex != 1) {
                                        iterator.remove();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        };

        // Runs on the main looper; message 3, posted by show(), has no action in either branch.
        timeoutHandler =
                new android.os.Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        switch (msg.what) {
                            case 3:
                                break;
                            default:
                                break;
                        }
                    }
                };

        extra = null;

        // Registration failures are swallowed, so the loader still works but no longer prunes
        // entries from pre-parse results.
        try {
            LocalBroadcastManager.getInstance(this.context).registerReceiver(cacheResultReceiver,
                    new IntentFilter("action_notify_preparse_cache_result"));
        } catch (Exception exc) {

        }
    }

    /**
     * Here load() empties the stored ads instead of fetching; show() and the controller's
     * clearCache use it to reset.
     */
    @Override
    public void load() {
        synchronized (parsedAds) {
            parsedAds.clear();
        }
    }

    @Override
    public int getStatus() {
        synchronized (parsedAds) {
            return parsedAds.size();
        }
    }

    @Override
    public void show() {
        // Skips while a request is in flight or without network, so repeated polling does not
        // stack requests.
        if (loading || !CommonUtils.isNetworkConnected(context)) {
            return;
        }
        // Clearing failed and the map before requesting means a new attempt starts with no stale
        // ads.
        failed = false;
        load();

        Message errMsg = timeoutHandler.obtainMessage();
        errMsg.what = 3;
        timeoutHandler.sendMessageDelayed(errMsg, timeoutMillis);

        AdRepository.getInstance(context).requestNativeAd(Integer.valueOf(slotId), 1, loadCallback, 10);
    }

    @Override
    public List<Native> getAd() {
        List<Native> ads = new ArrayList<Native>();

        synchronized (parsedAds) {
            List<Data> nativeDatas = new ArrayList<Data>();

            for (Map.Entry<Data, Native> entry : parsedAds.entrySet()) {
                Data data = entry.getKey();
                Native mobAd = entry.getValue();

                if (data != null && data.type == 2) {
                    nativeDatas.add(data);
                }

                if (mobAd != null) {
                    ads.add(mobAd);
                }
            }

            return ads;
        }
    }

    @Override
    public void updateStatus(int status) {

    }

}

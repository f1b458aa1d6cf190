/*
 * Loads a list of native ads for one slot and reports either the list or an error to a listener on
 * the main thread. The constructor reads the slot's settings, builds the ordered network list,
 * registers only a "download" loader and starts a background HandlerThread. load checks
 * connectivity and the request rate, resets the loaders and posts message 100. handleMessage then
 * polls the networks on the worker thread until a list arrives, the time budget runs out or
 * destroy is called. Results go through dispatcher, which destroy swaps for a no-op listener.
 */
package com.galvotor.list;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galvotor.CarpError;
import com.galvotor.entity.strategy.Native;
import com.galvotor.proguard.AdConfigHolder;
import com.galvotor.proguard.AdLoader;
import com.galvotor.proguard.CommonUtils;
import com.galvotor.proguard.PreparseNativeLoader;
import com.galvotor.proguard.SettingsStore;
import com.galvotor.proguard.TimedCache;

import java.util.AbstractMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Ad manager.
 */
public class PkxNativeManager implements Handler.Callback {
    public Context context;
    public int slotId;
    /**
     * Network names in polling order, with "facebook" removed; the elements must not be null,
     * since indexOf calls equals on each.
     */
    public String[] sources;
    /**
     * Maps each network name to its loader; names without an entry are skipped during polling.
     */
    public ConcurrentHashMap<String, TimedCache<List<Native>>> loaders = new ConcurrentHashMap<>();
    public ListArrivalListener listener;
    public ListArrivalListener dispatcher;

    /**
     * The polling budget in ms, measured from the start of handleMessage; it starts at 0 and gets
     * the "dawn_" preference added, which is 2000 by default.
     */
    public long maxWaitMs;
    /**
     * volatile because destroy and load write it on the caller's thread while the worker loop
     * reads it.
     */
    public volatile boolean destroyed;
    public HandlerThread workerThread;
    public Handler workerHandler;
    public Handler mainHandler;

    public boolean hasConfig = false;
    /**
     * A no-op sink that destroy installs as dispatcher, so results produced later are dropped.
     */
    public static ListArrivalListener emptyListener = new ListArrivalListener() {
        @Override
        public void onError(CarpError error) {
        }

        @Override
        public void onLoaded(List<Native> ads) {
        }
    };


    /**
     * Create Instance of Ad manager.
     *
     * @param context Application Context.
     * @param slotId  Ad key,type int.
     */

    public PkxNativeManager(Context context, int slotId, int layout) {
        // Relays to the current listener, directly on the thread named "main" and otherwise
        // through mainHandler; the listener is read before posting, so a later setListener call
        // does not redirect a post already queued.
        dispatcher = new ListArrivalListener() {
            @Override
            public void onError(final CarpError zcError) {
                final ListArrivalListener currentListener = listener;
                if ("main".equals(Thread.currentThread().getName())) {
                    if (currentListener != null) {
                        currentListener.onError(zcError);
                    }
                } else {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (currentListener != null) {
                                currentListener.onError(zcError);
                            }
                        }
                    });
                }
            }

            @Override
            public void onLoaded(final List<Native> list) {
                final ListArrivalListener currentListener = listener;
                if ("main".equals(Thread.currentThread().getName())) {
                    if (currentListener != null) {
                        currentListener.onLoaded(list);
                    }
                } else {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (currentListener != null) {
                                currentListener.onLoaded(list);
                            }
                        }
                    });
                }
            }
        };
        this.context = context;
        this.slotId = slotId;
        // hasConfig is true when AdConfigHolder holds a non-empty apsid string for this slot; it
        // is one of the conditions for gated.
        hasConfig = !TextUtils.isEmpty((String) AdConfigHolder.getInstance(context).apsids.get(slotId));
        sources = SettingsStore.getInstance(context).getSortedUnits(slotId, "facebook#download");

        SettingsStore.getInstance(context).getPreferences().getInt("filbert_"+slotId, 2000);
        // One value serves both as the loader's time argument and as the whole polling budget.
        long filbert = SettingsStore.getInstance(context).getPreferences().getInt("dawn_"+slotId, 2000);
        maxWaitMs += filbert;

        PreparseNativeLoader preparseNativeLoader = new PreparseNativeLoader(context, slotId, filbert, layout);
        loaders.put("download", preparseNativeLoader);

        // drop the facebook source from the request order
        int facebookIndex = indexOf(sources, "facebook");
        // For example, ["facebook","download"] gives facebookIndex 0; the first copy moves nothing
        // and the second moves one element, leaving ["download"].
        if (facebookIndex > -1) {
            String[] newSources = new String[sources.length - 1];
            System.arraycopy(sources, 0, newSources, 0, facebookIndex);
            System.arraycopy(sources, facebookIndex + 1, newSources, facebookIndex, newSources.length - facebookIndex);
            sources = newSources;
        }

        // The Handler below is bound to this thread's looper, so handleMessage, with its sleeps,
        // runs off the main thread.
        workerThread = new HandlerThread("sfRequest", Process.THREAD_PRIORITY_BACKGROUND);
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper(), this);

        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Written by load; when true, a ready loader's list is taken only while the elapsed time falls
     * inside the window computed by getCountsAround.
     */
    public boolean gated;

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 100) {
            // Drops any queued 100 messages, so several load calls made before this runs do not
            // start further polling loops afterwards.
            workerHandler.removeMessages(100);
            long started = SystemClock.elapsedRealtime();
            boolean complete = false;
            // Each pass walks sources in order and sleeps 10 ms per network; the loop ends on
            // timeout, on a delivered list or on destroy.
            while (!complete && !destroyed) {
                for (String network : sources) {
                    if (destroyed)
                        break;
                    SystemClock.sleep(10);
                    long now = SystemClock.elapsedRealtime();
                    long requesting = now - started;
                    // With maxWaitMs 2000, the first check past 2000 ms elapsed reports
                    // TIME_OUT_ZC_ERROR once and stops polling.
                    if (requesting > maxWaitMs) {
                        dispatcher.onError(CarpError.TIME_OUT_ZC_ERROR);
                        complete = true;
                        break;
                    }
                    if (!loaders.containsKey(network) || loaders.get(network) == null) {
                        continue;
                    }
                    AdLoader<List<Native>> loader = loaders.get(network);
                    if (loader.loaded) {
                        // When this loader is already marked loaded and the map holds at most one
                        // loader, nothing else can answer, so the timeout error is reported.
                        if (((AbstractMap) loaders).keySet().size() <= 1) {
                            dispatcher.onError(CarpError.TIME_OUT_ZC_ERROR);
                            complete = true;
                            break;
                        }
                    } else {
                        // A positive status means the loader has a result; otherwise show is
                        // called on every pass until it fails, is destroyed or has a result.
                        if (loader.getStatus() > 0) {
                            if (gated) {
                                boolean possible = false;
                                if (gated) {
                                    long[] ready = getCountsAround(network);
                                    // position of the current network in the order
                                    int index = indexOf(sources, network);
                                    // pick a flagged network to the left to measure the time window from
                                    int left = -1;
                                    // The scan overwrites left on each match, so the final value
                                    // comes from the loaded loader farthest left; when it is not
                                    // directly adjacent, the window is measured from one position
                                    // further left, floored at 0.
                                    for (int i = index - 1; i >= 0; i--) {
                                        if (isLoaded(sources[i]) && loaders.get(sources[i]).loaded) {
                                            if ((index - i) > 1) {
                                                left = i == 0 ? 0 : i - 1;
                                            } else {
                                                left = i;
                                            }
                                        }
                                    }
                                    if (left != -1)
                                        ready = getCountsAround(sources[left]);

                                    // For example, ready = {1000, 500} accepts an elapsed time
                                    // between 1000 and 1500 ms; outside that range this network is
                                    // skipped for now.
                                    if (requesting >= ready[0] && requesting <= (ready[0] + ready[1])) {
                                        possible = true;
                                    }
                                }
                                if (!possible)
                                    continue;
                            }
                            // The cast matches the only loader type the constructor registers; an
                            // empty list leaves polling running.
                            List<Native> list = ((PreparseNativeLoader)loader).getAd();
                            if (list.size() > 0) {
                                dispatcher.onLoaded(list);
                                complete = true;
                                break;
                            } else
                                continue;
                        } else {
                            if (!loader.failed && !loader.destroyed) {

                                loader.show();
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Sums the timeouts of registered loaders placed before the network into [0] and those at or
     * after it into [1]. For ["a","b","c"] with timeouts 300, 500 and 700, network "b" gives {300,
     * 1200}. An unknown network has index -1, so every timeout goes into [1].
     */
    public final long[] getCountsAround(String network) {
        int index = indexOf(sources, network);
        int length = sources.length;
        long[] ready = new long[2];
        for (int i = 0; i < length; i++) {
            if (isLoaded(sources[i])) {
                if (i < index) {
                    ready[0] += loaders.get(sources[i]).timeout;
                } else {
                    ready[1] += loaders.get(sources[i]).timeout;
                }
            }
        }
        return ready;
    }

    public final boolean isLoaded(String network) {
        return loaders.containsKey(network) && null != loaders.get(network);
    }

    /**
     * Destroy the Ad manager.
     */
    public void destroy() {
        // Setting the flag stops the worker loop at its next check; swapping dispatcher and
        // clearing mainHandler drops both future results and relays already queued.
        destroyed = true;
        dispatcher = emptyListener;
        workerHandler.removeMessages(100);
        mainHandler.removeCallbacksAndMessages(null);
        if (loaders != null && loaders.size() > 0) {
            TimedCache<List<Native>> downloadLoader = loaders.get("download");
            if (downloadLoader != null) {
                if (downloadLoader instanceof PreparseNativeLoader) {
                    PreparseNativeLoader preparseNativeLoader = (PreparseNativeLoader) downloadLoader;
                    try {
                        // Any exception while unregistering the download loader's receiver is
                        // ignored.
                        LocalBroadcastManager.getInstance(preparseNativeLoader.context).unregisterReceiver(preparseNativeLoader.receiver);
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * A linear scan that returns the first index where the names are equal, or -1 when the name is
     * absent.
     */
    public final int indexOf(String[] sources, String network) {
        int length = sources.length;
        for (int i = 0; i < length; i++) {
            if (sources[i].equals(network))
                return i;
        }
        return -1;
    }

    /**
     * Ad Request.
     */
    public void load() {
        // With no connection, the error is reported at once and nothing is posted to the worker.
        if (!CommonUtils.isNetworkConnected(context)) {
            dispatcher.onError(CarpError.NETWORK_ZC_ERROR);
            return;
        }

        if (!SettingsStore.getInstance(context).canRequest("sfs_apsf_frequently_times")) {
            dispatcher.onError(CarpError.LOAD_TOO_FREQUENTLY);
            return;
        } else {
            // A request is recorded only when it is allowed, so rejected calls do not count
            // against the limit.
            SettingsStore.getInstance(context).recordRequest("sfs_apsf_frequently_times");
        }

        for (String network : sources) {
            if (isLoaded(network))
                loaders.get(network).prepare();
        }
        // Clears the flag destroy sets, so the worker loop can run again.
        destroyed = false;
        TimedCache facebookLoader = loaders.get("facebook");
        // A manager built by this constructor registers no "facebook" loader, so it is not gated.
        gated = hasConfig && facebookLoader != null && facebookLoader.enabled;
        for (String network : sources) {
            if (isLoaded(network)) {
                // Resetting these flags makes the loop treat every loader as fresh, instead of
                // taking the earlier "loaded" path.
                loaders.get(network).loaded = false;
                loaders.get(network).destroyed = false;

            }
        }
        // Starts handleMessage's polling on the worker thread; the result arrives later through
        // dispatcher.
        workerHandler.sendEmptyMessage(100);
    }

    /**
     * Ad listener.
     */
    public void setListener(ListArrivalListener listener) {
        // The listener is read when each result is dispatched, so it may be set before or after
        // load.
        this.listener = listener;
    }

}

/*
 * Mediates native ad loading for one slot across several channels, each backed by a ChannelCache
 * keyed by channel name in channelCaches. initChannels reads the channel priorities and hybrid
 * rotation settings, builds the shared sortedChannels list, and starts a background HandlerThread.
 * load() first answers from caches that already hold ads; otherwise it posts message 100 so
 * runRequestLoop polls the caches in priority order on that thread. channelListener events then
 * chain requests to lower channels through dispatchFilteredAds. Shared lists and per-cache flags
 * are changed under lock, and results reach the app's PkxDataCallBack on the main thread through
 * nativeCallback.
 */
package com.galvotor.proguard;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.SparseArray;

import com.galvotor.CarpError;
import com.galvotor.IPkxController;
import com.galvotor.PkxDataCallBack;
import com.galvotor.Size;
import com.galvotor.entity.strategy.Native;
import com.galvotor.stump.PkxAudience;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class HybridNativeAdController implements Handler.Callback, IPkxController {
    /**
     * Channel names in priority order; the source that resetChannelList copies into sortedChannels
     * and that the fallback scans walk.
     */
    public String[] priorities;
    /**
     * Rotation order used when hybrid mode is on; getCurrentChannel indexes it with a persisted
     * counter.
     */
    public String[] channelOrder;
    /**
     * Maps a rotation entry to a cache key; a name missing from it yields null, so takeCachedAd
     * finds no hybrid ad and falls back to the priority scan.
     */
    public static final Map<String, String> CHANNEL_NAMES = new HashMap<String, String>();

    static {
        CHANNEL_NAMES.put("buc", "buc");
        CHANNEL_NAMES.put("gdtc", "gdtc");
    }

    /**
     * Concurrent map because it is read from the handler thread and from callers of takeCachedAd
     * and load.
     */
    public ConcurrentHashMap<String, ChannelCache<Native>> channelCaches =
            new ConcurrentHashMap<String, ChannelCache<Native>>();
    public int slotId;
    public Context context;

    public Size size;
    /**
     * Guards load() against reentry; set again to false on every path that ends a load, including
     * runRequestLoop exits.
     */
    public volatile boolean loading;
    public volatile boolean hybridEnabled;
    public volatile PkxDataCallBack dataCallBack;

    /**
     * Overall deadline in milliseconds for one runRequestLoop run, measured from its start.
     */
    public long timeoutMillis;
    public CacheFiller mHybridCacheRunnable;
    /**
     * Single monitor for sortedChannels, priorities and cache flags; the locked helpers call each
     * other, which works because Java monitors are reentrant.
     */
    public final Object lock = new Object();
    /**
     * Set by fill() and consumed by the next load(), which then reports success at once if any
     * cache already holds an ad.
     */
    public volatile boolean fillRequested;
    /**
     * Checked by runRequestLoop on each pass and each channel, so destroy() stops the loop
     * mid-pass.
     */
    public volatile boolean destroyed;
    public PriorityTracker channelStore;
    /**
     * True from the moment load() posts the loop until runRequestLoop returns; while set, fill()
     * does nothing, so a fill cannot reset lists the loop is walking.
     */
    public boolean pollScheduled;

    /**
     * Listener attached to each cache that gets requested; a channel's first non-error add or
     * request event marks it loaded and lets dispatchFilteredAds request the next lower channel.
     */
    public CacheEventListener channelListener = new CacheEventListener() {

        @Override
        public void onAdRequested(String slotIdStr, boolean isError) {
            if (isError) {
                return;
            }

            // The loaded check makes repeated events from the same channel a no-op until
            // onAdConsumed marks it unloaded again.
            if (!channelStore.isLoaded(slotIdStr)) {
                channelStore.markLoaded(slotIdStr);
                dispatchFilteredAds(sortedChannels, AdPlatformFactory.createSet(),slotIdStr);
            }
        }

        @Override
        public void onAdAdded(String channel, boolean isError) {
            if (isError) {
                return;
            }

            if (!channelStore.isLoaded(channel)) {
                channelStore.markLoaded(channel);
                dispatchFilteredAds(sortedChannels, AdPlatformFactory.createSet(),channel);
            }
        }

        @Override
        public void onAdConsumed(String channelStr, boolean isError) {
            if (isError) {
                return;
            } else {
                // Clearing the mark lets the next add or request event from this channel trigger
                // dispatch again.
                channelStore.markUnloaded(channelStr);
            }

        }

    };

    /**
     * Pre-fills the caches in the background through CacheFiller after resetting the channel list
     * and per-cache flags.
     */
    @Override
    public void fill() {
        // Only records the missing network with the stats reporter; the fill still goes ahead.
        if (!CommonUtils.isNetworkConnected(context)) {
            AdStatsReporter.reportFillEnd(context, slotId, "909");
        }

        if (pollScheduled) {
            return;
        }

        // Set before the fill so a later load() can answer from the caches this fill populates.
        fillRequested = true;
        resetChannelList();
        resetChannelState();

        synchronized (lock) {
            mHybridCacheRunnable.fill(context, slotId);
        }
    }

    /**
     * Clears failed and requested on every priority channel so runRequestLoop will request each of
     * them again.
     */
    public final void resetChannelState() {
        synchronized (lock) {
            for (String priority : priorities) {
                ChannelCache<Native> cache = channelCaches.get(priority);
                if (cache != null) {
                    cache.failed = false;
                    cache.requested = false;
                }
            }
        }
    }

    /**
     * Sums getStatus over all caches; a total of zero or less lets takeCachedAd and getCachedAd
     * return null without taking the lock.
     */
    public int getCachedCount() {
        int count = 0;
        for (ChannelCache<Native> cache : channelCaches.values()) {
            count += cache.getStatus();
        }

        return count;
    }

    /**
     * Applies a new priority list through AdEventLogger.buildPriority, which also yields the new
     * overall timeout.
     */
    @Override
    public void setPriority(String[] channels) {
        synchronized (lock) {
            StringArrayWithTime channelArray = AdEventLogger.buildPriority(context, slotId, 1, channels,
                    timeoutMillis, channelCaches);

            // A null result leaves the current priorities, timeout and lists untouched.
            if (channelArray == null) {
                return;
            }

            this.priorities = channelArray.values;
            timeoutMillis = channelArray.timestamp;
            // The list is refilled in place rather than replaced, because channelStore and
            // mHybridCacheRunnable were built on this same list object and are also updated here.
            sortedChannels.clear();
            sortedChannels.addAll(Arrays.asList(priorities));

            channelStore.updateList(sortedChannels);
            mHybridCacheRunnable.updateList(sortedChannels);
            bindCallbacks();
        }
    }

    @Override
    public void destroy() {
        destroyed = true;
        loading = false;
    }

    /**
     * initChannels runs from the constructor, so the handler thread exists before the first
     * load().
     */
    public HybridNativeAdController(Context context, int slotId, Size size) {
        this.context = context;
        this.slotId = slotId;
        this.size = size;
        initChannels();
    }

    /**
     * Builds the plan of channels and overall timeout, creating the buc cache when buc is in the
     * list. It returns null on a null context, null caches, or a null or empty platform list.
     */
    public final AdPlatformFactory.PlatformPlan prepareChannels(Context context, int slotId, String[] platforms, ConcurrentHashMap<String, ChannelCache<Native>> caches) {
        if (context == null || platforms == null || platforms.length == 0 || caches == null) {
            return null;
        }

        // keep only the channels this controller supports
        String[] channelArray = null;
        // Keeps input order but drops every name other than buc and gdtc; for example ironsource,
        // gdtc, buc becomes gdtc, buc.
        if (platforms != null && platforms.length != 0) {
            List<String> channelList = new ArrayList<>();
            List<String> channelNames = Arrays.asList("buc", "gdtc");

            for (int i = 0; i < platforms.length; i++) {
                if (channelNames.contains(platforms[i])) {
                    channelList.add(platforms[i]);
                }
            }
            channelArray = new String[channelList.size()];
            for (int i = 0; i < channelList.size(); i++) {
                channelArray[i] = channelList.get(i);
            }
        }

        // a channel list set for this slot overrides the configured one
        SparseArray slotChannels = PkxAudience.sSlotIds;
        // The per-slot list replaces the filtered one as is, so it is not limited to buc and gdtc.
        if (slotChannels != null && slotChannels.get(slotId) != null) {
            channelArray = (String[]) slotChannels.get(slotId);
        }

        if (channelArray == null) {
            return null;
        }

        // Only buc gets a cache created here; any other listed channel has no cache, and
        // runRequestLoop skips such a channel.
        boolean hasBuCTT = false;
        if (channelArray.length != 0) {
            for (int i = 0; i < channelArray.length; i++) {
                if ("buc".equals(channelArray[i])) {
                    hasBuCTT = true;
                    break;
                }
            }
        }

        long timeout = 0;
        if (hasBuCTT) {
            String bucChannel = "buc";
            // The timeout is read from preferences under the key buc_ plus the slot id, for
            // example buc_7 for slot 7, with 2000 as default; without buc the plan timeout stays
            // 0.
            timeout += SettingsStore.getInstance(context).getPrefs().getInt(bucChannel + "_" + slotId, 2000);
            ChannelCache<Native> nativeMediator =
                    new BucChannelCache(context, slotId, timeout);
            nativeMediator.adSize = size;
            caches.put(bucChannel, nativeMediator);
        }

        return new AdPlatformFactory.PlatformPlan(channelArray, timeout);
    }

    /**
     * Returns one cached ad, preferring the current rotation channel in hybrid mode and otherwise
     * the first priority channel that holds ads.
     */
    public Native takeCachedAd() {
        if (getCachedCount() <= 0) {
            return null;
        }
        synchronized (lock) {
            Native ad = null;
            if (hybridEnabled) {
                // getCachedAd takes the same lock again, which is allowed because the monitor is
                // reentrant.
                ad = getCachedAd(CHANNEL_NAMES.get(getCurrentChannel()));
                // The rotation counter advances on every hybrid take, even when that channel had
                // no ad, so the next take tries the next channel in the order.
                AdPrefs.setHybridOrderIndex(context, AdPrefs.getHybridOrderIndex(context) + 1);
            }
            if (ad == null) {
                // The fallback returns the first channel in priority order whose status is
                // positive and ignores the rotation.
                for (String priority : priorities) {
                    ChannelCache<Native> cache = channelCaches.get(priority);

                    if (cache != null && cache.getStatus() > 0) {
                        return cache.getAd();
                    }
                }
            }
            return ad;
        }
    }

    /**
     * Reads the persisted rotation index and wraps it to 0 once it runs past the end of
     * channelOrder.
     */
    public final String getCurrentChannel() {
        int index = AdPrefs.getHybridOrderIndex(context);
        // With an order of three entries, a stored index of 3 is reset to 0 and saved, so the
        // rotation cycles 0, 1, 2, 0.
        if (index > channelOrder.length - 1) {
            AdPrefs.setHybridOrderIndex(context, 0);
            index = 0;
        }
        String message = "getCurrent index : " + index + ", current channel : " + channelOrder[index];
        return channelOrder[index];
    }

    /**
     * Returns an ad only from the named channel's cache, and only when that cache reports a
     * positive status; a null name or unknown channel gives null.
     */
    public Native getCachedAd(String channelName) {
        if (getCachedCount() <= 0) {
            return null;
        }
        synchronized (lock) {
            ChannelCache<Native> cache = channelName == null ? null : channelCaches.get(channelName);
            if (cache == null) {
                return null;
            }

            return cache.getStatus() > 0 ? cache.getAd() : null;
        }
    }

    /**
     * Calls load() on every priority channel's cache; for PreparseNativeLoader this empties its
     * parsed ads.
     */
    @Override
    public void clearCache() {
        synchronized (lock) {
            for (String priority : priorities) {
                ChannelCache<Native> cache = channelCaches.get(priority);

                if (cache != null) {
                    cache.load();
                }
            }
        }
    }

    /**
     * 初始化各个渠道的参数
     */
    public final void initChannels() {
        // The switch, the show type and the instant-user flag together decide whether hybrid
        // rotation is used.
        int switchType = CarpConfigStore.getHybridSwitch(context, slotId);
        int showType = CarpConfigStore.getHybridType(context, slotId);
        boolean isInstant = AdPrefs.isInstantUser(context);

        channelOrder = CarpConfigStore.getHybridOrder(context, slotId);

        StringUtils.newBuilder("initHybridData, mOrder : ").append(Arrays.toString(channelOrder)).toString();
        // Hybrid mode stays off when the switch or the show type is 0, when the type is 1 and the
        // user is not instant, when the type is 2 and the user is instant, or when the first order
        // entry is empty.
        if (switchType == 0 || showType == 0 ||
                (showType == 1 && !isInstant) ||
                (showType == 2 && isInstant) ||
                TextUtils.isEmpty(channelOrder[0])) {
            hybridEnabled = false;
        } else {
            hybridEnabled = true;
        }

        synchronized (lock) {
            // The default priority string is used only when no priorities are stored for this
            // slot.
            String defPriority = AdConfigHolder.getInstance(context).defaultPriorities.get(slotId, "ironsource#isis#isb");
            priorities = SettingsStore.getInstance(context).getPriorities(slotId, defPriority);
            // A null plan keeps the stored priorities and leaves timeoutMillis at its current
            // value.
            AdPlatformFactory.PlatformPlan plan = prepareChannels(context, slotId, priorities, channelCaches);

            if (plan != null) {
                priorities = plan.platforms;
                timeoutMillis = plan.timeout;
            }
        }

        resetChannelList();

        // Both helpers are built on the sortedChannels list object itself, so later in-place
        // refills are visible to them.
        channelStore = new PriorityTracker(sortedChannels);
        mHybridCacheRunnable = new CacheFiller(sortedChannels, channelCaches, channelListener);
        bindCallbacks();

        // runRequestLoop runs on this background thread, so its sleeps and polling never block the
        // caller of load().
        hThread = new HandlerThread("sfRequest", Process.THREAD_PRIORITY_BACKGROUND);
        hThread.start();
        mHandler = new Handler(hThread.getLooper(), this);
    }

    /**
     * Returns the sum of the timeouts of every channel ranked above the given one; runRequestLoop
     * uses it as the earliest moment that channel may win. With higher channels at 500 and 800 ms,
     * a third-ranked channel gets 1300.
     */
    public final long sumPriorLatency(String channel) {
        synchronized (lock) {
            int position = sortedChannels.indexOf(channel);
            long totalTimeout = 0;

            for (int i = 0; i < position; i++) {
                String curr = sortedChannels.get(i);
                ChannelCache<Native> cache = channelCaches.get(curr);

                if (cache != null) {
                    totalTimeout += cache.timeoutMillis;
                } else {
                    // When a higher channel has no cache, it adds nothing to the sum and
                    // rebalanceCache is run for the given channel.
                    rebalanceCache(channel);
                }
            }

            return totalTimeout;
        }
    }

    /**
     * Starts one load: it answers from the caches when it can, otherwise it hands polling to the
     * background thread.
     */
    @Override
    public void load() {
        if (loading) {
            return;
        }
        loading = true;
        // Without network the failure is reported at once through the NoOpAd path, which is the
        // only failure nativeCallback forwards.
        if (!CommonUtils.isNetworkConnected(context)) {
            nativeCallback.onAdFailed(NoOpAd.INSTANCE, CarpError.NETWORK_ZC_ERROR);
            loading = false;
            return;
        }
        destroyed = false;

        boolean loadedFromCaches = false;

        // After a fill, any priority cache holding an ad ends the load at once; the ad itself is
        // not passed here, so onLoaded gets null.
        if (fillRequested) {
            fillRequested = false;
            for (String priority : priorities) {
                ChannelCache<Native> mediator = channelCaches.get(priority);

                if (mediator != null && mediator.getStatus() > 0) {
                    loadedFromCaches = true;
                    nativeCallback.onNativeLoaded(null);
                    loading = false;
                    break;
                }
            }
        }

        if (loadedFromCaches) {
            return;
        }

        // In hybrid mode an ad already waiting in the current rotation channel also ends the load
        // without polling.
        if (hybridEnabled) {
            ChannelCache<Native> cur = channelCaches.get(getCurrentChannel());

            if (cur != null && cur.getStatus() > 0) {
                StringUtils.newBuilder("scanHybridCache, onLoaded in load method, curChannelStr : ").
                        append(getCurrentChannel()).toString();
                loadedFromCaches = true;
                nativeCallback.onNativeLoaded(null);

                loading = false;
            }
        }
        if (loadedFromCaches) {
            return;
        }

        // Refills the channel list, clears request flags and loaded marks, so the polling run
        // starts from the full priority order.
        resetChannelList();
        resetChannelState();
        channelStore.clearLoaded();

        // Set before posting so a fill() arriving before the loop starts is already blocked.
        pollScheduled = true;
        mHandler.sendEmptyMessage(100);
    }

    /**
     * Hands the timeout of each lower channel on from the channel above it,
     * down to the given channel.
     *
     * @param channel the channel that is dropped from the order
     */
    public final void rebalanceCache(String channel) {
        synchronized (lock) {
            int prtIndex = sortedChannels.indexOf(channel);
            // Walks from the bottom up to just below the channel, copying each upper neighbour's
            // timeout down; for order a, b, c with a dropped, c takes b's timeout, then b takes
            // a's.
            for (int i = sortedChannels.size() - 1; i > prtIndex; i--) {
                if (i - 1 < 0) {
                    continue;
                }
                String curChannel = sortedChannels.get(i);
                String preChannel = sortedChannels.get(i - 1);

                if (TextUtils.isEmpty(curChannel)
                        || TextUtils.isEmpty(preChannel)) {
                    continue;
                }

                if (channelCaches != null && channelCaches.size() > 0 && channelCaches.get(preChannel) != null
                        && channelCaches.get(curChannel) != null) {
                    channelCaches.get(curChannel).timeoutMillis =
                            channelCaches.get(preChannel).timeoutMillis;
                }
            }
        }
    }

    /**
     * Rebuilds sortedChannels in place from priorities, undoing removals made by runRequestLoop.
     */
    public final void resetChannelList() {
        synchronized (lock) {
            sortedChannels.clear();
            sortedChannels.addAll(Arrays.asList(priorities));
        }
    }

    /**
     * Runs on hThread; only message 100 does anything, and it starts a full runRequestLoop.
     */
    @Override
    public boolean handleMessage(Message msg) {
        int msgId = msg.what;

        switch (msgId) {
            case 100:
                // Drops duplicate queued starts so back-to-back posts lead to one loop run.
                mHandler.removeMessages(100);
                runRequestLoop();
                break;
            default:
                break;
        }
        // The return value false is the one Handler.Callback uses when the Handler's own
        // handleMessage should also run.
        return false;
    }

    /**
     * Polls the channels every 25 ms until one ad is ready, all channels fail (or there are none),
     * the deadline passes, or destroy is called. Each exit path clears loading, and the stop on a
     * ready ad does so only when a data callback is set.
     */
    public final void runRequestLoop() {
        boolean hasLoaded = false;
        // Captured once, so the deadline and the stop window are measured from the start of the
        // whole run, not from each pass.
        long now = SystemClock.elapsedRealtime();

        while (!hasLoaded && !destroyed) {
            // Slept outside the lock, so other locked calls do not wait for the pass.
            SystemClock.sleep(25);
            synchronized (lock) {
                // An empty list, for example after every channel was removed, ends the run as no
                // fill.
                if (sortedChannels.isEmpty()) {
                    loading = false;
                    nativeCallback.onAdFailed(NoOpAd.INSTANCE, CarpError.NO_FILL);
                    break;
                }
                Set<String> arrivedServe = AdPlatformFactory.createSet();
                Iterator<String> iterator = sortedChannels.iterator();

                while (true) {
                    if (!iterator.hasNext()) {
                        break;
                    }

                    String curChannel = iterator.next();

                    if (destroyed) {
                        break;
                    }

                    long current = SystemClock.elapsedRealtime();
                    // The deadline is checked per channel, so a timeout can end the run partway
                    // through a pass.
                    if (current - now > timeoutMillis) {
                        nativeCallback.onAdFailed(NoOpAd.INSTANCE, CarpError.TIME_OUT_ZC_ERROR);
                        loading = false;
                        hasLoaded = true;
                        break;
                    }

                    if (curChannel == null || !channelCaches.containsKey(curChannel)
                            || channelCaches.get(curChannel) == null) {
                        continue;
                    }

                    ChannelCache<Native> cache = channelCaches.get(curChannel);

                    // A failed channel is dropped and the timeouts below it shift up, unless it is
                    // the last one left, which ends the run as no fill.
                    if (cache.failed) {
                        if (sortedChannels.size() > 1) {
                            rebalanceCache(curChannel);
                            iterator.remove();
                        } else {
                            loading = false;
                            nativeCallback.onAdFailed(NoOpAd.INSTANCE, CarpError.NO_FILL);
                            hasLoaded = true;
                            break;
                        }
                    } else if (cache.getStatus() > 0) {
                        // stop once every higher channel has had its time
                        boolean canStop = current - now > sumPriorLatency(curChannel)
                                && current - now < timeoutMillis;
                        if (canStop) {
                            if (dataCallBack != null) {
                                nativeCallback.onNativeLoaded(null);
                                loading = false;
                            }
                            hasLoaded = true;
                            break;
                        }
                    } else {
                        // An idle, unrequested channel is requested and given channelListener, so
                        // its events can chain to lower channels.
                        if (!cache.loading && !cache.requested) {
                            if (!arrivedServe.contains(curChannel)
                                    || channelStore.getPrecedingIds(curChannel)) {
                                channelStore.markUnloaded(curChannel);
                                cache.eventListener = channelListener;
                                cache.needError = false;
                                cache.show();
                            }
                        }
                    }
                }
            }
        }

        pollScheduled = false;
    }

    /**
     * Points the adListener of every priority channel's cache at nativeCallback so their results
     * reach the app callback.
     */
    public final void bindCallbacks() {
        synchronized (lock) {
            for (String priority : priorities) {
                boolean isInArray = channelCaches.containsKey(priority) && channelCaches.get(priority) != null;

                if (isInArray) {
                    channelCaches.get(priority).adListener = nativeCallback;
                }
            }
        }
    }

    /**
     * Working copy of the priority order; runRequestLoop removes failed channels from it, and it
     * is shared with channelStore and the cache filler.
     */
    public List<String> sortedChannels = Collections.synchronizedList(new ArrayList<String>());

    /**
     * After anchor reports, requests at most one channel: the first filtered channel that
     * channelStore allows, that ranks below anchor, and whose following ids do not contain anchor.
     * For filtered order a, b, c and anchor b, a and b are skipped and c is requested.
     */
    public final void dispatchFilteredAds(List<String> inputChannels, Set<String> platformFilter, String anchor) {
        if (inputChannels == null || platformFilter == null || anchor == null) {
            return;
        }

        List<String> channels = new ArrayList<>();
        List<String> platformList = new ArrayList<>();

        platformList.addAll(inputChannels);
        for (String channel : platformList) {
            if (platformFilter.contains(channel)) {
                channels.add(channel);
            }
        }

        for (String inputChannel : channels) {
            // A channel that channelStore does not allow to load is passed over without ending the
            // search.
            if (!channelStore.canLoad(inputChannel)) {
                continue;
            }

            boolean shouldLoad = false;
            if (anchor == null || inputChannel == null) {
                shouldLoad = true;
            } else {
                if (channels.contains(anchor)) {
                    if (inputChannel.equals(anchor)) {
                        shouldLoad = true;
                    } else {
                        int targetPriority = 0;

                        for (String channel : channels) {
                            targetPriority++;
                            if (inputChannel.equals(channel)) {
                                break;
                            }
                        }

                        int anchorPriority = 0;
                        for (String channel : channels) {
                            anchorPriority++;
                            if (anchor.equals(channel)) {
                                break;
                            }
                        }

                        if (targetPriority <= anchorPriority) {
                            shouldLoad = true;
                        }
                    }
                }
            }

            // Despite its name, shouldLoad marks the anchor itself and channels ranked at or above
            // it, and such channels are skipped.
            if (shouldLoad || channelStore.getFollowingIds(inputChannel).contains(anchor)) {
                continue;
            }

            ChannelCache<Native> nativeMediator = channelCaches.get(inputChannel);
            if (nativeMediator != null) {
                channelStore.markUnloaded(inputChannel);
                nativeMediator.needError = false;
                nativeMediator.eventListener = channelListener;
                nativeMediator.show();
            }
            // The loop ends after the first eligible channel even when it has no cache, so one
            // event requests at most one channel.
            break;
        }
    }

    public HandlerThread hThread;
    public Handler mHandler;

    /**
     * Bridges cache results to the app's PkxDataCallBack, reading dataCallBack fresh each time so
     * a callback swapped or cleared meanwhile is respected.
     */
    public NativeAdListener nativeCallback = new NativeAdListener() {
        @Override
        public void onNativeLoaded(final Native data) {
            String TAG_SInner = "PithNativeCallback onAdLoaded, data :" + data;

            // Called directly on the main thread; from other threads the delivery is posted to the
            // main thread.
            if (MainThread.isMainThread()) {
                PkxDataCallBack callBack = dataCallBack;
                if (callBack != null) {
                    callBack.onLoaded(data);
                }
            } else {
                MainThread.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        PkxDataCallBack callBack = dataCallBack;
                        if (callBack != null) {
                            callBack.onLoaded(data);
                        } else if (data != null) {
                            // With no receiver left, the posted ad is destroyed.
                            data.destroy();
                        }
                    }
                });
            }
        }

        @Override
        public void onAdFailed(final ChannelCache baseMediator, final CarpError error) {
            String TAG_ERR = "PithNativeCallback onAdError, whichChannel :" + baseMediator;
            // Only the NoOpAd instance, used by the controller for overall results, reaches
            // onError; failures from single channel caches are not forwarded.
            if (NoOpAd.INSTANCE.equals(baseMediator)) {
                if (MainThread.isMainThread()) {
                    PkxDataCallBack callBack = dataCallBack;
                    if (callBack != null) {
                        callBack.onError(error);
                    }
                } else {
                    MainThread.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            PkxDataCallBack callBack = dataCallBack;
                            if (callBack != null) {
                                callBack.onError(error);
                            }
                        }
                    });
                }
            }
        }

        @Override
        public void onAdLoaded(final ChannelCache baseMediator) {
            MainThread.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    PkxDataCallBack callBack = dataCallBack;
                    if (callBack != null) {
                        callBack.onClick();
                    }
                }
            });
        }

        @Override
        public void onAdShown(final ChannelCache baseMediator) {
            MainThread.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    PkxDataCallBack callBack = dataCallBack;
                    if (callBack != null) {
                        callBack.onDismissed();
                    }
                }
            });
        }

        @Override
        public void onAdClicked(final ChannelCache baseMediator) {
            MainThread.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    PkxDataCallBack callBack = dataCallBack;
                    if (callBack != null) {
                        callBack.onDisplayed();
                    }
                }
            });
        }
    };
}

/*
 * Runs a waterfall of native-ad loaders for one slot. initialize works out the priority order and
 * the overall timeout. load either hands over an ad already filled after fill, or queues message
 * 100 to a background thread, where processQueue polls the loaders every 25 ms, starts requests
 * and delivers the first ready ad whose turn has come. stateListener reacts to loader progress by
 * starting the next eligible loader through loadNextInOrder and PriorityTracker. eventListener
 * relays loader events and final errors to the callback on the main thread. orderList, adCache and
 * priorityNames are shared by these paths and guarded by lock.
 */
package com.galvotor.proguard;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.galvotor.CarpError;
import com.galvotor.IPkxController;
import com.galvotor.PkxDataCallBack;
import com.galvotor.entity.strategy.Native;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class NativeAdController implements Handler.Callback, IPkxController {
	public int slotId;
	public int adType;
	public Context context;
	/**
	 * Loaders keyed by name. countCachedAds sums every entry, while lookups follow the names in
	 * priorityNames or orderList.
	 */
	public ConcurrentHashMap<String, AdLoader<Native>> adCache = new ConcurrentHashMap();
	/**
	 * Names in priority order. resetOrder copies them into orderList.
	 */
	public String[] priorityNames;
	/**
	 * Overall budget in milliseconds, counted from the start of processQueue. It stays 0 unless a
	 * platform plan or setPriority supplies a value.
	 */
	public long timeout;
	public volatile PkxDataCallBack callback;
	public FillScheduler scheduler;
	public PriorityTracker priorityTracker;
	/**
	 * Working copy of the order. processQueue removes finished names, and resetOrder restores the
	 * full list before each fill and load.
	 */
	public List<String> orderList = Collections.synchronizedList(new ArrayList());
	public HandlerThread workerThread;
	public Handler handler;
	/**
	 * loading keeps load from starting a second run, stopped ends a running one, and fillRequested
	 * makes the next load look for an already filled ad first.
	 */
	public volatile boolean loading;
	public volatile boolean stopped;
	public volatile boolean fillRequested;
	/**
	 * Set when load queues a run and cleared when processQueue returns. fill does nothing while it
	 * is set.
	 */
	public boolean scheduled;
	public final Object lock = new Object();
	/**
	 * Installed as adOptions on every loader started here. The first report for a name marks it in
	 * the tracker and may start the next loader in order.
	 */
	public CacheEventListener stateListener = new CacheEventListener() {

		@Override
		public void onAdRequested(String name, boolean isLoaded) {
			// Ignored when the loader reports isLoaded or the name is already marked. So each name
			// triggers at most one follow-up start until it is unmarked again.
			if (isLoaded) {
				return;
			} else {
				if (priorityTracker.isLoaded(name)) {
					return;
				}
				priorityTracker.markLoaded(name);
				loadNextInOrder(orderList, AdPlatformFactory.createSet(), name);
			}
		}

		@Override
		public void onAdConsumed(String name, boolean isLoaded) {
			// Records slot state 2 on every consumed ad, whatever isLoaded says, then unmarks the
			// name so it counts as pending again.
			SettingsStore.getInstance(context).updateSlotState(slotId, 2);
			if (isLoaded) {
				return;
			} else {
				priorityTracker.markUnloaded(name);
			}
		}

		@Override
		public void onAdAdded(String name, boolean isLoaded) {
			// Records slot state 2 first, then acts as onAdRequested does.
			SettingsStore.getInstance(context).updateSlotState(slotId, 2);
			if (isLoaded) {
				return;
			}
				if (priorityTracker.isLoaded(name)) {
					return;
				}
				priorityTracker.markLoaded(name);
				loadNextInOrder(orderList, AdPlatformFactory.createSet(), name);

		}
	};
	/**
	 * Relays loader events to the callback. As wired here, loaded maps to onClick, shown to
	 * onDismissed and clicked to onDisplayed, each posted to the main thread.
	 */
	public NativeAdListener eventListener = new NativeAdListener() {
		@Override
		public void onNativeLoaded(final Native ad) {

			// On the main thread the ad is handed over directly. Only the posted path destroys the
			// ad if no callback is left by the time it runs.
			if (MainThread.isMainThread()) {
				if (callback != null) {
					callback.onLoaded(ad);
				}
			} else {
				MainThread.runOnMainThread(new Runnable() {
					public void run() {
						if (callback != null) {
							callback.onLoaded(ad);
						} else {
							ad.destroy();
						}
					}
				});
			}
		}

		@Override
		public void onAdLoaded(final AdLoader loader) {
			MainThread.runOnMainThread(new Runnable() {
				public void run() {
					if (callback != null) {
						callback.onClick();
					}
				}
			});
		}

		@Override
		public void onAdShown(final AdLoader loader) {
			MainThread.runOnMainThread(new Runnable() {
				public void run() {
					if (callback != null) {
						callback.onDismissed();
					}
				}
			});
		}


		@Override
		public void onAdFailed(final AdLoader loader, final CarpError err) {
			// Failures of single loaders stop here. Only NoOpAd.INSTANCE, which the controller
			// uses for its own no-fill, timeout and network errors, reaches the callback.
			if (NoOpAd.INSTANCE.equals(loader)) {
				if (!MainThread.isMainThread()) {
					MainThread.runOnMainThread(new Runnable() {
						public void run() {
							if (callback != null) {
								callback.onError(err);
							}
						}
					});
				} else if (callback != null) {
					callback.onError(err);
				}
			}
		}


		@Override
		public void onAdClicked(final AdLoader adLoader) {
			MainThread.runOnMainThread(new Runnable() {
				public void run() {
					if (callback != null) {
						callback.onDisplayed();
					}
				}
			});
		}
	};

	public NativeAdController(Context context, int slotId, int adType) {
		this.context = context;
		this.slotId = slotId;
		this.adType = adType;
		initialize(adType);
	}

	/**
	 * A platform plan, when present, replaces both the names and the timeout. orderList is filled
	 * before the tracker copies it and the scheduler takes it, and listeners are bound before any
	 * run can start.
	 */
	public final void initialize(int adType) {
		synchronized (this.lock) {
			String settings = AdConfigHolder.getInstance(this.context).priorityConfigs.get(this.slotId, "");
			this.priorityNames = SettingsStore.getInstance(this.context).getPriorityNames(this.slotId, settings);
			AdPlatformFactory.PlatformPlan p = AdPlatformFactory.createPlatformPlan(
					this.context, this.slotId, this.priorityNames, this.adCache);
			if (p != null) {
				this.priorityNames = p.platforms;
				this.timeout = p.timeout;
			}
		}

		this.resetOrder();
		this.priorityTracker = new PriorityTracker(this.orderList);
		this.scheduler = new FillScheduler(this.orderList, this.adCache, this.stateListener);
		this.bindAdListeners();
		this.workerThread = new HandlerThread("sfRequest", 10);
		this.workerThread.start();
		// The handler uses this controller as its callback, so message 100 runs processQueue on
		// the worker thread instead of the caller's.
		this.handler = new Handler(this.workerThread.getLooper(), this);
	}

	public Native getLoadedAd() {
		// Loader statuses are summed, so statuses 0, 1 and 2 give 3. A total of 0 or less returns
		// null at once. Otherwise the first loader in priority order with a positive status
		// supplies the ad.
		if (this.countCachedAds() <= 0) {
			return null;
		} else {
			synchronized (this.lock) {
				String[] names = this.priorityNames;
				int i = names.length;
				for (int j = 0; j < i; ++j) {
					String name = names[j];
					AdLoader<Native> loader = this.adCache.get(name);
					if (loader != null && loader.getStatus() > 0) {
						return (Native) loader.getAd();
					}
				}
				return null;
			}
		}
	}

	public int countCachedAds() {
		int count = 0;
		Collection<AdLoader<Native>> loaders = this.adCache.values();
		for (AdLoader<Native> l : loaders) {
			count += l.getStatus();
		}
		return count;
	}

	@Override
	public void clearCache() {
		synchronized (this.lock) {
			String[] names = this.priorityNames;
			int length = names.length;
			for (int index = 0; index < length; ++index) {
				String name = names[index];
				AdLoader<Native> loader = this.adCache.get(name);
				if (loader != null) {
					loader.load();
				}
			}

		}
	}

	/**
	 * Clearing both flags lets processQueue consider every named loader again, since it drops
	 * loaded ones from the order and skips destroyed ones.
	 */
	public final void resetLoadState() {
		synchronized (this.lock) {
			String[] names = this.priorityNames;
			int length = names.length;
			for (int index = 0; index < length; ++index) {
				String name = names[index];
				AdLoader<Native> loader = this.adCache.get(name);
				if (loader != null) {
					loader.loaded = false;
					loader.destroyed = false;
				}
			}

		}
	}

	@Override
	public void destroy() {
		// Setting stopped makes a running processQueue leave at its next check. The loaders are
		// destroyed without taking lock.
		this.stopped = true;
		this.loading = false;
		String[] names = this.priorityNames;
		int length = names.length;
		for (int index = 0; index < length; ++index) {
			String name = names[index];
			AdLoader<Native> loader = this.adCache.get(name);
			if (loader != null) {
				loader.onDestroy();
			}
		}

	}

	public final void processQueue() {
		long start = SystemClock.elapsedRealtime();
		boolean completed = false;
		// Each pass walks orderList under lock. The run ends when no names are left (NO_FILL), the
		// timeout is exceeded (TIME_OUT_ZC_ERROR), an ad is delivered, or the last name finishes
		// (NO_FILL).
		while (!completed && !this.stopped) {
			// Slept outside the lock, so main-thread callers are not held up by the pass.
			SystemClock.sleep(25);
			synchronized (this.lock) {
				if (this.orderList.isEmpty()) {
					this.eventListener.onAdFailed(NoOpAd.INSTANCE, CarpError.NO_FILL);
					this.loading = false;
					break;
				}
				// Rebuilt on every pass. A name in it that is not first in the tracker's order is
				// left for loadNextInOrder to start.
				Set<String> cachedList = AdPlatformFactory.createSet();
				Iterator<String> iterator = this.orderList.iterator();
				while (iterator.hasNext()) {
					String name = iterator.next();
					if (this.stopped) {
						break;
					}
					long now = SystemClock.elapsedRealtime();
					long durationTime = now - start;
					// Checked before each name, so a run that has gone past timeout neither starts
					// nor delivers anything more.
					if (durationTime > this.timeout) {
						this.eventListener.onAdFailed(NoOpAd.INSTANCE, CarpError.TIME_OUT_ZC_ERROR);
						this.loading = false;
						completed = true;
						break;
					}
					if (name != null && this.adCache.containsKey(name) && this.adCache.get(name) != null) {
						AdLoader<Native> ad = this.adCache.get(name);
						if (!ad.loaded) {
							// No ad yet. Failed or destroyed loaders are skipped. The rest are
							// unmarked, given stateListener with errorEnabled cleared, and have
							// show called, unless there is no network.
							if (ad.getStatus() <= 0) {
								if (ad.failed || ad.destroyed) {
									continue;
								}

								boolean shouldLoad = cachedList.contains(name) && !this.priorityTracker.isFirst(name);
								if (shouldLoad || !CommonUtils.isNetworkConnected(this.context)) {
									continue;
								}
								this.priorityTracker.markUnloaded(name);
								ad.adOptions = this.stateListener;
								ad.errorEnabled = false;
								ad.show();
								continue;
							}

							// A ready ad is taken only after every earlier name has used its own
							// timeout. With earlier loaders at 2000 and 3000 ms, a ready third
							// loader waits until more than 5000 ms have passed, and is taken only
							// while the total timeout has not been reached.
							boolean timeLtnow = durationTime > getPrecedingWeight(name) + 0 && durationTime < timeout;
							if (!timeLtnow) {
								continue;
							}
							// A null ad lets the pass go on. With no callback, the run simply ends
							// without delivering anything.
							if (this.callback != null) {
								Native nativeAd = (Native) ad.getAd();
								if (!(nativeAd == null)) {
									eventListener.onNativeLoaded(nativeAd);
									this.loading = false;
									completed = true;
									break;
								}
								continue;
							}
							this.loading = false;
							completed = true;
							break;
						} else if (this.orderList.size() > 1) {
							rebalanceCache(name);
							iterator.remove();
							continue;
						} else {
							this.loading = false;
							completed = true;
							this.eventListener.onAdFailed(NoOpAd.INSTANCE, CarpError.NO_FILL);
							break;
						}
					}else{
						continue;
					}
				}
			}
		}

		// Cleared only after the loop, so fill stays blocked for the whole run.
		this.scheduled = false;
	}

	/**
	 * Routes each existing loader's events to eventListener. It runs again after setPriority so
	 * loaders for new names are bound as well.
	 */
	public final void bindAdListeners() {
		synchronized (this.lock) {
			String[] names = this.priorityNames;
			int length = names.length;
			for (int index = 0; index < length; ++index) {
				String name = names[index];
				boolean cached = this.adCache.containsKey(name) && this.adCache.get(name) != null;
				if (cached) {
					AdLoader<Native> l = this.adCache.get(name);
					l.adListener = this.eventListener;
				}
			}

		}
	}

	@Override
	public void fill() {
		// Without a network connection, a fill end is reported with code "909" and nothing is
		// requested.
		if (!CommonUtils.isNetworkConnected(this.context)) {
			AdStatsReporter.reportFillEnd(this.context, this.slotId, "909");
		} else {
			// Skipped while a load run is scheduled. Otherwise it marks fillRequested, restores
			// the order and loader flags, and lets the scheduler fill under lock.
			if (!this.scheduled) {
				this.fillRequested = true;
				this.resetOrder();
				this.resetLoadState();
				synchronized (this.lock) {
					this.scheduler.fill(this.context, this.slotId);
				}
			}
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what == 100) {
			// Removing queued copies of message 100 keeps a burst of loads to one run. Returning
			// false leaves the message to the Handler's own handling as well.
			handler.removeMessages(100);
			processQueue();
		}

		return false;
	}

	@Override
	public void load() {
		// A call made while a load is running is ignored. loading is cleared on every final
		// outcome, including the network failure below.
		if (!this.loading) {
			this.loading = true;
			if (!CommonUtils.isNetworkConnected(this.context)) {
				this.eventListener.onAdFailed(NoOpAd.INSTANCE, CarpError.NETWORK_ZC_ERROR);
				this.loading = false;
			} else {
				this.stopped = false;
				Native cached = null;
				// After a fill, the first named loader holding a non-null ad is delivered at once
				// from the calling thread, with no worker run.
				if (this.fillRequested) {
					this.fillRequested = false;
					String[] names = this.priorityNames;
					int length = names.length;
					for (int index = 0; index < length; ++index) {
						String name = names[index];
						AdLoader loader = this.adCache.get(name);
						if (loader != null && loader.getStatus() > 0) {
							cached = (Native) loader.getAd();
							if (cached != null) {
								this.eventListener.onNativeLoaded(cached);
								this.loading = false;
								break;
							}
						}
					}
				}

				// Otherwise the order, loader flags and tracker marks are all reset before the run
				// is queued, so processQueue starts from the full priority list.
				if (cached == null) {
					this.resetOrder();
					this.resetLoadState();
					this.priorityTracker.clearLoaded();
					this.scheduled = true;
					handler.sendEmptyMessage(100);
				}

			}
		}
	}

	@Override
	public void setPriority(String[] names) {
		synchronized (this.lock) {
			// updatePriority returns the new names, with the timeout in its timestamp field. A
			// null result leaves everything as it was.
			StringArrayWithTime r = AdEventLogger.updatePriority(this.context, this.slotId, this.adType, names, this.timeout, this.adCache);
			if (r == null) {
				return;
			}
			this.priorityNames = r.values;
			this.timeout = r.timestamp;
			// The new order goes into orderList, then into the tracker's copy and the scheduler,
			// so all three agree.
			this.orderList.clear();
			this.orderList.addAll(Arrays.asList(this.priorityNames));
			this.priorityTracker.updateList(this.orderList);
			this.scheduler.updateOrder(this.orderList);
			this.bindAdListeners();

		}
	}

	/**
	 * Walking from the end, each loader after name takes the timeout of the one before it. With
	 * [A,B,C,D] at 1,2,3,4 s and name B, D gets 3 and C gets 2, giving A1, B2, C2, D3. Once B is
	 * removed, C and D sit in the time slots B and C had. Walking backward lets each copy read its
	 * predecessor's old value. If name is last, nothing changes. If it is absent, indexOf gives -1
	 * and every loader but the first shifts.
	 */
	public final void rebalanceCache(String name) {
		synchronized (this.lock) {
			int nameIndex = this.orderList.indexOf(name);
			int size = this.orderList.size() - 1;
			if (size == nameIndex) {
				return;
			}
			for (int i = size; i > nameIndex; --i) {
				int j = i - 1;
				if (j >= 0) {
					String lto = this.orderList.get(i);
					String hto = this.orderList.get(j);
					if (!TextUtils.isEmpty(lto) && !TextUtils.isEmpty(hto) && this.adCache != null
							&& this.adCache.size() > 0 && this.adCache.get(hto) != null && this.adCache.get(lto) != null) {
						AdLoader holder = this.adCache.get(hto);
						AdLoader currentHolder = this.adCache.get(lto);
						currentHolder.timeout = holder.timeout;
					}
				}
			}

		}
	}



	/**
	 * Sums the timeouts of the names ahead of name in orderList, which is the elapsed time
	 * processQueue waits for before taking its ad. An absent name gets 0. A missing loader
	 * triggers rebalanceCache, which can take lock again because Java monitors are reentrant.
	 */
	public final long getPrecedingWeight(String name) {
		long preceding = 0;
		synchronized (this.lock) {
			int nameIndex = this.orderList.indexOf(name);

			for (int i = 0; i < nameIndex; ++i) {
				String currentName = this.orderList.get(i);
				AdLoader loader = this.adCache.get(currentName);
				if (loader != null) {
					preceding += loader.timeout;
				} else {
					this.rebalanceCache(name);
				}
			}
			return preceding;
		}
	}

	/**
	 * Brings back names that processQueue removed.
	 */
	public final void resetOrder() {
		synchronized (this.lock) {
			this.orderList.clear();
			this.orderList.addAll(Arrays.asList(this.priorityNames));
		}
	}

	/**
	 * Returns the named loader's ad only when the slot total is positive and that loader's own
	 * status is positive.
	 */
	public Native getCachedAd(String name) {
		if (this.countCachedAds() <= 0) {
			return null;
		} else {
			synchronized (this.lock) {
				AdLoader<Native> loader = this.adCache.get(name);
				if (loader == null) {
					return null;
				} else {
					int status = loader.getStatus();
					return status > 0 ? (Native) loader.getAd() : null;
				}
			}
		}
	}

	/**
	 * Starts at most one loader per call. Among names found in both processList and cached, in
	 * list order, it picks the first that the tracker allows and that ranks after
	 * currentLoadedName. Example with filtered list [A,B,C], current B, and A and B marked: A
	 * ranks before B and B is the current name, so both are passed over, while C ranks third and
	 * is started.
	 */
	public final void loadNextInOrder(List<String> processList, Set<String> cached, String currentLoadedName) {
		if (processList != null && cached != null && currentLoadedName != null) {
			List<String> filterList = new ArrayList();
			List<String> copyList = new ArrayList();
			copyList.addAll(processList);
			Iterator<String> iterator = copyList.iterator();
			String iname;
			while (iterator.hasNext()) {
				iname = iterator.next();
				if (cached.contains(iname)) {
					filterList.add(iname);
				}
			}

			iterator = filterList.iterator();
			while (iterator.hasNext()) {
				iname = iterator.next();
				if (this.priorityTracker.canLoad(iname)) {
					boolean targetLoaded = false;
					if (currentLoadedName != null && iname != null) {
						if (filterList.contains(currentLoadedName)) {
							if (iname.equals(currentLoadedName)) {
								targetLoaded = true;
							} else {
								int nameIndex = 0;
								Iterator<String> innerIterator = filterList.iterator();

								while (innerIterator.hasNext()) {
									String dtype = innerIterator.next();
									++nameIndex;
									if (iname.equals(dtype)) {
										break;
									}
								}

								int targetIndex = 0;
								innerIterator = filterList.iterator();

								while (innerIterator.hasNext()) {
									String currentName = (String) innerIterator.next();
									++targetIndex;
									if (currentLoadedName.equals(currentName)) {
										break;
									}
								}

								// Positions count from 1. nameIndex <= targetIndex means iname
								// ranks at or before the current name, so it is left alone. If the
								// current name is not in the filtered list, no candidate counts as
								// at or before it.
								targetLoaded = nameIndex <= targetIndex;
							}
						}
					} else {
						targetLoaded = true;
					}

					if (!targetLoaded) {
						// A candidate that has the current name after it in the tracker's order is
						// skipped as well.
						Set<String> preceding = this.priorityTracker.getFollowingIds(iname);
						if (preceding.contains(currentLoadedName)) {
							continue;
						}

						AdLoader<Native> loader = this.adCache.get(iname);
						if (loader != null) {
							this.priorityTracker.markUnloaded(iname);
							loader.errorEnabled = false;
							loader.adOptions = this.stateListener;
							loader.show();
						}

						// Returns after the first chosen candidate, even if its loader is missing.
						return;
					}
				}
			}

		}
	}
}

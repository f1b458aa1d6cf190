/*
 * Holds one priority tracker per slot id in a single shared instance. updatePriorityChange creates
 * a slot's tracker on that slot's first update and refreshes the same tracker on every later one.
 */
package com.galvotor;

import android.content.Context;
import android.util.SparseArray;

import com.galvotor.proguard.PriorityTracker;

import java.util.Arrays;

/**
 * The ad-network order of each slot, as the config server last sent it.
 */
public class PullRequestController {
    private static PullRequestController instance;
    /**
     * The map is keyed by the int sid, and a SparseArray keeps those keys unboxed.
     */
    private final SparseArray<PriorityTracker> trackers = new SparseArray<>();

    public static synchronized PullRequestController getInstance(Context context) {
        if (instance == null) {
            instance = new PullRequestController();
        }
        return instance;
    }

    public synchronized void updatePriorityChange(int sid, String[] priorities) {
        PriorityTracker tracker = trackers.get(sid);
        if (tracker == null) {
            // Arrays.asList returns a fixed-size list backed by the given array, not a copy of it.
            trackers.put(sid, new PriorityTracker(Arrays.asList(priorities)));
        } else {
            tracker.updateList(Arrays.asList(priorities));
        }
    }
}

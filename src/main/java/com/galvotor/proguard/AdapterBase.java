/*
 * Shared base for adapters that serve both interstitial and rewarded-video ads. It holds the sub
 * key given at construction, one id for each ad type, and a listener list for each ad type.
 * Activity lookups go through Unity's current activity.
 */
package com.galvotor.proguard;

import android.app.Activity;

import com.synovan.AbstractSmash;
import com.unity3d.player.UnityPlayer;

import java.util.concurrent.CopyOnWriteArrayList;

public abstract class AdapterBase implements InterstitialAdapter, RewardedVideoAdapter {
    public String mSubKey;

    public int mIsSid;
    public int mRvSid;

    /**
     * Copy-on-write lists, so listeners can be added while another thread iterates them without a
     * ConcurrentModificationException.
     */
    public CopyOnWriteArrayList<Reportable> mAllInterstitialSmashes = new CopyOnWriteArrayList<Reportable>();
    public CopyOnWriteArrayList<MarkerInterface> mAllRewardedVideoSmashes = new CopyOnWriteArrayList<MarkerInterface>();

    /**
     * Volatile flag that starts true; it is read and written without locking.
     */
    public volatile boolean mRvCouldLoad = true;

    public AdapterBase(String subKey) {
        this.mSubKey = subKey;
    }

    /**
     * Returns whatever activity Unity currently holds, which can change between calls.
     */
    public Activity getActivity() {
        return UnityPlayer.currentActivity;
    }

    public void addInterstitialListener(Reportable smash) {
        this.mAllInterstitialSmashes.add(smash);
    }

    /**
     * Does nothing here; subclasses may override it to react to mediation state changes.
     */
    public void setMediationState(AbstractSmash.MEDIATION_STATE state, String smashKey) {}

    public void addRewardedVideoListener(MarkerInterface smash) {
        this.mAllRewardedVideoSmashes.add(smash);
    }

    public int getInterstitialSid() {
        return mIsSid;
    }

    public int getRewardVideoSid() {
        return mRvSid;
    }

    public void setInterstitialSid(int sid) {
        this.mIsSid = sid;
    }

    public void setRewardVideoSid(int sid) {
        this.mRvSid = sid;
    }
}

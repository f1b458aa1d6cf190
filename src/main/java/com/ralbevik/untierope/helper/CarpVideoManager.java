/*
 * A lazily created singleton adapts the mediation SDK's rewarded video to one game listener. init
 * stores the activity and listener, registers this object with the SDK for the slot that sid
 * picks, and starts loading; isPlayable and showVideo query and show that same slot. Each SDK
 * callback is passed on only while a listener is set. playableSent is shared state that init
 * resets, so repeated onPlayable events between two inits reach the listener once.
 */
package com.ralbevik.untierope.helper;

import android.app.Activity;

import com.galvotor.CarpError;
import com.galvotor.VideoListener;
import com.galvotor.proguard.MediationManager;
import com.synovan.PkxMediation;

import java.util.Set;

/**
 * The game's rewarded video over the mediation's rewarded placement (the first the mediation
 * config names). Mediation events reach the listener given last, until release; each init asks
 * for one video, so it hears onPlayable once (mediation reloads after every close).
 */
public class CarpVideoManager implements VideoListener {
    private static CarpVideoManager instance;
    private Activity activity;
    private VideoListener listener;
    private boolean playableSent;

    public static synchronized CarpVideoManager getInstance() {
        if (instance == null) {
            instance = new CarpVideoManager();
        }
        return instance;
    }

    /**
     * Takes the first key of the reward config map, and the order of that map decides which key
     * comes first; with no rewarded configs it yields 0. The config is read again on every call,
     * so init, isPlayable and showVideo each use the first key as it is at that moment.
     */
    private static int sid() {
        Set<Integer> sids = MediationManager.getInstance().getConfig().rewardConfigs.keySet();
        return sids.isEmpty() ? 0 : sids.iterator().next();
    }

    public void init(Activity activity, VideoListener listener) {
        this.activity = activity;
        this.listener = listener;
        // Reset before registering, so the first onPlayable after this init is passed on even when
        // an earlier init already sent one.
        playableSent = false;
        PkxMediation.setRewardedVideoListener(sid(), this);
        PkxMediation.init(sid(), PkxMediation.AD_UNIT.REWARDED_VIDEO);
    }

    public boolean isPlayable() {
        return PkxMediation.isRewardedVideoAvailable(sid());
    }

    /** Shows the loaded video; false when none is ready. */
    public boolean showVideo(Activity activity) {
        if (!isPlayable()) {
            return false;
        }
        this.activity = activity;
        PkxMediation.showRewardedVideo(sid());
        return true;
    }

    public void release() {
        activity = null;
        listener = null;
    }

    @Override
    public void onStart() {
        if (listener != null) {
            listener.onStart();
        }
    }

    @Override
    public void onEnd() {
        if (listener != null) {
            listener.onEnd();
        }
    }

    @Override
    public void onCompleted() {
        if (listener != null) {
            listener.onCompleted();
        }
    }

    @Override
    public void onError(CarpError error) {
        if (listener != null) {
            listener.onError(error);
        }
    }

    @Override
    public void onClose() {
        if (listener != null) {
            listener.onClose();
        }
    }

    @Override
    public void onClick() {
        if (listener != null) {
            listener.onClick();
        }
    }

    @Override
    public void onPlayable() {
        if (listener != null && !playableSent) {
            playableSent = true;
            listener.onPlayable();
        }
    }
}

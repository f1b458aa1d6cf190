/*
 * Runs one interstitial slot's waterfall. start initializes each network's adapter,
 * loadInterstitial loads the networks one at a time in list order until one fills, and
 * showInterstitial shows the first ready one. The adapter callbacks move each smash between
 * states, and a per-smash Timer turns a silent init or load into a timeout failure. Show events
 * are passed to listener.
 */
package com.galvotor.proguard;

import com.galvotor.CarpError;
import com.synovan.AbstractSmash;
import com.synovan.AbstractSmash.MEDIATION_STATE;

import java.util.Timer;
import java.util.TimerTask;

/**
 * One interstitial placement: starts each network, loads them one at a time in config order until
 * one fills, shows the first ready one and hands the show's events on to the placement's listener.
 * A network that does not answer within the timeout counts as failed.
 */
public class InterstitialPlacementManager extends BaseSmashManager implements AdMarker {
    public ListenerForwarder listener;
    public final InterstitialManager listenerHolder = InterstitialManager.getInstance();
    /**
     * Set by loadInterstitial and cleared by the first successful load, so loadNext starts loads
     * only while a fill is wanted.
     */
    private boolean loadRequested;

    public InterstitialPlacementManager(int sid) {
        super(sid);
    }

    public synchronized void start() {
        for (AbstractSmash s : smashes) {
            InterstitialSmash smash = (InterstitialSmash) s;
            AdapterBase adapter = AdapterManager.INSTANCE.loadFromJson(smash.config);
            // A network whose adapter can't be built is marked INIT_FAILED and never loads,
            // because loadInterstitial resets only NOT_AVAILABLE smashes.
            if (adapter == null) {
                smash.setState(MEDIATION_STATE.INIT_FAILED);
                continue;
            }
            smash.adapter = adapter;
            // The adapter gets the slot id and the smash as its listener before init starts, so
            // its answers reach that smash.
            adapter.setInterstitialSid(rewardVideoSid);
            adapter.addInterstitialListener(smash);
            smash.setState(MEDIATION_STATE.INIT_PENDING);
            armTimer(smash, () -> smash.notifyInitFailed(CarpError.TIME_OUT_ZC_ERROR));
            adapter.initInterstitial(appKey, smash.config, smash);
        }
    }

    private void armTimer(InterstitialSmash smash, Runnable onTimeout) {
        smash.cancelTimer();
        // A smash holds one timer at a time, so the old one is cancelled first. A timeout of 30
        // seconds becomes a 30000 ms delay, computed as a long so that large values don't
        // overflow.
        smash.timer = new Timer();
        smash.timer.schedule(new TimerTask() {
            @Override
            public void run() {
                onTimeout.run();
            }
        }, timeoutSeconds * 1000L);
    }

    /** Networks that failed earlier get another try. */
    public synchronized void loadInterstitial() {
        loadRequested = true;
        for (AbstractSmash smash : smashes) {
            if (smash.state == MEDIATION_STATE.NOT_AVAILABLE) {
                smash.setState(MEDIATION_STATE.INITIATED);
            }
        }
        loadNext();
    }

    private void loadNext() {
        if (!loadRequested) {
            return;
        }
        // The first smash in list order that is AVAILABLE, LOAD_PENDING or INITIATED decides what
        // happens. The first two states mean a fill exists or a load is running, so nothing
        // starts. For example, [NOT_AVAILABLE, INITIATED, AVAILABLE] loads the second smash, while
        // [AVAILABLE, INITIATED] loads nothing.
        for (AbstractSmash s : smashes) {
            if (s.state == MEDIATION_STATE.AVAILABLE || s.state == MEDIATION_STATE.LOAD_PENDING) {
                return;
            }
            if (s.state == MEDIATION_STATE.INITIATED) {
                InterstitialSmash smash = (InterstitialSmash) s;
                smash.setState(MEDIATION_STATE.LOAD_PENDING);
                smash.loadStartTime = System.currentTimeMillis();
                armTimer(smash, () -> smash.notifyLoadFailed(CarpError.TIME_OUT_ZC_ERROR));
                smash.adapter.loadInterstitial(smash.config, smash);
                return;
            }
        }
    }

    public synchronized boolean isReady() {
        for (AbstractSmash smash : smashes) {
            if (smash.state == MEDIATION_STATE.AVAILABLE && ((InterstitialSmash) smash).isReady()) {
                return true;
            }
        }
        return false;
    }

    public synchronized void showInterstitial() {
        for (AbstractSmash s : smashes) {
            InterstitialSmash smash = (InterstitialSmash) s;
            if (smash.state == MEDIATION_STATE.AVAILABLE && smash.isReady()) {
                // A shown ad is used up: the network may load again.
                smash.setState(MEDIATION_STATE.INITIATED);
                smash.adapter.showInterstitial(smash.config, smash);
                return;
            }
        }
        // With no ready ad, the listener hears NO_FILL's code, 1001.
        if (listener != null) {
            listener.onShowFail(CarpError.NO_FILL.getErrorCode());
        }
    }

    public synchronized void onInitSuccess(InterstitialSmash smash) {
        loadNext();
    }

    /**
     * A failed init still moves the waterfall on to the next network.
     */
    public synchronized void onInitFailed(CarpError error, InterstitialSmash smash) {
        loadNext();
    }

    public synchronized void onAdLoaded(InterstitialSmash smash, long loadTime) {
        smash.cancelTimer();
        smash.setState(MEDIATION_STATE.AVAILABLE);
        // Clearing the request stops further loads until loadInterstitial is called again.
        loadRequested = false;
    }

    public synchronized void onAdLoadFailed(CarpError error, InterstitialSmash smash, long loadTime) {
        smash.cancelTimer();
        // A failed network is skipped until the next loadInterstitial resets it to INITIATED.
        smash.setState(MEDIATION_STATE.NOT_AVAILABLE);
        loadNext();
    }

    public void onAdOpened(InterstitialSmash smash) {
        if (listener != null) {
            listener.onPresent();
        }
    }

    public void onAdClicked(InterstitialSmash smash) {
        if (listener != null) {
            listener.onClicked();
        }
    }

    public void onShowSucceeded(InterstitialSmash smash) {
    }

    public void onAdClosed(InterstitialSmash smash) {
        if (listener != null) {
            listener.onDismissed();
        }
    }

    /**
     * Only the error's code is passed on to the listener.
     */
    public void onAdError(CarpError error, InterstitialSmash smash) {
        if (listener != null) {
            listener.onShowFail(error.getErrorCode());
        }
    }
}

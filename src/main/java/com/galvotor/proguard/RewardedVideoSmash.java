/*
 * Wraps one rewarded-video network behind the adapter that RewardedVideoManager.startSmash sets.
 * Start, completion, click and error callbacks go straight to the manager's ListenerForwarder.
 * Availability callbacks update this smash's MEDIATION_STATE and then report to the manager. Each
 * callback that uses listener casts it to RewardedVideoManager, so it must hold that type.
 */
package com.galvotor.proguard;

import com.synovan.AbstractSmash;
import com.galvotor.CarpError;

import org.json.JSONObject;

public class RewardedVideoSmash extends AbstractSmash implements MarkerInterface,
        SmashEventListener {

    public JSONObject jsonConfig;
    public SmashListener listener;

    public RewardedVideoSmash(int smashId, JSONObject jsonConfig) {
        super(smashId, jsonConfig);
        this.jsonConfig = jsonConfig;
    }

    @Override
    public void loadAd() {
        // Reads the adapter directly; with no adapter the smash becomes NOT_AVAILABLE.
        setState(isAvailable() ? MEDIATION_STATE.AVAILABLE : MEDIATION_STATE.NOT_AVAILABLE);
    }

    @Override
    public String getProviderName() {
        return "rewardedvideo";
    }

    public void onVideoStarted() {
        if (listener != null) {
            ListenerForwarder forwarder = ((RewardedVideoManager) listener).listener;
            if (forwarder != null) {
                forwarder.onStart();
                return;
            }

        }
    }

    public void onVideoCompleted() {
        if (listener != null) {
            ListenerForwarder forwarder = ((RewardedVideoManager) listener).listener;
            if (forwarder != null) {
                forwarder.onCompleted();
                return;
            }

        }
    }

    public void onVideoClicked() {
        if (listener != null) {
            ListenerForwarder forwarder = ((RewardedVideoManager) listener).listener;
            if (forwarder != null) {
                forwarder.onClick();
                return;
            }

        }
    }

    public void onClosed() {

    }

    public void onVideoError(CarpError error) {
        if (this.listener != null && ((RewardedVideoManager) listener).listener != null) {
            ((RewardedVideoManager) listener).listener.onError(error);
        }
    }

    public void onShowFailed(CarpError error) {

    }

    /** A network that can't start counts as having nothing to show, so the next one is tried. */
    public void onInitFailed(CarpError error) {
        if (state == MEDIATION_STATE.INIT_PENDING || state == MEDIATION_STATE.INITIATED) {
            onAvailabilityChanged(false);
        }
    }

    /**
     * Cancels the pending timer, then acts only on a real change: a report that matches the
     * current AVAILABLE or NOT_AVAILABLE state is dropped. Any other state, such as INITIATED,
     * counts as a change in either direction.
     */
    public synchronized void onAvailabilityChanged(boolean hasAvailability) {
        String message = "onRewardedVideoAvailabilityChanged : " + hasAvailability;
        message = "channel : " + instanceName + ", mMediationState : " + state.name();
        cancelTimer();
        if (hasAvailability && state != MEDIATION_STATE.AVAILABLE || !hasAvailability && state != MEDIATION_STATE.NOT_AVAILABLE) {
            message = StringUtils.newBuilder("channel : ").append(instanceName).
                    append(", mMediationState : ").
                    append(state.name()).
                    toString();
            setState(hasAvailability ? AbstractSmash.MEDIATION_STATE.AVAILABLE :
                    AbstractSmash.MEDIATION_STATE.NOT_AVAILABLE);
            SmashListener smashListener = this.listener;
            if (smashListener != null) {
                ((RewardedVideoManager) smashListener).
                        onSmashAvailabilityChanged(hasAvailability, this);
            }
        }

    }

    /**
     * Tells the manager about the close before fetching again. Moving to INITIATED makes the next
     * availability report count as a change.
     */
    public void startLoad() {
        SmashListener listener = this.listener;
        if (null != listener) {
            ((RewardedVideoManager) listener).onSmashClosed(this);
        }
        setState(AbstractSmash.MEDIATION_STATE.INITIATED);
        requestVideo();
    }

    public void requestVideo() {
        if (this.adapter != null) {
            this.adapter.fetchRewardedVideoForAutomaticLoad(this.jsonConfig, this);
        }
    }

    public boolean isAvailable() {
        // Without an adapter this is false, so a smash that was never started is never shown.
        return null == adapter ? false : adapter.isRewardedVideoAvailable(jsonConfig);
    }
}

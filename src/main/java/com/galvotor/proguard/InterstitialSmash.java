/*
 * Interstitial mediation instance that keeps its state in AbstractSmash and forwards adapter
 * events to its listener, cast to InterstitialPlacementManager. Init results are forwarded only
 * while the state is INIT_PENDING and load results only while it is LOAD_PENDING, so late or
 * repeated callbacks are dropped. The other events are forwarded whenever a listener is set.
 */
package com.galvotor.proguard;

import com.synovan.AbstractSmash;
import com.galvotor.CarpError;

import java.util.Date;

import org.json.JSONObject;

public class InterstitialSmash extends AbstractSmash implements Reportable,
		AdEventMarker {
	/**
	 * Must be an InterstitialPlacementManager when non-null, since every notify method casts it.
	 */
	public AdMarker listener;
	/**
	 * Epoch ms at which the load started; load time is now minus this, e.g. 1,450 minus 1,000
	 * gives 450 ms.
	 */
	public long loadStartTime;

	/**
	 * The index argument is not stored.
	 */
	public InterstitialSmash(int orientation, JSONObject config, int index) {
		super(orientation, config);
	}

	@Override
	public String getProviderName() {
		return "interstitial";
	}

	@Override
	public void loadAd() {
		// Only moves the state to INITIATED; no adapter load is made here.
		this.setState(MEDIATION_STATE.INITIATED);
	}

	public void notifyError(CarpError error) {
		if (this.listener != null) {
			((InterstitialPlacementManager) this.listener).onAdError(error, this);
		}
	}

	public void notifyInitFailed(CarpError error) {
		// The timer is cancelled before the state check, so it stops even when the callback is
		// otherwise ignored.
		this.cancelTimer();
		if (this.state == MEDIATION_STATE.INIT_PENDING) {
			this.setState(MEDIATION_STATE.INIT_FAILED);
			if (this.listener != null) {
				((InterstitialPlacementManager) this.listener).onInitFailed(error, this);
			}
		}
	}

	public boolean isReady() {
		return this.adapter == null ? false : this.adapter
				.isInterstitialReady(this.config);
	}

	public void notifyOpened() {
		if (this.listener != null) {
			((InterstitialPlacementManager) this.listener).onAdOpened(this);
		}
	}

	public void notifyClosed() {
		if (this.listener != null) {
			((InterstitialPlacementManager) this.listener).onAdClosed(this);
		}
	}

	public void notifyShowSucceeded() {
		if (this.listener != null) {
			((InterstitialPlacementManager) this.listener).onShowSucceeded(this);
		}
	}

	public void notifyLoadSucceeded() {
		if (this.state == MEDIATION_STATE.LOAD_PENDING
				&& this.listener != null) {
			long loadTime = new Date().getTime() - this.loadStartTime;
			((InterstitialPlacementManager) this.listener).onAdLoaded(this, loadTime);
		}
	}

	public void notifyClicked() {
		if (this.listener != null) {
			((InterstitialPlacementManager) this.listener).onAdClicked(this);
		}
	}

	public void onInitSuccess() {
		StringUtils.newBuilder("onInterstitialInitSuccess ").append(this.instanceName).toString();

		this.cancelTimer();
		if (this.state == MEDIATION_STATE.INIT_PENDING) {
			this.setState(MEDIATION_STATE.INITIATED);
			if (this.listener != null) {
				((InterstitialPlacementManager) this.listener).onInitSuccess(this);
			}
		}
	}

	public void notifyLoadFailed(CarpError error) {
		if (this.state == MEDIATION_STATE.LOAD_PENDING
				&& this.listener != null) {
			long loadTime = new Date().getTime() - this.loadStartTime;
			((InterstitialPlacementManager) this.listener).onAdLoadFailed(error, this, loadTime);
		}
	}
}

/*
 * Forwards video and interstitial listener events. Video events go straight to videoListener on
 * the calling thread. Interstitial events are posted to a private looper thread and run there, and
 * postToHandler blocks until that thread has built its handler, so an early event waits instead of
 * failing. Interstitial events are dropped when no interstitial listener is set; video events need
 * videoListener set first.
 */
package com.galvotor.proguard;

import android.os.Handler;
import android.os.Looper;

import com.galvotor.CarpError;
import com.galvotor.InterstitialListener;
import com.galvotor.VideoListener;

import java.util.concurrent.CountDownLatch;

public class ListenerForwarder implements VideoListener, InterstitialListener {
	public LooperThread looperThread = new LooperThread();
	public VideoListener videoListener;
	public InterstitialListener interstitialListener;

	/**
	 * The thread starts here; its handler is set once the looper runs, and posts wait for it.
	 */
	public ListenerForwarder(int unused) {
		this.looperThread.start();
	}

	public final boolean isSet(Object listener) {
		return listener != null && this.looperThread != null;
	}

	@Override
	public void onClick() {
		// Called directly with no null check, so videoListener must be set before any video event
		// arrives.
		this.videoListener.onClick();
	}

	/**
	 * Has no effect on either listener.
	 */
	@Override
	public void onEnd() {

	}

	@Override
	public void onClicked() {
		if (this.isSet(this.interstitialListener)) {
			this.postToHandler(new Runnable() {
				@Override
				public void run() {
					ListenerForwarder.this.interstitialListener.onClicked();
				}
			});
		}
	}

	@Override
	public void onClose() {
		this.videoListener.onClose();
	}

	@Override
	public void onCompleted() {
		this.videoListener.onCompleted();
	}

	@Override
	public void onDismissed() {
		if (this.isSet(this.interstitialListener)) {
			this.postToHandler(new Runnable() {
				@Override
				public void run() {
					ListenerForwarder.this.interstitialListener.onDismissed();
				}
			});
		}
	}

	@Override
	public void onError(CarpError error) {
		this.videoListener.onError(error);
	}

	@Override
	public void onPlayable() {
		this.videoListener.onPlayable();
	}

	@Override
	public void onPresent() {
		if (this.isSet(this.interstitialListener)) {
			this.postToHandler(new Runnable() {
				@Override
				public void run() {
					ListenerForwarder.this.interstitialListener.onPresent();
				}
			});
		}
	}

	@Override
	public void onShowFail(final int errorCode) {
		StringUtils.formatPair("onShowFail : ", errorCode);
		if (this.isSet(this.interstitialListener)) {
			this.postToHandler(new Runnable() {
				@Override
				public void run() {
					ListenerForwarder.this.interstitialListener.onShowFail(errorCode);
				}
			});
		}

	}

	@Override
	public void onStart() {
		this.videoListener.onStart();
	}

	public final void postToHandler(Runnable runnable) {
		if (this.looperThread != null) {
			try {
				// Blocks until LooperThread.run has assigned handler; the latch also makes that
				// assignment visible to this thread.
				this.looperThread.ready.await();
			} catch (InterruptedException e) {
				// Restores the interrupt flag and drops the event without posting it.
				Thread.currentThread().interrupt();
				return;
			}
			this.looperThread.handler.post(runnable);
		}
	}

	public class LooperThread extends Thread {
		public Handler handler;
		public final CountDownLatch ready = new CountDownLatch(1);

		private LooperThread() {
		}

		@Override
		public void run() {
			// Prepared before the Handler is built so that the handler binds to this thread's
			// looper.
			Looper.prepare();
			this.handler = new Handler();
			this.ready.countDown();
			// Runs posted events in order until the looper quits.
			Looper.loop();
		}
	}
}

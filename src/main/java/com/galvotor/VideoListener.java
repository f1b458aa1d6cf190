package com.galvotor;

/**
 * Callbacks of a rewarded video, from load to close.
 */
public interface VideoListener {
    void onStart();

    void onEnd();

    void onCompleted();

    /**
     * Receives a CarpError, unlike InterstitialListener.onShowFail's bare code.
     */
    void onError(CarpError error);

    void onClose();

    void onClick();

    void onPlayable();
}

package com.galvotor;

/**
 * Callbacks of an interstitial ad once it is shown.
 */
public interface InterstitialListener {
    void onPresent();

    void onClicked();

    void onDismissed();

    /**
     * Reports the failure as a bare code instead of a CarpError.
     */
    void onShowFail(int errorCode);
}

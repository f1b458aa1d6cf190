package com.jili;

import android.app.Activity;

/**
 * The money module: red envelopes, balance, level-up rewards, withdraw and sign-in, and their ads.
 */
public class MoneyAdsManager {
    private static MoneyAdsManager instance;

    public static synchronized MoneyAdsManager getInstance() {
        if (instance == null) {
            instance = new MoneyAdsManager();
        }
        return instance;
    }

    public void init() {
    }

    public void initAds() {
    }

    public void showSplashAd() {
        throw new UnsupportedOperationException("not joined yet");
    }

    public void parseMotionRateConfig(String json) {
        throw new UnsupportedOperationException("not joined yet");
    }

    public void showCardAd() {
        throw new UnsupportedOperationException("not joined yet");
    }

    public void loadCardAd() {
        throw new UnsupportedOperationException("not joined yet");
    }

    public void closeEvent() {
        throw new UnsupportedOperationException("not joined yet");
    }

    public void showHbNativeAd(int height) {
        throw new UnsupportedOperationException("not joined yet");
    }

    public void closeHbNativeAd() {
        throw new UnsupportedOperationException("not joined yet");
    }

    public void hb(Activity activity) {
        throw new UnsupportedOperationException("not joined yet");
    }

    public boolean isHbAvailable() {
        throw new UnsupportedOperationException("not joined yet");
    }

    public void getHb(boolean withVideo) {
        throw new UnsupportedOperationException("not joined yet");
    }

    public void playVideoAd(boolean flag) {
        throw new UnsupportedOperationException("not joined yet");
    }

    public void completeVideo() {
        throw new UnsupportedOperationException("not joined yet");
    }

    public void bigHb(BigHbTask task1, BigHbTask task2) {
        throw new UnsupportedOperationException("not joined yet");
    }

    public void tx(Activity activity) {
        throw new UnsupportedOperationException("not joined yet");
    }

    public void wxtx(IWxtxCallBack callBack) {
        throw new UnsupportedOperationException("not joined yet");
    }

    public void completeSignIn(ISignCallBack callBack) {
        throw new UnsupportedOperationException("not joined yet");
    }

    public void getTaskState(ITaskCallBack callBack) {
        throw new UnsupportedOperationException("not joined yet");
    }

    public double getTotalMoney() {
        throw new UnsupportedOperationException("not joined yet");
    }

    public String getUid() {
        throw new UnsupportedOperationException("not joined yet");
    }

    public void setMoneyChangedListener(IMoneyChangedListener listener) {
        throw new UnsupportedOperationException("not joined yet");
    }

    public void setTaskCompleteListener(ITaskCompleteListener listener) {
        throw new UnsupportedOperationException("not joined yet");
    }

    public void showLevelUpNativeAd() {
        throw new UnsupportedOperationException("not joined yet");
    }

    public void closeLevelUpNativeAd() {
        throw new UnsupportedOperationException("not joined yet");
    }

    public void levelUp(int level) {
        throw new UnsupportedOperationException("not joined yet");
    }

    public void reportLevel(int level) {
        throw new UnsupportedOperationException("not joined yet");
    }
}

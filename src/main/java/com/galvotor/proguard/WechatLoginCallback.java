package com.galvotor.proguard;

import android.text.TextUtils;

import com.jili.ITaskCallBack;
import com.jili.IWxLoginCallBack;
import com.jili.IWxtxCallBack;

/**
 * Takes WeChat's auth code to the money server's login; once the login's state refresh arrives
 * (with the user's ready tier), the withdrawal goes on, or fails without a token.
 */
public class WechatLoginCallback implements IWxLoginCallBack {
    private final WithdrawManager manager;
    private final IWxtxCallBack callBack;

    public WechatLoginCallback(WithdrawManager manager, IWxtxCallBack callBack) {
        this.manager = manager;
        this.callBack = callBack;
    }

    @Override
    public void onSuccess(String code) {
        // A one-shot wrapper replaces the current task callback. It restores the previous callback
        // and forwards the refresh to it, so that listener still hears the refresh.
        final ITaskCallBack previous = manager.taskCallback;
        manager.taskCallback = (todayAlready, list) -> {
            manager.taskCallback = previous;
            if (previous != null) {
                previous.onTaskCallBack(todayAlready, list);
            }
            // An empty stored token ends in onFail; the withdrawal runs only when a token is
            // present.
            if (TextUtils.isEmpty(SettingsStore.getInstance(CommonUtils.appContext).getToken())) {
                callBack.onFail();
            } else {
                manager.withdraw(callBack);
            }
        };
        // The wrapper must be installed before login starts, or the state refresh could arrive
        // first and be missed.
        manager.login(code);
    }

    @Override
    public void onFail() {
        callBack.onFail();
    }
}

package com.jili;

/**
 * WeChat's answer to the login request: an auth code, or a refusal.
 */
public interface IWxLoginCallBack {
    void onSuccess(String code);

    void onFail();
}

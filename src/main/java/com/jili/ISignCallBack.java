/*
 * Result of a sign-in request made through WithdrawManager.signIn.
 */
package com.jili;

public interface ISignCallBack {
    void onFail();

    void onSuccess();
}

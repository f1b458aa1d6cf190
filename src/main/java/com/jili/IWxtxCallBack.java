/*
 * Outcome of a withdrawal request, as withdraw reports it.
 */
package com.jili;

public interface IWxtxCallBack {
    void onFail();

    void onSuccess();
}

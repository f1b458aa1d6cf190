// Stand-in for Tencent YSDK's listener for the closing of the real-name registration window.
package com.tencent.ysdk.module.antiaddiction.listener;

public interface AntiRegisterWindowCloseListener {
    void onWindowClose();
}

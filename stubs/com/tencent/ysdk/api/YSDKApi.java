// Stand-in for Tencent YSDK: a guest login that answers at once through the user listener. A test
// may ask for a login error (loginFlag) or an anti-addiction notice (loginLimitNotice).
package com.tencent.ysdk.api;

import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.module.antiaddiction.listener.AntiAddictListener;
import com.tencent.ysdk.module.antiaddiction.listener.AntiRegisterWindowCloseListener;
import com.tencent.ysdk.module.antiaddiction.model.AntiAddictRet;
import com.tencent.ysdk.module.user.UserListener;
import com.tencent.ysdk.module.user.UserLoginRet;

import java.util.ArrayList;
import java.util.List;

/**
 * Calls are only recorded here, and login answers at once through the stored user listener, unlike
 * YSDK, which logs in asynchronously through its own screens.
 */
public class YSDKApi {
    public static int loginFlag = 0;
    public static AntiAddictRet loginLimitNotice;
    public static boolean initialized;
    public static boolean gameStarted;
    public static final List<AntiAddictRet> reported = new ArrayList<>();

    private static UserListener userListener;
    private static AntiAddictListener antiAddictListener;
    private static AntiRegisterWindowCloseListener windowCloseListener;

    /**
     * The autoLogin argument is ignored, so no login follows init here.
     */
    public static void init(boolean autoLogin) {
        initialized = true;
    }

    public static void setUserListener(UserListener listener) {
        userListener = listener;
    }

    public static void setAntiAddictListener(AntiAddictListener listener) {
        antiAddictListener = listener;
    }

    public static void setAntiRegisterWindowCloseListener(AntiRegisterWindowCloseListener listener) {
        windowCloseListener = listener;
    }

    public static void login(ePlatform platform) {
        if (userListener != null) {
            userListener.OnLoginNotify(new UserLoginRet(loginFlag, platform.ordinal()));
        }
        if (loginFlag == 0 && loginLimitNotice != null && antiAddictListener != null) {
            antiAddictListener.onLoginLimitNotify(loginLimitNotice);
        }
    }

    public static void setAntiAddictGameStart() {
        gameStarted = true;
    }

    public static void reportAntiAddictExecute(AntiAddictRet ret, long time) {
        reported.add(ret);
    }
}

// Stand-in for Tencent YSDK's login result.
package com.tencent.ysdk.module.user;

/**
 * Holds only a login's flag and platform, and getLoginType returns the platform.
 */
public class UserLoginRet {
    public int flag;
    public int platform;

    public UserLoginRet(int flag, int platform) {
        this.flag = flag;
        this.platform = platform;
    }

    public int getLoginType() {
        return platform;
    }

    @Override
    public String toString() {
        return "UserLoginRet{flag=" + flag + ", platform=" + platform + "}";
    }
}

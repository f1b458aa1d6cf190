// Stand-in for Tencent YSDK's wake-up result (no members are used).
package com.tencent.ysdk.module.user;

public class WakeupRet {
}

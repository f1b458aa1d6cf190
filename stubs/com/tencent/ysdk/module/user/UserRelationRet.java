// Stand-in for Tencent YSDK's relation result (no members are used).
package com.tencent.ysdk.module.user;

public class UserRelationRet {
}

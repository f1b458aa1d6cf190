// Stand-in for Tencent GDT's SDK manager. A test may make loads fail (fill = false) or the user
// close a video before its end (watchToEnd = false).
package com.qq.e.comm.managers;

import android.content.Context;

public class GDTADManager {
    private static final GDTADManager INSTANCE = new GDTADManager();
    public static boolean fill = true;
    public static boolean watchToEnd = true;
    public String appId;

    public static GDTADManager getInstance() {
        return INSTANCE;
    }

    public boolean initWith(Context context, String id) {
        appId = id;
        return true;
    }
}

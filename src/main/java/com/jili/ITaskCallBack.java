/*
 * Receives the withdraw state: the todayAlready flag and the tier list.
 */
package com.jili;

import java.util.List;

public interface ITaskCallBack {
    void onTaskCallBack(boolean todayAlready, List<TxTask> list);
}

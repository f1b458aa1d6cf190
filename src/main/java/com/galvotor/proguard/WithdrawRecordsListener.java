/*
 * Callback that receives a list of withdraw records.
 */
package com.galvotor.proguard;

import java.util.List;

public interface WithdrawRecordsListener {
    void onRecords(List<WithdrawRecord> records);
}

package com.galvotor.proguard;

import java.util.List;

public interface EmptyListener {
    void onRecords(List<WithdrawRecord> records);
}

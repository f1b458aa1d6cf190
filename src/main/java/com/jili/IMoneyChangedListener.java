/*
 * Told of each balance change, and of envelopes closing without money.
 */
package com.jili;

public interface IMoneyChangedListener {
    void onMoneyChanged(double amount, double total, boolean withVideo);

    void onNoMoneyClose();
}

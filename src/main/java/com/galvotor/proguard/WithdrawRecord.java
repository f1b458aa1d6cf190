/*
 * Value object built once per withdrawal; the withdraw screen lists its time, amount and status,
 * one line per record.
 */
package com.galvotor.proguard;

/**
 * One past withdrawal.
 */
public class WithdrawRecord {
    public final String method;
    public final String time;
    public final int amount;
    public final int id;
    public final String status;

    public WithdrawRecord(String method, String time, int amount, int id, String status) {
        this.method = method;
        this.time = time;
        this.amount = amount;
        this.id = id;
        this.status = status;
    }
}

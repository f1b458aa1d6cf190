/*
 * Holds one withdraw tier as values fixed in the constructor and read back through getters.
 * Nothing here compares needCount with totalCount or interprets taskType or taskStatus, so any
 * such rule lives with the callers.
 */
package com.jili;

/**
 * A withdraw tier: its type, amount, the sign-ins it needs and has, and its status.
 */
public class TxTask {
    private final int taskType;
    private final int curTaskMoney;
    private final int needCount;
    private final int totalCount;
    private final int taskStatus;

    /**
     * Takes the five values in field order without checks, so negative or mismatched counts are
     * kept as given.
     */
    public TxTask(int taskType, int curTaskMoney, int needCount, int totalCount, int taskStatus) {
        this.taskType = taskType;
        this.curTaskMoney = curTaskMoney;
        this.needCount = needCount;
        this.totalCount = totalCount;
        this.taskStatus = taskStatus;
    }

    public int getTaskType() {
        return taskType;
    }

    public int getCurTaskMoney() {
        return curTaskMoney;
    }

    public int getNeedCount() {
        return needCount;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public int getTaskStatus() {
        return taskStatus;
    }
}

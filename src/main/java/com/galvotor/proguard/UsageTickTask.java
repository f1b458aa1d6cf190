package com.galvotor.proguard;

/**
 * One tick of the usage timer: adds the time used and schedules the next tick.
 */
public class UsageTickTask implements Runnable {
    private final AppUsageTimer timer;

    public UsageTickTask(AppUsageTimer timer) {
        this.timer = timer;
    }

    @Override
    public void run() {
        // Holds no state of its own; each tick is one scheduleTick call on the given timer.
        AppUsageTimer.scheduleTick(timer);
    }
}

package com.jili;

/**
 * A task shown on the big red envelope: its name and its progress, current of target.
 */
public class BigHbTask {
    public String name;
    /**
     * May exceed target. bigHb shows it capped at target.
     */
    public int current;
    public int target;

    public BigHbTask(String name, int current, int target) {
        this.name = name;
        this.current = current;
        this.target = target;
    }
}

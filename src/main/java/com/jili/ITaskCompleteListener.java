/*
 * Told when the big envelope is claimed or level-up closes.
 */
package com.jili;

public interface ITaskCompleteListener {
    void onTaskCompleted();

    void onLevelUpClosed();
}

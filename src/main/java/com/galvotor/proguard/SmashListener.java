package com.galvotor.proguard;

/**
 * Marks the manager that a rewarded smash reports to.
 */
public interface SmashListener {
}

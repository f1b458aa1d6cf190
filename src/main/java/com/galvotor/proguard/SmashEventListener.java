package com.galvotor.proguard;

/**
 * Marks a rewarded smash as a receiver of its network's events.
 */
public interface SmashEventListener {
}

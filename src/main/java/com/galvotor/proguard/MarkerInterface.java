package com.galvotor.proguard;

/**
 * Marks a rewarded smash as the adapters' listener.
 */
public interface MarkerInterface {
}

package com.galvotor.proguard;

/**
 * Marks the object that hands the SDK's context to the IPL library.
 */
public interface ContextAware {
}

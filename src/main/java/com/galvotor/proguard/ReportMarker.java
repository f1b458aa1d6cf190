package com.galvotor.proguard;

/**
 * Marks the mediation manager.
 */
public interface ReportMarker {
}

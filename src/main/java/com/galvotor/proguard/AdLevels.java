/*
 * Two ad levels, LEVEL_1 and LEVEL_2, grouped under one interface.
 */
package com.galvotor.proguard;

public interface AdLevels {
    enum Level {
        LEVEL_1, LEVEL_2
    }
}

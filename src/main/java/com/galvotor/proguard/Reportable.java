/*
 * Declares no members, so it only marks the types that implement it.
 */
package com.galvotor.proguard;

public interface Reportable {
}

/*
 * Empty marker interface with no members; implementing it adds only a type tag.
 */
package com.galvotor.proguard;

public interface AdEventMarker {
}

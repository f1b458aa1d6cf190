/*
 * Empty marker interface; it declares no methods.
 */
package com.galvotor.proguard;

public interface AdCallbackMarker {
}

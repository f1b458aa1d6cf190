/*
 * Callback interface through which a channel cache reports ad added, requested and consumed
 * events, each with an error flag.
 */
package com.galvotor.proguard;

public interface CacheEventListener {
  void onAdAdded(String channel, boolean isError);

  void onAdRequested(String channel, boolean isError);

  void onAdConsumed(String channel, boolean isError);
}

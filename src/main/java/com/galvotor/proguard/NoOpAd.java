/*
 * AdLoader whose load, retry and show do nothing; getStatus returns 0, getAd returns null, and
 * INSTANCE gives one shared instance.
 */
package com.galvotor.proguard;

/**
 * NoOp stands for No operation
 */
public class NoOpAd extends AdLoader {

  public static final NoOpAd INSTANCE = new NoOpAd();

  public NoOpAd() {
    super(null, 1, 0L);
  }

  @Override public void load() {
  }

  @Override public void loadWithRetry(int retryTimes) {
  }

  @Override public int getStatus() {
    return 0;
  }

  @Override public Object getAd() {
    return null;
  }

  @Override public void show() {

  }
}

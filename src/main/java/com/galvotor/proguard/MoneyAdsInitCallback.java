/*
 * SDK init callback that starts ad setup on the MoneyAdsManager singleton once initialization
 * completes.
 */
package com.galvotor.proguard;

import com.fun.ad.sdk.FunAdSdk;
import com.jili.MoneyAdsManager;

public final class MoneyAdsInitCallback implements FunAdSdk.SdkInitializeCallback {
  @Override public void onComplete() {
    MoneyAdsManager.getInstance().initAds();
  }
}

/*
 * Receives the result of a native express ad request for a BubCache owner. On error it logs
 * through BubCache.logCallback, sets the owner's loaded flag and clears failed. On success only
 * the first ad in the list is used: it gets a 10000 ms slide interval, is added to the owner, then
 * rendered. A null or empty list changes nothing.
 */
package com.galvotor.proguard;

import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;

import java.util.List;

public class NativeExpressLoadListener implements TTAdNative.NativeExpressAdListener {
        public final BubCache owner;

        public NativeExpressLoadListener(BubCache owner) {
            this.owner = owner;
        }

        @Override
        public void onError(int code, String message) {
            BubCache.logCallback();
            StringBuilder builder = new StringBuilder();
            builder.append("onError : ");
            builder.append(message);
            builder.append("");
            builder.append(code);
            owner.failed = false;
            owner.loaded = true;
        }

        @Override
        public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
            BubCache.logCallback();
            if (ads != null && ads.size() != 0) {
                TTNativeExpressAd ad;
                ad = (TTNativeExpressAd) ads.get(0);
                ad.setSlideIntervalTime(10000);
                owner.addAd(ad);
                ad.render();
            }
        }

    }

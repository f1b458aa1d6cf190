/*
 * Chooses how an ad link is opened. An installed target app is launched directly. Otherwise the
 * link goes to onAdShow for openType 1 in the oversea case when the Play Store is installed and
 * the URL is a store link, and to onAdClick for openType 0 or any other openType 1 case. Any other
 * openType opens nothing.
 */
package com.galvotor.proguard;

import android.content.Context;

import com.galvotor.stump.PkxAudience;

public abstract class UrlRouter extends BaseTipHandler {
    public UrlRouter(Context context) {
        super(context);
    }

    public void openLink(AdItem item, boolean callbackFlag) {
        // Clears active before routing so that the subclass handler accepts this call.
        active = false;

        if (CommonUtils.isPackageInstalled(context, item.pkgName)) {
            AdStatsReporter.reportAdEvent(context, "tcta", item);
            CommonUtils.launchApp(context, item.pkgName);
        } else {
            if (callbackFlag) {
                AdStatsReporter.reportAdShow(context, item);
            }

            if (item.openType == 0) {
                onAdClick(item, item.playUrl);
                return;
            }

            if (item.openType != 1) {
                return;
            }

            // clicked is set to true only on the store path.
            item.clicked = false;

            if (PkxAudience.isOversea()) {
                if (CommonUtils.isPackageInstalled(context, "com.android.vending")) {
                    String gpUrl = item.playUrl;
                    if (gpUrl != null && gpUrl.trim().length() != 0 &&
                            (gpUrl.startsWith("http://market.android.com") ||
                            gpUrl.startsWith("https://market.android.com") ||
                            gpUrl.startsWith("https://play.google.com") ||
                            gpUrl.startsWith("http://play.google.com") ||
                            gpUrl.startsWith("market://"))) {
                        item.clicked = true;
                        onAdShow(item, gpUrl);
                    } else {
                        onAdClick(item, item.playUrl);
                    }
                } else {
                    onAdClick(item, item.playUrl);
                }
            } else {
                onAdClick(item, item.playUrl);
            }
        }
    }
}

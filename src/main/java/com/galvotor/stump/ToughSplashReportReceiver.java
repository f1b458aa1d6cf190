/*
 * Handles two custom broadcast actions that carry a package name, a tag and a URL. Each builds an
 * AdItem through Data.createAdJson with a fixed campaign id of -2000 and reports it via
 * AdStatsReporter. The show action only reports. The click action reports, then opens the item's
 * playUrl, using the store app when the URL looks like a store link and otherwise falling back to
 * a generic view intent in openTarget.
 */
package com.galvotor.stump;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.galvotor.entity.Data;
import com.galvotor.proguard.AdItem;
import com.galvotor.proguard.AdStatsReporter;

import org.json.JSONObject;

public class ToughSplashReportReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.fi.action.ACTION_TOUGH_SHOW".equals(action)) {
            String packageName = intent.getStringExtra("pkg");
            String adId = intent.getStringExtra("tag");
            String imgUrl = intent.getStringExtra("url");
            // The show action needs a package and a tag; the URL may be empty.
            if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(adId)) {
                return;
            }
            int campaignId = -2000;
            JSONObject jsonObj = Data.createAdJson(context, campaignId, packageName, packageName, imgUrl);
            AdItem ad = new AdItem(jsonObj);
            AdStatsReporter.reportAdResult(context, ad);
        } else if ("com.fi.action.ACTION_TOUGH_HANDLE_CLICK".equals(action)) {
            String packageName = intent.getStringExtra("pkg");
            String adId = intent.getStringExtra("tag");
            String imgUrl = intent.getStringExtra("url");
            // The click action also needs a non-empty URL, since that URL decides how the target
            // is opened.
            if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(adId) || TextUtils.isEmpty(imgUrl))
                return;
            int campaignId = -2000;
            JSONObject jsonObj = Data.createAdJson(context, campaignId, packageName, packageName, imgUrl);
            AdItem ad = new AdItem(jsonObj);
            AdStatsReporter.reportAdShow(context, ad);

            boolean isStoreUrl = (imgUrl != null && imgUrl.trim().length() != 0) &&
                    (imgUrl.startsWith("http://market.android.com")
                            || imgUrl.startsWith("https://market.android.com")
                            || imgUrl.startsWith("https://play.google.com")
                            || imgUrl.startsWith("http://play.google.com")
                            || imgUrl.startsWith("market://"));

            if (isStoreUrl) {
                Intent returnIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ad.playUrl));
                // NEW_TASK is required because a receiver's context is not an Activity.
                returnIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Pinning the store package makes startActivity throw when that app is missing.
                // The catch then falls back to openTarget.
                returnIntent.setPackage("com.android.vending");
                try {
                    context.startActivity(returnIntent);
                    // The callback is reported only after the store activity starts without an
                    // exception.
                    AdStatsReporter.reportAdCallback(context, ad);
                } catch (Exception e) {
                    openTarget(context, ad);
                }
            } else {
                openTarget(context, ad);
            }
        }
    }

    /**
     * Any exception while parsing or starting the view intent, such as no activity handling the
     * URI, is reported through reportAdLoad instead of reportAdClick.
     */
    public static void openTarget(Context target, AdItem item) {
        try {
            Intent returnIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.playUrl));
            returnIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            target.startActivity(returnIntent);
            AdStatsReporter.reportAdClick(target, item);
        } catch (Exception e) {
            AdStatsReporter.reportAdLoad(target, item);
        }
    }


}

/*
 * Opens an ad's link outside the app. onAdClick sends it to a browser, preferring a package from
 * CommonUtils.getBrowserPackages, and onAdShow sends it to the Play Store app, falling back to
 * onAdClick if that launch throws. The inherited active flag blocks a second click while one is
 * being handled. Each path reports through AdStatsReporter, and the ad record is saved only after
 * a successful launch.
 */
package com.galvotor.proguard;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.galvotor.common.tough.R;

import java.util.Iterator;
import java.util.List;

public class BrowserIntentHandler extends UrlRouter {

    public BrowserIntentHandler(Context context) {
        super(context);
    }

    @Override
    public void onAdClick(AdItem item, String url) {
        // A click already in progress is ignored; active is cleared again by openLink or by the
        // onAdShow fallback.
        if (active) {
            return;
        }

        active = true;

        if (url == null) {
            AdStatsReporter.reportAdEvent(context, "", item);
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PackageManager pkgManager = context.getPackageManager();

        // The fallback to the first listed activity below relies on this check having found a
        // handler.
        if (pkgManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
            List<ResolveInfo> activities = pkgManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            String browserPackage = null;

            // prefer a known browser among the apps that can open the link
            for(String candidate : CommonUtils.getBrowserPackages(context)) {
                Iterator<ResolveInfo> iterator = activities.iterator();

                while(iterator.hasNext()) {
                    if (candidate.equals(iterator.next().activityInfo.packageName)) {
                        browserPackage = candidate;
                        break;
                    }
                }

                if (browserPackage != null) {
                    break;
                }
            }

            if (browserPackage == null) {
                browserPackage = activities.get(0).activityInfo.packageName;
            }

            intent.setPackage(browserPackage);
            intent.putExtra("android.support.customtabs.extra.SESSION", context.getPackageName());
            intent.putExtra("android.support.customtabs.extra.EXTRA_ENABLE_INSTANT_APPS", true);
            context.startActivity(intent);
            AdRepository.getInstance(context).saveRecord(item);
            AdStatsReporter.reportAdEvent(context, "", item);
        } else {
            // No app can handle the link, so a toast is posted through the handler and the event
            // is still reported.
            String message = context.getString(R.string.fi_no_browser_play);
            handler.post(new ToastRunnable(this, message));
            AdStatsReporter.reportAdEvent(context,"", item);
        }

    }

    @Override
    public void onAdShow(AdItem adItem, String url) {
        // Sets active without checking it, unlike onAdClick.
        active = true;
        Uri uri = Uri.parse(url);

        try {
            // If appendIdParam throws, the plain parsed url is kept, and the exception message and
            // its stack frames, joined by commas, go to reportBehaviorEnd.
            uri = appendIdParam(adItem.pkgName, url);
        } catch (Exception e) {
            StringBuilder builder = new StringBuilder();
            builder.append(e.getMessage());
            StackTraceElement[] stackTrace = e.getStackTrace();
            int length = stackTrace.length;

            for(int i = 0; i < length; ++i) {
                builder.append(",");
                builder.append(stackTrace[i]);
            }

            AdStatsReporter.reportBehaviorEnd(context, adItem, builder.toString());
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setPackage("com.android.vending");

        try {
            context.startActivity(intent);
            AdRepository.getInstance(context).saveRecord(adItem);
            AdStatsReporter.reportAdEvent(context, "", adItem);
        } catch (Exception e) {
            // Resetting active first keeps onAdClick from ignoring this fallback to the browser.
            active = false;
            onAdClick(adItem, url);
        }
    }
}

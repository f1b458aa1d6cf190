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
        if (active) {
            return;
        }

        active = true;

        if (url == null) {
            AdStatsReporter.reportAdEvent(context2, "", item);
            return;
        }

        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
        intent.addFlags(268435456);
        PackageManager pkgManager = context2.getPackageManager();

        if (pkgManager.resolveActivity(intent, 65536) != null) {
            List<ResolveInfo> activities = pkgManager.queryIntentActivities(intent, 65536);
            String browserPackage = null;

            // prefer a known browser among the apps that can open the link
            for(String candidate : CommonUtils.getBrowserPackages(context2)) {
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
            intent.putExtra("android.support.customtabs.extra.SESSION", context2.getPackageName());
            intent.putExtra("android.support.customtabs.extra.EXTRA_ENABLE_INSTANT_APPS", true);
            context2.startActivity(intent);
            Context context2 = this.context2;
            AdRepository.getInstance(context2).saveRecord(item);
            AdStatsReporter.reportAdEvent(context2, "", item);
        } else {
            int messageId = R.string.fi_no_browser_play;
            String message = context.getString(messageId);
            handler.post(new ToastRunnable(this, message));
            AdStatsReporter.reportAdEvent(context2,"", item);
        }

    }

    @Override
    public void onAdShow(AdItem adItem, String url) {
        active = true;
        Uri uri = Uri.parse(url);

        try {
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

            AdStatsReporter.reportBehaviorEnd(context2, adItem, builder.toString());
        }

        Intent intent = new Intent("android.intent.action.VIEW", uri);
        intent.setFlags(268435456);
        intent.setPackage("com.android.vending");

        try {
            context2.startActivity(intent);
            Context appContext = context2;
            AdRepository.getInstance(appContext).saveRecord(adItem);
            AdStatsReporter.reportAdEvent(appContext, "", adItem);
        } catch (Exception e) {
            active = false;
            onAdClick(adItem, url);
        }
    }
}

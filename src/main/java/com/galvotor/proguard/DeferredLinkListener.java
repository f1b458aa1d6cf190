/*
 * Fetches deferred app-link data for the given context and id only while AppConfig.enableReport is
 * set. Otherwise the completion handler is never called.
 */
package com.galvotor.proguard;

import android.content.Context;

import com.facebook.applinks.AppLinkData;
import com.ipl.iplclient.basic.IPLLib;

public class DeferredLinkListener implements IPLLib.l {
        public void a(Context ctx, String checkLeft, AppLinkData.CompletionHandler completionHandler) {
            if (AppConfig.enableReport) {
                AppLinkData.fetchDeferredAppLinkData(ctx, checkLeft, completionHandler);
            }
        }
    }

/*
 * Starts a download-ad request for a placement. It always reports onStart first. It then either
 * queues a PostbackTask on the shared TaskExecutor or, with no network, reports failure code 1000
 * right away on the calling thread.
 */
package com.galvotor.proguard;

import android.content.Context;

import com.galvotor.CarpError;
import com.weldedex.promo.sf.stump.Model;

public class AdRequester {

	public static String DL_AD_URL = "https://ads.example/nova/slot/getDlAd?";

	public static void requestDlAd(final Context context, int placementId, LoadCallback<Model> callback) {
	  String baseUrl = DL_AD_URL;
	  callback.onStart();
	  String appId = AdConfigHolder.getInstance(context).getAppId();
		if (CommonUtils.isNetworkConnected(context)) {
		  TaskExecutor instance = TaskExecutor.getInstance();
          PostbackTask postbackTask = new PostbackTask(context, appId,
                  1, placementId, "native", "normal", baseUrl, callback);
		  instance.executor.execute(postbackTask);
		} else {
		  callback.onFailure(1000,
                  CarpError.NETWORK_ZC_ERROR.getErrorMessage());
		}
	}
}

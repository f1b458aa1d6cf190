/*
 * Runnable that builds a request from common parameters plus ad type, scene, source type and extra
 * values, sends it to the base URL through ApiClient.fetchIfModified with the scene's stored
 * last-modified value, and turns the response's "datas" object into a Model for the callback.
 * After a success the new last-modified value is stored under the scene id, so the next request
 * for that scene carries it. Every path, success or failure, reports elapsed time and a status or
 * negative code through EventReporter.
 */
package com.galvotor.proguard;

import android.content.Context;
import android.os.SystemClock;

import com.galvotor.CarpError;
import com.weldedex.promo.sf.stump.Model;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class PostbackTask implements Runnable {
    public final Context context;
    public final String placementId;
    public final int adType;
    public final int sceneId;
    public final String sourceType;
    public final String extraParam;
    public final String baseUrl;
    public final LoadCallback callback;

    public PostbackTask(Context context, String placementId, int adType, int sceneId, String sourceType, String extraParam, String baseUrl, LoadCallback callback) {
        this.context = context;
        this.placementId = placementId;
        this.adType = adType;
        this.sceneId = sceneId;
        this.sourceType = sourceType;
        this.extraParam = extraParam;
        this.baseUrl = baseUrl;
        this.callback = callback;
    }

    @Override
    public void run() {
        // elapsedRealtime is monotonic, so the reported costs are not disturbed by wall-clock
        // changes.
        final long startTime = SystemClock.elapsedRealtime();
        try {
            List<KeyValuePair> params = ParamBuilder.buildCommonParams(context, placementId);
            // "play" is "1" when the com.android.vending package is installed and "0" otherwise.
            params.add(new KeyValuePair("play", CommonUtils.isPackageInstalled(this.context,"com.android.vending")? "1":"0"));
            params.add(new KeyValuePair("res", ""));
            params.add(new KeyValuePair("", "20"));
            params.add(new KeyValuePair("", String.valueOf(adType)));
            params.add(new KeyValuePair("", String.valueOf(sceneId)));
            params.add(new KeyValuePair("sType", sourceType));
            params.add(new KeyValuePair("", extraParam));
            params.add(new KeyValuePair("", SettingsStore.getInstance(context).getDawnhPk()));
            String uri = QueryEncoder.encode(params);
            // The encoded query is appended directly to baseUrl; a result that is not a valid URL
            // is caught below as MalformedURLException.
            String url = baseUrl + uri;
            URL networkURL = new URL(url);
            ApiClient.fetchIfModified(networkURL, new ApiClient.ResponseCallback() {
                @Override
                public void onSuccess(int statusCode, Object data) {
                    ApiClient.ApiResponse apiResponse = (ApiClient.ApiResponse) data;
                    // A non-200 status or a null response is routed to onFailure with the raw
                    // status code.
                    if (statusCode == 200 && apiResponse != null) {
                        try {
                            JSONObject originJSONObject = apiResponse.response;

                            // A missing "datas" object throws JSONException, leading to callback
                            // code 2000 and report code -101.
                            JSONObject datas = originJSONObject.getJSONObject("datas");

                            String logId = datas.optString("logId");

                            // The 20 passed here matches the value sent in the request parameters.
                            Model serverStrategy = new Model(placementId, logId, sceneId, sourceType, adType, Integer.parseInt("20"), datas);
                            callback.onSuccess(statusCode, serverStrategy);
                            long lastModified = apiResponse.lastModified;
                            // Stored only after the callback returns, so a runtime exception
                            // thrown by the callback leaves the old value in place.
                            SettingsStore.getInstance(context).setLastModified("" + sceneId, lastModified);

                            long cost = SystemClock.elapsedRealtime() - startTime;
                            EventReporter.reportSession(context, sceneId, statusCode, cost, logId);
                        } catch (JSONException e1) {
                            callback.onFailure(2000, CarpError.SERVER_ZC_ERROR.getErrorMessage());
                            long cost = SystemClock.elapsedRealtime() - startTime;
                            EventReporter.reportSession(context, sceneId, -101, cost, null);
                        }
                    } else {
                        onFailure(statusCode, null);
                    }
                }

                @Override
                public void onFailure(int errorCode, String msg) {
                    // The callback always gets 2001 whatever the cause; the original error code
                    // goes only to the session report.
                    callback.onFailure(2001, CarpError.INTERNAL_ZC_ERROR.getErrorMessage());
                    long cost = SystemClock.elapsedRealtime() - startTime;
                    EventReporter.reportSession(context, sceneId, errorCode, cost, null);
                }
            }, SettingsStore.getInstance(context).getLastModified(sceneId));
        } catch (MalformedURLException e) {
            // Only MalformedURLException is caught here, mapped to 3001 and report code -102;
            // other exceptions propagate out of run.
            callback.onFailure(3001, CarpError.UNKNOW_ZC_ERROR.getErrorMessage());
            long cost = SystemClock.elapsedRealtime() - startTime;
            EventReporter.reportSession(context, sceneId, -102, cost, null);
        }
    }

}

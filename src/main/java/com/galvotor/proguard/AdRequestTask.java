/*
 * Runs one ad request: it builds the query from common parameters plus Play Store presence, page
 * and slot values, then sends a conditional request carrying the slot's saved Last-Modified value.
 * A good response is written to AdRepository's cache under requestId and turned into a Model for
 * the LoadCallback. After that, its Last-Modified value is saved for the slot. Each handled
 * outcome also sends a session report with the elapsed time, using the HTTP status or a negative
 * marker code.
 */
package com.galvotor.proguard;

import android.os.SystemClock;

import com.galvotor.CarpError;
import com.galvotor.entity.Data;
import com.galvotor.entity.Model;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AdRequestTask implements Runnable {
	/**
	 * Holds the device id from AdRepository.requestNativeAd; it goes to ParamBuilder and Model.
	 */
	public final String placementId;
	public final String pageId;
	public final int pageNumber;
	public final int slotId;
	public final String slotType;
	public final String baseUrl;
	public final String requestId;
	public final LoadCallback listener;
	public final AdRepository owner;

	public AdRequestTask(AdRepository repository, String placementId, String pageId,
	                     int pageNumber, int slotId, String slotType,
	                     String baseUrl, String requestId, LoadCallback listener) {
		this.owner = repository;
		this.placementId = placementId;
		this.pageId = pageId;
		this.pageNumber = pageNumber;
		this.slotId = slotId;
		this.slotType = slotType;
		this.baseUrl = baseUrl;
		this.requestId = requestId;
		this.listener = listener;
	}

	@Override
	public void run() {
		// Taken once, on the monotonic clock, so every session report measures from the start of
		// run.
		final long startTime = SystemClock.elapsedRealtime();
		try {
			// Build API parameters
			List<KeyValuePair> params = ParamBuilder.buildCommonParams(owner.context, this.placementId);
			String gmsAvailable = CommonUtils.isPackageInstalled(owner.context, "com.android.vending") ? "1" : "0";
			params.add(new KeyValuePair("play", gmsAvailable));
			params.add(new KeyValuePair("res", "1080*460,244*244,170*170,108*108"));
			params.add(new KeyValuePair("ps", this.pageId));
			params.add(new KeyValuePair("pn", String.valueOf(this.pageNumber)));
			params.add(new KeyValuePair("sid", String.valueOf(this.slotId)));
			params.add(new KeyValuePair("sType", this.slotType));
			params.add(new KeyValuePair("pk", SettingsStore.getInstance(owner.context).getDawnhPk()));

			String encodedQuery = QueryEncoder.encode(params);
			URL requestUrl = new URL(this.baseUrl + encodedQuery);

			// Execute HTTP request
			ApiClient.fetchIfModified(requestUrl, new ApiClient.ResponseCallback() {
				@Override
				public void onSuccess(int statusCode, Object response) {
					ApiClient.ApiResponse apiResponse = (ApiClient.ApiResponse) response;
					// A non-200 status or null body is a failure, reported like a transport one.
					if (statusCode != 200 || apiResponse == null) {
						// Routes to the anonymous onFailure below, so the listener gets code 2001
						// while the session report keeps the real HTTP status.
						onFailure(statusCode, null);
						return;
					}

					try {
						// Parse API response JSON
						JSONObject datasJson = apiResponse.response.getJSONObject("datas");
						String logId = datasJson.optString("logId");

						// Save to cache
						AdRepository.CacheEntry cacheEntry = AdRequestTask.this.owner.loadCacheEntry(AdRequestTask.this.requestId);
						cacheEntry.value = apiResponse.response.toString();
						// The same timestamp is given to Model, so the model and the cache row
						// share one fetch time.
						cacheEntry.timestamp = System.currentTimeMillis();
						cacheEntry.key = AdRequestTask.this.requestId;
						AdRequestTask.this.owner.saveCacheEntry(cacheEntry);

						// Create Model
						Model model = new Model(AdRequestTask.this.owner.context, AdRequestTask.this.placementId, AdRequestTask.this.slotId, AdRequestTask.this.slotType, datasJson, cacheEntry.timestamp);

						List<Data> flaggedData = new ArrayList<>();
						for (Data data : model.dataList) {
							if (data.flag == 1) {
								flaggedData.add(data);
							}
						}

						// Success callback
						AdRequestTask.this.listener.onSuccess(statusCode, model);

						// Save Last-Modified header
						long lastModified = apiResponse.lastModified;
						// Stored under the slot id as text and read back for the next request on
						// this slot. This runs only after the listener has been told of success.
						SettingsStore.getInstance(AdRequestTask.this.owner.context).setLastModified("" + AdRequestTask.this.slotId, lastModified);
						EventReporter.reportSession(AdRequestTask.this.owner.context, AdRequestTask.this.slotId, statusCode, SystemClock.elapsedRealtime() - startTime, logId);
					} catch (JSONException e) {
						AdRequestTask.this.listener.onFailure(2000, CarpError.SERVER_ZC_ERROR.getErrorMessage());
						EventReporter.reportSession(AdRequestTask.this.owner.context, AdRequestTask.this.slotId, -101, SystemClock.elapsedRealtime() - startTime, null);
					}
				}

				@Override
				public void onFailure(int statusCode, String message) {
					// Any transport failure or rejected response becomes 2001 for the listener,
					// whatever statusCode is.
					AdRequestTask.this.listener.onFailure(2001, CarpError.INTERNAL_ZC_ERROR.getErrorMessage());
					EventReporter.reportSession(AdRequestTask.this.owner.context, AdRequestTask.this.slotId, statusCode, SystemClock.elapsedRealtime() - startTime, null);
				}
			}, SettingsStore.getInstance(owner.context).getLastModified(slotId));

		} catch (MalformedURLException urlException) {
			// Reached only when the base URL plus query is not a valid URL; it is reported as 3001
			// and as -102 in the session.
			this.listener.onFailure(3001, CarpError.UNKNOW_ZC_ERROR.getErrorMessage());
			EventReporter.reportSession(this.owner.context, this.slotId, -102, SystemClock.elapsedRealtime() - startTime, null);
		}
	}
}

/*
 * Sends GET and POST requests through HttpRequest and turns JSON replies into an ApiResponse for a
 * ResponseCallback. fetchIfModified builds the request headers, calls fetchJson, and routes the
 * outcome: 200 or 304 goes to onResponse, any other code to onFailure with a message, and any
 * exception to onError. fetchJson adds gzip and user-agent headers and accepts two body shapes. It
 * fills the ApiResponse passed in with the header, the payload and the Last-Modified time. The two
 * post methods differ only in whether the body is gzip-compressed before it is sent.
 */
package com.galvotor.proguard;

import android.text.TextUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public final class ApiClient {

    /**
     * Takes the first Last-Modified value and parses it as an HTTP date in GMT, using US day and
     * month names, into epoch milliseconds. The lookup uses that exact key, and a missing or empty
     * entry returns 0. An unparsable value throws ParseException to the caller.
     */
    public static long parseLastModified(Map<String, List<String>> headers) throws ParseException {
        List<String> lastModified = headers.get("Last-Modified");
        if (lastModified != null && lastModified.size() > 0) {
            String str = headers.get("Last-Modified").get(0);
            DateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            df.setTimeZone(TimeZone.getTimeZone("GMT"));
            return df.parse(str).getTime();
        }
        return 0;
    }

    /**
     * Returns one int for two layers: the HTTP status, or, for a 200 whose JSON reports another
     * status, that in-body status. The caller's header map is modified in place. A depth above 2
     * throws before any request is made.
     */
    public static int fetchJson(URL url, Map<String, List<String>> headers, ApiResponse resultWrapper, int depth) throws IOException, JSONException, ParseException {
        if (depth > 2) {
            throw new IOException("Too much recursion:2");
        }
        String urlString = url.toString();
        if (headers == null) {
            headers = new HashMap<>();
        }
        // These puts overwrite any value the caller set for the same keys.
        headers.put("Accept-Encoding", Collections.singletonList("gzip"));
        headers.put("User-Agent", Collections.singletonList("Mozilla/5.0 (X11; U; Linux x86_64; en-US; rv:1.9.2.18) Gecko/20110628 Ubuntu/10.04 (lucid) Firefox/3.6.18"));

        HttpRequest request = new HttpRequest(urlString, HttpRequest.HttpMethod.GET.name(), headers);
        HttpResponse response = request.execute();
        int httpResponseCode = response.statusCode;
        // Any other code is returned with resultWrapper untouched; a 304 also leaves it empty,
        // since only a 200 body is parsed.
        if (httpResponseCode != 200 && httpResponseCode != 304) {
            return httpResponseCode;
        }

        if (httpResponseCode == 200) {
            String str = new String(response.body, "UTF-8");
            JSONObject jsonObject = new JSONObject(str);
            String jsonProxy = jsonObject.toString();
            StringUtils.newBuilder("jsonObject : ").append(jsonProxy).toString();

            // In this shape the status is responseHeader.status and the payload sits under
            // "response".
            JSONObject header = jsonObject.optJSONObject("responseHeader");
            if (header != null) {
                // The header is stored before the status check, so fetchIfModified can read its
                // "msg" when the status is not 200.
                resultWrapper.header = header;
                int status = header.getInt("status");
                if (status != 200) {
                    return status;
                }
                resultWrapper.response = jsonObject.getJSONObject("response");
                resultWrapper.lastModified = parseLastModified(response.headers);
            } else {
                // responses without a header report their status in "message"
                JSONObject message = jsonObject.optJSONObject("message");
                int status = message.getInt("code");
                if (status != 200) {
                    return status;
                }
                // The "result" object is wrapped as {"data": result}, so callers read this shape's
                // payload under "data".
                JSONObject data = new JSONObject();
                data.put("data", jsonObject.optJSONObject("result"));
                resultWrapper.response = data;
                resultWrapper.lastModified = parseLastModified(response.headers);
            }
        }
        return httpResponseCode;
    }

    /**
     * Sends If-Modified-Since in the same GMT format that parseLastModified reads. Every outcome
     * reaches callback, and nothing is thrown to the caller.
     */
    public static void fetchIfModified(URL url, ResponseCallback callback, long lastModified) {
        try {
            ApiResponse resultWrapper = new ApiResponse();

            Map<String, List<String>> headers = new HashMap<>();
            Date date = new Date(lastModified);

            DateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            df.setTimeZone(TimeZone.getTimeZone("GMT"));
            headers.put("If-Modified-Since", Collections.singletonList(df.format(date)));

            SettingsStore settingsStore = SettingsStore.getInstance(CommonUtils.appContext);
            String token = settingsStore.getToken();
            // With a stored token the map is replaced, so the request carries only accessToken and
            // no If-Modified-Since.
            if (!TextUtils.isEmpty(token)) {
                headers = new HashMap<>();
                ArrayList<String> list = new ArrayList<>();
                list.add(token);
                headers.put("accessToken", list);
            }

            // 发起请求
            int result = fetchJson(url, headers, resultWrapper, 1);

            // An in-body status other than 200, returned by fetchJson, also takes the failure
            // branch.
            if (200 == result || 304 == result) {
                callback.onResponse(result, resultWrapper);
            } else {
                JSONObject header = resultWrapper.header;
                // Only the responseHeader shape sets header, so the message shape and plain HTTP
                // errors report NETWORK_FAIL.
                String msg = header == null ? "NETWORK_FAIL" : header.optString("msg");
                callback.onFailure(result, msg);
            }

        } catch (Exception e) {
            callback.onError(e);
        }
    }

    /**
     * Compresses body with CommonUtils.gzipCompress and marks it as gzip. It returns the raw
     * response without checking its status.
     */
    public static HttpResponse postData(URI uri, String body, Map<String, List<String>> headers)
            throws IOException {
        if (null == headers) {
            headers = new HashMap<>();
        }
        String urlString = uri.toString();
        headers.put("Accept-Encoding", Collections.singletonList("gzip"));
        headers.put("Content-Encoding", Collections.singletonList("gzip"));
        headers.put("User-Agent",
                Collections.singletonList("Mozilla/5.0 " + "(X11; U; Linux x86_64; en-US; "
                        + "rv:1.9.2.18) Gecko/20110628 Ubuntu/10.04 " + "(lucid) Firefox/3.6" + ".18"));
        HttpRequest request = new HttpRequest(urlString, HttpRequest.HttpMethod.POST.name(), headers);
        request.body = CommonUtils.gzipCompress(body);
        return request.execute();
    }

    /**
     * Uses the same headers as postData, but the body goes out as String.getBytes() returns it, in
     * the platform default charset, with no compression step here.
     */
    public static HttpResponse postGzip(URI uri, String body, Map<String, List<String>> headers)
            throws IOException {
        if (null == headers) {
            headers = new HashMap<>();
        }
        String urlString = uri.toString();
        headers.put("Accept-Encoding", Collections.singletonList("gzip"));
        headers.put("Content-Encoding", Collections.singletonList("gzip"));
        headers.put("User-Agent",
                Collections.singletonList("Mozilla/5.0 " + "(X11; U; Linux x86_64; en-US; "
                        + "rv:1.9.2.18) Gecko/20110628 Ubuntu/10.04 " + "(lucid) Firefox/3.6" + ".18"));

        HttpRequest request = new HttpRequest(urlString, HttpRequest.HttpMethod.POST.name(), headers);
        request.body = (body.getBytes());
        return request.execute();
    }


    /**
     * fetchJson fills this on a 200: header only for the responseHeader shape, response with the
     * payload, and lastModified from the reply headers, or 0 when they lack it.
     */
    public static class ApiResponse {
        public JSONObject header;
        public JSONObject response;
        public long lastModified;
    }

    /**
     * Adapts ApiResultListener so that successes go to onSuccess, and exceptions become onFailure
     * with code -1 and the stack trace text as the message.
     */
    public abstract static class ResponseCallback implements ApiResultListener<ApiResponse> {
        @Override
        public void onResponse(int statusCode, ApiResponse response) {
            onSuccess(statusCode, response);
        }

        public abstract void onSuccess(int statusCode, Object data);

        public void onError(Exception e) {
            String str = CommonUtils.stackTraceToString(e);
            onFailure(-1, str);
        }
    }
}

/*
 * Sends GET or POST requests to BASE_URL as a background task and hands the result to an
 * AdCallback on the main looper. A 200 status passes the body text to onSuccess, and anything else
 * passes the status to onFailure. The public methods differ only in HTTP method, body and whether
 * the token header is added.
 */
package com.galvotor.proguard;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONObject;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The money server's client. Paths end in '?', so the query follows directly. Requests run on the
 * SDK's executor and answer on the main thread. Signed requests carry the WeChat login's
 * accessToken (key_token).
 */
public class ApiRequester {
    public static String BASE_URL = "https://api.example/";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void requestData(String path, List<KeyValuePair> params, AdCallback callback) {
        send("GET", path, params, null, false, callback);
    }

    public static void requestSignedData(String path, List<KeyValuePair> params, AdCallback callback) {
        send("GET", path, params, null, true, callback);
    }

    public static void requestJsonData(String path, List<KeyValuePair> params, JSONObject body, AdCallback callback) {
        send("POST", path, params, body, true, callback);
    }

    /**
     * An I/O failure, including a malformed URL, ends as onFailure(-1). Any status other than 200,
     * even another 2xx, also goes to onFailure with that status.
     */
    private static void send(String method, String path, List<KeyValuePair> params, JSONObject body,
                             boolean signed, AdCallback callback) {
        TaskExecutor.execute(() -> {
            int code;
            String answer = null;
            try {
                Map<String, List<String>> headers = new HashMap<>();
                String token = SettingsStore.getInstance(CommonUtils.appContext).getToken();
                // The header is sent only on signed requests, and only when a token is stored.
                // Otherwise the request goes out without it.
                if (signed && !TextUtils.isEmpty(token)) {
                    headers.put("accessToken", Collections.singletonList(token));
                }
                // A null list is encoded as an empty parameter list.
                String query = QueryEncoder.encode(params == null ? new ArrayList<>() : params);
                HttpRequest request = new HttpRequest(new URL(BASE_URL + path + query).toString(), method, headers);
                if (body != null) {
                    request.body = body.toString().getBytes(StandardCharsets.UTF_8);
                }
                HttpResponse response = request.execute();
                code = response.statusCode;
                answer = new String(response.body, StandardCharsets.UTF_8);
            } catch (IOException e) {
                code = -1;
            }
            final int status = code;
            final String text = answer;
            // Posting to the main looper lets callers touch views inside their callbacks.
            MAIN.post(() -> {
                if (status == 200) {
                    callback.onSuccess(text);
                } else {
                    callback.onFailure(status);
                }
            });
        });
    }
}

/*
 * A typed result: either the status and the response, or the status and a failure reason.
 */
package com.galvotor.proguard;

public interface ApiResultListener<T> {
    void onResponse(int statusCode, T response);

    void onFailure(int statusCode, String reason);
}

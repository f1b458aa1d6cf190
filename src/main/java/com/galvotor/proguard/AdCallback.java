package com.galvotor.proguard;

/**
 * The answer of a money-server request: the body of a 200, or the failing status.
 */
public interface AdCallback {
    void onSuccess(String response);

    void onFailure(int code);
}

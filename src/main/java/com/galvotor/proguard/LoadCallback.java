/*
 * Reports a slot's load start, then its loaded result or error code.
 */
package com.galvotor.proguard;

public interface LoadCallback<T> {
     void onSuccess(int sid,T t);
     void onFailure(int sid,String errorCode);
     void onStart();
}

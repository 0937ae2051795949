/*
 * Receives a typed result with a text payload, such as success plus a loaded save.
 */
package com.galnotra.sdk.uni.inde.common;

public interface CommonResultListener<T> {
    void onDataResult(T result, String saveInfoStr);
}

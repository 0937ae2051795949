/*
 * Receives one typed result, such as a boolean or a text answer.
 */
package com.galnotra.sdk.uni.inde.common;

public interface IDialogResultListener<T> {
    void onDataResult(T result);
}

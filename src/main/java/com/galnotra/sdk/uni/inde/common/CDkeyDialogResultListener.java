/*
 * Receives a gift-code result; data holds the discounted item id when isDiscount is true.
 */
package com.galnotra.sdk.uni.inde.common;

public interface CDkeyDialogResultListener {
    void onCdkeyResult(boolean isSuccess, boolean isDiscount, int errorCode, String data);
}

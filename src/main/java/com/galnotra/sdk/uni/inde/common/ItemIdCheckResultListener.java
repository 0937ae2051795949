/*
 * Receives a paid-item check: success flag, ids paid before, and the item the server accepts.
 */
package com.galnotra.sdk.uni.inde.common;

public interface ItemIdCheckResultListener {
    void itemIdCheckCallBack(boolean ifSuccess, String[] allPrevPaidItemIds, String itemIdValidInServer);
}

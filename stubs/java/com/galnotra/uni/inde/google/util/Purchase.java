// Stand-in for the Google Play billing helper: no store can be reached here, so results are made up locally.
package com.galnotra.uni.inde.google.util;

/** A paid purchase made through the stand-in: an order id, the sku and its item type. */
public class Purchase {

	private final String mOrderId;
	private final String mSku;
	private final String mItemType;

	Purchase(String orderId, String sku, String itemType) {
		mOrderId = orderId;
		mSku = sku;
		mItemType = itemType;
	}

	/** "inapp" or "subs". */
	public String getItemType() {
		return mItemType;
	}

	public String getTestableOrderId() {
		return mOrderId;
	}

	public String getSku() {
		return mSku;
	}
}

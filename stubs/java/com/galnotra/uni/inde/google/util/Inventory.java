// Stand-in for the Google Play billing helper: no store can be reached here, so results are made up locally.
package com.galnotra.uni.inde.google.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A snapshot of owned purchases and product details, taken when the query ran. */
public class Inventory {

	private final Map<String, Purchase> mPurchases = new LinkedHashMap<String, Purchase>();
	private final Map<String, SkuDetails> mSkuDetails = new LinkedHashMap<String, SkuDetails>();

	Inventory() {
	}

	void addPurchase(Purchase purchase) {
		mPurchases.put(purchase.getSku(), purchase);
	}

	void addSkuDetails(String sku, SkuDetails details) {
		mSkuDetails.put(sku, details);
	}

	/** The owned purchase of this sku, or null. */
	public Purchase getPurchase(String sku) {
		return mPurchases.get(sku);
	}

	/** The details of this sku, or null when they were not asked for or the sku is unknown. */
	public SkuDetails getSkuDetails(String sku) {
		return mSkuDetails.get(sku);
	}

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(mPurchases.values());
	}
}

// Stand-in for the Google Play billing helper: no store can be reached here, so results are made up locally.
package com.galnotra.uni.inde.google.util;

/** Details of one product from the stand-in's data file. */
public class SkuDetails {

	private final String mType;
	private final String mTitle;
	private final String mDescription;
	private final String mPrice;

	SkuDetails(String type, String title, String description, String price) {
		mType = type;
		mTitle = title;
		mDescription = description;
		mPrice = price;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getDescription() {
		return mDescription;
	}

	public String getPrice() {
		return mPrice;
	}

	/** "inapp" or "subs". */
	public String getType() {
		return mType;
	}
}

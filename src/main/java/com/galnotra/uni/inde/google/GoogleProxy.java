package com.galnotra.uni.inde.google;

import com.galnotra.sdk.uni.inde.SDKType;

/**
 * The Google Play in-app channel proxy that the manifest names (meta-data lilith_uni_inde_proxy).
 */
public class GoogleProxy extends BaseGoogleProxy {

	@Override
	public SDKType getType() {
		return SDKType.TYPE_GOOGLE_INAPP;
	}

	@Override
	public boolean shouldUnlockInApp() {
		return mIsUnlock;
	}
}

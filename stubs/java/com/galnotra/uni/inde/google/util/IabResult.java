// Stand-in for the Google Play billing helper: no store can be reached here, so results are made up locally.
package com.galnotra.uni.inde.google.util;

/**
 * Outcome of a billing call, with the Play billing response codes: 0 OK, 1 user cancelled,
 * 3 billing unavailable, 4 item unavailable, 6 error, 7 item already owned, 8 item not owned.
 */
public class IabResult {

	private final int mResponse;
	private final String mMessage;

	IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public boolean isSuccess() {
		return mResponse == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	public int getResponse() {
		return mResponse;
	}

	public String getMessage() {
		return mMessage;
	}
}

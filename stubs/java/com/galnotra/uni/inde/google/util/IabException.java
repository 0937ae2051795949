// Stand-in for the Google Play billing helper: no store can be reached here, so results are made up locally.
package com.galnotra.uni.inde.google.util;

/** Thrown by the synchronous inventory query when it cannot answer (only after dispose). */
public class IabException extends Exception {

	private static final long serialVersionUID = 1L;

	IabException(IabResult result) {
		super(result.getMessage() + " (response " + result.getResponse() + ")");
	}
}

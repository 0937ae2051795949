// Stand-in for the Google Play billing helper: no store can be reached here, so results are made up locally.
package com.galnotra.uni.inde.google.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Billing stand-in. It never makes anything paid on its own: a purchase answers 1 (user cancelled)
 * unless a test called {@link #setPurchaseResponse(int)}. Products come from
 * System.getProperty("standin.data", "stubs/data") + "/products.json", read on every call.
 * Owned items are kept per instance until consumed. Async results are posted to the main looper.
 * After dispose() every call answers 6 ("disposed"). Nothing throws IabAsyncInProgressException;
 * the throws clauses only keep the caller's catch blocks legal.
 */
public class IabHelper {

	private static final String TAG = "IabHelperStandIn";
	private static final AtomicInteger sOrderCounter = new AtomicInteger();
	private static volatile int sPurchaseResponse = 1;

	private final Map<String, Purchase> mOwned = new LinkedHashMap<String, Purchase>();
	private volatile boolean mDisposed = false;
	private volatile boolean mDebug = false;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	/** Declared for the caller's catch blocks; the stand-in never throws it. */
	public static class IabAsyncInProgressException extends Exception {
		private static final long serialVersionUID = 1L;
	}

	/** The answer of every later purchase (0 means paid); sticky until changed. Default 1. */
	public static void setPurchaseResponse(int response) {
		sPurchaseResponse = response;
	}

	public IabHelper(Context context, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
		mDebug = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		final IabResult result = mDisposed ? disposedResult() : new IabResult(0, "Setup successful.");
		post("startSetup", result, new Runnable() {
			@Override
			public void run() {
				listener.onIabSetupFinished(result);
			}
		});
	}

	public void dispose() throws IabAsyncInProgressException {
		mDisposed = true;
	}

	/** The stand-in starts no activity, so there is never a result to handle. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			final OnIabPurchaseFinishedListener listener) throws IabAsyncInProgressException {
		IabResult result;
		Purchase purchase = null;
		SkuDetails details = loadProducts().get(sku);
		int response = sPurchaseResponse;
		if (mDisposed) {
			result = disposedResult();
		} else if (details == null) {
			result = new IabResult(4, "Item unavailable: " + sku);
		} else if (response != 0) {
			result = new IabResult(response, "Purchase not paid (stand-in response " + response + ")");
		} else {
			synchronized (mOwned) {
				if (mOwned.containsKey(sku)) {
					result = new IabResult(7, "Item already owned: " + sku);
				} else {
					purchase = new Purchase("GPA.0000-" + sOrderCounter.incrementAndGet(), sku,
							details.getType());
					mOwned.put(sku, purchase);
					result = new IabResult(0, "Success");
				}
			}
		}
		final IabResult finalResult = result;
		final Purchase finalPurchase = purchase;
		post("launchPurchaseFlow " + sku, result, new Runnable() {
			@Override
			public void run() {
				listener.onIabPurchaseFinished(finalResult, finalPurchase);
			}
		});
	}

	public Inventory queryInventory() throws IabException {
		return queryInventory(false, null, null);
	}

	public Inventory queryInventory(boolean querySkuDetails, List<String> moreItemSkus,
			List<String> moreSubsSkus) throws IabException {
		if (mDisposed) {
			throw new IabException(disposedResult());
		}
		Inventory inv = new Inventory();
		synchronized (mOwned) {
			for (Purchase p : mOwned.values()) {
				inv.addPurchase(p);
			}
		}
		if (querySkuDetails) {
			Map<String, SkuDetails> products = loadProducts();
			for (List<String> skus : Arrays.asList(moreItemSkus, moreSubsSkus)) {
				for (String sku : skus == null ? Collections.<String>emptyList() : skus) {
					if (products.containsKey(sku)) {
						inv.addSkuDetails(sku, products.get(sku));
					}
				}
			}
		}
		return inv;
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus,
			List<String> moreSubsSkus, final QueryInventoryFinishedListener listener)
			throws IabAsyncInProgressException {
		IabResult result;
		Inventory inv = null;
		try {
			inv = queryInventory(querySkuDetails, moreItemSkus, moreSubsSkus);
			result = new IabResult(0, "Inventory refresh successful.");
		} catch (IabException e) {
			result = disposedResult();
		}
		final IabResult finalResult = result;
		final Inventory finalInv = inv;
		post("queryInventoryAsync", result, new Runnable() {
			@Override
			public void run() {
				listener.onQueryInventoryFinished(finalResult, finalInv);
			}
		});
	}

	/** Removes an owned purchase (same sku and order id) and answers 0; otherwise answers 8. */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
			throws IabAsyncInProgressException {
		IabResult result;
		if (mDisposed) {
			result = disposedResult();
		} else {
			synchronized (mOwned) {
				Purchase owned = purchase == null ? null : mOwned.get(purchase.getSku());
				if (owned != null && owned.getTestableOrderId().equals(purchase.getTestableOrderId())) {
					mOwned.remove(purchase.getSku());
					result = new IabResult(0, "Successful consume of sku " + purchase.getSku());
				} else {
					result = new IabResult(8, "Item not owned");
				}
			}
		}
		final IabResult finalResult = result;
		post("consumeAsync", result, new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onConsumeFinished(purchase, finalResult);
				}
			}
		});
	}

	private static IabResult disposedResult() {
		return new IabResult(6, "disposed");
	}

	/** Posts an async answer to the main looper, logging it when debug logging is on. */
	private void post(String call, IabResult result, Runnable r) {
		if (mDebug) {
			Log.d(TAG, call + ": " + result.getResponse() + " " + result.getMessage());
		}
		new Handler(Looper.getMainLooper()).post(r);
	}

	/** sku -> details from the data file; empty (with a warning) when the file cannot be read. */
	private static Map<String, SkuDetails> loadProducts() {
		Map<String, SkuDetails> products = new HashMap<String, SkuDetails>();
		String path = System.getProperty("standin.data", "stubs/data") + "/products.json";
		try {
			JSONArray array = new JSONArray(new String(Files.readAllBytes(Paths.get(path)), "UTF-8"));
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				products.put(o.getString("productId"), new SkuDetails(o.getString("type"),
						o.optString("title"), o.optString("description"), o.optString("price")));
			}
		} catch (IOException | JSONException e) {
			Log.w(TAG, "cannot read products from " + path + ": " + e);
		}
		return products;
	}
}

/*
 * Connects the payment proxy to Google Play billing through IabHelper and reports each outcome to
 * observers as an Object array tagged TYPE_PAY or TYPE_SKUS. onApplicationCreate starts the
 * asynchronous setup, whose callback sets the init flags under mLock's write lock and wakes sku
 * queries waiting on mInitReadyCondition. startPay keeps the request in mPayRequest, and
 * mPurchaseFinishedListener turns the purchase result into a pay notification, consuming
 * consumable items and, for an owned consumable, consuming it and paying again. Disposal, purchase
 * launch and synchronous queries share mLock.
 */
package com.galnotra.uni.inde.google;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.galnotra.sdk.common.util.LogUtils;
import com.galnotra.sdk.uni.inde.BaseUniIndeProxy;
import com.galnotra.sdk.uni.inde.Constants;
import com.galnotra.sdk.uni.inde.model.PayRequest;
import com.galnotra.sdk.uni.inde.model.SkuItem;
import com.galnotra.sdk.uni.inde.model.UIConfig;
import com.galnotra.uni.inde.google.util.IabException;
import com.galnotra.uni.inde.google.util.IabHelper;
import com.galnotra.uni.inde.google.util.IabResult;
import com.galnotra.uni.inde.google.util.Inventory;
import com.galnotra.uni.inde.google.util.Purchase;
import com.galnotra.uni.inde.google.util.SkuDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class BaseGoogleProxy extends BaseUniIndeProxy {

	private String TAG = "BaseGoogleProxy";
	private IabHelper mIabHelper;
	static final int RC_REQUEST = 10001; // (arbitrary) request code for the
											// purchase flow

	private boolean bInited = false;
	// 记录google结束初始化
	private boolean bInitFinished = false;
	/**
	 * Guards bInited, bInitFinished and the helper's lifetime: disposal takes the write lock while
	 * purchase launch and synchronous queries hold the read lock. The condition comes from the
	 * write lock because the read lock of a ReentrantReadWriteLock cannot create conditions.
	 */
	private final ReentrantReadWriteLock mLock = new ReentrantReadWriteLock();
	// 用于等待初始化
	private final Condition mInitReadyCondition = mLock
			.writeLock().newCondition();

	/**
	 * 当前的PayRequest
	 */
	private PayRequest mPayRequest;

	/**
	 * Kept together with mPayRequest so that doPay can restart the same payment after an owned
	 * consumable has been consumed.
	 */
	private UIConfig localUIConfig;

	/**
	 * Keyed by order id, so recording the same purchase twice keeps one entry. A concurrent map is
	 * used because the background refresh thread and billing callbacks both write to it.
	 */
	private Map<String, Purchase> mUnHandledTransactions = new ConcurrentHashMap<String, Purchase>();

	/**
	 * The flags are reset under the write lock before setup starts, so a querySkus call arriving
	 * meanwhile sees bInitFinished false and waits for the setup callback.
	 */
	@Override
	public void onApplicationCreate(final Application application) {
		super.onApplicationCreate(application);
		mLock.writeLock().lock();
		try {
			bInited = false;
			bInitFinished = false;
		} finally {
			mLock.writeLock().unlock();
		}
		// The billing public key comes from the "public_key" meta parameter and is passed straight
		// to IabHelper.
		String base64EncodedPublicKey = getMetaParameter("public_key",
				String.class);
		try {
			mIabHelper = new IabHelper(application, base64EncodedPublicKey);
			mIabHelper.enableDebugLogging(true);
			mIabHelper
					.startSetup(new IabHelper.OnIabSetupFinishedListener() {

						// Runs while the write lock is held, so the background thread started by
						// refreshUnHandlePurchase blocks in queryInventory until this callback
						// releases the lock.
						public void onIabSetupFinished(IabResult result) {
							mLock.writeLock().lock();
							try {
								if (result.isSuccess()) {
									bInited = true;
									// 如果初始化成功 就把上次未处理的商品清算了
									refreshUnHandlePurchase();
								} else {
									bInited = false;
									Toast.makeText(application,
											"google init failed",
											Toast.LENGTH_LONG).show();
								}
								// Set on failure as well as success, so waiting sku queries resume
								// either way; after a failure querySkusImpl then sees bInited
								// false and reports ERR_UNKNOWN.
								bInitFinished = true;
								// 通知所有的等待已完成
								mInitReadyCondition.signalAll();
							} finally {
								mLock.writeLock().unlock();
							}
						}
					});
		} catch (Exception e) {
			// If constructing the helper or starting setup throws, the exception is only printed
			// and the setup callback never runs.
			e.printStackTrace();
		}
	}

	/**
	 * A failure sends {TYPE_PAY, false, errorId, ""}. A success first reports the purchase to the
	 * server using the item id, order id and extension of the stored mPayRequest, then sends
	 * {TYPE_PAY, true, mPayRequest}.
	 */
	protected void notifyPayFinish(boolean isSucc, int errorId, Map<String, String> extension) {

		if (!isSucc) {
			mObservable.notifyObservers(new Object[] {
					Constants.NotifyConstants.TYPE_PAY, false, errorId, "" });
		} else {
			// 支付成功发送日志到服务器
			reportPaySuccToServer(getActivity(),
					mPayRequest.getInternalItemId(), mPayRequest.getOrderId(),
					mPayRequest.getExtension());
			mObservable.notifyObservers(new Object[] {
					Constants.NotifyConstants.TYPE_PAY, true, mPayRequest });
		}
	}

	/**
	 * google生命周期 销毁
	 */
	@Override
	public void onMainActivityDestroy(Activity mainActivity) {
		super.onMainActivityDestroy(mainActivity);
		// Disposal happens under the write lock so it cannot overlap a purchase launch or
		// synchronous inventory query holding the read lock. Clearing bInited makes later startPay
		// calls report ERR_SDK_NOT_INITED.
		mLock.writeLock().lock();
		try {
			if (mIabHelper != null) {
				mIabHelper.dispose();
			}
			bInited = false;
		} catch (IabHelper.IabAsyncInProgressException e) {
			e.printStackTrace();
		} finally {
			mLock.writeLock().unlock();
		}

	}

	/**
	 * 生命周期activityResult
	 */
	@Override
	public void onMainActivityResult(Activity mainActivity, int requestCode,
			int resultCode, Intent data) {
		// When the helper recognizes the result it is only logged; otherwise it goes to the
		// superclass. With no helper the result is not forwarded at all.
		if (mIabHelper != null) {
			// Pass on the activity result to the helper for handling
			if (mIabHelper.handleActivityResult(requestCode, resultCode, data)) {
				Log.i(TAG, "iabHelper handleActivity result fail");
			} else {
				// not handled by the helper, pass it on
				super.onMainActivityResult(mainActivity, requestCode,
						resultCode, data);
			}
		}
	}

	@Override
	public void startPay(Activity activity, PayRequest payReq, UIConfig uiCfg) {
		// The request and UI config are stored before the init check because the purchase listener
		// and doPay read them later.
		mPayRequest = payReq;
		localUIConfig = uiCfg;
		if (bInited) {
			mLock.readLock().lock();
			try {
				mIabHelper.launchPurchaseFlow(activity, payReq.getItemId(),
						RC_REQUEST, mPurchaseFinishedListener);
			} catch (IabHelper.IabAsyncInProgressException e) {
				e.printStackTrace();
				notifyPayFinish(false, Constants.ErrorConstants.ERR_UNKNOWN, null);
			} finally {
				mLock.readLock().unlock();
			}
		} else {
			notifyPayFinish(false, Constants.ErrorConstants.ERR_SDK_NOT_INITED, null);
		}
	}

	/**
	 * Google支付完成监听器
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

			if (!result.isSuccess()) {

				// Maps the billing response code to an error: 1 gives -30, 3 gives -31, 7 depends
				// on whether the item is consumable, and any other code gives ERR_UNKNOWN.
				switch (result.getResponse()) {

				case 1:// The user has cancelled the purchase.
					notifyPayFinish(false, -30, null);

					break;
				case 3:// billing unavailable
					notifyPayFinish(false, -31,
							null);
					Log.i(TAG,
							"consume faile BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE");

					break;
				case 7:// item already owned
					// A non-consumable item that is already owned cannot be bought again, so the
					// owned error is reported at once.
					if (!mPayRequest.isConsumable()) {
						notifyPayFinish(false, Constants.ErrorConstants.ERR_PAY_THIRD_PARTY_ITEM_OWNED, null);
						break;
					}

					// 耗材型商品先消耗已拥有的商品，成功后重新支付
					IabHelper.OnConsumeFinishedListener consumeListener = new IabHelper.OnConsumeFinishedListener() {

						@Override
						public void onConsumeFinished(Purchase purchase,
								IabResult result) {
							if (!result.isSuccess()) {
								notifyPayFinish(false, Constants.ErrorConstants.ERR_PAY_THIRD_PARTY_ITEM_OWNED, null);
								Log.i(TAG,
										"item has't consume and consume result is failure");
							} else {
								doPay();
							}
						}
					};

					Runnable consumeFailTask = new Runnable() {

						@Override
						public void run() {
							notifyPayFinish(false, Constants.ErrorConstants.ERR_PAY_THIRD_PARTY_ITEM_OWNED, null);
							Log.i(TAG, "item consume fail");
						}
					};

					// consumePurchased blocks on a synchronous inventory query on this callback's
					// thread. A false return means the query itself failed, so the same failure
					// task runs here; when the consume succeeds, doPay starts the purchase again.
					if (!consumePurchased(mPayRequest.getItemId(),
							consumeListener, null, consumeFailTask)) {
						consumeFailTask.run();
					}

					break;
				default:
					notifyPayFinish(false, Constants.ErrorConstants.ERR_UNKNOWN, null);
					Log.i(TAG, "err unknow default");

					break;
				}

			} else {

				Runnable successTask = new Runnable() {

					@Override
					public void run() {

						notifyPayFinish(true, 0, null);

					}
				};

				// For a consumable, success is reported before the consume is started, so the
				// caller hears of success even if the consume later fails; failTask runs only when
				// the helper refuses the async call.
				if (mPayRequest.isConsumable()) {// 判断是否是耗材型商品

					Runnable failTask = new Runnable() {

						@Override
						public void run() {
							notifyPayFinish(false, Constants.ErrorConstants.ERR_UNKNOWN, null);
							Log.i(TAG, "user consume failed");

						}
					};
					notifyAndConsume(purchase, null, successTask, failTask);

				} else {
					// 非耗材型则通知业务层购买成功
					successTask.run();
				}

			}
		}
	};

	/**
	 * Relaunches the purchase with the request and UI config kept from the last startPay call.
	 */
	private void doPay() {
		startPay(getActivity(), mPayRequest, localUIConfig);
	}

	/**
	 * 直接消耗 已经购买的商品，可在子线程中运行
	 */

	private boolean consumePurchased(String sku,
			IabHelper.OnConsumeFinishedListener consumePurchaseFinishedListener,
			Runnable successTask, Runnable consumeFailTask) {
		// Blocks on a synchronous inventory query. Returns false when the inventory is null or the
		// query throws an IabException.
		boolean isOk = true;

		Inventory inventory;
		try {
			inventory = mIabHelper.queryInventory();
			if (inventory == null) {
				isOk = false;
			} else {

				// A true result means only that the consume was started; its outcome arrives
				// through the listener.
				Purchase purchase = inventory.getPurchase(sku);
				notifyAndConsume(purchase, consumePurchaseFinishedListener,
						successTask, consumeFailTask);

			}
		} catch (IabException e) {
			e.printStackTrace();
			isOk = false;
		}

		return isOk;
	}

	/**
	 * Only the "subs" item type counts as a subscription; a null purchase does not.
	 */
	private boolean isSubscription(Purchase purchase) {
		if (purchase != null)
			return "subs".equals(purchase.getItemType());
		else
			return false;
	}

	// 耗材型 消耗商品
	private void notifyAndConsume(Purchase purchase,
			IabHelper.OnConsumeFinishedListener consumePurchaseFinishedListener,
			Runnable successTask, Runnable consumeFailTask) {

		// 回调成功
		if (successTask != null) {
			// The success task runs first, before the purchase is recorded and the consume is
			// started.
			successTask.run();
		}

		// The purchase is recorded as unhandled before consuming; if the helper is null nothing is
		// consumed and no failure task runs.
		addUnHandledTransaction(purchase);

		try {
			if (mIabHelper != null) {
				mIabHelper.consumeAsync(purchase,
						consumePurchaseFinishedListener);
			}
		} catch (IabHelper.IabAsyncInProgressException e) {
			e.printStackTrace();

			// 失败回调
			if (consumeFailTask != null) {
				consumeFailTask.run();
			}
		}

	}

	/**
	 * productIds : product ids
	 */
	private void querySkusImpl(final String[] productIds) {
		// bInited is copied under the read lock so the check below uses one consistent value.
		mLock.readLock().lock();
		boolean actualInited;
		try {
			actualInited = bInited;
		} finally {
			mLock.readLock().unlock();
		}
		if (mIabHelper != null && actualInited) {
			try {
				// Asks for sku details of exactly the given ids. Each id with details becomes a
				// SkuItem and every other id goes to the invalid list, so querying {"a", "b"}
				// where only "a" has details reports {TYPE_SKUS, true, [item a], ["b"]}.
				mIabHelper.queryInventoryAsync(true, Arrays.asList(productIds),
						null, new IabHelper.QueryInventoryFinishedListener() {

							public void onQueryInventoryFinished(
									IabResult result, Inventory inv) {
								if (result.isFailure()) {
									mObservable.notifyObservers(new Object[] {
											Constants.NotifyConstants.TYPE_SKUS,
											false, result.getResponse(),
											result.getMessage() });
								} else {
									if (inv == null) {
										mObservable.notifyObservers(new Object[] {
												Constants.NotifyConstants.TYPE_SKUS,
												false, Constants.ErrorConstants.ERR_UNKNOWN, null });
									} else {
										List<SkuItem> availableItems = new ArrayList<SkuItem>();
										List<String> invalidItems = new ArrayList<String>();
										for (String productId : productIds) {
											SkuDetails skuDetails = inv
													.getSkuDetails(productId);
											if (skuDetails != null) {
												SkuItem skuItem = new SkuItem();
												skuItem.setTitle(skuDetails
														.getTitle());
												skuItem.setDescription(skuDetails
														.getDescription());
												skuItem.setFormatPrice(skuDetails
														.getPrice());
												skuItem.setProductId(productId);
												// Maps the store item type strings to SkuItem
												// constants, and any other string becomes
												// TYPE_UNKNOWN.
												switch (skuDetails.getType()) {
												case "inapp":
													skuItem.setItemType(SkuItem.TYPE_INAPP);
													break;
												case "subs":
													skuItem.setItemType(SkuItem.TYPE_SUBSCRIPTION);
													break;
												default:
													skuItem.setItemType(SkuItem.TYPE_UNKNOWN);
												}

												availableItems.add(skuItem);
											} else {
												invalidItems.add(productId);
											}
										}

										mObservable.notifyObservers(new Object[] {
												Constants.NotifyConstants.TYPE_SKUS,
												true,
												availableItems
														.toArray(new SkuItem[0]),
												invalidItems
														.toArray(new String[0]) });
									}
								}
							}
						});
			} catch (IabHelper.IabAsyncInProgressException e) {
				e.printStackTrace();
				mObservable
						.notifyObservers(new Object[] {
								Constants.NotifyConstants.TYPE_SKUS, false, Constants.ErrorConstants.ERR_UNKNOWN,
								null });
			}
		} else {
			mObservable.notifyObservers(new Object[] {
					Constants.NotifyConstants.TYPE_SKUS, false, Constants.ErrorConstants.ERR_UNKNOWN, null });
		}
	}

	@Override
	public boolean isQuerySkuValid() {
		return true;
	}

	@Override
	public boolean isLinkPhoneValid() {
		return false;
	}

	/**
	 * 查询所有商品的详情，可在子线程中运行
	 */
	Inventory queryInventory(boolean querySkuDetails, List<String> moreItemIds) {
		// The read lock is held for the whole synchronous query, so disposal cannot run underneath
		// it. Any exception is logged, and a missing helper or failure returns null.
		mLock.readLock().lock();
		LogUtils.d(TAG, "read locked...");
		try {
			if (mIabHelper != null) {
				return mIabHelper.queryInventory(querySkuDetails, moreItemIds, null);
			}
		} catch (Exception e) {
			LogUtils.w(TAG, "warning:", e);
		} finally {
			mLock.readLock().unlock();
			LogUtils.d(TAG, "read unlocked...");
		}
		return null;
	}

	IabHelper.QueryInventoryFinishedListener consumeValidItemsListener = new IabHelper.QueryInventoryFinishedListener() {

		public void onQueryInventoryFinished(IabResult result, Inventory inv) {
			// Consumes every owned purchase listed in validItems; the outcomes are only logged.
			if (!result.isFailure()) {
				// Only skus that have an owned purchase in the inventory are consumed; if the
				// inventory query fails, nothing happens.
				for (final String sku : validItems) {
					try {

						if (inv.getPurchase(sku) != null) {
							mIabHelper
									.consumeAsync(
											inv.getPurchase(sku),
											new IabHelper.OnConsumeFinishedListener() {

												@Override
												public void onConsumeFinished(
														Purchase purchase,
														IabResult result) {

													Log.i(TAG,
															"consume success in "
																	+ sku);

												}
											});
						}
					} catch (IabHelper.IabAsyncInProgressException e) {
						e.printStackTrace();
					}

				}
			}
		}

	};

	/**
	 * Sku ids whose owned purchases consumeValidItemsListener consumes.
	 */
	private List<String> validItems = new ArrayList<String>();

	/**
	 * 在子线程中刷新未处理的订阅商品
	 */
	private void refreshUnHandlePurchase() {
		// The map is cleared and refilled on a background thread because queryInventory is
		// synchronous; only owned purchases of subscription type are recorded, and sku details are
		// not requested.
		new Thread(new Runnable() {

			@Override
			public void run() {
				mUnHandledTransactions.clear();
				Inventory inv = null;
				try {
					inv = queryInventory(false, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (inv != null) {
					List<Purchase> purchaseList = inv.getAllPurchases();
					if (purchaseList == null || purchaseList.isEmpty()) {
						return;
					}
					for (Purchase p : purchaseList) {
						if (p != null) {
							if (isSubscription(p)) {
								addUnHandledTransaction(p);
							}
						}
					}
				}
			}
		}).start();
	}

	/**
	 * A null purchase is ignored; otherwise the purchase is stored under its testable order id.
	 */
	void addUnHandledTransaction(Purchase purchase) {
		if (purchase != null)
			mUnHandledTransactions.put(purchase.getTestableOrderId(), purchase);

	}

	@Override
	public void querySkus(final String[] productIds) {
		// A null or empty id list returns without any notification.
		if (productIds == null || productIds.length <= 0) {
			return;
		}
		mLock.readLock().lock();
		boolean actualInit;
		try {
			actualInit = bInitFinished;
		} finally {
			mLock.readLock().unlock();
		}
		if (actualInit) {
			querySkusImpl(productIds);
		} else {
			// 必须等到初始化完成之后才能进行商品的查询
			new Thread(new Runnable() {
				@Override
				public void run() {
					mLock.writeLock().lock();
					try {
						while (!bInitFinished) {
							mInitReadyCondition.await();
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					} finally {
						mLock.writeLock().unlock();
					}
					new Handler(Looper.getMainLooper()).post(new Runnable() {

						@Override
						public void run() {
							querySkusImpl(productIds);
						}
					});
				}
			}).start();

		}
	}
}

/*
 * Forwards each call unchanged to mProxy and returns its result; only the two application hooks
 * add logic of their own. onApplicationattachBaseContext must run first: it reads the proxy class
 * name from meta-data and creates the proxy by reflection, and every other method dereferences
 * mProxy directly. onApplicationCreate then chooses the log host from the debug meta-data before
 * the proxy and ReportCenter start, so anything they log goes to that host.
 */
package com.galnotra.sdk.uni.inde;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.galnotra.sdk.common.Constant.LogConstants;
import com.galnotra.sdk.uni.inde.common.IDialogResultListener;
import com.galnotra.sdk.uni.inde.common.ItemIdCheckResultListener;
import com.galnotra.sdk.uni.inde.model.LoginConfig;
import com.galnotra.sdk.uni.inde.model.PayRequest;
import com.galnotra.sdk.uni.inde.model.UIConfig;
import com.galnotra.sdk.uni.inde.model.User;
import com.galnotra.sdk.uni.inde.observer.UniIndeSDKObserver;
import com.galnotra.sdk.uni.inde.report.ReportCenter;

/**
 * The SDK facade that the application, the game activity and the game call. Every call goes to
 * the channel proxy that the application meta-data lilith_uni_inde_proxy names, which is created
 * once, when the application attaches its base context.
 */
public class UniIndeSDK implements IUniInde {

    private static final String TAG = "UniIndeSDK";
    /**
     * Created lazily under the class lock, so there is one per process.
     */
    private static UniIndeSDK sInstance;
    /**
     * Set once, in onApplicationattachBaseContext; later calls reuse the same proxy.
     */
    private BaseUniIndeProxy mProxy;

    public static synchronized UniIndeSDK getInstance() {
        if (sInstance == null) {
            sInstance = new UniIndeSDK();
        }
        return sInstance;
    }

    public void userIllegalAndCloseGame(Activity activity) {
        mProxy.userIllegalAndCloseGame(activity);
    }

    public void checkDropOrder(Activity activity, IDialogResultListener<String> resultListener) {
        mProxy.checkDropOrder(activity, resultListener);
    }

    public void checkDropOrderWechatAndAlipay(Activity activity, IDialogResultListener<String> resultListener) {
        mProxy.checkDropOrderWechatAndAlipay(activity, resultListener);
    }

    @Override
    public SDKType getType() {
        return mProxy.getType();
    }

    @Override
    public String getChannelID(Context context) {
        return mProxy.getChannelID(context);
    }

    @Override
    public String getThirdPartyVersion(Context context) {
        return mProxy.getThirdPartyVersion(context);
    }

    /**
     * This query and the ones below are answered by the proxy, so their values depend on which
     * proxy class the meta-data names.
     */
    @Override
    public boolean shouldShowLinkPhoneButton() {
        return mProxy.shouldShowLinkPhoneButton();
    }

    @Override
    public boolean isLoginValid() {
        return mProxy.isLoginValid();
    }

    @Override
    public boolean isPayValid() {
        return mProxy.isPayValid();
    }

    @Override
    public boolean isExitValid() {
        return mProxy.isExitValid();
    }

    @Override
    public boolean isSwitchAccountValid() {
        return mProxy.isSwitchAccountValid();
    }

    @Override
    public boolean isLinkPhoneValid() {
        return mProxy.isLinkPhoneValid();
    }

    @Override
    public boolean isGiftCodeValid() {
        return mProxy.isGiftCodeValid();
    }

    @Override
    public boolean isQuitLoginValid() {
        return mProxy.isQuitLoginValid();
    }

    @Override
    public boolean isQuerySkuValid() {
        return mProxy.isQuerySkuValid();
    }

    @Override
    public boolean shouldUnlockInApp() {
        return mProxy.shouldUnlockInApp();
    }

    @Override
    public void onApplicationCreate(Application application) {
        // The logger reports to the SDK's own log host.
        boolean isDebug = Utils.getMetaValue(application, Boolean.class, Constants.MetaConstants.KEY_LILITH_UNI_INDE_DEBUG, true);
        // Debug defaults to true, and only a real Boolean false in meta-data selects the release
        // host; a missing key, or a string "false", fails the Boolean.class check in
        // Utils.getMetaValue and gives the debug host.
        LogConstants.sHostOverridedLog = isDebug ? Constants.HttpConstants.HOST_LOG_DEBUG : Constants.HttpConstants.HOST_LOG_RELEASE;
        // Runs after the host is chosen, so the proxy's own setup already logs to that host.
        mProxy.onApplicationCreate(application);
        // Initialised after the proxy's application setup has finished.
        ReportCenter.init(application);
    }

    @Override
    public void onApplicationattachBaseContext(Application application) {
        // The null check means the reflection runs only once; a repeated call only forwards.
        if (mProxy == null) {
            // Null when the key is missing or its value is not a string; Class.forName(null) then
            // throws, and the catch below handles it.
            String proxyClassName = Utils.getStringMetaValue(application, Constants.MetaConstants.KEY_LILITH_UNI_INDE_PROXY);
            try {
                // The class needs a public no-argument constructor and must extend
                // BaseUniIndeProxy; a ClassCastException is caught like any other failure.
                mProxy = (BaseUniIndeProxy) Class.forName(proxyClassName).newInstance();
            } catch (Exception e) {
                Log.e(TAG, "cannot create the proxy " + proxyClassName, e);
                // Returns without calling the proxy's hook and leaves mProxy null.
                return;
            }
        }
        mProxy.onApplicationattachBaseContext(application);
    }

    @Override
    public void onApplicationTerminate(Application application) {
        mProxy.onApplicationTerminate(application);
    }

    @Override
    public void onGameStart(Activity activity) {
        mProxy.onGameStart(activity);
    }

    @Override
    public User getCurrentUser() {
        return mProxy.getCurrentUser();
    }

    @Override
    public User getLastUser() {
        return mProxy.getLastUser();
    }

    @Override
    public void startLogin(Activity activity, LoginConfig loginConfig) {
        mProxy.startLogin(activity, loginConfig);
    }

    /**
     * Both pay entry points pass the request and the UI config unchanged; the proxy decides how
     * the two flows differ.
     */
    @Override
    public void startPay(Activity activity, PayRequest payRequest, UIConfig uiConfig) {
        mProxy.startPay(activity, payRequest, uiConfig);
    }

    @Override
    public void switchAccount(Activity activity, LoginConfig loginConfig) {
        mProxy.switchAccount(activity, loginConfig);
    }

    @Override
    public void startPayWithApplyingOrderId(Activity activity, PayRequest payRequest, UIConfig uiConfig) {
        mProxy.startPayWithApplyingOrderId(activity, payRequest, uiConfig);
    }

    @Override
    public void linkPhone(Activity activity) {
        mProxy.linkPhone(activity);
    }

    @Override
    public void redeemGiftCode(Activity activity) {
        mProxy.redeemGiftCode(activity);
    }

    @Override
    public void exit(Activity activity, UIConfig uiConfig) {
        mProxy.exit(activity, uiConfig);
    }

    @Override
    public void quitLogin(Activity activity, UIConfig uiConfig) {
        mProxy.quitLogin(activity, uiConfig);
    }

    @Override
    public void saveRecord(String record) {
        mProxy.saveRecord(record);
    }

    @Override
    public void shareImage(Activity activity, String path) {
        mProxy.shareImage(activity, path);
    }

    @Override
    public void shareImage(Activity activity, String path, String text) {
        mProxy.shareImage(activity, path, text);
    }

    @Override
    public void querySkus(String[] skuList) {
        mProxy.querySkus(skuList);
    }

    @Override
    public void reportEvent(String action, String... param) {
        // The varargs array is passed as is; a call with no params passes an empty array.
        mProxy.reportEvent(action, param);
    }

    @Override
    public void addObserver(UniIndeSDKObserver observer) {
        // The proxy holds the observers; the SDK keeps no list of its own.
        mProxy.addObserver(observer);
    }

    @Override
    public void removeObserver(UniIndeSDKObserver observer) {
        mProxy.removeObserver(observer);
    }

    @Override
    public void checkItemIdFromServer(Activity activity, String token, String itemId, ItemIdCheckResultListener resultListener) {
        // Passed through in the order token, then itemId.
        mProxy.checkItemIdFromServer(activity, token, itemId, resultListener);
    }

    @Override
    public void onMainActivityCreate(Activity activity, Bundle savedInstanceState) {
        // The game activity's lifecycle callbacks are forwarded one for one, with the same
        // arguments.
        mProxy.onMainActivityCreate(activity, savedInstanceState);
    }

    @Override
    public void onMainActivityStart(Activity activity) {
        mProxy.onMainActivityStart(activity);
    }

    @Override
    public void onMainActivityResume(Activity activity) {
        mProxy.onMainActivityResume(activity);
    }

    @Override
    public void onMainActivityPause(Activity activity) {
        mProxy.onMainActivityPause(activity);
    }

    @Override
    public void onMainActivityStop(Activity activity) {
        mProxy.onMainActivityStop(activity);
    }

    @Override
    public void onMainActivityDestroy(Activity activity) {
        mProxy.onMainActivityDestroy(activity);
    }

    @Override
    public void onMainActivityNewIntent(Activity activity, Intent intent) {
        mProxy.onMainActivityNewIntent(activity, intent);
    }

    @Override
    public void onMainActivityRestart(Activity activity) {
        mProxy.onMainActivityRestart(activity);
    }

    @Override
    public void onMainActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        mProxy.onMainActivityResult(activity, requestCode, resultCode, data);
    }

    @Override
    public void onMainActivityRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        mProxy.onMainActivityRequestPermissionsResult(activity, requestCode, permissions, grantResults);
    }

    @Override
    public void checkPermissions(Activity activity) {
        mProxy.checkPermissions(activity);
    }
}

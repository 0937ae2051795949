/*
 * Defines the contract for one channel's SDK implementation. getType ties the implementation to an
 * SDKType constant. The boolean queries report which actions the channel offers, and three
 * application hooks and the onMainActivity methods take the host's lifecycle events. The action
 * methods such as startLogin, startPay and exit return void, so their results must come back
 * another way, for example through observers registered with addObserver.
 */
package com.galnotra.sdk.uni.inde;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.galnotra.sdk.uni.inde.common.ItemIdCheckResultListener;
import com.galnotra.sdk.uni.inde.model.LoginConfig;
import com.galnotra.sdk.uni.inde.model.PayRequest;
import com.galnotra.sdk.uni.inde.model.UIConfig;
import com.galnotra.sdk.uni.inde.model.User;
import com.galnotra.sdk.uni.inde.observer.UniIndeSDKObserver;

public interface IUniInde {

    SDKType getType();

    String getChannelID(Context context);

    String getThirdPartyVersion(Context context);

    boolean shouldShowLinkPhoneButton();

    // channel-related method
    boolean isLoginValid();

    boolean isPayValid();

    boolean isExitValid();

    boolean isSwitchAccountValid();

    boolean isLinkPhoneValid();

    boolean isGiftCodeValid();

    boolean isQuitLoginValid();

    boolean isQuerySkuValid();

    boolean shouldUnlockInApp();


    // app-prepay-related method
    void onApplicationCreate(Application application);

    void onApplicationattachBaseContext(Application application);

    void onApplicationTerminate(Application application);

    // common method
    void onGameStart(Activity activity);

    User getCurrentUser();

    User getLastUser();

    void startLogin(Activity activity, LoginConfig loginConfig);

    void startPay(Activity activity, PayRequest payRequest, UIConfig uiConfig);

    /**
     * final on an interface parameter has no effect on implementers; an implementation may declare
     * it final or not.
     */
    void switchAccount(Activity activity, final LoginConfig loginConfig);

    void startPayWithApplyingOrderId(Activity activity, PayRequest payRequest, UIConfig uiConfig);

    void linkPhone(Activity activity);

    void redeemGiftCode(Activity activity);

    void exit(Activity activity, UIConfig uiConfig);

    void quitLogin(Activity activity, UIConfig uiConfig);

    void saveRecord(String record);

    void shareImage(Activity activity, String path);

    /**
     * Overload of shareImage that sends text together with the image found at path.
     */
    void shareImage(Activity activity, String path, final String text);

    void querySkus(String[] skuList);

    /**
     * param is varargs, so a call that passes only an action receives an empty array, not null.
     */
    void reportEvent(String action, String... param);

    void addObserver(UniIndeSDKObserver observer);

    void removeObserver(UniIndeSDKObserver observer);

    /**
     * Returns nothing; the outcome of the item id check is delivered through resultListener
     * instead.
     */
    void checkItemIdFromServer(Activity activity, String token, String itemId,
            ItemIdCheckResultListener resultListener);

    // activity-related method
    void onMainActivityCreate(Activity activity, Bundle savedInstanceState);

    void onMainActivityStart(Activity activity);

    void onMainActivityResume(Activity activity);

    void onMainActivityPause(Activity activity);

    void onMainActivityStop(Activity activity);

    void onMainActivityDestroy(Activity activity);

    void onMainActivityNewIntent(Activity activity, Intent intent);

    void onMainActivityRestart(Activity activity);

    void onMainActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    /**
     * String permissions[] is the C-style spelling of String[]; both declare the same type.
     */
    void onMainActivityRequestPermissionsResult(Activity activity, int requestCode,
            String permissions[],
            int[] grantResults);

    void checkPermissions(Activity activity);
}

/*
 * Every game-service call goes through the private post method. post adds the app id, platform
 * name, player id and Android id to the call's parameters, picks host and port from the debug flag
 * and the file, and hands the request to an HttpsEngine. The public methods only build their
 * parameters and turn the reply or failure into a plain answer for their listener, which is called
 * without a null check. init must run first, because post reads the application, engine and app id
 * it sets.
 */
package com.galnotra.sdk.uni.inde.network;

import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;

import com.galnotra.sdk.logger.Info;
import com.galnotra.sdk.uni.inde.BaseUniIndeProxy;
import com.galnotra.sdk.uni.inde.Constants;
import com.galnotra.sdk.uni.inde.SDKType;
import com.galnotra.sdk.uni.inde.UniIndeSDK;
import com.galnotra.sdk.uni.inde.Utils;
import com.galnotra.sdk.uni.inde.common.CDkeyDialogResultListener;
import com.galnotra.sdk.uni.inde.common.CommonResultListener;
import com.galnotra.sdk.uni.inde.common.IDialogResultListener;
import com.galnotra.sdk.uni.inde.model.User;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The game-service requests (phone binding, cloud saves, gift codes), each an asynchronous POST
 * to the debug or release game host.
 */
public class WrapHttpsHelper {

    private static WrapHttpsHelper mInstance;
    private Application mApplication;
    private SDKType mType;
    private HttpsEngine mHttpsEngine;
    private boolean mIsDebug;
    private int mAppId;

    public static synchronized WrapHttpsHelper getInstance() {
        if (mInstance == null) {
            mInstance = new WrapHttpsHelper();
        }
        return mInstance;
    }

    public void init(Application application, SDKType type) {
        mApplication = application;
        mType = type;
        // When the manifest lacks these entries, debug defaults to true and the app id to 0, so an
        // unconfigured app sends to the debug host.
        mIsDebug = Utils.getMetaValue(application, Boolean.class, Constants.MetaConstants.KEY_LILITH_UNI_INDE_DEBUG, true);
        mAppId = Utils.getMetaValue(application, Integer.class, Constants.MetaConstants.KEY_LILITH_UNI_INDE_APP_ID, 0);
        mHttpsEngine = new HttpsEngine();
        mHttpsEngine.onCreate(application);
    }

    /**
     * Answers true when a phone is bound to the current user.
     */
    public void isPhoneLinkedRequest(final IDialogResultListener<Boolean> listener) {
        // Any failure, network or server, answers false, the same answer as no phone being bound.
        post(Constants.HttpConstants.FILE_SHOW_PHONE, new HashMap<String, String>(), new BaseUniIndeProxy.LilithRequestListener() {
            @Override
            protected void onFail(int errCode, String errMsg, Bundle extras) {
                listener.onDataResult(false);
            }

            @Override
            protected void onSuccess(JSONObject data, Bundle extras) {
                // optString yields an empty string for a missing field, so a reply without data
                // also counts as unbound.
                listener.onDataResult(!TextUtils.isEmpty(data.optString("data")));
            }
        });
    }

    public void onGameStartLoadSave(final CommonResultListener<Boolean> listener) {
        post(Constants.HttpConstants.FILE_QUERY_RECORD, new HashMap<String, String>(), new BaseUniIndeProxy.LilithRequestListener() {
            @Override
            protected void onFail(int errCode, String errMsg, Bundle extras) {
                // Failure pairs false with null text, so callers must check the flag before using
                // the text.
                listener.onDataResult(false, null);
            }

            @Override
            protected void onSuccess(JSONObject data, Bundle extras) {
                // A reply without a data field gives an empty string rather than null.
                listener.onDataResult(true, data.optString("data"));
            }
        });
    }

    public void saveGameInfoToServer(String data, final IDialogResultListener<Boolean> listener) {
        Map<String, String> params = new HashMap<String, String>();
        // post adds the common fields to this same map, so it must be mutable.
        params.put("data", data);
        post(Constants.HttpConstants.FILE_UPLOAD_RECORD, params, new BaseUniIndeProxy.LilithRequestListener() {
            @Override
            protected void onFail(int errCode, String errMsg, Bundle extras) {
                listener.onDataResult(false);
            }

            @Override
            protected void onSuccess(JSONObject data, Bundle extras) {
                listener.onDataResult(true);
            }
        });
    }

    /**
     * Asks for a verification code; answers "success" or the error code as text.
     */
    public void postPhoneNumRequest(String phone, IDialogResultListener<String> listener) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("phone", phone);
        post(Constants.HttpConstants.FILE_PHONE_NUM, params, new ResultTextListener(listener));
    }

    /**
     * Binds the phone with its code; answers "success" or the error code as text.
     */
    public void postVerificationCodeRequest(String phone, String code, IDialogResultListener<String> listener) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("phone", phone);
        params.put("code", code);
        post(Constants.HttpConstants.FILE_PHONE_CODE, params, new ResultTextListener(listener));
    }

    /**
     * Redeems a gift code. A discount code stores its rate for its item, where paying with an
     * order id reads it.
     */
    public void postCDKeyCodeRequest(String code, final CDkeyDialogResultListener listener) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("cdkey", code);
        post(Constants.HttpConstants.FILE_CDKEY_APPLY, params, new BaseUniIndeProxy.LilithRequestListener() {
            @Override
            protected void onFail(int errCode, String errMsg, Bundle extras) {
                // The failure message goes out as the data text, beside the error code.
                listener.onCdkeyResult(false, false, errCode, errMsg);
            }

            @Override
            protected void onSuccess(JSONObject data, Bundle extras) {
                // A reply with a discount object is a discount code; any other success is a plain
                // gift whose data text goes to the listener.
                JSONObject discount = data.optJSONObject("discount");
                if (discount == null) {
                    listener.onCdkeyResult(true, false, 0, data.optString("data"));
                } else {
                    String itemId = discount.optString("item_id");
                    // The rate is stored as text under the item id in the DISCOUNT_SHARE
                    // preferences with mode 0, the private mode; a later code for the same item
                    // overwrites it.
                    mApplication.getSharedPreferences(Constants.TAGConstants.DISCOUNT_SHARE, 0).edit()
                            .putString(itemId, discount.optString("rate")).apply();
                    // For a discount the data argument is the item id, not the reply text.
                    listener.onCdkeyResult(true, true, 0, itemId);
                }
            }
        });
    }

    private void post(String file, Map<String, String> params, BaseUniIndeProxy.LilithRequestListener listener) {
        // Without a signed-in user the Android id is sent as plat_uid, so every request still
        // carries a player key.
        User user = UniIndeSDK.getInstance().getCurrentUser();
        String androidId = Info.getAndroidId(mApplication);
        // These puts overwrite any same-named keys the caller set, so a caller cannot change the
        // common fields.
        params.put("app_id", String.valueOf(mAppId));
        params.put("plat", mType != null ? mType.getName() : null);
        params.put("plat_uid", user != null ? user.getId() : androidId);
        params.put("android_id", androidId);

        // Debug sends every file to HOST_DEBUG; release sends gift codes to HOST_CDKEY_RELEASE and
        // all others to HOST_RELEASE. For example, a release FILE_CDKEY_APPLY call goes to
        // HOST_CDKEY_RELEASE on PORT_RELEASE, and a debug FILE_UPLOAD_RECORD call goes to
        // HOST_DEBUG on UPLOAD_PORT_DEBUG.
        String host = mIsDebug ? Constants.HttpConstants.HOST_DEBUG
                : (Constants.HttpConstants.FILE_CDKEY_APPLY.equals(file) ? Constants.HttpConstants.HOST_CDKEY_RELEASE : Constants.HttpConstants.HOST_RELEASE);
        int port = mIsDebug ? (Constants.HttpConstants.FILE_UPLOAD_RECORD.equals(file) ? Constants.HttpConstants.UPLOAD_PORT_DEBUG : Constants.HttpConstants.PORT_DEBUG)
                : Constants.HttpConstants.PORT_RELEASE;
        // The call returns before the reply; the answer reaches the listener later through
        // onSuccess or onFail.
        mHttpsEngine.postHttpRequestAsync(Constants.HttpConstants.PROTOCOL_HTTPS, host, port, file, params, new Bundle(), listener);
    }

    /**
     * Answers "success", or the error code as text.
     */
    private static final class ResultTextListener extends BaseUniIndeProxy.LilithRequestListener {
        private final IDialogResultListener<String> mListener;

        ResultTextListener(IDialogResultListener<String> listener) {
            mListener = listener;
        }

        @Override
        protected void onFail(int errCode, String errMsg, Bundle extras) {
            // The error code becomes decimal text, so errCode -2 answers "-2" and callers compare
            // strings.
            mListener.onDataResult(String.valueOf(errCode));
        }

        @Override
        protected void onSuccess(JSONObject data, Bundle extras) {
            // Success passes on none of the reply data, only the fixed word.
            mListener.onDataResult("success");
        }
    }
}

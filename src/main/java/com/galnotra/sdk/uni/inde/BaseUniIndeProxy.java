/*
 * Provides the shared base for third-party channel proxies. At application creation it reads
 * channel, app and game settings from manifest metadata and assets, hooks the game activity's
 * lifecycle, and reports every outcome to registered observers. Pay-server calls go through one
 * HttpsEngine, and LilithRequestListener parses each raw reply into a JsonResponse before
 * splitting it into success or failure callbacks. Payments apply a locally stored discount, obtain
 * an order id, then call startPay on the main thread. Cloud saves coordinate on the proxy's
 * monitor: saveRecord waits until loadSave succeeds or ten seconds pass.
 */
package com.galnotra.sdk.uni.inde;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.Log;

import com.galnotra.sdk.common.util.LogUtils;
import com.galnotra.sdk.logger.Info;
import com.galnotra.sdk.logger.LogItem;
import com.galnotra.sdk.logger.LogManager;
import com.galnotra.sdk.uni.inde.common.CommonResultListener;
import com.galnotra.sdk.uni.inde.common.DialogFragmentHelper;
import com.galnotra.sdk.uni.inde.common.IDialogResultListener;
import com.galnotra.sdk.uni.inde.common.ImageFileHelpler;
import com.galnotra.sdk.uni.inde.common.ItemIdCheckResultListener;
import com.galnotra.sdk.uni.inde.model.LoginConfig;
import com.galnotra.sdk.uni.inde.model.PayRequest;
import com.galnotra.sdk.uni.inde.model.UIConfig;
import com.galnotra.sdk.uni.inde.model.User;
import com.galnotra.sdk.uni.inde.network.HttpsEngine;
import com.galnotra.sdk.uni.inde.network.WrapHttpsHelper;
import com.galnotra.sdk.uni.inde.observer.BaseObservable;
import com.galnotra.sdk.uni.inde.observer.UniIndeSDKObserver;
import com.galnotra.sdk.uni.inde.report.ReportCenter;
import com.galnotra.sdk.uni.inde.report.ReportUtil;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 该类为Uni第三方渠道代理的基础实现，处理lilith uni sdk内部第三方渠道的通用事务。
 *
 */
public abstract class BaseUniIndeProxy implements IUniIndeInner {

    /**
     * Request code passed to requestPermissions; onMainActivityRequestPermissionsResult only acts
     * on results carrying this code.
     */
    private static final int REQUEST_PERMISSION = 23333;
    /**
     * Request code for the app-details settings screen; a result with this code makes
     * onMainActivityResult run checkPermissions again to read the current grant state.
     */
    private static final int REQUEST_SETTING_ACTIVITY = 23334;
    /**
     * Selects the debug or release host and ports for every request and for getNotifyUrl; read
     * from metadata in init, defaulting to true when absent.
     */
    protected boolean mIsDebug;
    /**
     * mAppId and mGameId are read from metadata in init, defaulting to 0, and are sent with most
     * server requests and log items.
     */
    protected int mAppId;
    protected int mGameId;
    /**
     * Logged-in user or null; when null, requests send the Android ID as plat_uid and startPay
     * reports a login error.
     */
    public User mCurrentUser;
    /**
     * Holds the user that the latest setCurrentUser call replaced.
     */
    protected User mLastUser;
    /**
     * Reset to false on every init call.
     */
    protected boolean mIsUnlock;
    /**
     * Held weakly so the proxy does not keep the application alive; getApplication returns null
     * once the reference is cleared.
     */
    protected WeakReference<Application> mApplicationRef;
    /**
     * Replaced each time the tracked game activity is created; getActivity reads it for dialogs
     * and the permission flow.
     */
    protected WeakReference<Activity> mActivityRef;
    /**
     * Outcomes are delivered as an Object array whose first element is a NotifyConstants type and
     * whose remaining elements depend on that type.
     */
    protected final BaseObservable<UniIndeSDKObserver> mObservable = new BaseObservable<UniIndeSDKObserver>();
    /**
     * Fully qualified class name of the main game activity; the lifecycle callbacks compare each
     * activity's exact class name against it.
     */
    protected String mGameActivityClassName;
    /**
     * Created only when null, so later init calls reuse the same callback object.
     */
    protected Application.ActivityLifecycleCallbacks mActivityLifecycleCallbacks;
    protected String mAndroidId;
    /**
     * Created in init and destroyed in uninit; every post helper calls it without a null check.
     */
    protected HttpsEngine mHttpsEngine;

    /**
     * Starts true and becomes false once onGameStart learns that a phone is already linked.
     */
    private boolean isShowPhoneLinkBtn = true;              //是否显示手机绑定按钮
    /**
     * Read and written only while holding the proxy's monitor; set once loadSave succeeds so that
     * saveRecord can upload without waiting.
     */
    private boolean hasLoadSave = false;                    //是否已经loadSave
    private static final String TAG = "BaseUniIndeProxy";

    /**
     * Parsed form of a server reply: a top-level "error" key marks failure, and its absence marks
     * success.
     */
    protected static final class JsonResponse {

        private String jsonResponse;
        private JSONObject data;
        private int errCode;
        private String errMsg;

        private JsonResponse(String jsonResponse) {
            this.jsonResponse = jsonResponse;
        }

        /**
         * Handles three cases. Without an "error" key the result is ERR_SUCCESS. An "error" object
         * holding "code" has its code and message copied. Anything else, including invalid JSON,
         * gives ERR_UNKNOWN with a null message. Example: {"error":{"code":5,"message":"x"}}
         * yields errCode 5 and errMsg "x".
         */
        public static final JsonResponse parseData(String jsonResponse) {
            JsonResponse result = new JsonResponse(jsonResponse);
            try {
                result.data = new JSONObject(result.jsonResponse);
                if (result.data.has("error")) {
                    result.errCode = Constants.ErrorConstants.ERR_UNKNOWN;
                    result.errMsg = null;
                    JSONObject errObj = result.data.getJSONObject("error");
                    if(null!=errObj){
                        if (errObj.has("code")) {
                            // getString throws when "message" is absent, and the catch below then
                            // overwrites the code just read with ERR_UNKNOWN.
                            result.errCode = errObj.getInt("code");
                            result.errMsg = errObj.getString("message");
                        }
                    }
                } else {
                    result.errCode = Constants.ErrorConstants.ERR_SUCCESS;
                    result.errMsg = null;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                result.errCode = Constants.ErrorConstants.ERR_UNKNOWN;
                result.errMsg = null;
            }
            return result;
        }

        public JSONObject getData() {
            return data;
        }

        public int getErrCode() {
            return errCode;
        }

        public String getErrMsg() {
            return errMsg;
        }

        public String getJsonResponse() {
            return jsonResponse;
        }

        /**
         * All three conditions must hold; an "error" object without "code" fails here because
         * errCode stays ERR_UNKNOWN.
         */
        public boolean isSuccess() {
            return (data != null) && (errMsg == null) && (errCode == Constants.ErrorConstants.ERR_SUCCESS);
        }
    }

    /**
     * Adapts HttpsEngine's raw callbacks to typed ones: transport failures become ERR_NETWORK, and
     * an HTTP success is checked again against the JSON body.
     */
    public static abstract class LilithRequestListener implements HttpsEngine.HttpRequestListener {

        /**
         * Holds the last parsed reply so subclasses can reach it through getResponseData; it stays
         * null when the request failed at transport level.
         */
        private JsonResponse jsonResponse;

        protected JSONObject getResponseData() {
            return jsonResponse != null ? jsonResponse.getData() : null;
        }

        /**
         * The transport code is dropped, so subclasses always see ERR_NETWORK with the exception
         * text joined by newlines.
         */
        @Override
        public final void onFail(int code, Exception e, Bundle extras) {
            onFail(Constants.ErrorConstants.ERR_NETWORK, Utils.parseThrowableToString(e, "\n"), extras);
        }

        /**
         * A reply that the server marks as an error goes to onFail even though the HTTP call
         * itself succeeded.
         */
        @Override
        public final void onSuccess(int code, String data, Bundle extras) {
            jsonResponse = JsonResponse.parseData(data);
            if (!jsonResponse.isSuccess()) {
                onFail(jsonResponse.getErrCode(), jsonResponse.getErrMsg(), extras);
            } else {
                onSuccess(jsonResponse.getData(), extras);
            }
        }

        protected abstract void onFail(int errCode, String errMsg, Bundle extras);

        protected abstract void onSuccess(JSONObject data, Bundle extras);
    }

    /**
     * Protected, so instances come only from subclasses.
     */
    protected BaseUniIndeProxy() {
    }

    @Override
    public void onApplicationattachBaseContext(Application application) {
        //  do nothing in default configure.
    }

    /**
     * init runs first, so the app id, debug flag and HttpsEngine exist before the log manager and
     * the wrap helper start.
     */
    @Override
    public void onApplicationCreate(Application application) {
        init(application);
        // Log manager setup happens after init has already set its debug flag, channel id and
        // process listener.
        LogManager.getInstance().onCreate(application);
        WrapHttpsHelper.getInstance().init(application,getType());
    }

    /**
     * Unregisters the lifecycle callback and shuts down HttpsEngine.
     */
    @Override
    public void onApplicationTerminate(Application application) {
        uninit(application);
    }

    /**
     * The lifecycle callback calls this just before onMainActivityCreate, so the native side sees
     * the activity first.
     */
    @Override
    public void onMainActivityPreCreate(Activity activity, Bundle savedInstanceState) {
        UniIndeJni.onMainActivityCreate(activity);
    }

    /**
     * Records the activity used later by dialogs, the permission flow and getActivity.
     */
    @Override
    public void onMainActivityCreate(Activity activity, Bundle savedInstanceState) {
        mActivityRef = new WeakReference<Activity>(activity);
    }

    @Override
    public void onMainActivityNewIntent(Activity activity, Intent intent) {
    }

    @Override
    public void onMainActivityRestart(Activity activity) {
    }

    @Override
    public void onMainActivityStart(Activity activity) {
    }

    @Override
    public void onMainActivityResume(Activity activity) {
    }

    @Override
    public void onMainActivityPause(Activity activity) {
    }

    @Override
    public void onMainActivityStop(Activity activity) {
    }

    /**
     * The native side is told before onMainActivityDestroy, mirroring the pre-create order.
     */
    @Override
    public void onMainActivityPreDestroy(Activity activity) {
        UniIndeJni.onMainActivityDestory(activity);
    }

    @Override
    public void onMainActivityDestroy(Activity activity) {
    }

    /**
     * Returning from the settings screen opened by the permission dialog runs the check again so
     * that grants made there are seen.
     */
    @Override
    public void onMainActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SETTING_ACTIVITY) {
            checkPermissions(activity);
        }
    }

    /**
     * One denial reports false and stops. A null results array, or one with no denials, reports
     * true. Example: results {GRANTED, DENIED} notify false exactly once.
     */
    @Override
    public void onMainActivityRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_PERMISSION) {
            if (grantResults != null) {
                for (int result : grantResults) {
                    if (result == PackageManager.PERMISSION_DENIED) {
                        mObservable.notifyObservers(new Object[]{Constants.NotifyConstants.TYPE_REQUEST_PERMISSION, false});
                        return;
                    }
                }
            }
            mObservable.notifyObservers(new Object[]{Constants.NotifyConstants.TYPE_REQUEST_PERMISSION, true});
        }
    }

    /**
     * Read from manifest metadata; buildingLogItem also sends it as sdk_vercode.
     */
    @Override
    public String getThirdPartyVersion(final Context context) {
        return Utils.getStringMetaValue(context, "lilith_uni_inde_third_version");
    }

    /**
     * Reads the channel from a properties file in the app assets. Returns null when the context is
     * null, the file cannot be read or the key is missing, and the finally block closes the stream
     * in each case.
     */
    @Override
    public String getChannelID(final Context context) {
        if (context == null) {
            return null;
        }
        String value = null;
        InputStream is = null;
        try {
            is = context.getAssets().open("lilith_uni_inde_channel.properties");
            final Properties prop = new Properties();
            prop.load(is);
            value = prop.getProperty("lilith.uni.inde.channel", null);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                    is = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    /**
     * Binds the proxy to the application: picks the game activity class, registers lifecycle
     * forwarding, fills configuration from metadata, sets up the log manager and creates
     * HttpsEngine. A null application leaves every field unchanged.
     */
    public void init(final Application application) {
        if (application != null) {
            mApplicationRef = new WeakReference<Application>(application);

            mAndroidId = Info.getAndroidId(application);
            // Explicit metadata wins, and the package's launcher activity is used only when that
            // entry is empty.
            mGameActivityClassName = Utils.getStringMetaValue(application, "lilith_uni_inde_game_activity_class");
            if (TextUtils.isEmpty(mGameActivityClassName)) {
                Intent launchIntent = application.getPackageManager()
                        .getLaunchIntentForPackage(application.getPackageName());
                if (launchIntent != null) {
                    mGameActivityClassName = launchIntent.getComponent().getClassName();
                }
            }

            // Without a known class name no callback is registered, so the onMainActivity hooks
            // are never triggered from here.
            if (!TextUtils.isEmpty(mGameActivityClassName)) {
                if (mActivityLifecycleCallbacks == null) {
                    // Each event is filtered by exact class name, so other activities in the app,
                    // subclasses included, are ignored.
                    mActivityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {

                        @Override
                        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                            if ((activity != null) &&
                                    (mGameActivityClassName != null) &&
                                    (mGameActivityClassName.equals(activity.getClass().getName()))) {
                                // Pre-create runs before create, so native setup happens before
                                // the activity reference is stored.
                                onMainActivityPreCreate(activity, savedInstanceState);
                                onMainActivityCreate(activity, savedInstanceState);
                            }
                        }

                        @Override
                        public void onActivityDestroyed(Activity activity) {
                            if ((activity != null) &&
                                    (mGameActivityClassName != null) &&
                                    (mGameActivityClassName.equals(activity.getClass().getName()))) {
                                onMainActivityPreDestroy(activity);
                                onMainActivityDestroy(activity);
                            }
                        }

                        @Override
                        public void onActivityPaused(Activity activity) {
                            if ((activity != null) &&
                                    (mGameActivityClassName != null) &&
                                    (mGameActivityClassName.equals(activity.getClass().getName()))) {
                                onMainActivityPause(activity);
                            }
                        }

                        @Override
                        public void onActivityResumed(Activity activity) {
                            if ((activity != null) &&
                                    (mGameActivityClassName != null) &&
                                    (mGameActivityClassName.equals(activity.getClass().getName()))) {
                                onMainActivityResume(activity);
                            }
                        }

                        @Override
                        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                        }

                        @Override
                        public void onActivityStarted(Activity activity) {
                            if ((activity != null) &&
                                    (mGameActivityClassName != null) &&
                                    (mGameActivityClassName.equals(activity.getClass().getName()))) {
                                onMainActivityStart(activity);
                            }
                        }

                        @Override
                        public void onActivityStopped(Activity activity) {
                            if ((activity != null) &&
                                    (mGameActivityClassName != null) &&
                                    (mGameActivityClassName.equals(activity.getClass().getName()))) {
                                onMainActivityStop(activity);
                            }
                        }
                    };
                }

                // Registering on the application lets lifecycle events reach the proxy without any
                // changes to the game activity.
                application.registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
            }

            // The default UI config is built only once and filled from the main activity's
            // declared orientation.
            if (mPendingUIConfig == null) {
                mPendingUIConfig = new UIConfig.Builder().build();
                checkUIConfig(application, mPendingUIConfig);
            }
            // Debug defaults to true and both ids default to 0 when their metadata entries are
            // absent.
            mIsDebug = Utils.getMetaValue(application, Boolean.class, "lilith_uni_inde_debug", true);
            mAppId = Utils.getMetaValue(application, Integer.class, "lilith_uni_inde_app_id", 0);
            mGameId = Utils.getMetaValue(application, Integer.class, "lilith_uni_inde_game_id", 0);
            mIsUnlock = false;
            LogManager.getInstance().setDebug(mIsDebug);
            LogManager.getInstance().setChannelId(getChannelID(application));
            // Supplies the extra fields attached to install reports and log items;
            // buildingLLHReportArgs returns null to skip that report.
            LogManager.getInstance().setLogProcessListener(new LogManager.LogProcessListener() {

                @Override
                public Map<String, String> buildingInstallArgs(Map<String, String> virtualArgs) {
                    Map<String, String> args = new HashMap<String, String>();
                    args.put("app_id", String.valueOf(mAppId));
                    args.put("game_id", String.valueOf(mGameId));
                    return args;
                }

                @Override
                public Map<String, String> buildingLLHReportArgs() {
                    // 不上报LLH
                    return null;
                }

                @Override
                public Map<String, String> buildingLogItem(LogItem.Builder logItemBuilder) {
                    // Fields are added only while the application is still reachable; otherwise an
                    // empty map goes out.
                    Map<String, String> args = new HashMap<String, String>();
                    Application app = getApplication();
                    if (app != null) {
                        args.put("app_id", "" + mAppId);
                        args.put("game_id", "" + mGameId);
                        args.put("sdk_vercode", getThirdPartyVersion(app));
                    }

                    return args;
                }

                @Override
                public void onInstallResponse(int errCode, String errMsg) {
                }

                @Override
                public void onResponse(int errCode, String errMsg,
                                       LogItem.Builder logItemBuilder) {
                }
            });
            // Created last, after mIsDebug is known, because the request helpers use both.
            mHttpsEngine = new HttpsEngine();
            mHttpsEngine.onCreate(application);
        }
    }

    /**
     * Expects init to have created mHttpsEngine, which is used here without a null check; a null
     * application skips only the unregister step.
     */
    public void uninit(final Application application) {
        if ((mActivityLifecycleCallbacks != null) && (application != null)) {
            application.unregisterActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
        }
        mHttpsEngine.onDestroy();
    }

    /**
     * The key joins the shared prefix, the channel type name and subKey with underscores; for
     * example, type "abc" and subKey "key" read the entry ending in _abc_key.
     */
    protected <T> T getMetaParameter(final String subKey, final Class<T> valueType) {
        return Utils.getMetaValue(getApplication(), valueType, "lilith_uni_inde_" + getType().getName() + "_" + subKey);
    }

    /**
     * Null before init or after the weak reference is cleared; callers that build request fields
     * pass the result straight on.
     */
    protected final Application getApplication() {
        return mApplicationRef != null ? mApplicationRef.get() : null;
    }

    protected final Activity getActivity() {
        return mActivityRef != null ? mActivityRef.get() : null;
    }

    /**
     * Explains why denied permissions are needed and offers the settings screen. Returns true only
     * when the dialog was shown, so the caller reports a denial itself otherwise.
     */
    protected boolean showPermissionRequestDialog(final Activity activity, final String[] deniedPermissions) {
        if (activity == null) {
            return false;
        }

        // Labels come from each permission's PermissionInfo; entries without info or with an empty
        // label are left out of the list.
        StringBuilder permissionList = new StringBuilder();
        if (deniedPermissions != null) {
            for (int i = 0; i < deniedPermissions.length; ++i) {
                PermissionInfo permissionInfo = Utils.getPermissionInfo(activity, deniedPermissions[i]);
                if (permissionInfo != null) {
                    String labelName = activity.getString(permissionInfo.labelRes);
                    if (!TextUtils.isEmpty(labelName)) {
                        permissionList.append(labelName);
                        if (i < (deniedPermissions.length - 1)) {
                            permissionList.append("，");
                        }
                    }
                }
            }
        }

        AlertDialog dialog = Utils.getDeviceAlertBuilder(activity)
                .setCancelable(true)
                .setMessage(activity.getString(R.string.lilith_uni_inde_sdk_permission_request, Utils.getAppName(activity), permissionList.toString()))
                .setPositiveButton(R.string.lilith_uni_inde_sdk_permission_request_positive_btn, new DialogInterface.OnClickListener() {

                    // Opens this app's details page with REQUEST_SETTING_ACTIVITY so that
                    // onMainActivityResult checks again on return. If the activity is gone or
                    // finishing, nothing happens and the dialog stays open.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Activity parentActivity = BaseUniIndeProxy.this.getActivity();
                        if ((parentActivity != null) && !parentActivity.isFinishing()) {
                            Intent permissionIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            permissionIntent.setData(Uri.fromParts("package", parentActivity.getPackageName(), null));
                            parentActivity.startActivityForResult(permissionIntent, REQUEST_SETTING_ACTIVITY);
                            try {
                                dialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.lilith_uni_inde_sdk_permission_request_negative_btn, new DialogInterface.OnClickListener() {

                    // With no live activity the denial is reported here. Otherwise cancel() fires
                    // the cancel listener, which reports it, so each path reports the denial once.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Activity parentActivity = BaseUniIndeProxy.this.getActivity();
                        if ((parentActivity == null) || parentActivity.isFinishing()) {
                            mObservable.notifyObservers(new Object[]{Constants.NotifyConstants.TYPE_REQUEST_PERMISSION, false});
                        } else {
                            try {
                                dialog.cancel();
                            } catch (Exception e) {
                                e.printStackTrace();
                                mObservable.notifyObservers(new Object[]{Constants.NotifyConstants.TYPE_REQUEST_PERMISSION, false});
                            }
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    // The back key and the negative button both end here and report the
                    // permissions as denied.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mObservable.notifyObservers(new Object[]{Constants.NotifyConstants.TYPE_REQUEST_PERMISSION, false});
                    }
                })
                .create();
        // Touching outside does not close the dialog, so the user has to choose a button or press
        // back.
        dialog.setCanceledOnTouchOutside(false);
        try {
            if (!activity.isFinishing()) {
                dialog.show();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reports true at once below Android M, for a null activity, or when the manifest declares no
     * permissions. Otherwise it gathers denied sensitive permissions. If none needs a rationale,
     * it asks the system directly, or reports true when none is denied. If any needs one, it shows
     * the explanation dialog on the main thread.
     */
    @Override
    public void checkPermissions(final Activity activity) {
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (activity == null)) {
            mObservable.notifyObservers(new Object[]{Constants.NotifyConstants.TYPE_REQUEST_PERMISSION, true});
        } else {
            String[] declaredPermissions = Utils.getManifestDeclaredPermissions(activity);
            if ((declaredPermissions == null) || (declaredPermissions.length == 0)) {
                mObservable.notifyObservers(new Object[]{Constants.NotifyConstants.TYPE_REQUEST_PERMISSION, true});
            } else {
                Set<String> requestPermissions = new HashSet<String>();
                final Set<String> rationalePermissions = new HashSet<String>();
                for (String permission : declaredPermissions) {
                    // Only permissions that Utils marks as sensitive are checked; the others are
                    // ignored even when denied.
                    if (!TextUtils.isEmpty(permission) && Utils.isSensitivePermission(permission)) {
                        if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_DENIED) {
                            requestPermissions.add(permission);
                            // shouldShowRequestPermissionRationale is true after an earlier
                            // denial, so such permissions get an explanation instead of a direct
                            // prompt.
                            if (activity.shouldShowRequestPermissionRationale(permission)) {
                                rationalePermissions.add(permission);
                            }
                        }
                    }
                }

                // Example: A and B are denied and only B was refused before; the dialog lists only
                // B, and no system prompt is shown for A.
                if (rationalePermissions.isEmpty()) {
                    if (requestPermissions.isEmpty()) {
                        mObservable.notifyObservers(new Object[]{Constants.NotifyConstants.TYPE_REQUEST_PERMISSION, true});
                    } else {
                        activity.requestPermissions(requestPermissions.toArray(new String[0]), REQUEST_PERMISSION);
                    }
                } else {
                    // Posted to the main looper because the dialog is built on the UI thread;
                    // getActivity is read when the runnable runs, not from the activity argument.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {

                        @Override
                        public void run() {
                            if (!showPermissionRequestDialog(getActivity(), rationalePermissions.toArray(new String[0]))) {
                                mObservable.notifyObservers(new Object[]{Constants.NotifyConstants.TYPE_REQUEST_PERMISSION, false});
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    public void addObserver(UniIndeSDKObserver observer) {
        mObservable.addObserver(observer);
    }

    @Override
    public void removeObserver(UniIndeSDKObserver observer) {
        mObservable.deleteObserver(observer);
    }

    /**
     * Base default is that login is unsupported; a subclass that overrides startLogin also
     * overrides this flag.
     */
    @Override
    public boolean isLoginValid() {
        return false;
    }

    @Override
    public void startLogin(Activity activity, LoginConfig loginConfig) {
    }


    /**
     * Phone linking works in the base class through the dialog shown by linkPhone.
     */
    @Override
    public boolean isLinkPhoneValid() {
        return true;
    }

    /**
     * Any dialog result other than the literal "false" goes to observers as TYPE_PHONE_LINKED, and
     * "false" is dropped without notice.
     */
    @Override
    public void linkPhone(final Activity activity) {
        DialogFragmentHelper.showLinkPhoneDialog(activity.getFragmentManager(),
                new IDialogResultListener<String>(){
                    @Override
                    public void onDataResult(String code) {
                        if (!code.equals("false")) {
                            mObservable.notifyObservers(new Object[]{Constants.NotifyConstants.TYPE_PHONE_LINKED, code});
                        }
                    }
                },
                false);
    }

    @Override
    public boolean shouldShowLinkPhoneButton() {
        return isShowPhoneLinkBtn;
    }

    /**
     * Uses a fixed default watermark image name.
     */
    @Override
    public void shareImage(Activity activity, String imagePath) {
        ImageFileHelpler.shareImage(activity, imagePath, "lilith_inde_water_mark.png");
    }

    @Override
    public void shareImage(Activity activity, String imagePath, String waterMarkName) {
        ImageFileHelpler.shareImage(activity, imagePath, waterMarkName);
    }

    @Override
    public boolean isSwitchAccountValid() {
        return false;
    }

    @Override
    public void switchAccount(Activity activity, LoginConfig loginConfig) {
    }

    /**
     * The base version only rejects the request when no user is logged in, reporting
     * ERR_PAY_LOGIN_INVALID; performing the payment is left to subclasses.
     */
    @Override
    public void startPay(Activity activity, PayRequest request,
                         UIConfig customUIConfig) {

        if (mCurrentUser == null) {
            mObservable.notifyObservers(new Object[]{Constants.NotifyConstants.TYPE_PAY,
                    false, Constants.ErrorConstants.ERR_PAY_LOGIN_INVALID, null});
        }
    }

    /**
     * Applies the stored discount, asks the server for an order id, then calls startPay on the
     * main thread with the discounted request that carries the id. A missing activity or request
     * is reported as failure with code -23, and server errors are reported as pay failures.
     */
    @Override
    public void startPayWithApplyingOrderId(final Activity activity, final PayRequest request,
                                            final UIConfig customUIConfig) {
        if ((activity == null) || (request == null)) {
            mObservable.notifyObservers(new Object[]{Constants.NotifyConstants.TYPE_PAY, false, -23, null});
            return;
        }

        // Working on a copy leaves the caller's request untouched; the same builder receives the
        // order id later.
        final PayRequest.Builder copiedBuilder = request.copyToBuilder();
        // The extension is replaced by a JSON object holding only internal_item_id, which the
        // server receives as ext.
        JSONObject extObj = new JSONObject();
        try {
            extObj.put("internal_item_id", request.getInternalItemId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        copiedBuilder.setExtension(extObj.toString());
        // 按本地保存的折扣计算价格
        SharedPreferences preferences = activity.getSharedPreferences("discount_sharePerference", 0);
        // The discount is a float string stored per internal item id, defaulting to "1". Example:
        // price 600 with "0.8" gives (int)480.0 = 480; the cast truncates any fraction.
        copiedBuilder.setPrice((int) (Float.valueOf(preferences.getString(request.getInternalItemId(), "1")) * request.getPrice()));
        PayRequest discountRequest = copiedBuilder.build();

        // No JSON data is sent; price and ext come from the discounted copy.
        postLilithOrderIdRequest(discountRequest.getPrice(), discountRequest.getExtension(), null, new LilithRequestListener() {

            @Override
            protected void onFail(int errCode, String errMsg, Bundle extras) {
                mObservable.notifyObservers(new Object[]{Constants.NotifyConstants.TYPE_PAY, false, errCode, errMsg});
            }

            @Override
            protected void onSuccess(JSONObject data, Bundle extras) {
                // The server's "serial" field is the order id; without it, the payment is reported
                // as ERR_UNKNOWN.
                if ((data == null) || !data.has("serial")) {
                    LogUtils.e(TAG, "order id request data response = " + (data != null ? data.toString() : "null"));
                    mObservable.notifyObservers(new Object[]{Constants.NotifyConstants.TYPE_PAY, false, Constants.ErrorConstants.ERR_UNKNOWN, null});
                } else {
                    copiedBuilder.setOrderId(data.optString("serial"));
                    // Posted to the main looper so that startPay runs on the UI thread whichever
                    // thread delivered this callback.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {

                        @Override
                        public void run() {
                            // Built after setOrderId, so the request carries both the server order
                            // id and the discounted price.
                            PayRequest payRequest = copiedBuilder.build();
                            LogUtils.i(TAG, "ready to pay, order id = " + payRequest.getOrderId());
                            startPay(activity, payRequest, customUIConfig);
                        }
                    });
                }
            }
        });
    }

    @Override
    public boolean isPayValid() {
        return true;
    }

    @Override
    public User getCurrentUser() {
        return mCurrentUser;
    }

    @Override
    public User getLastUser() {
        return mLastUser;
    }

    @Override
    public boolean isQuitLoginValid() {
        return false;
    }

    @Override
    public void quitLogin(final Activity activity, final UIConfig customUIConfig) {

    }

    @Override
    public boolean isQuerySkuValid() {
        return false;
    }

    @Override
    public void querySkus(String[] skus) {
        // nothing to do currently.
    }

    @Override
    public boolean isExitValid() {
        return false;
    }

    @Override
    public void exit(final Activity activity, final UIConfig customUIConfig) {
        // nothing to do currently.
    }

    @Override
    public boolean isGiftCodeValid() {
        return true;
    }

    /**
     * Results other than "false" reach observers as TYPE_REDEEM together with the entered code.
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.HONEYCOMB)
    public void redeemGiftCode(final Activity activity) {
        DialogFragmentHelper.showCdkeyDialog(activity.getFragmentManager(),
                new IDialogResultListener<String>(){
                    @Override
                    public void onDataResult(String code) {
                        if (!code.equals("false")) {
                            mObservable.notifyObservers(new Object[]{Constants.NotifyConstants.TYPE_REDEEM, code});
                        }
                    }
                },
                true);
    }

    /**
     * Shows the illegal-user dialog; only the "closeGame" result ends the process with
     * System.exit(0), and other results leave the game running.
     */
    public void userIllegalAndCloseGame(final Activity activity) {
        DialogFragmentHelper.showIllegalUser(activity.getFragmentManager(),
                new IDialogResultListener<String>(){
                    @Override
                    public void onDataResult(String code) {
                        if ("closeGame".equals(code)) {
                            System.exit(0);
                        }
                    }
                });
    }

    /**
     * Reports a finished purchase to the pay host. On success it resets that item's stored
     * discount to "1", so later orders for the item use the full price.
     */
    public void reportPaySuccToServer(Activity activity, String internalItemId, String orderId, String currencyType) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("app_id", String.valueOf(mAppId));
        params.put("plat", getType() != null ? getType().getName() : null);
        // plat_uid falls back to the Android ID when nobody is logged in, matching the other pay
        // queries.
        params.put("plat_uid", mCurrentUser != null ? mCurrentUser.getId() : Info.getAndroidId(activity));
        params.put("android_id", Info.getAndroidId(activity));
        params.put("item_id", internalItemId);
        params.put("order_id", orderId);

        postLilithRequest("/pay/new_report_single_pay", params, new Bundle(), new LilithRequestListener() {

            @Override
            protected void onFail(int errCode, String errMsg, Bundle extras) {
                Log.i(TAG, "reportPaySuccToServer onFail");
            }

            @Override
            protected void onSuccess(JSONObject data, Bundle extras) {
                SharedPreferences preferences = activity.getSharedPreferences("discount_sharePerference", 0);
                String discount = preferences.getString(internalItemId, "1");
                // Writes only when a discount was stored, avoiding a needless preferences write.
                if (!discount.equals("1")) {
                    preferences.edit().putString(internalItemId, "1").apply();
                }
                Log.i(TAG, "reportPaySuccToServer onSuccess");
            }
        });
    }

    /**
     * Runs the server check unless the flag for this item id in itemIdSharePerference is true.
     * When the server lists earlier paid items, observers receive TYPE_ONPURCHASERESUME with those
     * ids.
     */
    private void checkItemIdIsValid(final Activity activity, final String itemId) {

        SharedPreferences preferences = activity.getSharedPreferences("itemIdSharePerference", 0);
        boolean itemIdChecked = preferences.getBoolean(itemId, false);
        if (!itemIdChecked) {
            checkItemIdFromServer(activity, itemId, "", new ItemIdCheckResultListener() {
                @Override
                public void itemIdCheckCallBack(boolean ifSuccess, String[] allPrevPaidItemIds, String itemIdValidInServer) {
                    if (ifSuccess && allPrevPaidItemIds != null) {
                        mObservable.notifyObservers(new Object[]{Constants.NotifyConstants.TYPE_ONPURCHASERESUME, allPrevPaidItemIds});
                    }
                }
            });
        }
    }

    /**
     * Queries earlier single purchases for this user. The listener gets (true, paid ids, itemId or
     * "") when at least one purchase is listed, and (false, null, "") on failure, a non-"success"
     * result or an empty list. Example: data [{item_id:"a"},{item_id:"b"}] with itemId "b" gives
     * (true, ["a","b"], "b").
     */
    @Override
    public void checkItemIdFromServer(final Activity activity,
                                      final String itemId,
                                      String tradeId,
                                      final ItemIdCheckResultListener checkResultListener) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("app_id", String.valueOf(mAppId));
        params.put("plat", getType() != null ? getType().getName() : null);
        params.put("plat_uid", mCurrentUser != null ? mCurrentUser.getId() : Info.getAndroidId(activity));
        params.put("android_id", Info.getAndroidId(activity));
        params.put("item_id", itemId);
        postLilithRequest("/pay/new_query_single_pay", params, new Bundle(), new LilithRequestListener() {

            @Override
            protected void onSuccess(JSONObject data, Bundle extras) {
                boolean checkItemIdValid = false;

                // optString returns "" when "result" is absent, so a missing field counts as a
                // failed check.
                String jsonString = data.optString("result");
                if (jsonString.equals("success")) {

                    JSONArray dataArray = data.optJSONArray("data");
                    // An empty list means nothing was bought before, reported the same way as a
                    // failure.
                    if (dataArray.length() == 0) {
                        checkResultListener.itemIdCheckCallBack(false, null, "");
                        return;
                    }
                    //mark paid item id value validity
                    String[] allPrevPaidItemIds = new String[dataArray.length()];
                    String itemIdValidInServer = "";
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject itemObj = dataArray.optJSONObject(i);
                        allPrevPaidItemIds[i] = itemObj.optString("item_id");
                        // Set by any listed entry, not just by a match with itemId; the match is
                        // reported separately through itemIdValidInServer.
                        checkItemIdValid = true;
                        if (itemObj.optString("item_id").equals(itemId)) {
                            itemIdValidInServer = itemId;
                        }
                    }

                    //调用checkResultListener
                    checkResultListener.itemIdCheckCallBack(checkItemIdValid, allPrevPaidItemIds, itemIdValidInServer);
                } else {
                    checkResultListener.itemIdCheckCallBack(false, null, "");
                }
            }

            @Override
            protected void onFail(int errCode, String errMsg, Bundle extras) {
                checkResultListener.itemIdCheckCallBack(false, null, "");
            }
        });
    }


    /**
     * Asks the app host, not the pay host, for this user's charge details; only a "success" result
     * passes the raw "data" string to the listener, and failures are ignored.
     */
    public void checkDropOrderWechatAndAlipay(final Activity activity, final IDialogResultListener<String> resultListener) {

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("app_id", String.valueOf(mAppId));
        params.put("plat", getType() != null ? getType().getName() : null);
        params.put("plat_uid", mCurrentUser != null ? mCurrentUser.getId() : Info.getAndroidId(activity));
        params.put("android_id", Info.getAndroidId(activity));

        postAppLilithRequest("/api/sdk/pay/query_single_charge_detail", params, new Bundle(), new LilithRequestListener() {

            @Override
            protected void onSuccess(JSONObject data, Bundle extras) {
                // Reads the parsed body kept by LilithRequestListener, the same object that
                // arrives as data.
                JSONObject jsonObj = getResponseData();
                if ("success".equals(jsonObj.optString("result"))) {
                    resultListener.onDataResult(jsonObj.optString("data"));
                }
            }
            @Override
            protected void onFail(int errCode, String errMsg, Bundle extras) {
            }
        });
    }

    /**
     * Same query on the pay host's pay-detail path; failures and non-success results leave the
     * listener uncalled.
     */
    public void checkDropOrder(final Activity activity, final IDialogResultListener<String> resultListener) {

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("app_id", String.valueOf(mAppId));
        params.put("plat", getType() != null ? getType().getName() : null);
        params.put("plat_uid", mCurrentUser != null ? mCurrentUser.getId() : Info.getAndroidId(activity));
        params.put("android_id", Info.getAndroidId(activity));

        postLilithRequest("/pay/query_pay_detail", params, new Bundle(), new LilithRequestListener() {

            @Override
            protected void onSuccess(JSONObject data, Bundle extras) {
                JSONObject jsonObj = getResponseData();
                if ("success".equals(jsonObj.optString("result"))) {
                    resultListener.onDataResult(jsonObj.optString("data"));

                }
            }
            @Override
            protected void onFail(int errCode, String errMsg, Bundle extras) {
            }
        });
    }


    /**
     * Sends the same event and pairs both to the log manager and to ReportCenter.
     */
    @Override
    public void reportEvent(String eventName,
                            String... keyValuePairs) {
        LogManager.getInstance().report(eventName, Arrays.asList(keyValuePairs), true);

        ReportCenter.report(eventName, ReportUtil.createParameterMapFromArray(keyValuePairs));
    }

    /**
     * Refreshes whether the link-phone button should show, then runs the first-launch work.
     */
    @Override
    public void onGameStart(Activity activity) {

        WrapHttpsHelper.getInstance().isPhoneLinkedRequest(new IDialogResultListener<Boolean>() {
            @Override
            public void onDataResult(Boolean result) {
                // A linked phone hides the button: a true result sets the flag to false.
                isShowPhoneLinkBtn = !result; //已绑定手机号则不显示按钮
            }
        });

        onGameInstalled(activity);
    }

    /**
     * The flag is false only on the first launch after install or after app data is cleared, so
     * the save download and purchase-resume check run once; it is set true afterwards whatever
     * they return.
     */
    private void onGameInstalled(final Activity activity) {
        //判断是否是安装之后的第一次进入，若是，则read save
        SharedPreferences preference = activity.getSharedPreferences("gameinstall_sharePererence", 0);
        boolean firstInstall = preference.getBoolean("gameinstall", false);
        if (!firstInstall) {
            loadSave();
            // An empty item id never matches a listed entry, so this call only collects earlier
            // purchases for resuming.
            checkItemIdIsValid(activity, "");
        }
        preference.edit().putBoolean("gameinstall", true).apply();

    }

    /**
     * 从服务器加载存档，成功后唤醒等待中的保存线程并通知观察者。
     */
    private void loadSave() {

        // Only a successful load sets hasLoadSave and wakes saveRecord threads waiting on the
        // proxy; after a failed load they wait for the ten-second timer.
        WrapHttpsHelper.getInstance().onGameStartLoadSave(new CommonResultListener<Boolean>() {
            @Override
            public void onDataResult(Boolean result, String saveInfoStr) {
                if (result) {
                    synchronized (BaseUniIndeProxy.this) {
                        hasLoadSave = true;
                        BaseUniIndeProxy.this.notifyAll();
                    }
                    Log.i(TAG, "======load save game info");
                    mObservable.notifyObservers(new Object[]{Constants.NotifyConstants.TYPE_SAVE, saveInfoStr});
                }
            }
        });


    }

    /**
     * Uploads a save on a background thread. If loadSave has already succeeded it sends at once.
     * Otherwise it waits on the proxy's monitor until loadSave succeeds or the timer thread calls
     * notifyAll, then sends anyway. Each call starts two threads.
     */
    @Override
    public void saveRecord(final String data) {
        Thread saveThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // wait() releases this monitor, which lets loadSave's callback take it to set
                // hasLoadSave and notify.
                synchronized (BaseUniIndeProxy.this) {
                    if (hasLoadSave) {
                        WrapHttpsHelper.getInstance().saveGameInfoToServer(data, new IDialogResultListener<Boolean>() {
                            @Override
                            public void onDataResult(Boolean saveSuccess) {
                                if (saveSuccess) {
                                    Log.i(TAG, "======save game info2");
                                }
                            }
                        });
                    }
                    else {
                        try {
                            // Any notifyAll on the proxy wakes this wait, including a timer
                            // started by an earlier saveRecord call.
                            BaseUniIndeProxy.this.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        WrapHttpsHelper.getInstance().saveGameInfoToServer(data, new IDialogResultListener<Boolean>() {
                            @Override
                            public void onDataResult(Boolean saveSuccess) {
                                if (saveSuccess) {
                                    Log.i(TAG, "======save game info1");

                                }
                            }
                        });
                    }
                }

            }
        });
        saveThread.start();

        // 最多等待10秒后唤醒保存线程
        Thread waitThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The timer always sleeps the full ten seconds, even when the save already
                    // went out, and its notifyAll wakes every thread waiting on the proxy.
                    Thread.sleep(10000);
                    synchronized (BaseUniIndeProxy.this) {
                        BaseUniIndeProxy.this.notifyAll();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        waitThread.start();
    }

    /**
     * 检查UI配置
     */
    private void checkUIConfig(final Application application, final UIConfig uiConfig) {
        // Fills only the fields the caller has not set, using the main activity's declared
        // screenOrientation. A null config or application, or any other orientation, leaves them
        // unchanged. Example: SENSOR_LANDSCAPE gives isLandscape true and allowReverse true;
        // PORTRAIT gives false for both.
        if ((uiConfig != null) && (application != null)) {
            ActivityInfo mainActivityInfo = Utils.getMainActivityInfo(application);
            if (mainActivityInfo != null) {
                if (!uiConfig.hasSetIsLandscape) {
                    switch (mainActivityInfo.screenOrientation) {
                        case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                        case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                            uiConfig.hasSetIsLandscape = true;
                            uiConfig.isLandscape = true;
                            break;
                        case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                        case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                            uiConfig.hasSetIsLandscape = true;
                            uiConfig.isLandscape = false;
                            break;
                        default:
                            break;
                    }
                }
                if (!uiConfig.hasSetAllowReverse) {
                    switch (mainActivityInfo.screenOrientation) {
                        case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                        case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                            uiConfig.hasSetAllowReverse = true;
                            uiConfig.allowReverse = false;
                            break;
                        case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                        case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                            uiConfig.hasSetAllowReverse = true;
                            uiConfig.allowReverse = true;
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Builds the pay callback URL on the debug or release host; the port depends on the debug flag
     * and on whether the protocol is "http". Example: type name "abc", app id 7 and "https" in
     * release give path /pay/callback/abc/7 with PORT_RELEASE. Returns null when URL rejects the
     * parts.
     */
    protected String getNotifyUrl(String protocol) {
        final StringBuilder basePath = new StringBuilder();
        basePath.append("/pay/callback");

        SDKType type = getType();
        // The type segment is skipped when the type or its name is empty, giving
        // /pay/callback/<appId>.
        if (type != null) {
            final String typeName = type.getName();
            if (!TextUtils.isEmpty(typeName)) {
                basePath.append('/').append(typeName);
            }
        }

        basePath.append('/').append(mAppId);

        final int port = mIsDebug ? ("http".equals(protocol) ? Constants.HttpConstants.PORT_DEBUG_CALLBACK_HTTP : Constants.HttpConstants.PORT_DEBUG)
                : ("http".equals(protocol) ? Constants.HttpConstants.PORT_RELEASE_CALLBACK_HTTP : Constants.HttpConstants.PORT_RELEASE);
        try {
            return new URL(protocol, mIsDebug ? "apptest.paysdk.example" : "uni.paysdk.example", port, basePath.toString()).toString();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same fallback as the request parameters: the Android ID stands in when no user is logged in.
     */
    protected String getUserId(final Activity activity) {
        if (mCurrentUser != null) {
            return mCurrentUser.getId();
        } else {
            return Info.getAndroidId(activity);
        }
    }

    /**
     * Keeps the previous user in mLastUser before replacing it; setting the same user twice makes
     * both fields equal.
     */
    protected final void setCurrentUser(final User user) {
        mLastUser = mCurrentUser;
        mCurrentUser = user;
    }

    /**
     * Verifies the platform uid and token through /auth. On success it stores the returned user
     * with setCurrentUser before calling the listener. The fixed fields overwrite same-named keys
     * in params, because they are put after putAll.
     */
    protected void postLilithAuthRequest(String plat_uid, String plat_token, Map<String, String> params, Bundle extras, final LilithRequestListener listener) {
        Map<String, String> dataMap = new HashMap<String, String>();
        if ((params != null) && !params.isEmpty()) {
            dataMap.putAll(params);
        }

        dataMap.put("channel_id", getChannelID(getApplication()));
        dataMap.put("plat", getType() != null ? getType().getName() : null);
        dataMap.put("app_id", String.valueOf(mAppId));
        dataMap.put("game_id", String.valueOf(mGameId));
        dataMap.put("package_name", Utils.getPackageName(getApplication()));
        dataMap.put("version_code", String.valueOf(Info.getVersionCode(getApplication())));
        dataMap.put("plat_uin", plat_uid);
        dataMap.put("plat_token", plat_token);
        // apk_comment is sent as an empty string when the APK has no comment.
        dataMap.put("apk_comment", Utils.getApkComment(getApplication()) != null ? Utils.getApkComment(getApplication()) : "");

        postLilithRequest("/auth", dataMap, extras, new LilithRequestListener() {

            @Override
            protected void onFail(int errCode, String errMsg, Bundle extras) {
                // Server code 1011 is passed on as ERR_SDK_APK_COMMENT_NULL with no message, and
                // other errors pass through unchanged.
                if (errCode == 1011) {
                    if (listener != null) {
                        listener.onFail(Constants.ErrorConstants.ERR_SDK_APK_COMMENT_NULL, (String) null, extras);
                    }
                } else if (listener != null) {
                    listener.onFail(errCode, errMsg, extras);
                }
            }

            @Override
            protected void onSuccess(JSONObject data, Bundle extras) {
                if (data != null) {
                    // Name and avatar from the server take priority; values from extras fill in
                    // only when the server's are missing or empty.
                    String nickName = !data.has("name") ? null : data.optString("name");
                    String headImageUrl = !data.has("avatar") ? null : data.optString("avatar");
                    if (extras != null) {
                        nickName = TextUtils.isEmpty(nickName) && extras.containsKey("name") ? extras.getString("name") : nickName;
                        headImageUrl = TextUtils.isEmpty(headImageUrl) && extras.containsKey("avatar") ? extras.getString("avatar") : headImageUrl;
                    }
                    // Id and token come from the server reply rather than from the method
                    // arguments.
                    setCurrentUser(new User.Builder().setId(data.optString("plat_uin"))
                            .setToken(data.optString("plat_token"))
                            .setUserName(nickName)
                            .setAvatarUrl(headImageUrl)
                            .build());
                    if (listener != null) {
                        listener.onSuccess(data, extras);
                    }
                } else if (listener != null) {
                    // A success without data is passed to the caller as ERR_UNKNOWN.
                    listener.onFail(Constants.ErrorConstants.ERR_UNKNOWN, (String) null, extras);
                }
            }
        });
    }
    /**
     * Applies for an order at /pay/apply. A null ext becomes an empty string, and optional JSON
     * data is sent base64-encoded under "data".
     */
    protected void postLilithOrderRequest(JSONObject jsonData, String ext, final LilithRequestListener listener) {

        String extension = ext;
        if (extension == null) {
            extension = "";
        }

        Map<String, String> dataMap = new HashMap<String, String>();
        dataMap.put("channel_id", getChannelID(getApplication()));
        dataMap.put("plat", getType() != null ? getType().getName() : null);
        dataMap.put("app_id", String.valueOf(mAppId));
        dataMap.put("game_id", String.valueOf(mGameId));
        dataMap.put("package_name", Utils.getPackageName(getApplication()));
        dataMap.put("version_code", String.valueOf(Info.getVersionCode(getApplication())));
        dataMap.put("device_id", Info.getAndroidId(getApplication()));
        dataMap.put("ext", extension);
        if (jsonData != null) {
            dataMap.put("data", Utils.base64Encode(jsonData.toString()));
        }
        postLilithRequest("/pay/apply", dataMap, null, listener);
    }
    /**
     * Requests an order id from /pay/apply_order_id, adding order_money and plat_uid to the common
     * fields; startPayWithApplyingOrderId expects a "serial" in the reply.
     */
    protected void postLilithOrderIdRequest(final int price, String ext, JSONObject jsonData, final LilithRequestListener listener) {

        String extension = ext;
        if (extension == null) {
            extension = "";
        }

        Map<String, String> dataMap = new HashMap<String, String>();
        dataMap.put("channel_id", getChannelID(getApplication()));
        dataMap.put("plat", getType() != null ? getType().getName() : null);
        dataMap.put("app_id", String.valueOf(mAppId));
        dataMap.put("game_id", String.valueOf(mGameId));
        dataMap.put("package_name", Utils.getPackageName(getApplication()));
        dataMap.put("version_code", String.valueOf(Info.getVersionCode(getApplication())));
        dataMap.put("device_id", Info.getAndroidId(getApplication()));
        dataMap.put("order_money", String.valueOf(price));
        dataMap.put("ext", extension);
        dataMap.put("plat_uid", mCurrentUser != null ? mCurrentUser.getId()
                : Info.getAndroidId(getApplication()));
        if (jsonData != null) {
            dataMap.put("data", Utils.base64Encode(jsonData.toString()));
        }
        postLilithRequest("/pay/apply_order_id", dataMap, null, listener);
    }

    /**
     * Sends purchase data, its signature and the request id to /pay/report_charge together with
     * the common app and device fields.
     */
    protected void postLilithReportChargeRequest(String inAppPurchaseData,
                                                 String inAppDataSignature, String requestId,
                                                 final LilithRequestListener listener) {

        Map<String, String> dataMap = new HashMap<String, String>();
        dataMap.put("channel_id", getChannelID(getApplication()));
        dataMap.put("plat", getType() != null ? getType().getName() : null);
        dataMap.put("app_id", String.valueOf(mAppId));
        dataMap.put("game_id", String.valueOf(mGameId));
        dataMap.put("package_name", Utils.getPackageName(getApplication()));
        dataMap.put("version_code", String.valueOf(Info.getVersionCode(getApplication())));
        dataMap.put("device_id", Info.getAndroidId(getApplication()));
        dataMap.put("in_app_purchase_data", inAppPurchaseData);
        dataMap.put("in_app_data_signature", inAppDataSignature);
        dataMap.put("request_id", requestId);

        postLilithRequest("/pay/report_charge", dataMap, null, listener);
    }


    /**
     * Every pay-host request goes through here as an async HTTPS post, with host and port chosen
     * by mIsDebug.
     */
    protected void postLilithRequest(String path, Map<String, String> params, Bundle extras, final LilithRequestListener listener) {
        mHttpsEngine.postHttpRequestAsync("https", mIsDebug ? "apptest.paysdk.example" : "uni.paysdk.example", mIsDebug ? Constants.HttpConstants.PORT_DEBUG : Constants.HttpConstants.PORT_RELEASE, path, params, extras, listener);
    }

    /**
     * Same as postLilithRequest but targets the app host in release; in debug both use the same
     * test host.
     */
    protected void postAppLilithRequest(String path, Map<String, String> params, Bundle extras, final LilithRequestListener listener) {
        mHttpsEngine.postHttpRequestAsync("https", mIsDebug ? "apptest.paysdk.example" : "app.paysdk.example", mIsDebug ? Constants.HttpConstants.PORT_DEBUG : Constants.HttpConstants.PORT_RELEASE, path, params, extras, listener);
    }

    /**
     * Overload that passes an extra type value on to HttpsEngine.
     */
    protected void postLilithRequest(String path, Map<String, String> params, Bundle extras, final int type ,final LilithRequestListener listener) {
        mHttpsEngine.postHttpRequestAsync("https", mIsDebug ? "apptest.paysdk.example" : "uni.paysdk.example", mIsDebug ? Constants.HttpConstants.PORT_DEBUG : Constants.HttpConstants.PORT_RELEASE, path, params, extras, type, listener);
    }

    /**
     * Default UI config that init creates from the manifest orientation whenever it is still null.
     */
    protected UIConfig mPendingUIConfig;
}

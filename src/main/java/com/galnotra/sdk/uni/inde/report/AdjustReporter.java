/*
 * Wraps the Adjust SDK: a lazily created single instance configures and starts Adjust from app
 * resources, tags sessions with values from an assets properties file and the device IMEI, and
 * sends named events with callback parameters. initAdjustForOnCreate has to run first, because it
 * sets isInited, which reportRegister polls, and fills the device identifiers that wrapEvent adds
 * to events. Two Timers poll in the background. One waits for the Adjust attribution id and passes
 * it to LogManager. The other retries the registration event until init is done or about ten
 * seconds pass.
 */
package com.galnotra.sdk.uni.inde.report;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAttributionChangedListener;
import com.adjust.sdk.imei.AdjustImei;
import com.galnotra.sdk.common.util.LogUtils;
import com.galnotra.sdk.logger.Info;
import com.galnotra.sdk.logger.LogManager;
import com.galnotra.sdk.uni.inde.UniIndeSDK;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

public class AdjustReporter {

    /**
     * Single shared instance, created by the first getInstance call without any locking.
     */
    private static AdjustReporter adjustReporter;

    private  Timer timer;
    private  Timer regTimer;
    /**
     * Set true only at the end of initAdjustForOnCreate. It is written on the caller's thread and
     * read on the registration timer's thread.
     */
    private boolean isInited = false;
    /**
     * Adjust attribution id, set by the attribution listener or by the polling task. Once it is
     * non-null, it is reported to LogManager.
     */
    private String mAdId;
    private Application mApplication;
    private String KEY_LILITH_UNI_INDE_ADJUST_TOKEN = "lilith_sdk_report_adjust_token";

    // 设备标识，初始化时读取，随事件一起上报
    private String mAndroidId;
    private String mMacAddr;

    /** Adjust app secret 的资源名<br/>
     * 格式 为逗号分隔的五个数字，依次传给 AdjustConfig.setAppSecret<br/>
     */
    private String KEY_LILITH_UNI_INDE_ADJUST_APP_SECRETS = "lilith_sdk_report_adjust_secrets";

    /**
     * Reads aos_channel, aos_adid and game_id from assets/dap.properties, and a key missing from
     * the file maps to null. Returns null when the context is null or the file cannot be opened or
     * read. The stream is closed in finally on both paths.
     */
    private Map<String, String> getDapInfo(Context context){
        if(null==context){
            return null;
        }
        InputStream inputStream = null;
        try {
            inputStream = context.getAssets().open("dap.properties");
            Properties properties = new Properties();
            properties.load(inputStream);
            Map<String, String> dapInfo = new HashMap<>();
            dapInfo.put("aos_channel", properties.getProperty("aos_channel"));
            dapInfo.put("aos_adid", properties.getProperty("aos_adid"));
            dapInfo.put("game_id", properties.getProperty("game_id"));
            return dapInfo;
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            if(null!=inputStream){
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }


    public static AdjustReporter getInstance(){
        if(adjustReporter == null){
            adjustReporter = new AdjustReporter();
        }
        return adjustReporter;
    }

    /**
     * Adds the identifiers read during init. Before init they are still null.
     */
    private void wrapEvent(AdjustEvent event) {
        if (null != event) {
            // 设备 Android ID
            event.addCallbackParameter("android_id", mAndroidId);
            // 设备 MAC 地址
            event.addCallbackParameter("mac_address", mMacAddr);
        }
    }

    public void initAdjustForOnCreate(Application app){
        if (null==app) {
            return;
        }
        this.mApplication = app;

        AdjustImei.readImei();


        String environment = AdjustConfig.ENVIRONMENT_PRODUCTION;
        Resources res = app.getResources();
        // The token is found by name as a string resource of the app package. getIdentifier
        // returns 0 when it is missing, and getString(0) then throws Resources.NotFoundException.
        int tokenResId = res.getIdentifier(KEY_LILITH_UNI_INDE_ADJUST_TOKEN,
                "string", app.getPackageName());
        String token = res.getString(tokenResId);
        AdjustConfig config = new AdjustConfig(app, token, environment);
        config.setDelayStart(0.2);
        config.setOnAttributionChangedListener(new OnAttributionChangedListener() {
            @Override
            public void onAttributionChanged(AdjustAttribution attribution) {
                mAdId = attribution.adid;
            }
        });
        config.setLogLevel(LogLevel.ERROR);
        int secretsResId = res.getIdentifier(KEY_LILITH_UNI_INDE_ADJUST_APP_SECRETS,
                "string", app.getPackageName());
        String secrets = res.getString(secretsResId);
        if (!TextUtils.isEmpty(secrets)){
            // With fewer than five parts, or a part that does not parse as a long, the config gets
            // no app secret and Adjust still starts.
            String[] keys = secrets.split(",");
            if (keys!=null && keys.length>=5){
                try {
                    config.setAppSecret(Long.parseLong(keys[0].trim()),
                            Long.parseLong(keys[1].trim()),
                            Long.parseLong(keys[2].trim()),
                            Long.parseLong(keys[3].trim()),
                            Long.parseLong(keys[4].trim()));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        Adjust.onCreate(config);
        timer = new Timer();
        // 每秒轮询 adid，拿到后上报；超过一分钟仍无归因信息则放弃
        TimerTask adIdTask = new TimerTask() {
            // Start time, taken when the task is created, for the one-minute cutoff.
            long t0 = System.currentTimeMillis();
            @Override
            public void run() {
                if(Adjust.getAttribution()==null){
                    if(System.currentTimeMillis()-t0>60*1000){
                        timer.cancel();
                    }
                }else {
                    // Prefers the id already delivered by the attribution listener and falls back
                    // to the current attribution's adid.
                    if(mAdId==null || mAdId.isEmpty()){
                        mAdId = Adjust.getAttribution().adid;
                    }
                    if(mAdId!=null){
                        LogManager.getInstance().reportExtraId(mAdId);
                        timer.cancel();
                    }
                }

            }
        };
        // First run is immediate, then every 1000 ms on the timer's own thread.
        timer.schedule(adIdTask, 0, 1000);
        // The identifiers are filled only after Adjust has started and the id timer is running.
        mAndroidId = Info.getAndroidId(app);
        mMacAddr = Info.getMacAddress(app);
        Map<String, String> dapInfo = getDapInfo(app);
        if(null!=dapInfo){
            Adjust.addSessionCallbackParameter("aos_channel", dapInfo.get("aos_channel"));
            Adjust.addSessionCallbackParameter("aos_adid", dapInfo.get("aos_adid"));
            Adjust.addSessionCallbackParameter("game_id", dapInfo.get("game_id"));
        }

        // Any exception while reading the device id, such as a SecurityException without phone
        // permission, is caught and printed. Init still completes and sets isInited.
        String imei = "";
        try {
            final TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm!=null){
                imei = tm.getDeviceId();
            }
            if (!TextUtils.isEmpty(imei)){
                Adjust.addSessionCallbackParameter("imei", imei);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        LogUtils.d("adjustReport","init adjust successed");
        isInited = true;
    }


    /**
     * @param name
     * @param token
     * @param param
     */
    public void report(String name, String token, Map<String,String> param){
        // Sends an Adjust event identified by token, with name copied into the new_event_name
        // callback parameter. Entries of param with an empty or null key or value are dropped, so
        // {uid=7, ch=""} adds only uid. An empty name or token sends nothing.
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(token )){
            return;
        }
        LogUtils.d("adjustReport","name-"+name+",token-"+token);
        AdjustEvent report = new AdjustEvent(token);
        report.addCallbackParameter("new_event_name", name);
        if(null!=param && !param.isEmpty()){
            for(String key:param.keySet()){
                String value = param.get(key);
                if(!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)){
                    report.addCallbackParameter(key, value);
                }
            }
        }
        wrapEvent(report);
        Adjust.trackEvent(report);
    }


    /**
     * Forwards to Adjust.onPause; the activity argument is not used.
     */
    public void reportPause(Activity activity){
        Adjust.onPause();
    }

    /**
     * 每秒尝试上报注册事件，初始化完成后上报一次，超过 10 秒停止
     * @param registerToken
     */
    public void reportRegister(final String registerToken) {
        // Every call starts a new timer and replaces regTimer; each task stops its own timer.
        final Timer regTimer = new Timer();
        this.regTimer = regTimer;
        TimerTask regTask = new TimerTask() {

            long t0 = System.currentTimeMillis();
            @Override
            public void run() {
                LogUtils.d("adjustReport","isInited-"+isInited+",registToken-"+registerToken);
                // Reports once a token is given and init has finished. The current user's id
                // becomes the only parameter, built by ReportUtil from a one-element array.
                if(!(registerToken == null || !isInited)){
                    Map<String, String> para = ReportUtil.createParameterMapFromArray(new String[]{String.valueOf(UniIndeSDK.getInstance().getCurrentUser().getId())});
                    report("NewReg", registerToken, para);
                    regTimer.cancel();
                }

                // Once more than 10000 ms have passed since the task was created, the timer stops
                // whether or not the event was sent.
                if(!(System.currentTimeMillis() - t0 <= 10000)){
                    regTimer.cancel();
                }

            }
        };

        regTimer.schedule(regTask, 0, 1000);

    }

    /**
     * Forwards to Adjust.onResume; the activity argument is not used.
     */
    public void reportResume(Activity activity){
        Adjust.onResume();
    }
    /**
     * Same key and value filtering as report. The revenue amount and currency are set on the event
     * before the device identifiers are added.
     */
    public void reportWithRevenue(String name, String token, String currency,double amount,Map<String,String> param ) {
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(token) ){
            return;
        }

        AdjustEvent report = new AdjustEvent(token);
        report.addCallbackParameter("new_event_name", name);
        if(null!=param && !param.isEmpty()){
            for(String key:param.keySet()){
                String value = param.get(key);
                if(!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)){
                    report.addCallbackParameter(key, value);
                }
            }
        }
        report.setRevenue(amount,currency);
        wrapEvent(report);
        Adjust.trackEvent(report);
    }
}

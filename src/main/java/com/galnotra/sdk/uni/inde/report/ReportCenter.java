/*
 * Static entry point for event reporting. init starts Adjust through AdjustReporter and loads an
 * event mapping text from assets. The report methods look up each event name in that mapping
 * before handing the event to AdjustReporter. Lifecycle and registration calls pass straight
 * through.
 */
package com.galnotra.sdk.uni.inde.report;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import java.util.Map;

public class ReportCenter {

    /**
     * Mapping text loaded by init. Until then, report logs an error and sends nothing.
     */
    private static String reportJson;

    /**
     * Shared static field, overwritten by each report call.
     */
    private static Pair<String,String> pair;

    public static void init(Application app){
        if(null==app){
            return;
        }
        AdjustReporter.getInstance().initAdjustForOnCreate(app);
        reportJson = ReportUtil.readStringFromAssets(app,"reportJson.txt");
    }


    public static void report(String name, Map<String, String> param) {
        if(! TextUtils.isEmpty(reportJson)){
            // In the lookup result, first is used as the event name and second as the Adjust
            // token. A null pair, or one where both are empty, stops the report.
            pair = ReportUtil.getRealName(reportJson, name, 0);
            if(pair==null||(TextUtils.isEmpty(pair.first)&&TextUtils.isEmpty(pair.second))){
                Log.e("ReportCenter","realToken or realName is null,cant report any 0");
                return;
            }
            AdjustReporter.getInstance().report(pair.first,pair.second, param);
        }else{
            Log.e("ReportCenter","reportJson is null,cant report any");
        }
    }


    public static void reportPause(Activity activity){
        AdjustReporter.getInstance().reportPause(activity);
    }

    public static void reportRegister(String registerToken){
        AdjustReporter.getInstance().reportRegister(registerToken);
    }

    public static void reportResume(Activity activity){
        AdjustReporter.getInstance().reportResume(activity);
    }

    @SuppressLint("NewApi")
    public static void reportWithRevenue(String name, String token, String currency,double amount,Map<String,String> param) {
        // The lookup only decides whether the call goes ahead. The event is sent with the caller's
        // own name and token, not the values from the pair.
        pair = ReportUtil.getRealName(reportJson, name, 0);
        if(pair==null||(TextUtils.isEmpty(pair.first)&&TextUtils.isEmpty(pair.second))){
            Log.e("ReportCenter","realToken or realName is null,cant report any 0");
            return;
        }
        AdjustReporter.getInstance().reportWithRevenue(name,token,currency,amount,param);
    }

}

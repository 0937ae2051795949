/*
 * Passes the application's base-context attach, create and terminate callbacks to the UniIndeSDK
 * singleton, each one after the superclass has run.
 */
package com.galnotra.sdk.inde.base;

import android.app.Application;
import android.content.Context;

import com.galnotra.sdk.uni.inde.UniIndeSDK;

public class BaseApplication extends Application {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Passes this application rather than base, once super has attached the context.
        UniIndeSDK.getInstance().onApplicationattachBaseContext(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        UniIndeSDK.getInstance().onApplicationCreate(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        UniIndeSDK.getInstance().onApplicationTerminate(this);
    }
}

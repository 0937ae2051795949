/*
 * Process-wide holder for the Application: one eagerly created instance whose volatile field makes
 * a value set on one thread visible on others. get returns null until set is called.
 */
package com.galnotra.sdk.logger;

import android.app.Application;

/**
 * Holds the application for the logger's helpers; LogManager.onCreate fills it.
 */
public class ApplicationHolder {

    private static final ApplicationHolder sInstance = new ApplicationHolder();
    private volatile Application mApplication;

    public static ApplicationHolder getInstance() {
        return sInstance;
    }

    public Application get() {
        return mApplication;
    }

    public void set(Application application) {
        mApplication = application;
    }
}

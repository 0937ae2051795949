/*
 * One shared instance holds an application context and a string resource id; initToastUtil must
 * run before show, which does nothing while no context is set.
 */
package com.galnotra.sdk.uni.inde.common;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows one string resource as a toast: initToastUtil chooses it, show displays it.
 */
public class ToastUtil {

    private static ToastUtil mInstance;
    private Context mContext;
    private int mResId;

    public static synchronized ToastUtil getInstance() {
        if (mInstance == null) {
            mInstance = new ToastUtil();
        }
        return mInstance;
    }

    public void initToastUtil(Context context, int resId) {
        // Keeping the application context means the shared instance holds no activity alive.
        mContext = context != null ? context.getApplicationContext() : null;
        mResId = resId;
    }

    public void show() {
        if (mContext != null) {
            Toast.makeText(mContext, mResId, Toast.LENGTH_LONG).show();
        }
    }
}

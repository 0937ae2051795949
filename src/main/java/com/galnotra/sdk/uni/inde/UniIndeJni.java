/*
 * Holds a weak reference to the most recently created game activity, so the bridge never keeps
 * that activity alive.
 */
package com.galnotra.sdk.uni.inde;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Engine-side bridge: keeps the game activity while it lives.
 */
public class UniIndeJni {

    private static WeakReference<Activity> sActivityRef;

    public static void onMainActivityCreate(Activity activity) {
        sActivityRef = new WeakReference<Activity>(activity);
    }

    public static void onMainActivityDestory(Activity activity) {
        // Clears only when the same activity is destroyed; if a new activity was created before
        // the old one's destroy, the new reference survives.
        if (sActivityRef != null && sActivityRef.get() == activity) {
            sActivityRef = null;
        }
    }
}

package com.galnotra.sdk.uni.inde;

import android.app.Activity;
import android.os.Bundle;

/**
 * The SDK-internal side of a channel proxy: hooks that run before the game activity's own create
 * and destroy callbacks.
 */
public interface IUniIndeInner extends IUniInde {

    void onMainActivityPreCreate(Activity activity, Bundle savedInstanceState);

    void onMainActivityPreDestroy(Activity activity);
}

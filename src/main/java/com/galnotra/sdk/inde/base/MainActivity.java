/*
 * Extends the Unity player activity and passes its lifecycle, new-intent, activity-result and
 * permission-result callbacks to the UniIndeSDK singleton. Each override calls the superclass
 * first, so Unity handles the event before the SDK sees it. The SDK receives this activity along
 * with the original arguments, unchanged.
 */
package com.galnotra.sdk.inde.base;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.galnotra.sdk.uni.inde.UniIndeSDK;
import com.lilithgames.mrpumpkin2.gp.UnityPlayerActivity;

public class MainActivity extends UnityPlayerActivity {
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UniIndeSDK.getInstance().onMainActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // savedInstanceState is null on a fresh start and non-null when the activity is recreated;
        // it is passed on as received.
        UniIndeSDK.getInstance().onMainActivityCreate(this, savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        UniIndeSDK.getInstance().onMainActivityNewIntent(this, intent);
    }

    /**
     * Declares Lollipop as the target API for this method, which silences lint's API-level warning
     * for it.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        UniIndeSDK.getInstance().onMainActivityRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        UniIndeSDK.getInstance().onMainActivityRestart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UniIndeSDK.getInstance().onMainActivityResume(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        UniIndeSDK.getInstance().onMainActivityStop(this);
    }
}

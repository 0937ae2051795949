/*
 * Starts the app as a device would: the manifest's application class and proxy set the SDK type,
 * the splash screen shows its image and then starts the game activity, and that activity passes a
 * permission result on to SDK observers.
 */
package com.galnotra.sdk.uni.inde;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ImageView;

import com.galnotra.sdk.inde.base.BaseApplication;
import com.galnotra.sdk.inde.base.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsWithTheProxyAndTheSplashOpensTheGameActivity() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof BaseApplication);
        assertEquals(SDKType.TYPE_GOOGLE_INAPP, UniIndeSDK.getInstance().getType());

        ActivityController<LilithSplashActivity> splash = Robolectric.buildActivity(LilithSplashActivity.class).setup();
        splash.pause().resume(); // covered for a moment, as by a dialog
        ImageView image = splash.get().findViewById(R.id.lilith_uni_inde_splash_img);
        assertNotNull(image.getDrawable());

        Intent started = null;
        // Polls up to 100 times, 50 ms apart, about five seconds in all, idling the main looper
        // each time so any start posted to it runs.
        for (int i = 0; i < 100 && started == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(started);
        // Resolving the intent through the package manager checks the activity it reaches, whether
        // it names a class or matches a filter.
        assertEquals(MainActivity.class.getName(),
                app.getPackageManager().resolveActivity(started, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);

        TestSupport.RecordingObserver observer = new TestSupport.RecordingObserver();
        UniIndeSDK.getInstance().addObserver(observer);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        // A granted READ_PHONE_STATE result handed to the activity must reach the registered
        // observer as TRUE once the looper runs.
        main.onRequestPermissionsResult(23333, new String[]{"android.permission.READ_PHONE_STATE"},
                new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Boolean.TRUE, observer.permissionsGranted);
    }
}

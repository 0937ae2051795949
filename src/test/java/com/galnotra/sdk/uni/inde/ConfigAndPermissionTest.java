/*
 * Starts the game activity through TestSupport and checks what the SDK reads from the manifest and
 * what it sends and asks. The first test compares channel, version, type and feature flags and
 * checks that a paid-item query carries app_id and plat. The second walks the permission flow: a
 * refused request, the rationale dialog's negative button, then its positive button leading to the
 * settings screen and a grant made there.
 */
package com.galnotra.sdk.uni.inde;

import static android.Manifest.permission.READ_PHONE_STATE;
import static com.galnotra.sdk.uni.inde.TestSupport.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.galnotra.sdk.inde.base.MainActivity;
import com.galnotra.stubs.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class ConfigAndPermissionTest {

    /**
     * JUnit makes a new instance for each test, so each test gets a fresh observer, while sdk is
     * the one shared instance.
     */
    private final TestSupport.RecordingObserver observer = new TestSupport.RecordingObserver();
    private final UniIndeSDK sdk = UniIndeSDK.getInstance();

    @Test
    public void theGameReadsChannelAndConfigAndRequestsCarryTheAppId() throws Exception {
        MainActivity game = TestSupport.startGame(observer);

        assertEquals("google_inapp", sdk.getChannelID(game));
        assertEquals("1.0.0", sdk.getThirdPartyVersion(game));
        assertEquals(SDKType.TYPE_GOOGLE_INAPP, sdk.getType());
        // This configuration offers pay, SKU queries and gift codes, but not login, phone linking
        // or an exit dialog.
        assertTrue(sdk.isPayValid() && sdk.isQuerySkuValid() && sdk.isGiftCodeValid());
        assertFalse(sdk.isLoginValid() || sdk.isLinkPhoneValid() || sdk.isExitValid());

        final AtomicBoolean answered = new AtomicBoolean();
        // The answer itself is not checked; only the body last posted to /pay/new_query_single_pay
        // is, for the manifest's app id and platform name.
        sdk.checkItemIdFromServer(game, "coin_100", "", (ok, ids, valid) -> answered.set(true));
        idleUntil("the paid-item answer", answered::get);
        List<String> bodies = StandInServer.received("/pay/new_query_single_pay");
        String body = bodies.get(bodies.size() - 1);
        assertTrue(body, body.contains("app_id=1001") && body.contains("plat=google_inapp"));
    }

    @Test
    public void permissionCheckAsksDeniesShowsTheRationaleAndGrants() throws Exception {
        MainActivity game = TestSupport.startGame(observer);
        PackageManager packageManager = game.getPackageManager();

        // Not granted: only the run-time permission of the manifest is asked for; the user refuses.
        sdk.checkPermissions(game);
        ShadowActivity.PermissionsRequest request = shadowOf(game).getLastRequestedPermission();
        assertArrayEquals(new String[]{READ_PHONE_STATE}, request.requestedPermissions);
        game.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        idleUntil("the refusal", () -> observer.permissionsGranted != null);
        // The refusal reaches the observer as false.
        assertFalse(observer.permissionsGranted);

        // Refused before: the rationale dialog; its negative button answers "not granted".
        observer.permissionsGranted = null;
        // With the rationale flag set, the next check must show the dialog rather than ask again.
        shadowOf(packageManager).setShouldShowRequestPermissionRationale(READ_PHONE_STATE, true);
        sdk.checkPermissions(game);
        idleUntil("the rationale dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(rationale).getMessage().toString().startsWith("独立游戏需要以下权限"));
        rationale.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idleUntil("the cancelled rationale", () -> observer.permissionsGranted != null);
        assertFalse(observer.permissionsGranted);

        // Its positive button opens the app's settings; the person grants it there and comes back.
        ShadowAlertDialog.reset();
        // ShadowAlertDialog was reset just before, so the wait sees only the dialog this check
        // shows.
        sdk.checkPermissions(game);
        idleUntil("the rationale dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Earlier permission requests are also recorded as started for result, so they are drained
        // first and the entry after the click is the settings intent.
        while (shadowOf(game).getNextStartedActivityForResult() != null) {
            // the permission requests before
        }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        observer.permissionsGranted = null;
        shadowOf(game.getApplication()).grantPermissions(READ_PHONE_STATE);
        // The result code is canceled, so the true answer must come from reading the permission
        // again, now granted, not from the code.
        shadowOf(game).receiveResult(settings, Activity.RESULT_CANCELED, null);
        idleUntil("the grant", () -> observer.permissionsGranted != null);
        assertTrue(observer.permissionsGranted);
    }
}

/*
 * Gives the SDK tests a running game and a way to wait on it. startGame starts StandInServer,
 * gives the device a fresh random ANDROID_ID, registers a RecordingObserver and builds
 * MainActivity through its full setup lifecycle. The tests then call the SDK and poll the
 * observer's fields with idleUntil, which drains the main looper between checks so that callbacks
 * posted there get to run. settle drains for a fixed time when there is no condition to wait for.
 */
package com.galnotra.sdk.uni.inde;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import com.galnotra.sdk.inde.base.MainActivity;
import com.galnotra.sdk.uni.inde.model.PayRequest;
import com.galnotra.sdk.uni.inde.model.SkuItem;
import com.galnotra.sdk.uni.inde.observer.UniIndeSDKObserver;
import com.galnotra.stubs.server.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Starts the game as its host does, against the stand-in server, and waits for the SDK's
 * asynchronous answers while the main looper runs.
 */
public final class TestSupport {

    /**
     * Records what the SDK tells the game. The SDK holds observers weakly: a test keeps its own.
     */
    public static class RecordingObserver extends UniIndeSDKObserver {
        /**
         * Every field is volatile, so a value written by a callback on whatever thread it runs is
         * seen by the test thread polling it. Null means no answer yet, and a test that reuses an
         * observer must clear a field itself before the next call.
         */
        public volatile PayRequest paid;
        public volatile Integer payError;
        public volatile Boolean permissionsGranted;
        public volatile SkuItem[] skus;
        public volatile String[] invalidSkus;
        public volatile Integer skuError;
        public volatile String linkedPhone;
        public volatile String giftData;
        public volatile String[] paidItems;
        public volatile String record;

        @Override
        protected void onPaySuccess(PayRequest request) {
            paid = request;
        }

        @Override
        protected void onPayFailed(int errorCode, String errorMsg) {
            payError = errorCode;
        }

        @Override
        protected void onPermissionsRequestSuccess() {
            permissionsGranted = true;
        }

        @Override
        protected void onPermissionsRequestFailed() {
            permissionsGranted = false;
        }

        @Override
        protected void onSkusRequestSuccess(SkuItem[] skuItems, String[] productIds) {
            skus = skuItems;
            invalidSkus = productIds;
        }

        @Override
        protected void onSkusRequestFailed(int errorCode, String errorMsg) {
            skuError = errorCode;
        }

        @Override
        protected void onPhoneLinked(String phone) {
            linkedPhone = phone;
        }

        @Override
        protected void onGiftCodeRedeemed(String giftcode) {
            giftData = giftcode;
        }

        @Override
        protected void onPurchaseResumedCallback(String[] itemIds) {
            paidItems = itemIds;
        }

        @Override
        protected void onGameRecordCallback(String saveText) {
            record = saveText;
        }
    }

    /**
     * The game activity, up, with the stand-in server running and a new device id, so that
     * the server keeps this test's records apart.
     */
    public static MainActivity startGame(RecordingObserver observer) {
        StandInServer.start();
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, UUID.randomUUID().toString());
        // The observer is added before the activity is built, so anything the SDK reports during
        // create, start or resume is already recorded.
        UniIndeSDK.getInstance().addObserver(observer);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    public static PayRequest payRequest(String itemId, boolean consumable) {
        // The internal id is the same as the store id, and the price 600 is what discount checks
        // scale; for example, a 0.5 discount makes it 300.
        return new PayRequest.Builder().setItemId(itemId).setInternalItemId(itemId).setPrice(600)
                .setConsumable(consumable).build();
    }

    public static void idleUntil(String what, Callable<Boolean> done) throws Exception {
        // The deadline is 15000 ms from the first call. Each round that finds the condition false
        // drains the looper and sleeps 20 ms, and once the deadline passes fail throws an
        // AssertionError naming what.
        long end = System.currentTimeMillis() + 15000;
        // The condition is checked before any idling, so one that already holds returns at once;
        // an exception thrown by done propagates to the test.
        while (!Boolean.TRUE.equals(done.call())) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Lets pending asynchronous work finish, for checks that something did not happen.
     */
    public static void settle() throws Exception {
        // 25 rounds of idling plus a 20 ms sleep give roughly half a second, plus the idle time,
        // for work on other threads to post its results and for those posts to run.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}

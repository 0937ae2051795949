/*
 * Drives the SDK end to end inside a Robolectric test. It starts StandInServer, then lets the
 * splash activity run until it launches the game activity. It then registers a PrintingObserver
 * and calls the SDK as a game would. After each asynchronous call it calls run, which idles the
 * main looper for a fixed time so that queued callbacks reach the observer and print. The last
 * checks read Robolectric shadows (the requested permissions, the started share chooser and the
 * dialog fragments found by tag) and StandInServer.received for the uploaded record.
 */
package com.galnotra.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.galnotra.sdk.inde.base.MainActivity;
import com.galnotra.sdk.uni.inde.LilithSplashActivity;
import com.galnotra.sdk.uni.inde.UniIndeSDK;
import com.galnotra.sdk.uni.inde.model.PayRequest;
import com.galnotra.sdk.uni.inde.model.SkuItem;
import com.galnotra.sdk.uni.inde.observer.UniIndeSDKObserver;
import com.galnotra.stubs.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * The README's example: the app started from its manifest (Robolectric is its Android), then
 * what a game does with the SDK, printing every answer. Run with: mvn -q -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    /** Prints every callback the SDK gives the game. */
    static class PrintingObserver extends UniIndeSDKObserver {
        /**
         * Each override only prints, so the printed order is the order in which the SDK delivers
         * its callbacks on the main looper.
         */
        protected void onPaySuccess(PayRequest request) { print("paid: " + request.getItemId() + ", order " + request.getOrderId()); }
        protected void onPayFailed(int errorCode, String errorMsg) { print("pay failed: " + errorCode); }
        protected void onPermissionsRequestSuccess() { print("permissions granted"); }
        protected void onPermissionsRequestFailed() { print("permissions not granted"); }
        /**
         * Prints the returned items in array order, then the ids the SDK reported as invalid, all
         * on one line.
         */
        protected void onSkusRequestSuccess(SkuItem[] skuItems, String[] invalid) {
            for (SkuItem item : skuItems) {
                print("product: " + item.getProductId() + " " + item.getTitle() + " " + item.getFormatPrice());
            }
            print("unknown products: " + Arrays.toString(invalid));
        }
        protected void onSkusRequestFailed(int errorCode, String errorMsg) { print("product query failed: " + errorCode); }
        protected void onPhoneLinked(String phone) { print("phone linked: " + phone); }
        protected void onGiftCodeRedeemed(String gift) { print("gift code redeemed: " + gift); }
        protected void onPurchaseResumedCallback(String[] itemIds) { print("items paid before: " + Arrays.toString(itemIds)); }
        protected void onGameRecordCallback(String record) { print("cloud save loaded: '" + record + "'"); }
    }

    /**
     * The "[game]" prefix sets these lines apart from the SDK's own log output in the same
     * console.
     */
    static void print(String line) {
        System.out.println("[game] " + line);
    }

    /** Runs the main looper for a while, so that the SDK's answers arrive. */
    static void run(long millis) throws InterruptedException {
        // The deadline is wall-clock time, so run(100) makes about five passes of idle plus a 20
        // ms sleep, and run(0) makes none.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            // Idling runs every message posted to the main looper so far, which is how SDK
            // callbacks reach the observer during the test.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void playTheGame() throws Exception {
        // Started before the splash, so the SDK's requests during start-up already have a server
        // to reach.
        StandInServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // setup drives the splash through create, start and resume, which lets it schedule its
        // hand-off to the game activity.
        Robolectric.buildActivity(LilithSplashActivity.class).setup();
        Intent main = null;
        // Polls about every 100 ms with no limit, until the splash has started an activity whose
        // intent can be captured.
        while (main == null) {
            run(100);
            main = shadowOf(app).getNextStartedActivity();
        }
        // Built from the splash's own intent, so MainActivity receives whatever extras the splash
        // put in it.
        Activity game = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        print("splash done, game activity up: " + game.getClass().getName());

        // Returns the instance the application set up when it attached its base context, with its
        // proxy already created.
        UniIndeSDK sdk = UniIndeSDK.getInstance();
        PrintingObserver observer = new PrintingObserver();
        // Added before any call, so that no callback is missed.
        sdk.addObserver(observer);
        print("channel " + sdk.getChannelID(game) + ", type " + sdk.getType().getName());

        sdk.checkPermissions(game);
        // Reads the permissions that checkPermissions passed to requestPermissions on this
        // activity.
        print("permissions asked of the person: " + Arrays.toString(shadowOf(game).getLastRequestedPermission().requestedPermissions));
        sdk.onGameStart(game);
        sdk.querySkus(new String[]{"coin_100", "vip_pass", "no_such_item"});
        // Gives the game-start and product-query replies time to arrive before the link-phone flag
        // is read.
        run(1500);
        print("show link-phone button: " + sdk.shouldShowLinkPhoneButton());

        // The same request is used for both pay flows below; the price is 600 and the item is
        // consumable.
        PayRequest coins = new PayRequest.Builder().setItemId("coin_100").setInternalItemId("coin_100")
                .setPrice(600).setConsumable(true).build();
        sdk.startPay(game, coins, null);
        sdk.startPayWithApplyingOrderId(game, coins, null);
        sdk.saveRecord("level=3");
        // The lambda is the ItemIdCheckResultListener and prints its three arguments if and when
        // it is called.
        sdk.checkItemIdFromServer(game, "coin_100", "",
                (ok, ids, valid) -> print("paid-item check: " + ok + " " + Arrays.toString(ids) + " '" + valid + "'"));
        sdk.reportEvent("level_up", "3");

        // Writes a real 320x180 PNG into the cache dir, so that shareImage gets an existing file.
        File photo = new File(game.getCacheDir(), "screenshot.png");
        FileOutputStream out = new FileOutputStream(photo);
        android.graphics.Bitmap.createBitmap(320, 180, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        sdk.shareImage(game, photo.getPath());
        // A longer wait covers the pay, save, check, event and share calls, which all answer
        // asynchronously.
        run(3000);
        Intent share = shadowOf(game).getNextStartedActivity();
        // The started intent is a chooser; its EXTRA_INTENT holds the share intent itself, and
        // null is printed when nothing was started.
        print("share chooser: " + (share != null ? share.getParcelableExtra(Intent.EXTRA_INTENT) : null));
        // Shows what the server got on the record upload path, which is where
        // saveRecord("level=3") ends up.
        print("saved on the server: " + StandInServer.received("/record/upload"));

        sdk.linkPhone(game);
        run(200);
        // Both dialogs are looked up under the same fragment tag; null is printed when no such
        // dialog is showing.
        print("phone-binding dialog open: " + game.getFragmentManager().findFragmentByTag("DialogFragmentHelper:insert"));
        sdk.redeemGiftCode(game);
        run(200);
        print("gift-code dialog open: " + game.getFragmentManager().findFragmentByTag("DialogFragmentHelper:insert"));
    }
}

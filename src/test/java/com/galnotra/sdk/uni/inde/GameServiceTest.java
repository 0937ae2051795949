/*
 * Drives the game-service calls end to end against StandInServer: loading a save on a first start,
 * binding a phone, paying through IabHelper's scripted purchase response, uploading a save,
 * checking paid items and dropped orders, and failing on an error reply or a refused connection.
 * The pay helper is shared by the tests and waits until a pay report is recorded. tearDown resets
 * the purchase response and restarts the server, because tests change both.
 */
package com.galnotra.sdk.uni.inde;

import static com.galnotra.sdk.uni.inde.TestSupport.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galnotra.sdk.inde.base.MainActivity;
import com.galnotra.sdk.uni.inde.network.WrapHttpsHelper;
import com.galnotra.stubs.server.StandInServer;
import com.galnotra.uni.inde.google.util.IabHelper;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class GameServiceTest {

    private final TestSupport.RecordingObserver observer = new TestSupport.RecordingObserver();
    private final UniIndeSDK sdk = UniIndeSDK.getInstance();

    @After
    public void tearDown() {
        IabHelper.setPurchaseResponse(1);
        StandInServer.start();
    }

    static String newPhone() {
        // Yields 139 followed by 8 digits: nextInt gives 0 to 89999998, so the sum runs from
        // 10000000 to 99999998. A random number makes each run bind a number unlikely to be used
        // before.
        return "139" + (10000000 + new Random().nextInt(89999999));
    }

    /** Pays for a game item through the billing stand-in, as a paying person would, until the pay service has the report. */
    static void pay(MainActivity game, TestSupport.RecordingObserver observer, String itemId) throws Exception {
        // Set before startPay and reset by tearDown; observer.paid is cleared so the wait sees
        // only this payment.
        IabHelper.setPurchaseResponse(0);
        observer.paid = null;
        // Counting the reports first lets the wait tell this payment's report from earlier ones.
        final int reports = StandInServer.received("/pay/new_report_single_pay").size();
        UniIndeSDK.getInstance().startPay(game, TestSupport.payRequest(itemId, false), null);
        idleUntil("the payment", () -> observer.paid != null);
        idleUntil("the pay report", () -> StandInServer.received("/pay/new_report_single_pay").size() > reports);
    }

    @Test
    public void gameStartLoadsTheSaveAndPaidItemsOnTheFirstLaunchAndSeesTheBoundPhone() throws Exception {
        MainActivity game = TestSupport.startGame(observer);
        sdk.onGameStart(game);
        // A first start with nothing saved yet delivers an empty record, not null.
        idleUntil("the first load", () -> observer.record != null);
        assertEquals("", observer.record);

        // The person binds a phone, pays for an item and the game saves.
        final String phone = newPhone();
        final AtomicReference<String> answer = new AtomicReference<String>();
        WrapHttpsHelper.getInstance().postPhoneNumRequest(phone, answer::set);
        idleUntil("the code", () -> answer.get() != null);
        answer.set(null);
        // lastCode returns the code the server issued for this phone, which the binding call sends
        // back.
        WrapHttpsHelper.getInstance().postVerificationCodeRequest(phone, StandInServer.lastCode(phone), answer::set);
        idleUntil("the binding", () -> answer.get() != null);
        assertEquals("success", answer.get());
        pay(game, observer, "vip_pass");
        long saving = System.currentTimeMillis();
        sdk.saveRecord("level=7&gold=30");
        // The uploaded body is form-encoded: level=7&gold=30 becomes level%3D7%26gold%3D30, with
        // '=' as %3D and '&' as %26.
        idleUntil("the upload", () -> StandInServer.received("/record/upload").toString().contains("data=level%3D7%26gold%3D30"));
        // The load above has already finished, so the upload must not wait; five seconds bounds
        // it.
        assertTrue("a save after the load waits for nothing", System.currentTimeMillis() - saving < 5000);

        // A later start loads nothing.
        observer.record = null;
        sdk.onGameStart(game);
        TestSupport.settle();
        // The record stays null after settling, so a repeated start delivers no save.
        assertNull(observer.record);

        // The first start after a new install loads the save and the items paid for.
        game.getSharedPreferences("gameinstall_sharePererence", 0).edit().clear().commit();
        // Clearing the install preferences just before makes this start count as the first after
        // an install.
        sdk.onGameStart(game);
        idleUntil("the save and the paid items", () -> observer.record != null && observer.paidItems != null);
        assertEquals("level=7&gold=30", observer.record);
        // The paid items hold exactly the item paid above, and the bound phone hides the link
        // button.
        assertArrayEquals(new String[]{"vip_pass"}, observer.paidItems);
        assertFalse(sdk.shouldShowLinkPhoneButton());
    }

    @Test
    public void paidItemCheckAndDropOrderChecksAnswerFromTheServer() throws Exception {
        MainActivity game = TestSupport.startGame(observer);
        pay(game, observer, "coin_100");

        final AtomicReference<String[]> paidIds = new AtomicReference<String[]>();
        final AtomicReference<String> validItem = new AtomicReference<String>();
        // An item paid before comes back both among the paid ids and as the valid item.
        sdk.checkItemIdFromServer(game, "coin_100", "", (ok, ids, valid) -> {
            validItem.set(valid);
            paidIds.set(ids);
        });
        idleUntil("the paid-item answer", () -> validItem.get() != null);
        assertArrayEquals(new String[]{"coin_100"}, paidIds.get());
        assertEquals("coin_100", validItem.get());

        validItem.set(null);
        sdk.checkItemIdFromServer(game, "coin_500", "", (ok, ids, valid) -> validItem.set(valid));
        idleUntil("the paid-item answer", () -> validItem.get() != null);
        // An unpaid item answers an empty valid item, not null.
        assertEquals("", validItem.get());

        final AtomicReference<String> orders = new AtomicReference<String>();
        final AtomicReference<String> walletOrders = new AtomicReference<String>();
        sdk.checkDropOrder(game, orders::set);
        // Both drop-order checks run together and must return the same text, whose first order is
        // the coin_100 payment.
        sdk.checkDropOrderWechatAndAlipay(game, walletOrders::set);
        idleUntil("the drop orders", () -> orders.get() != null && walletOrders.get() != null);
        assertEquals("coin_100", new JSONArray(orders.get()).getJSONObject(0).getString("item_id"));
        assertEquals(orders.get(), walletOrders.get());
    }

    @Test
    public void errorRepliesAndARefusedConnectionAnswerFailure() throws Exception {
        MainActivity game = TestSupport.startGame(observer);
        String phone = newPhone();
        final AtomicReference<String> answer = new AtomicReference<String>();

        // An error object: its code.
        WrapHttpsHelper.getInstance().postVerificationCodeRequest(phone, "000000", answer::set);
        idleUntil("the error reply", () -> answer.get() != null);
        // A wrong code gets the server's error code as text, here 1101.
        assertEquals("1101", answer.get());

        // A refused connection: -2, no paid items, no save.
        StandInServer.stop();
        // With the server stopped, the three calls below must each fail; all are waited for
        // together.
        answer.set(null);
        WrapHttpsHelper.getInstance().postPhoneNumRequest(phone, answer::set);
        final AtomicReference<Boolean> checked = new AtomicReference<Boolean>();
        sdk.checkItemIdFromServer(game, "coin_100", "", (ok, ids, valid) -> checked.set(ok));
        final AtomicReference<Boolean> saved = new AtomicReference<Boolean>();
        WrapHttpsHelper.getInstance().saveGameInfoToServer("level=1", saved::set);
        idleUntil("the failures", () -> answer.get() != null && checked.get() != null && saved.get() != null);
        // A refused connection arrives as errCode -2, so the text answer is "-2".
        assertEquals("-2", answer.get());
        assertFalse(checked.get());
        assertFalse(saved.get());
    }
}

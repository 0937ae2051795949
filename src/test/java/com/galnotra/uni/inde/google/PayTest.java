/*
 * Runs purchases and product queries through UniIndeSDK, with billing answers chosen through
 * IabHelper's purchase response and with reports and order ids handled by StandInServer. The pay
 * helper clears the observer's pay fields, starts a purchase and waits for either a success or an
 * error code, so each answer belongs to its own call. Reports are checked through the bodies the
 * server received at /pay/new_report_single_pay, and discounts through the
 * discount_sharePerference preferences. tearDown sets the purchase response back to 1 and restarts
 * the server, since tests change both.
 */
package com.galnotra.uni.inde.google;

import static com.galnotra.sdk.uni.inde.TestSupport.idleUntil;
import static com.galnotra.sdk.uni.inde.TestSupport.payRequest;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.galnotra.sdk.inde.base.MainActivity;
import com.galnotra.sdk.uni.inde.TestSupport;
import com.galnotra.sdk.uni.inde.UniIndeSDK;
import com.galnotra.sdk.uni.inde.model.PayRequest;
import com.galnotra.sdk.uni.inde.model.SkuItem;
import com.galnotra.stubs.server.StandInServer;
import com.galnotra.uni.inde.google.util.IabHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PayTest {

    private final TestSupport.RecordingObserver observer = new TestSupport.RecordingObserver();
    private final UniIndeSDK sdk = UniIndeSDK.getInstance();

    @After
    public void tearDown() {
        // The purchase response is static state, so it must be reset for the next test.
        IabHelper.setPurchaseResponse(1);
        StandInServer.start();
    }

    private PayRequest pay(MainActivity game, PayRequest request) throws Exception {
        // Both fields are cleared first; otherwise the previous call's answer would end the wait
        // at once.
        observer.paid = null;
        observer.payError = null;
        sdk.startPay(game, request, null);
        idleUntil("the pay answer", () -> observer.paid != null || observer.payError != null);
        // Null when the purchase failed, in which case the code is in observer.payError.
        return observer.paid;
    }

    private static String lastReport() {
        List<String> reports = StandInServer.received("/pay/new_report_single_pay");
        // An empty string when nothing was reported, so the contains checks fail instead of
        // throwing.
        return reports.isEmpty() ? "" : reports.get(reports.size() - 1);
    }

    @Test
    public void querySkusAnswersTheKnownProductsInOrderAfterSetup() throws Exception {
        // Only the observer is added; no game activity is started for product queries.
        sdk.addObserver(observer);
        // The empty query gets no answer, as the end of this test shows, so the wait below ends on
        // the second query's answer.
        sdk.querySkus(new String[0]);
        sdk.querySkus(new String[]{"month_card", "no_such_item", "coin_100"});
        idleUntil("the products", () -> observer.skus != null);
        SkuItem[] skus = observer.skus;
        // Unknown ids are left out of skus and listed in invalidSkus, while the known ones keep
        // their request order.
        assertEquals(2, skus.length);
        assertEquals("month_card", skus[0].getProductId());
        assertEquals(SkuItem.TYPE_SUBSCRIPTION, skus[0].getItemType());
        assertEquals("coin_100", skus[1].getProductId());
        assertEquals(SkuItem.TYPE_INAPP, skus[1].getItemType());
        assertEquals("100金币", skus[1].getTitle());
        assertEquals("¥6.00", skus[1].getFormatPrice());
        assertArrayEquals(new String[]{"no_such_item"}, observer.invalidSkus);

        observer.skus = null;
        // An empty query answers nothing: settle gives it time, and skus stays null.
        sdk.querySkus(new String[0]);
        TestSupport.settle();
        assertNull(observer.skus);
    }

    @Test
    public void paidItemIsReportedAndItsDiscountReset() throws Exception {
        MainActivity game = TestSupport.startGame(observer);
        SharedPreferences discounts = game.getSharedPreferences("discount_sharePerference", 0);
        // The 0.8 rate set before buying reads "1" again once the server has answered the pay
        // report.
        discounts.edit().putString("vip_pass", "0.8").commit();
        IabHelper.setPurchaseResponse(0);

        PayRequest paid = pay(game, payRequest("vip_pass", false));
        assertEquals("vip_pass", paid.getItemId());
        idleUntil("the report's answer", () -> "1".equals(discounts.getString("vip_pass", null)));
        assertTrue(lastReport().contains("item_id=vip_pass"));
    }

    @Test
    public void consumablesAreConsumedSoTheyCanBeBoughtAgain() throws Exception {
        MainActivity game = TestSupport.startGame(observer);
        IabHelper.setPurchaseResponse(0);
        pay(game, payRequest("coin_100", true));
        // The second buy succeeds, so the first purchase was consumed after payment.
        assertEquals("coin_100", pay(game, payRequest("coin_100", true)).getItemId());

        // Owned but not consumed (bought as a non-consumable): consumed, then bought again.
        pay(game, payRequest("coin_500", false));
        assertEquals("coin_500", pay(game, payRequest("coin_500", true)).getItemId());
    }

    @Test
    public void payFailuresAnswerTheirCodes() throws Exception {
        sdk.addObserver(observer);
        // A null activity is answered with -3, the code this test labels "not set up".
        sdk.startPay(null, payRequest("coin_100", true), null);
        idleUntil("not set up", () -> observer.payError != null);
        assertEquals(-3, (int) observer.payError);

        MainActivity game = TestSupport.startGame(observer);
        // Each purchase response maps to its own error code: the one in place here gives -30, and
        // 3 gives -31.
        pay(game, payRequest("coin_100", true));
        assertEquals(-30, (int) observer.payError);
        IabHelper.setPurchaseResponse(3);
        pay(game, payRequest("coin_100", true));
        assertEquals(-31, (int) observer.payError);
        IabHelper.setPurchaseResponse(0);
        // With purchases going through, an unknown item is answered with -1.
        pay(game, payRequest("no_such_item", true));
        assertEquals(-1, (int) observer.payError);
        pay(game, payRequest("vip_pass", false));
        // The second buy of the same non-consumable is answered with -32, while the consumables
        // test shows that a consumable can be bought again.
        pay(game, payRequest("vip_pass", false));
        assertEquals(-32, (int) observer.payError);

        // A game activity's end releases billing: a later one's purchase is answered as not set up.
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        pay(TestSupport.startGame(observer), payRequest("coin_100", true));
        assertEquals(-3, (int) observer.payError);
    }

    @Test
    public void payWithOrderIdPricesTheDiscountAndPaysWithTheServersOrderId() throws Exception {
        MainActivity game = TestSupport.startGame(observer);
        // A 0.5 rate on the 600 price from payRequest: the order request asks for 300, and the
        // paid request carries 300 and the server's order id starting with "SO".
        game.getSharedPreferences("discount_sharePerference", 0).edit().putString("coin_100", "0.5").commit();
        IabHelper.setPurchaseResponse(0);
        observer.paid = null;
        sdk.startPayWithApplyingOrderId(game, payRequest("coin_100", true), null);
        idleUntil("the payment", () -> observer.paid != null);

        List<String> orders = StandInServer.received("/pay/apply_order_id");
        assertTrue(orders.get(orders.size() - 1).contains("order_money=300"));
        assertEquals(300, observer.paid.getPrice());
        assertTrue(observer.paid.getOrderId().startsWith("SO"));
        String orderId = observer.paid.getOrderId();
        // The pay report is sent after success; matching on the order id ties it to this payment
        // rather than an earlier one.
        idleUntil("the pay report", () -> lastReport().contains("order_id=" + orderId));

        // With the server down, no order id can be applied for, and the purchase is answered with
        // -2.
        StandInServer.stop();
        observer.payError = null;
        sdk.startPayWithApplyingOrderId(game, payRequest("coin_100", true), null);
        idleUntil("the failed order request", () -> observer.payError != null);
        assertEquals(-2, (int) observer.payError);
    }
}

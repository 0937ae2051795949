/*
 * Drives the SDK's dialogs inside MainActivity against StandInServer: phone linking, gift-code
 * redemption, the illegal-user dialog and the progress dialog. Each test opens a dialog through
 * the SDK, finds it by the fragment tag TAG, types into its fields and clicks its buttons. It then
 * waits for either a toast's text or a field of the RecordingObserver. Server state such as issued
 * codes and received requests is read back through StandInServer, and tests that stop the server
 * rely on restartServer to bring it back for the next test.
 */
package com.galnotra.sdk.uni.inde.dialog;

import static com.galnotra.sdk.uni.inde.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galnotra.sdk.inde.base.MainActivity;
import com.galnotra.sdk.uni.inde.R;
import com.galnotra.sdk.uni.inde.TestSupport;
import com.galnotra.sdk.uni.inde.UniIndeSDK;
import com.galnotra.sdk.uni.inde.common.CommonDialogFragment;
import com.galnotra.sdk.uni.inde.common.DialogFragmentHelper;
import com.galnotra.sdk.uni.inde.network.WrapHttpsHelper;
import com.galnotra.stubs.server.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    /**
     * The tag under which the dialog fragments these tests look up are added. shown and
     * confirmThenClose cast the lookup result directly, so a missing fragment ends the test with
     * an exception.
     */
    private static final String TAG = "DialogFragmentHelper:insert";
    /**
     * JUnit builds a new instance for each test, so each test gets a fresh observer with every
     * field null.
     */
    private final TestSupport.RecordingObserver observer = new TestSupport.RecordingObserver();
    private final UniIndeSDK sdk = UniIndeSDK.getInstance();

    @After
    public void restartServer() {
        StandInServer.start();
    }

    private static Dialog shown(Activity game) {
        // Fragment commits run on the main looper after the SDK call returns, so the looper is
        // drained before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ((DialogFragment) game.getFragmentManager().findFragmentByTag(TAG)).getDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void type(Dialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    private static void clickAndToast(Dialog dialog, int id, final String toast) throws Exception {
        // Reset first so that a toast with the same text from an earlier click cannot satisfy the
        // wait; the loops that expect the same toast several times depend on this.
        ShadowToast.reset();
        dialog.findViewById(id).performClick();
        idleUntil("the toast " + toast, () -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Clicks confirm and closes the dialog before the server's reply is let through. */
    private static void confirmThenClose(Activity game, Dialog dialog) {
        synchronized (StandInServer.class) { // the stand-in answers under this lock
            // While the lock is held the reply cannot be delivered. The request is in flight when
            // the fragment is dismissed and the looper drained, and the reply arrives only after
            // this block ends, into a closed dialog.
            dialog.findViewById(R.id.btn_dialog_confirm).performClick();
            ((DialogFragment) game.getFragmentManager().findFragmentByTag(TAG)).dismiss();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String newPhone() {
        // nextInt(89999999) gives 0 to 89999998, so the suffix runs from 10000000 to 99999998 and
        // the number is 11 digits, e.g. 13812345678. A random number keeps each test's send counts
        // and bindings apart on the server.
        return "138" + (10000000 + new Random().nextInt(89999999));
    }

    @Test
    public void linkPhoneChecksTheNumberSendsACodeAndBindsIt() throws Exception {
        MainActivity game = TestSupport.startGame(observer);
        sdk.linkPhone(game);
        Dialog dialog = shown(game);

        type(dialog, R.id.et_userName, "2380000000");
        dialog.findViewById(R.id.btn_dialog_verification_code).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.tv_phone_num_illegal).getVisibility());
        // received lists what the server got at that path, joined here by toString, so the check
        // covers every earlier request too.
        assertFalse(StandInServer.received("/bind/send_code").toString().contains("2380000000"));

        String phone = newPhone();
        type(dialog, R.id.et_userName, phone);
        clickAndToast(dialog, R.id.btn_dialog_verification_code, "验证码已发送");
        Button codeButton = dialog.findViewById(R.id.btn_dialog_verification_code);
        // After a successful send the code button counts down; only the text prefix is polled
        // because the number in it changes.
        idleUntil("the countdown", () -> codeButton.getText().toString().startsWith("重新发送("));

        // lastCode reads the code the server issued for this phone, so the right code is typed
        // without any message being delivered.
        type(dialog, R.id.et_userCode, StandInServer.lastCode(phone));
        dialog.findViewById(R.id.btn_dialog_confirm).performClick();
        // On success the dialog closes as well as reporting the phone, and the wait needs both.
        idleUntil("the bound phone", () -> observer.linkedPhone != null && !dialog.isShowing());
        assertEquals(phone, observer.linkedPhone);
    }

    @Test
    public void linkPhoneErrorsEachShowTheirToast() throws Exception {
        MainActivity game = TestSupport.startGame(observer);
        sdk.linkPhone(game);
        Dialog dialog = shown(game);
        String phone = newPhone();
        type(dialog, R.id.et_userName, phone);
        // The first five sends for one number succeed; the sixth is refused by the server with a
        // different toast.
        for (int i = 0; i < 5; i++) {
            clickAndToast(dialog, R.id.btn_dialog_verification_code, "验证码已发送");
        }
        clickAndToast(dialog, R.id.btn_dialog_verification_code, "今日获取验证码次数已达上限");

        type(dialog, R.id.et_userCode, "000000");
        clickAndToast(dialog, R.id.btn_dialog_confirm, "验证码错误");

        // The number is bound to another account: another device binds it first.
        String otherUid = Settings.Secure.getString(game.getContentResolver(), Settings.Secure.ANDROID_ID) + "-other";
        String ownUid = Settings.Secure.getString(game.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The other account is made by switching ANDROID_ID to a derived value, sending the verify
        // request directly through WrapHttpsHelper, and switching back once the reply is in.
        Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, otherUid);
        AtomicReference<String> bound = new AtomicReference<String>();
        // The callback receives the server's reply; bound stays null until then, which is what
        // idleUntil waits on.
        WrapHttpsHelper.getInstance().postVerificationCodeRequest(phone, StandInServer.lastCode(phone), bound::set);
        idleUntil("the other binding", () -> bound.get() != null);
        Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, ownUid);
        type(dialog, R.id.et_userCode, StandInServer.lastCode(phone));
        clickAndToast(dialog, R.id.btn_dialog_confirm, "该手机号已绑定其他账号");
        // A refused binding reports nothing to the game.
        assertNull(observer.linkedPhone);

        // With the server down, sending fails with its own toast; restartServer starts the server
        // again after the test.
        StandInServer.stop();
        clickAndToast(dialog, R.id.btn_dialog_verification_code, "验证码发送失败，请稍后重试");
    }

    @Test
    public void giftCodeRedeemsARewardAndStoresADiscount() throws Exception {
        MainActivity game = TestSupport.startGame(observer);
        sdk.redeemGiftCode(game);
        Dialog dialog = shown(game);
        Button confirm = dialog.findViewById(R.id.btn_dialog_confirm);

        // The count is taken before clicking, so the check below proves that the click with an
        // empty code sent nothing, while the button stayed clickable.
        int sent = StandInServer.received("/cdkey/cp/consume").size();
        confirm.performClick();
        assertTrue(confirm.isClickable());
        assertEquals(sent, StandInServer.received("/cdkey/cp/consume").size());

        type(dialog, R.id.et_userCode, "DISC-50");
        clickAndToast(dialog, R.id.btn_dialog_confirm, "兑换成功");
        // A discount code is stored rather than reported: its rate is written under the item id in
        // discount_sharePerference, and the dialog stays open for another code.
        assertEquals("0.5", game.getSharedPreferences("discount_sharePerference", 0).getString("coin_100", null));
        assertTrue(dialog.isShowing());

        type(dialog, R.id.et_userCode, "GIFT-B1");
        clickAndToast(dialog, R.id.btn_dialog_confirm, "兑换成功");
        // A reward code reports its data through onGiftCodeRedeemed and closes the dialog.
        idleUntil("the reward", () -> "gem:10".equals(observer.giftData) && !dialog.isShowing());
    }

    @Test
    public void giftCodeErrorsEachShowTheirMessage() throws Exception {
        MainActivity game = TestSupport.startGame(observer);
        sdk.redeemGiftCode(game);
        Dialog dialog = shown(game);
        String[][] codes = {
                {"NO-SUCH-CODE", "兑换码不存在"},
                {"OLD-2000", "兑换码已过期"},
                {"OTHER-CH", "兑换码不适用于当前渠道"},
        };
        for (String[] code : codes) {
            type(dialog, R.id.et_userCode, code[0]);
            clickAndToast(dialog, R.id.btn_dialog_confirm, code[1]);
            // After each refusal the confirm button is clickable again, so the next code can be
            // tried in the same dialog.
            assertTrue(dialog.findViewById(R.id.btn_dialog_confirm).isClickable());
        }

        type(dialog, R.id.et_userCode, "GIFT-A1");
        dialog.findViewById(R.id.btn_dialog_confirm).performClick();
        idleUntil("the reward", () -> "gold:100".equals(observer.giftData));
        // The first redemption closed the dialog, so a new one is opened; shown finds the new
        // fragment under the same tag.
        sdk.redeemGiftCode(game);
        dialog = shown(game);
        type(dialog, R.id.et_userCode, "GIFT-A1");
        clickAndToast(dialog, R.id.btn_dialog_confirm, "兑换码已被使用");
        type(dialog, R.id.et_userCode, "GIFT-A2");
        // A second, unused code is refused with a separate message once GIFT-A1 has been redeemed.
        clickAndToast(dialog, R.id.btn_dialog_confirm, "已兑换过同一批次的兑换码");
        StandInServer.stop();
        clickAndToast(dialog, R.id.btn_dialog_confirm, "兑换失败，请稍后重试");
    }

    @Test
    public void repliesAfterTheDialogIsClosedAreTakenWithoutACrash() throws Exception {
        // Uncaught exceptions on any thread are collected here instead of ending the run, and the
        // previous handler is put back in finally.
        List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            MainActivity game = TestSupport.startGame(observer);
            sdk.redeemGiftCode(game);
            Dialog dialog = shown(game);
            type(dialog, R.id.et_userCode, "GIFT-C1");
            // The gift reply comes only after the dialog is gone, yet the reward is still
            // reported.
            confirmThenClose(game, dialog);
            idleUntil("the reward", () -> "gem:20".equals(observer.giftData));

            String phone = newPhone();
            // A wrong code and then the right one, each confirmed and closed before the reply.
            // checks holds the count of verify requests, so each round waits until its own request
            // has reached the server.
            for (boolean rightCode : new boolean[]{false, true}) {
                sdk.linkPhone(game);
                dialog = shown(game);
                type(dialog, R.id.et_userName, phone);
                clickAndToast(dialog, R.id.btn_dialog_verification_code, "验证码已发送");
                type(dialog, R.id.et_userCode, rightCode ? StandInServer.lastCode(phone) : "000000");
                int checks = StandInServer.received("/bind/verify_code").size();
                confirmThenClose(game, dialog);
                idleUntil("the code check", () -> StandInServer.received("/bind/verify_code").size() > checks);
            }
            // The right code's binding is reported even though its dialog was already closed.
            idleUntil("the bound phone", () -> phone.equals(observer.linkedPhone));
            TestSupport.settle();
            assertTrue(crashes.toString(), crashes.isEmpty());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void illegalUserDialogOffersOnlyClosingTheGame() throws Exception {
        MainActivity game = TestSupport.startGame(observer);
        sdk.userIllegalAndCloseGame(game);
        Dialog dialog = shown(game);
        assertEquals("关闭游戏", ((Button) dialog.findViewById(R.id.btn_dialog_confirm)).getText().toString());
        // A dialog fragment that is not cancelable cannot be dismissed with back or an outside
        // touch, so closing the game is the only way out.
        assertFalse(((DialogFragment) game.getFragmentManager().findFragmentByTag(TAG)).isCancelable());
    }

    @Test
    public void progressShowsItsMessageUntilDismissed() throws Exception {
        MainActivity game = TestSupport.startGame(observer);
        // showProgress returns the fragment; its ProgressDialog exists only once the looper has
        // run the commit.
        CommonDialogFragment progress = DialogFragmentHelper.showProgress(game.getFragmentManager(), "正在加载");
        shadowOf(Looper.getMainLooper()).idle();
        ProgressDialog dialog = (ProgressDialog) progress.getDialog();
        assertTrue(dialog.isShowing());
        assertEquals("正在加载", ((ShadowProgressDialog) shadowOf(dialog)).getMessage().toString());
        progress.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }
}

/*
 * Runs a phone-binding dialog: the user enters a number, requests an SMS code, then submits the
 * code for the server to check. onStart must run before any click, because it finds the views,
 * builds the countdown timers and installs every listener. Requesting a code checks the number
 * against a pattern, stores it in mPhoneNum and posts it through WrapHttpsHelper. Confirming posts
 * mPhoneNum with the typed code. Server replies arrive as strings in callbacks, and UI work from
 * them is posted to the activity's UI thread. A static remaining-time value can resume a countdown
 * when a new dialog starts.
 */
package com.galnotra.sdk.uni.inde.dialog;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galnotra.sdk.uni.inde.R;
import com.galnotra.sdk.uni.inde.common.CommonDialogFragment;
import com.galnotra.sdk.uni.inde.common.IDialogResultListener;
import com.galnotra.sdk.uni.inde.common.ToastUtil;
import com.galnotra.sdk.uni.inde.network.WrapHttpsHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinkPhoneCustomDialog extends CommonDialogFragment {
    private String TAG = "LinkPhoneCustom";
    /**
     * Receives the bound phone number, and only after the server answers "success" to the code
     * check.
     */
    private                                      IDialogResultListener<String> mIDialogResultListener;
    private                                      Button                        confirmBtn;
    private                                      EditText                      phoneNumInput;
    private                                      EditText                      verificationCodeInput;
    private                                      Button                        verificationCodeBtn;
    /**
     * Set when a well-formed number is sent for a code and read by confirm, so confirm submits the
     * number from the last request, not the field's current text: request for 13800000000, then
     * edit the field to 13911111111 and confirm, and 13800000000 is sent.
     */
    private                                      String                        mPhoneNum;
    /**
     * Timer that continues a countdown carried over through time; kept in a field so the next
     * onStart can cancel it.
     */
    public                                       CustomCountDownTimer          mResumedCountDownTimer;
    /**
     * Static, so its value outlives any one dialog instance; this class only reads it, and it
     * starts at 0.
     */
    public static                                long                          time = 0;
    private  TextView phoneNumIllegal;
    private static   LinkPhoneCustomDialog mInstance;

    /**
     * Accepts exactly 11 digits with a leading 1: "13800000000" matches, while "1380000000" (10
     * digits) and "23800000000" do not; surrounding spaces also fail the match.
     */
    public static boolean checkPhoneNumber(String str) {
        Pattern p = Pattern.compile("^1[0-9]{10}$");
        Matcher m = p.matcher(str);
        return m.matches();
    }


    /**
     * A fresh 60-second timer with 1-second ticks is built on every onStart and started only after
     * a successful send.
     */
    private CustomCountDownTimer mCountDownTimer;

    private void getVerificationCode() {
        // 判断是否为正确手机号
        boolean phoneNumStatus = checkPhoneNumber(phoneNumInput.getText().toString());
        if (!phoneNumStatus) {
            // An invalid number only reveals the warning label; no request is sent and mPhoneNum
            // keeps any earlier value.
            phoneNumIllegal.setVisibility(View.VISIBLE);
        } else {
            // Stored before the reply arrives, so a failed or rate-limited send still leaves the
            // number set and lets confirm submit it.
            mPhoneNum = phoneNumInput.getText().toString();
            WrapHttpsHelper.getInstance().postPhoneNumRequest(mPhoneNum, new IDialogResultListener<String>() {
                @Override
                public void onDataResult(final String s) {
                    // Comparing from the constant side means a null reply falls through to the
                    // send-error branch instead of throwing.
                    if ("success".equals(s)) {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getActivity(), R.string.lilith_uni_inde_sdk_code_sending, Toast.LENGTH_LONG).show();
                                }
                            });
                            // The countdown starts only while the fragment is still attached to an
                            // activity; a detached fragment gets neither the toast nor the timer.
                            mCountDownTimer.start();
                        }
                    } else if ("1002".equals(s)){
                        // toast 获取验证码次数已达上限
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtil.getInstance().initToastUtil(getActivity(), R.string.lilith_uni_inde_sdk_get_verification_code_limite);
                                    ToastUtil.getInstance().show();
                                }
                            });
                        }
                    } else {
                        // toast 验证码发送失败
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtil.getInstance().initToastUtil(getActivity(), R.string.lilith_uni_inde_sdk_code_sending_error);
                                    ToastUtil.getInstance().show();
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * Each call replaces the static mInstance; each dialog reports to its own listener.
     * onCallDialog goes into a static shared field.
     */
    public static LinkPhoneCustomDialog newInstance(OnCallDialog onCallDialog, IDialogResultListener<String> iDialogResultListener, boolean isCancelable, OnDialogCancelListener listener) {
        mInstance = new LinkPhoneCustomDialog();
        mInstance.setCancelable(isCancelable);
        mOnCallDialog = onCallDialog;
        mInstance.mIDialogResultListener = iDialogResultListener;

        return mInstance;
    }

    /**
     * Sends nothing until a code has been requested and the code field is non-empty. On "success"
     * the listener gets the number and the dialog is dismissed. "1102" shows the
     * phone-already-bound toast, and any other reply shows the wrong-code toast while the dialog
     * stays open.
     */
    @Override
    public void onBtnConfirmClick(){
        // mPhoneNum is set only after a code was requested with a valid number; confirming before
        // that, or with no code, sends nothing.
        if (mPhoneNum != null && verificationCodeInput.getText().length() > 0) {
            WrapHttpsHelper.getInstance().postVerificationCodeRequest(mPhoneNum, verificationCodeInput.getText().toString(), new IDialogResultListener<String>() {
                @Override
                public void onDataResult(final String result) {
                    if (result.equals("success")) {
                        // Called on the thread that delivered the reply, before the dismissal is
                        // posted to the UI thread.
                        mIDialogResultListener.onDataResult(mPhoneNum);
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The dialog may already be gone by the time the runnable
                                    // runs, so dismissal is skipped then.
                                    if (getDialog() != null) {
                                        getDialog().dismiss();
                                    }
                                }
                            });
                        }
                    } else if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Only "1102" gets its own message; every other non-success reply
                                // is reported as a wrong code.
                                if (!result.equals("1102")) {
                                    Toast.makeText(getActivity(), R.string.dialog_verification_code_error, Toast.LENGTH_LONG).show();
                                } else {
                                    ToastUtil.getInstance().initToastUtil(getActivity(), R.string.dialog_verification_code_phone_has_bound);
                                    ToastUtil.getInstance().show();
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Without a dialog nothing is wired, and the view fields stay null.
        Dialog dialog = getDialog();
        if (dialog!=null) {
            setRetainInstance(false);
            confirmBtn = dialog.findViewById(R.id.btn_dialog_confirm);

            phoneNumInput = dialog.findViewById(R.id.et_userName);
            verificationCodeInput = dialog.findViewById(R.id.et_userCode);
            verificationCodeBtn = dialog.findViewById(R.id.btn_dialog_verification_code);
            expandViewTouchDelegate(verificationCodeBtn, 10, 10, 0, 0);
            phoneNumIllegal = dialog.findViewById(R.id.tv_phone_num_illegal);
            // Hidden on each start; it only becomes visible after a code request with an invalid
            // number.
            phoneNumIllegal.setVisibility(View.INVISIBLE);
            expandViewTouchDelegate(phoneNumInput, 10, 10, 0, 0);

            // The timers of an earlier onStart stop first, so that only one counts down.
            if (mResumedCountDownTimer != null) {
                mResumedCountDownTimer.cancel();
            }
            if (mCountDownTimer != null) {
                mCountDownTimer.cancel();
            }
            // 继续上一次未结束的倒计时
            if (!(time <= 1000 || time == 60000)) {
                mResumedCountDownTimer = new CustomCountDownTimer(time, 1000, verificationCodeBtn);
                mResumedCountDownTimer.start();
            }

            // Built here but not started; getVerificationCode starts it once the server confirms
            // the send.
            mCountDownTimer = new CustomCountDownTimer(60000, 1000, verificationCodeBtn);
            verificationCodeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getVerificationCode();
                }
            });

            // Long-pressing the number field replaces its text with the clipboard content instead
            // of opening the usual text menu.
            phoneNumInput.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ClipboardManager myClipboard = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    if(myClipboard!=null && myClipboard.hasPrimaryClip()) {
                        ClipData clipData = myClipboard.getPrimaryClip();
                        String text="";
                        for(int i=0;i < clipData.getItemCount();i++){
                            // Every clip item is coerced to text and appended with no separator,
                            // so items "138" and "00000000" give "13800000000".
                            text+=clipData.getItemAt(i).coerceToText(getActivity());
                        }
                        // Setting the text runs the watcher below, which strips line breaks from
                        // pasted text.
                        phoneNumInput.setText(text);
                        // Returning true in both branches consumes the long press even when the
                        // clipboard is empty, so the field is then left unchanged.
                        return true;
                    }
                    return true;
                }
            });

            // Same paste behavior for the code field, but this field has no watcher, so line
            // breaks in a pasted code are kept.
            verificationCodeInput.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ClipboardManager myClipboard = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    if(myClipboard!=null && myClipboard.hasPrimaryClip()) {
                        ClipData clipData = myClipboard.getPrimaryClip();
                        String text="";
                        for(int i=0;i < clipData.getItemCount();i++){
                            text+=clipData.getItemAt(i).coerceToText(getActivity());
                        }
                        verificationCodeInput.setText(text);
                        return true;
                    }
                    return true;
                }
            });

            phoneNumInput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the number field clears the invalid-number warning before the user
                    // edits it.
                    phoneNumIllegal.setVisibility(View.INVISIBLE);
                }
            });
            phoneNumInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    String text = s.toString();
                    if (text.indexOf("\r") >= 0 || text.indexOf("\n") >= 0) {
                        text = text.replace("\r", "").replace("\n", "");
                        phoneNumInput.setText(text);
                        verificationCodeInput.requestFocus();
                    }
                }
            });
        }
    }
}

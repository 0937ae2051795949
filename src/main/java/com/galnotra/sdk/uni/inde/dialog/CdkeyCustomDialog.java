/*
 * Dialog fragment where the user enters a CDKEY and redeems it. onStart connects the input field
 * from the dialog's layout: a long press pastes the clipboard, and a text watcher strips line
 * breaks. On confirm, an empty code only re-enables the button. Otherwise the code is posted
 * through WrapHttpsHelper, and the callback either shows an error toast and re-enables the button,
 * or, on success, hands the data to the listener and dismisses the dialog, or shows a discount
 * notice. UI work from the callback is posted with runOnUiThread and skipped when the fragment has
 * no Activity.
 */
package com.galnotra.sdk.uni.inde.dialog;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.galnotra.sdk.uni.inde.R;
import com.galnotra.sdk.uni.inde.common.CDkeyDialogResultListener;
import com.galnotra.sdk.uni.inde.common.CommonDialogFragment;
import com.galnotra.sdk.uni.inde.common.IDialogResultListener;
import com.galnotra.sdk.uni.inde.common.ToastUtil;
import com.galnotra.sdk.uni.inde.network.WrapHttpsHelper;

public class CdkeyCustomDialog extends CommonDialogFragment {

    /**
     * Every newInstance call overwrites this; each dialog passes its result to its own listener.
     */
    private static CdkeyCustomDialog  mInstance ;
    /**
     * Receives the server's data string, but only on a successful result that is not a discount.
     */
    private IDialogResultListener<String>  mIDialogResultListener;

    private TextView mCodeTextView ;
    private TextView mErrorMsg ;
    private String TAG = "cdkeyCustomdialog";

    /**
     * The builder callback is stored in a static field of CommonDialogFragment rather than on this
     * instance, so it is shared by every fragment using that field; call show right after
     * newInstance.
     */
    public static CdkeyCustomDialog newInstance( CommonDialogFragment.OnCallDialog task, IDialogResultListener<String> listener ,boolean isCancelable ,
                                                 final OnDialogCancelListener dialogCancelListener) {

        mInstance   =  new CdkeyCustomDialog() ;
        mInstance.setCancelable(isCancelable);
        CommonDialogFragment.mOnCallDialog =  task ;
        mInstance.mIDialogResultListener = listener ;
        return mInstance ;
    }



    @Override
    public void onStart() {
        super.onStart();

        // getDialog returns null when the fragment has no Dialog, and then none of the view wiring
        // happens.
        final Dialog dialog = getDialog();

        if (dialog != null){

            // The fragment is not retained across configuration changes, so it is recreated with a
            // new, unwired dialog.
            setRetainInstance(false);

            // The id must exist in the layout inflated by the builder callback; otherwise
            // findViewById returns null and the next line throws.
            mCodeTextView = dialog.findViewById(R.id.et_userCode);          // 文本输入CDKEY

            mCodeTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onEditTextClick();
                }
            });

            // Replaces the text with all clip items joined; items "AB" and "CD" give "ABCD". It
            // returns true in every case, so the default long-press handling never runs, even with
            // an empty clipboard.
            mCodeTextView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ClipboardManager mgr = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

                    if ( mgr != null && mgr.hasPrimaryClip()) {
                        ClipData data = mgr.getPrimaryClip();
                        String code = "" ;
                        for (int idx = 0 ; idx < data.getItemCount(); idx++ ) {
                            code = code + data.getItemAt(idx).coerceToText(getActivity());
                        }
                        mCodeTextView.setText(code);
                        return true;
                    }

                    return true;
                }
            });

            mCodeTextView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                // Removes carriage returns and newlines, for example "AB\r\nCD" becomes "ABCD".
                // setText calls this watcher again, but the second pass finds no break, so it does
                // not loop.
                @Override
                public void afterTextChanged(Editable s) {
                    String value = s.toString();

                    if (value.indexOf("\r") >= 0 || value.indexOf("\n") >= 0) {
                        value = value.replace("\r","");
                        value = value.replace("\n","");

                        mCodeTextView.setText(value);
                    }

                }
            });

        }
    }

    private void onEditTextClick(){

    }


    /**
     * 提交CDKEY兑换码
     */
    @Override
    public void onBtnConfirmClick() {
        super.onBtnConfirmClick();

        String cdKeyStr  =  mCodeTextView.getText().toString();
        // An empty code sends no request; the button is only made clickable again.
        if (cdKeyStr.equals("")){
            if (getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    mConfirmBtn.setClickable(true);
                }
            });
            return;
        }
        WrapHttpsHelper.getInstance().postCDKeyCodeRequest(cdKeyStr, new CDkeyDialogResultListener() {
            @Override
            public void onCdkeyResult(boolean isSuccess,boolean isDiscount, int errorCode,String data) {

                if (!isSuccess){
                    int text = R.string.lilith_uni_inde_sdk_input_cdkey_code_error;
                    // Maps known server error codes to their own messages; 154 and 156 share one,
                    // and any other code keeps the generic error text.
                    switch (errorCode){
                        case 101:
                            text = R.string.lilith_uni_inde_sdk_input_cdkey_code_error_not_found;break;
                        case 152:
                            text = R.string.lilith_uni_inde_sdk_input_cdkey_code_error_has_use;break;
                        case 153:
                            text = R.string.lilith_uni_inde_sdk_input_cdkey_code_error_expired;break;
                        case 154:
                        case 156:
                            text = R.string.lilith_uni_inde_sdk_input_cdkey_code_error_channel;break;
                        case 155:
                            text = R.string.lilith_uni_inde_sdk_input_cdkey_code_error_batch;break;
                        default:break;
                    }
                    if(getActivity() != null) {
                        final int finalMsg = text;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtil.getInstance().initToastUtil(getActivity(), finalMsg);
                                ToastUtil.getInstance().show();
                                mConfirmBtn.setClickable(true);
                            }
                        });
                    }

                }else{
                    // The listener is called on the callback's thread, before the dismiss is
                    // posted to the UI thread.
                    if (!isDiscount) {
                        mIDialogResultListener.onDataResult(data);
                        if(getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (getDialog() != null) {
                                        getDialog().dismiss();
                                    }
                                }
                            });
                        }
                    }else{
                        // A discount result leaves the dialog open and does not call the listener.
                        Log.i(TAG , "==== discount is here") ;
                        if(getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtil.getInstance().initToastUtil(getActivity(), R.string.lilith_uni_inde_sdk_input_cdkey_discount);
                                    ToastUtil.getInstance().show();
                                }
                            });
                        }

                    }

                    // This runs for both success branches, so a discount result also posts the
                    // success toast after the discount toast.
                    if(getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtil.getInstance().initToastUtil(getActivity(), R.string.lilith_uni_inde_sdk_cdkey_success);
                                ToastUtil.getInstance().show();
                            }
                        });
                    }

                }

            }
        });
    }
}

package com.galnotra.sdk.uni.inde.common;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.Button;

import com.galnotra.sdk.uni.inde.R;

/**
 * A dialog fragment whose dialog comes from the shared factory mOnCallDialog. When the dialog's
 * layout has a confirm button, its click goes to onBtnConfirmClick.
 */
public class CommonDialogFragment extends DialogFragment {

    /**
     * Builds the dialog of the fragment being shown; every newInstance replaces it.
     */
    public static OnCallDialog mOnCallDialog;

    protected Button mConfirmBtn;

    private OnDialogCancelListener mCancelListener;

    public interface OnCallDialog {
        Dialog getDialog(Context context);
    }

    public interface OnDialogCancelListener {
        void onCancel();
    }

    public static CommonDialogFragment newInstance(OnCallDialog callDialog, boolean cancelable, OnDialogCancelListener cancelListener) {
        CommonDialogFragment instance = new CommonDialogFragment();
        instance.setCancelable(cancelable);
        instance.mCancelListener = cancelListener;
        mOnCallDialog = callDialog;
        return instance;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (mOnCallDialog == null) {
            return super.onCreateDialog(savedInstanceState);
        }
        return mOnCallDialog.getDialog(getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            mConfirmBtn = dialog.findViewById(R.id.btn_dialog_confirm);
            if (mConfirmBtn != null) {
                mConfirmBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBtnConfirmClick();
                    }
                });
            }
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mCancelListener != null) {
            mCancelListener.onCancel();
        }
    }

    /**
     * Blocks further clicks until a subclass makes the button clickable again.
     */
    public void onBtnConfirmClick() {
        if (mConfirmBtn != null) {
            mConfirmBtn.setClickable(false);
        }
    }

    /**
     * Widens the touch area of view by the given pixels through its parent's TouchDelegate.
     */
    public static void expandViewTouchDelegate(final View view, final int top, final int bottom, final int left, final int right) {
        final View parent = (View) view.getParent();
        if (parent == null) {
            return;
        }
        parent.post(new Runnable() {
            @Override
            public void run() {
                Rect bounds = new Rect();
                view.getHitRect(bounds);
                bounds.top -= top;
                bounds.bottom += bottom;
                bounds.left -= left;
                bounds.right += right;
                parent.setTouchDelegate(new TouchDelegate(bounds, view));
            }
        });
    }
}

/*
 * Shows a dialog whose confirm button is relabelled as the close-game action; pressing it runs the
 * base confirm handling and then sends "closeGame" to the listener given at creation.
 */
package com.galnotra.sdk.uni.inde.dialog;

import android.app.Dialog;
import android.widget.Button;

import com.galnotra.sdk.uni.inde.R;
import com.galnotra.sdk.uni.inde.common.CommonDialogFragment;
import com.galnotra.sdk.uni.inde.common.IDialogResultListener;

public class UserillegalDialog extends CommonDialogFragment {
    private                                static UserillegalDialog       mInstance;

    private IDialogResultListener<String> mIDialogResultListener;
    private Button                        mCloseGameBtn;

    public static UserillegalDialog newInstance(OnCallDialog onCallDialog, IDialogResultListener<String> iDialogResultListener, boolean isCancelable, OnDialogCancelListener listener) {
        // Each call replaces the static mInstance, and onCallDialog is stored in a static field
        // shared with other dialogs.
        mInstance = new UserillegalDialog();
        mInstance.setCancelable(isCancelable);
        mOnCallDialog = onCallDialog;
        mInstance.mIDialogResultListener = iDialogResultListener;

        return mInstance;
    }

    @Override
    public void onBtnConfirmClick(){
        // Base confirm handling runs before the listener is told to close the game.
        super.onBtnConfirmClick();
        mIDialogResultListener.onDataResult("closeGame");
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog!=null) {
            mCloseGameBtn = dialog.findViewById(R.id.btn_dialog_confirm);
            // The label is set again on every start, replacing the layout's confirm text.
            mCloseGameBtn.setText(R.string.lilith_uni_inde_sdk_close_game);
        }
    }
}

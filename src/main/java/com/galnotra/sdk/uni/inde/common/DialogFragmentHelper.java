/*
 * Static helpers that create and show dialog fragments: three content dialogs (CDKEY entry,
 * illegal-user notice, phone binding) and a progress dialog. Each helper passes the fragment an
 * OnCallDialog callback that builds the actual Dialog from a Context it is given, so the fragment,
 * not the helper, decides when the Dialog is created. The content dialogs inflate a layout into an
 * AlertDialog with the shared theme and report results through an IDialogResultListener<String>.
 * The fragment is then shown through the caller's FragmentManager. Only the progress helper
 * returns its fragment, so callers can dismiss it later.
 */
package com.galnotra.sdk.uni.inde.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.support.annotation.RequiresApi;
import android.view.LayoutInflater;
import android.view.View;

import com.galnotra.sdk.uni.inde.R;
import com.galnotra.sdk.uni.inde.dialog.CdkeyCustomDialog;
import com.galnotra.sdk.uni.inde.dialog.LinkPhoneCustomDialog;
import com.galnotra.sdk.uni.inde.dialog.UserillegalDialog;

public class DialogFragmentHelper {

    private final static String DIALOG_POSITIVE = "确定" ;
    private final static String DIALOG_NEGATIVE = "取消" ;
    private final static String TAG_HEAD = DialogFragmentHelper.class.getSimpleName();

    private final static int PROGRESS_THEME  = R.style.Base_AlertDialog ;
    /**
     * Both theme constants resolve to the same style, so progress and content dialogs look alike
     * until one of them is changed.
     */
    private final static int INSERT_THEME  = R.style.Base_AlertDialog ;

    /**
     * All three content dialogs are shown under this one tag, for example
     * "DialogFragmentHelper:insert", so a tag lookup cannot tell them apart.
     */
    private final static String INSERT_TAG = TAG_HEAD + ":" + "insert" ;

    /**
     * isCancelable is applied to the fragment through setCancelable; no cancel listener is passed
     * (null).
     */
    public static void showCdkeyDialog(FragmentManager fragmentManager , IDialogResultListener<String> listener, boolean isCancelable) {

        CdkeyCustomDialog dialog = CdkeyCustomDialog.newInstance(new CommonDialogFragment.OnCallDialog() {
            @Override
            public Dialog getDialog(Context context) {
                // Inflating with a null root keeps the view unattached until setView hands it to
                // the AlertDialog; the fragment later finds its widgets by id in this layout.
                View view = LayoutInflater.from(context).inflate(R.layout.lilith_uni_inde_dialog_cdkey , null) ;
                AlertDialog.Builder  insertDialog = new AlertDialog.Builder(context ,INSERT_THEME ) ;
                insertDialog.setView(view) ;
                return insertDialog.create() ;
            }
        }, listener ,isCancelable, null);

        dialog.show(fragmentManager ,INSERT_TAG) ;

    }

    /**
     * Always built non-cancelable (false), so the user can only leave through the dialog's own
     * controls.
     */
    public static void showIllegalUser(FragmentManager fragmentManager,  IDialogResultListener<String> listener){
        UserillegalDialog dialog = UserillegalDialog.newInstance(new CommonDialogFragment.OnCallDialog() {
            @Override
            public Dialog getDialog(Context context) {
                View view = LayoutInflater.from(context).inflate(R.layout.lilith_uni_inde_illegal_user , null) ;
                AlertDialog.Builder  insertDialog = new AlertDialog.Builder(context ,INSERT_THEME ) ;
                insertDialog.setView(view) ;
                return insertDialog.create() ;
            }
        }, listener ,false , null);

        dialog.show(fragmentManager ,INSERT_TAG) ;
    }

    public static void showLinkPhoneDialog(FragmentManager fragmentManager,  IDialogResultListener<String> listener , boolean isCancelable){
        LinkPhoneCustomDialog  dialog = LinkPhoneCustomDialog.newInstance(new CommonDialogFragment.OnCallDialog() {
            // The API 16 requirement is declared only on this callback; the other two builders
            // carry no such annotation.
            @RequiresApi(api = 16)
            @Override
            public Dialog getDialog(Context context) {
                View view = LayoutInflater.from(context).inflate(R.layout.lilith_uni_inde_dialog_phone_bind , null) ;
                AlertDialog.Builder  insertDialog = new AlertDialog.Builder(context ,INSERT_THEME ) ;
                insertDialog.setView(view) ;
                return insertDialog.create() ;
            }
        }, listener ,isCancelable, null);

        dialog.show(fragmentManager ,INSERT_TAG);
    }

    /**
     * Defaults to a cancelable dialog with no cancel listener.
     */
    public static CommonDialogFragment showProgress(FragmentManager fragmentManager , String question) {
        return showProgress(fragmentManager , question ,true, null);
    }

    public static CommonDialogFragment showProgress(FragmentManager fragmentManager , String question ,boolean cancel){
        return showProgress(fragmentManager ,question ,cancel ,null) ;
    }

    public static CommonDialogFragment showProgress(FragmentManager fragmentManager , final String msg ,
                                                    boolean cancelable , CommonDialogFragment.OnDialogCancelListener listener ) {

        CommonDialogFragment fragment = CommonDialogFragment.newInstance(new CommonDialogFragment.OnCallDialog() {

            @Override
            public Dialog getDialog(Context context) {

                // A ProgressDialog replaces the inflated-layout AlertDialog here; msg is final so
                // the callback can read it whenever the fragment asks for the Dialog.
                ProgressDialog dialog = new ProgressDialog(context ,
                        PROGRESS_THEME
                );

                dialog.setMessage(msg);
                return dialog;
            }
        } , cancelable ,listener) ;

        // An empty tag is used, so the returned reference is the caller's only handle for
        // dismissing this fragment.
        fragment.show(fragmentManager , "");

        return fragment ;
    }
}

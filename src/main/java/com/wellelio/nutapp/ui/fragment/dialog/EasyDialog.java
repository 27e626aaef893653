/*
 * Static factories for simple title-and-message dialogs. Each shorthand fills in defaults and
 * passes on to newDialogFromResources or newDialog, which builds a Builder and attaches it to a
 * new EasyDialog. A negative text id of zero or below, such as -1, means there is no cancel
 * button. The cancelable flag controls both back-press cancel and touch-outside cancel.
 */
package com.wellelio.nutapp.ui.fragment.dialog;

import android.content.Context;
import android.text.TextUtils;

import com.wellelio.nutapp.R;

/**
 * 通用的Dialog，通过静态方法创建
 */

public class EasyDialog extends BaseDialogFragment {

    public static EasyDialog newConfirmDialog(Context context, int titleResId, int msgResId, int positiveTextResId,
                                              MyDialogInterface.OnDialogButtonClickListener listener) {
        // Confirm dialogs add a Cancel button with no listener, so Cancel only dismisses.
        return newDialogFromResources(context, titleResId, msgResId, true, positiveTextResId, listener,
                R.string.dbtn_cancel, null);
    }

    public static EasyDialog newConfirmDialog(Context context, String title, String msg, int positiveTextResId,
                                              MyDialogInterface.OnDialogButtonClickListener listener) {
        return newDialog(context, title, msg, true, positiveTextResId, listener, R.string.dbtn_cancel, null);
    }

    public static EasyDialog newNonCancelableDialog(Context context, int titleResId, int msgResId, int positiveTextResId,
                                                    MyDialogInterface.OnDialogButtonClickListener listener) {
        // Passing -1 leaves out the negative button, and with cancelable set to false the positive
        // button is the only user action that closes the dialog.
        return newDialogFromResources(context, titleResId, msgResId, false, positiveTextResId, listener, -1, null);
    }

    public static EasyDialog newCancelableDialog(Context context, int titleResId, int msgResId, int positiveTextResId,
                                                 MyDialogInterface.OnDialogButtonClickListener listener) {
        return newDialogFromResources(context, titleResId, msgResId, true, positiveTextResId, listener, -1, null);
    }

    public static EasyDialog newCancelableDialog(Context context, String title, String text, int positiveTextResId,
                                                 MyDialogInterface.OnDialogButtonClickListener listener) {
        return newDialog(context, title, text, true, positiveTextResId, listener, -1, null);
    }

    public static EasyDialog newDialogFromResources(Context context, int titleResId, int msgResId, boolean cancelable,
                                                    int positiveTextResId, MyDialogInterface.OnDialogButtonClickListener positiveListener,
                                                    int negativeTextResId, MyDialogInterface.OnDialogButtonClickListener negativeListener) {
        if (context == null) {
            throw new IllegalArgumentException("context is null.");
        }
        String title;
        try {
            // A failed lookup, such as an invalid id, gives an empty title. newDialog then skips
            // it, so the title view is hidden.
            title = context.getString(titleResId);
        } catch (Exception e) {
            e.printStackTrace();
            title = "";
        }
        String msg;
        try {
            msg = context.getString(msgResId);
        } catch (Exception e) {
            e.printStackTrace();
            msg = "";
        }
        return newDialog(context, title, msg, cancelable, positiveTextResId, positiveListener,
                negativeTextResId, negativeListener);
    }

    public static EasyDialog newDialog(Context context, String title, String msg, boolean cancelable,
                                       int positiveTextResId, MyDialogInterface.OnDialogButtonClickListener positiveListener,
                                       int negativeTextResId, MyDialogInterface.OnDialogButtonClickListener negativeListener) {
        if (context == null) {
            throw new IllegalArgumentException("context is null.");
        }
        Builder builder = new Builder(context);
        // Empty strings are not set, so the builder keeps a null title or message and that view is
        // hidden.
        if (!TextUtils.isEmpty(title)) builder.setTitle(title);
        if (!TextUtils.isEmpty(msg)) builder.setMessage(msg);
        builder.setCancelable(cancelable);
        // The same flag is used for both, so a dialog cannot be back-cancelable while ignoring
        // touches outside.
        builder.setCanceledOnTouchOutside(cancelable);
        // Valid resource ids are positive, so 0 or -1 skips the button.
        if (positiveTextResId > 0) {
            builder.setPositiveButton(positiveTextResId, positiveListener);
        }
        if (negativeTextResId > 0) {
            builder.setNegativeButton(negativeTextResId, negativeListener);
        }
        // Because this builds an EasyDialog rather than calling Builder.build, the returned object
        // has the EasyDialog type.
        EasyDialog alertDialog = new EasyDialog();
        alertDialog.setBuilder(builder);
        return alertDialog;
    }

}

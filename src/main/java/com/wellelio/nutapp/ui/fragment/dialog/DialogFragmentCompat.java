/*
 * Gives subclasses one onAttachContext callback on every API level, plus a way to reach the dialog
 * window that returns null when there is no dialog.
 */
package com.wellelio.nutapp.ui.fragment.dialog;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.Window;

import androidx.fragment.app.DialogFragment;

/**
 * 在所有API版本上统一通过onAttachContext方法回调Context
 *
 */

public class DialogFragmentCompat extends DialogFragment {

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onAttach(Context context) {
        super.onAttach(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M || getActivity() == null) {
            onAttachContext(context);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Below API 23 (M), this overload also forwards the activity as the context.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onAttachContext(activity);
        }
    }

    public void onAttachContext(Context context) {
    }

    public Window getDialogWindow() {
        // Null before the dialog is created, or when the fragment is not shown as a dialog.
        return getDialog() != null ? getDialog().getWindow() : null;
    }
}

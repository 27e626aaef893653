/*
 * Shows and hides one indeterminate progress dialog per activity, keyed by the "Progress_Dialog"
 * tag. showProgress puts the message and the cancel flag on a new instance and hands it to a
 * transaction with that tag. dismissProgress passes the same tag to the fragment manager's j0 and
 * acts only when a fragment comes back. onCreateDialog builds the ProgressDialog from the stored
 * message.
 */
package com.wellelio.nutapp.ui.fragment.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class ProgressDialogFragment extends DialogFragment {

    public ProgressDialogFragment() {
    }

    public static void dismissProgress(FragmentActivity activity) {
        // Both static helpers do nothing when the activity is null or finishing.
        if (activity != null && !activity.isFinishing()) {
            FragmentManager fm = activity.getSupportFragmentManager();
            // The cast assumes that only ProgressDialogFragment or a subclass such as
            // LoadingDialogFragment uses this tag.
            ProgressDialogFragment dialog = (ProgressDialogFragment) fm.findFragmentByTag("Progress_Dialog");
            if (dialog != null) {
                FragmentTransaction ft = fm.beginTransaction();
                for (Fragment fragment : fm.getFragments()) {
                    if ("Progress_Dialog".equals(fragment.getTag())) {
                        ft.remove(fragment);
                    }
                }
                ft.commitAllowingStateLoss();
            }
        }
    }

    public static void showProgress(FragmentActivity activity, String msg, boolean cancelable) {
        if (activity != null && !activity.isFinishing()) {
            Bundle bundle = new Bundle();
            bundle.putString("msg", msg);
            ProgressDialogFragment dialog = new ProgressDialogFragment();
            // cancelable controls whether the back button can cancel the dialog; onCreateDialog
            // always refuses touches outside.
            dialog.setCancelable(cancelable);
            dialog.setArguments(bundle);
            FragmentManager fm = activity.getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(dialog, "Progress_Dialog");
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments come only from showProgress. An empty or null message leaves the dialog
        // without text.
        String message = getArguments().getString("msg");
        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        if (!TextUtils.isEmpty(message)) {
            progressDialog.setMessage(message);
        }
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        return progressDialog;
    }

}

/*
 * A dialog that shows a download percentage. onCreateDialog inflates a layout whose root is the
 * progress TextView and starts it at 0%. setProgress rewrites the text with a new percent, and
 * onDismiss reports to an optional listener. setProgress needs onCreateDialog to have run first,
 * since that is where tvProcess is assigned.
 */
package com.wellelio.nutapp.ui.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.wellelio.nutapp.R;

/**
 * DFU OTA Process Dialog
 */

public class DownloadProcessDialogFragment extends DialogFragment {
    public TextView tvProcess;
    public BaseDialogFragment.MyDialogInterface.OnDialogDismissListener dismissListener;

    public void setDismissListener(BaseDialogFragment.MyDialogInterface.OnDialogDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    public void setProgress(int process) {
        // For example, a value of 42 formats the string with the argument "42%". The value is not
        // range-checked.
        tvProcess.setText(getString(R.string.dmsg_dfu_download_progress, process+"%"));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.dialog_download_process,null);
        // The cast requires the layout's root view to be a TextView.
        tvProcess = (TextView) view;
        tvProcess.setText(getString(R.string.dmsg_dfu_download_progress, "0%"));
        Dialog dialog = new Dialog(getActivity(), R.style.MyDialogLoading);
        dialog.setCancelable(false);
        // Touches outside the window do not close it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(view);
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs on every dismissal, including one started from code.
        if (dismissListener != null) dismissListener.onDialogDismiss(this);
    }
}

/*
 * A loading dialog that shares ProgressDialogFragment's tag, so dismissProgress also handles it.
 * It draws its own layout instead of a ProgressDialog.
 */
package com.wellelio.nutapp.ui.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.wellelio.nutapp.R;

public class LoadingDialogFragment extends ProgressDialogFragment {

    public LoadingDialogFragment() {
    }

    public static void showLoading(FragmentActivity activity) {
        // Does nothing when the activity is null or finishing.
        if (activity != null && !activity.isFinishing()) {
            LoadingDialogFragment dialog = new LoadingDialogFragment();
            FragmentManager fm = activity.getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // Uses the same "Progress_Dialog" tag that dismissProgress passes to findFragmentByTag.
            // Because this class extends ProgressDialogFragment, the cast in dismissProgress works
            // for it too.
            ft.add(dialog, "Progress_Dialog");
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_loading, null);
        // Only the inner view with id dialog_loading_view becomes the dialog content, and it is
        // stretched to match the parent in both directions.
        LinearLayout loadingView = view.findViewById(R.id.dialog_loading_view);
        Dialog dialog = new Dialog(getActivity(), R.style.MyDialogLoading);
        // The back button can cancel it, but a touch outside cannot.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(loadingView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return dialog;
    }

}

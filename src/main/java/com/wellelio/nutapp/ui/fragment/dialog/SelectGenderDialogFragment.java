/*
 * Asks for the user's gender with two checkable rows, the current one checked. A tap reports
 * 1 (man) or 2 (woman) to the listener, which dismisses the dialog and then calls release.
 */
package com.wellelio.nutapp.ui.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckedTextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.wellelio.nutapp.R;

public class SelectGenderDialogFragment extends DialogFragmentCompat implements View.OnClickListener {
    public OnGenderSelectedListener listener;

    public static SelectGenderDialogFragment newInstance(OnGenderSelectedListener listener, int gender) {
        SelectGenderDialogFragment dialogFragment = new SelectGenderDialogFragment();
        dialogFragment.listener = listener;
        Bundle args = new Bundle();
        args.putInt("gender", gender);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title bar is removed, so the layout alone makes up the dialog.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_content_select_gender, container, false);
        // With no arguments, gender is 0 and neither row is checked; only 1 and 2 check a row.
        int gender = getArguments() != null ? getArguments().getInt("gender") : 0;
        CheckedTextView manView = view.findViewById(R.id.ctv_gender_man);
        CheckedTextView womanView = view.findViewById(R.id.ctv_gender_woman);
        manView.setChecked(gender == 1);
        womanView.setChecked(gender == 2);
        manView.setOnClickListener(this);
        womanView.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Only the two rows have this listener, so any click that is not on the man row is a click
        // on the woman row.
        int gender = v.getId() == R.id.ctv_gender_man ? 1 : 2;
        if (listener != null) {
            // With a listener, closing the dialog is left to the listener; the dialog dismisses
            // itself only when nobody is listening.
            listener.onGenderSelected(this, gender);
        } else {
            dismissAllowingStateLoss();
        }
    }

    /**
     * Drops the listener so the dialog no longer holds the screen that opened it.
     */
    public void release() {
        // The listener is not saved in the arguments, so a dialog that is recreated has none and
        // only dismisses itself when tapped.
        listener = null;
    }

    public interface OnGenderSelectedListener {
        void onGenderSelected(SelectGenderDialogFragment dialog, int gender);
    }
}

/*
 * A bottom sheet for silencing a tracker for a while: a picker of durations (30 minutes to 6
 * hours) with confirm and cancel. Confirm dismisses and reports "temp_silent_time_confirm" to
 * typeListener with the duration in seconds under "temp_silent_duration"; cancel only dismisses.
 */
package com.wellelio.nutapp.ui.fragment.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import androidx.annotation.NonNull;

import com.wellelio.nutapp.R;

public class TempSilentBLDialog extends BottomListDialog implements View.OnClickListener {
    /**
     * Seconds of each entry of R.array.temp_silent_times, in the same order.
     */
    public static final int[] DURATIONS = {30 * 60, 60 * 60, 2 * 60 * 60, 4 * 60 * 60, 6 * 60 * 60};
    public NumberPicker picker;

    public static TempSilentBLDialog newInstance() {
        return new TempSilentBLDialog();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_content_temp_silent, null);
        picker = view.findViewById(R.id.np_temp_silent_time);
        picker.setMinValue(0);
        picker.setMaxValue(DURATIONS.length - 1);
        picker.setDisplayedValues(getResources().getStringArray(R.array.temp_silent_times));
        picker.setWrapSelectorWheel(false);
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        view.findViewById(R.id.tv_confirm).setOnClickListener(this);
        view.findViewById(R.id.tv_cancel).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        dismissAllowingStateLoss();
        if (v.getId() == R.id.tv_confirm && typeListener != null) {
            Bundle args = new Bundle();
            args.putInt("temp_silent_duration", DURATIONS[picker.getValue()]);
            typeListener.onTypeSelected("temp_silent_time_confirm", args);
        }
    }
}

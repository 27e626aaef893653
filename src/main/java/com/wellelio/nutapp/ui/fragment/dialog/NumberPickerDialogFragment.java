/*
 * Lets the user pick one value from a list of strings with a NumberPicker. The factory puts the
 * values and the preselected one in the arguments and gives the dialog a builder with the title,
 * the confirm listener and the picker layout. The confirm listener reads the picker's current
 * choice through getSelectedValue; a preselected value that is not in the list starts the picker
 * at the first.
 */
package com.wellelio.nutapp.ui.fragment.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

import com.wellelio.nutapp.R;

import java.util.Arrays;

public class NumberPickerDialogFragment extends BaseDialogFragment {
    public String[] values;
    public NumberPicker picker;

    public static NumberPickerDialogFragment newInstance(Context context, int titleResId, String selectedValue,
                                                         String[] values,
                                                         MyDialogInterface.OnDialogButtonClickListener listener) {
        NumberPickerDialogFragment dialogFragment = new NumberPickerDialogFragment();
        Bundle args = new Bundle();
        args.putString("selected_value", selectedValue);
        args.putStringArray("values", values);
        dialogFragment.setArguments(args);

        Builder builder = new Builder(context);
        builder.setTitle(titleResId)
                .setPositiveButton(R.string.dbtn_confirm, listener)
                .setNegativeButton(R.string.dbtn_cancel, null)
                .setCustomViewLayout(R.layout.dialog_content_number_picker);
        dialogFragment.setBuilder(builder);
        return dialogFragment;
    }

    /**
     * The preselected value until the picker exists.
     */
    public String getSelectedValue() {
        if (picker == null || values == null || values.length == 0) {
            return getArguments().getString("selected_value");
        }
        return values[picker.getValue()];
    }

    @Override
    public void onCustomViewCreated(View customView) {
        values = getArguments().getStringArray("values");
        picker = customView.findViewById(R.id.np_number);
        if (values == null || values.length == 0) {
            return;
        }
        int index = Math.max(0, Arrays.asList(values).indexOf(getArguments().getString("selected_value")));
        picker.setMinValue(0);
        picker.setMaxValue(values.length - 1);
        picker.setDisplayedValues(values);
        picker.setWrapSelectorWheel(false);
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        picker.setValue(index);
    }
}

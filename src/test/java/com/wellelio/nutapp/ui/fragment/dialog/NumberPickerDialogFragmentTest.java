/*
 * Shows two dialog fragments in a bare FragmentActivity and checks what reaches their listeners
 * when confirm is pressed. The first dialog picks from four string values and hands back the
 * chosen string; the second reports a silent duration in a Bundle. Each test idles the main looper
 * after showing, so the dialog and its views exist before they are touched.
 */
package com.wellelio.nutapp.ui.fragment.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.widget.NumberPicker;

import androidx.fragment.app.FragmentActivity;

import com.wellelio.nutapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Dialogs hand the user's choice to their listener. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NumberPickerDialogFragmentTest {

    @Test
    public void confirm_givesListenerThePickedValue() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // A one-element array lets the lambda write the result back to the test.
        final String[] picked = {null};
        // The initial value 15 sits at index 2 of the values, which is what the picker reports;
        // moving it to 3 selects 30.
        NumberPickerDialogFragment dialog = NumberPickerDialogFragment.newInstance(activity,
                R.string.settings_app_notice_number, "15", new String[]{"5", "10", "15", "30"},
                (fragment, which) -> picked[0] = ((NumberPickerDialogFragment) fragment).getSelectedValue());
        dialog.showWithTag(activity, "number_picker");
        shadowOf(Looper.getMainLooper()).idle();

        NumberPicker picker = dialog.getDialog().findViewById(R.id.np_number);
        assertEquals(2, picker.getValue());
        picker.setValue(3);
        // Confirm calls the listener, which reads getSelectedValue, and the dialog is dismissed,
        // so after idling it is no longer added.
        dialog.positiveButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("30", picked[0]);
        assertFalse(dialog.isAdded());
    }

    @Test
    public void tempSilentConfirm_reportsDurationInSeconds() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final Bundle[] result = {null};
        TempSilentBLDialog dialog = TempSilentBLDialog.newInstance();
        // Keeps args only for the confirm event type and stores null for any other type.
        dialog.setTypeListener((type, args) -> result[0] = "temp_silent_time_confirm" == type ? args : null);
        dialog.showBottomSheet(activity.getSupportFragmentManager());
        shadowOf(Looper.getMainLooper()).idle();

        // Picker position 1 must come out as 3600 seconds in the temp_silent_duration entry of the
        // Bundle.
        dialog.picker.setValue(1);
        dialog.getDialog().findViewById(R.id.tv_confirm).performClick();

        assertEquals(3600, result[0].getInt("temp_silent_duration"));
    }
}

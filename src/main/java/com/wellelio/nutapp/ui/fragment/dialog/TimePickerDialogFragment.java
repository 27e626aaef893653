/*
 * Shows a dialog with four number pickers for choosing a start and an end time of day, and returns
 * both as zero-padded "HH:mm" strings. The factory stores the initial times and the minute flag in
 * the arguments Bundle and gives the dialog a builder holding the title, buttons, layout and
 * confirm listener. Once the custom view exists, onCreateView's hook reads those arguments back
 * and sets up the pickers. A confirm click copies the picker values into startTime and endTime
 * before the listener runs, so the listener can read them through the getters. All pickers share
 * one static TwoDigitFormatter.
 */
package com.wellelio.nutapp.ui.fragment.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.util.FormatUtils;

import java.text.DecimalFormatSymbols;
import java.util.Formatter;
import java.util.Locale;

public class TimePickerDialogFragment extends BaseDialogFragment implements NumberPicker.OnValueChangeListener {
    public NumberPicker startHourPicker;
    public NumberPicker startMinutePicker;
    public NumberPicker endHourPicker;
    public NumberPicker endMinutePicker;
    public String startTime;
    public String endTime;

    /**
     * Static and shared by every instance and picker; it reuses one internal buffer, so each
     * format call overwrites the previous result before returning a new String.
     */
    public static final TwoDigitFormatter formatter = new TwoDigitFormatter();
    public boolean minuteEnable;

    public static TimePickerDialogFragment newInstance(Context context, String title,
                                                       String start, String end,
                                                       MyDialogInterface.OnDialogButtonClickListener listener) {
        // Minute selection is always enabled on this path.
        return newInstanceWithMinutes(context, title, start, end, true, listener);
    }

    /**
     *
     * 创建TimePickerDialogFragment实例，公有方法。
     * @param context 上下文
     * @param title 标题
     * @param start 开始时间，如果不提供，使用默认值 22:00。
     * @param end 结束时间，如果不提供，使用默认值 07:00。
     * @param minuteEnable 是否可以选择分钟数。如果是false，分钟数将不能选择。
     * @param listener 确定按钮的监听器
     *
     * @return TimePickerDialogFragment
     */
    public static TimePickerDialogFragment newInstanceWithMinutes(Context context, String title,
                                                       String start, String end,
                                                                  boolean minuteEnable,
                                                       MyDialogInterface.OnDialogButtonClickListener listener) {
        TimePickerDialogFragment dialogFragment = new TimePickerDialogFragment();

        // The values go into the arguments rather than fields so they can be read back in
        // onCustomViewCreated, after the fragment has been recreated.
        Bundle args = new Bundle();
        args.putString("start", start);
        args.putString("end", end);
        args.putBoolean("minuteEnable", minuteEnable);
        dialogFragment.setArguments(args);

        // The negative button has no listener; onClick handles it by dismissing.
        Builder builder = new Builder(context);
        builder.setTitle(title)
                .setPositiveButton(R.string.dbtn_confirm, listener)
                .setNegativeButton(R.string.dbtn_cancel, null)
                .setCustomViewLayout(R.layout.dialog_content_period_time_picker);

        dialogFragment.setBuilder(builder);

        return dialogFragment;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    @Override
    public void onCustomViewCreated(View customView) {
        // startTime and endTime hold the raw argument strings until confirm replaces them with the
        // picker values.
        startTime = getArguments().getString("start");
        endTime = getArguments().getString("end");
        minuteEnable = getArguments().getBoolean("minuteEnable");
        int[] start;
        int[] end;

        // A null or empty argument falls back to 22:00 for start and 07:00 for end;
        // FormatUtils.parseTime must return an array whose index 0 is the hour and index 1 is the
        // minute.
        if (!TextUtils.isEmpty(startTime)) {
            start = FormatUtils.parseTime(startTime);
        } else {
            start = FormatUtils.parseTime("22:00");
        }

        if (!TextUtils.isEmpty(endTime)) {
            end = FormatUtils.parseTime(endTime);
        } else {
            end = FormatUtils.parseTime("07:00");
        }

        startHourPicker = customView.findViewById(R.id.np_start_hour);
        startMinutePicker = customView.findViewById(R.id.np_start_minute);
        endHourPicker = customView.findViewById(R.id.np_end_hour);
        endMinutePicker = customView.findViewById(R.id.np_end_minute);

        // Hours range 0..23 and minutes 0..59, each shown through the two-digit formatter. A held
        // arrow steps the value every 200 ms.
        startHourPicker.setMinValue(0);
        startHourPicker.setMaxValue(23);
        startHourPicker.setFormatter(formatter);
        startHourPicker.setOnLongPressUpdateInterval(200);
        startHourPicker.setOnValueChangedListener(this);

        startMinutePicker.setMinValue(0);
        startMinutePicker.setMaxValue(59);
        startMinutePicker.setFormatter(formatter);
        startMinutePicker.setOnLongPressUpdateInterval(200);
        startMinutePicker.setOnValueChangedListener(this);
        // When minuteEnable is false, the minute pickers still show the parsed minutes but cannot
        // be changed.
        startMinutePicker.setEnabled(minuteEnable);

        endHourPicker.setMinValue(0);
        endHourPicker.setMaxValue(23);
        endHourPicker.setFormatter(formatter);
        endHourPicker.setOnLongPressUpdateInterval(200);
        endHourPicker.setOnValueChangedListener(this);

        endMinutePicker.setMinValue(0);
        endMinutePicker.setMaxValue(59);
        endMinutePicker.setFormatter(formatter);
        endMinutePicker.setOnLongPressUpdateInterval(200);
        endMinutePicker.setOnValueChangedListener(this);
        endMinutePicker.setEnabled(minuteEnable);

        // Values are set only after the ranges, because NumberPicker clamps setValue to the
        // current min/max; run earlier, an hour of 22 would be clamped to the default range.
        startHourPicker.setValue(start[0]);
        startMinutePicker.setValue(start[1]);
        endHourPicker.setValue(end[0]);
        endMinutePicker.setValue(end[1]);
    }

    @Override
    public void onClick(View v) {
        // Any button other than the positive one just dismisses; the result fields are left as
        // they were.
        if (v.getId() != R.id.btn_positive) {
            dismissAllowingStateLoss();
        } else {
            int sh = startHourPicker.getValue();
            int sm = startMinutePicker.getValue();
            int eh = endHourPicker.getValue();
            int em = endMinutePicker.getValue();

            // A zero-length period, such as 08:30 to 08:30, is ignored: the dialog stays open and
            // the listener is not called.
            if (sh == eh && sm == em) {
                return;
            }

            // Picker values 7 and 5 build "07:05". A start later than the end, such as 22:00 to
            // 07:00, is accepted as given.
            StringBuilder startStr = new StringBuilder();
            startStr.append(formatter.format(sh));
            startStr.append(":");
            startStr.append(formatter.format(sm));
            startTime = startStr.toString();

            StringBuilder endStr = new StringBuilder();
            endStr.append(formatter.format(eh));
            endStr.append(":");
            endStr.append(formatter.format(em));
            endTime = endStr.toString();

            // The result fields are set before dismissing and notifying, so getStartTime and
            // getEndTime already return the new values inside the listener.
            dismissAllowingStateLoss();
            if (builder.positiveListener != null) {
                builder.positiveListener.onDialogButtonClick(TimePickerDialogFragment.this, DialogInterface.BUTTON_POSITIVE);
            }
        }
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        // Any scroll in any picker hides the soft keyboard, which the picker's text field can
        // open.
        hideKeyboard();
    }

    /**
     * 隐藏输入法键盘
     */
    public final void hideKeyboard(){
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // 获得焦点的输入框
        View v = getActivity().getCurrentFocus();
        // 收起系统键盘
        if (v != null && v instanceof EditText) {
            // 取消焦点
            v.clearFocus();
            inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * A NumberPicker formatter that zero-pads values to two digits using the default locale's
     * digits, for example 7 becomes "07".
     */
    public static class TwoDigitFormatter implements NumberPicker.Formatter {
        public final StringBuilder builderBuffer = new StringBuilder();
        public final Object[] formatArgs = new Object[1];
        public char zeroDigit;
        public Formatter formatter;

        public TwoDigitFormatter() {
            final Locale locale = Locale.getDefault();
            updateLocale(locale);
        }

        /**
         * Used as a cheap check for whether the default locale's digits have changed since the
         * Formatter was built.
         */
        public static char zeroDigitOf(Locale locale) {
            return new DecimalFormatSymbols(locale).getZeroDigit();
        }

        public final Formatter createFormatter(Locale locale) {
            return new Formatter(builderBuffer, locale);
        }

        public final void updateLocale(Locale locale) {
            formatter = createFormatter(locale);
            zeroDigit = zeroDigitOf(locale);
        }

        @Override
        public String format(int value) {
            // Check Locale
            final Locale currentLocale = Locale.getDefault();
            // The default locale can change while the app runs; when the zero digit differs, the
            // Formatter is rebuilt for the new locale.
            if (zeroDigit != zeroDigitOf(currentLocale)) {
                updateLocale(currentLocale);
            }

            // Format
            formatArgs[0] = value;
            // java.util.Formatter appends to its buffer, so it is cleared first; otherwise a
            // second call would return "0705" instead of "05".
            builderBuffer.delete(0, builderBuffer.length());
            formatter.format("%02d", formatArgs);
            return formatter.toString();
        }
    }
}

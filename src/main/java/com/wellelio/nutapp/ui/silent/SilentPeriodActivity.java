/*
 * Edits the time period of a silent scene: its name, its start and end (seconds from midnight;
 * the end may come before the start for a period over midnight) and its repeat days, chosen in
 * SilenceRepeatActivity. Confirm returns the period and the unchanged "index" (-1 for a new
 * scene) as RESULT_OK.
 */
package com.wellelio.nutapp.ui.silent;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.db.entity.SilentPeriod;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.ui.fragment.dialog.BaseDialogFragment;
import com.wellelio.nutapp.ui.fragment.dialog.InputTextDialogFragment;
import com.wellelio.nutapp.ui.fragment.dialog.TimePickerDialogFragment;
import com.wellelio.nutapp.util.FormatUtils;
import com.wellelio.nutapp.util.ToastUtils;

public class SilentPeriodActivity extends BaseActivity implements View.OnClickListener,
        BaseDialogFragment.MyDialogInterface.OnDialogButtonClickListener {

    public SilentPeriod period;
    // -1: a new scene; otherwise the scene's index in the list
    public int scenePosition;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_silence_add_or_edit);
        setActionBarTitleRes(R.string.more_list_silence_time);
        // Without an "index" extra the screen treats the period as a new scene, so -1 goes back
        // unchanged in the result.
        scenePosition = getIntent().getIntExtra("index", -1);
        // When the launching intent carries no "silent_period", period is null and onCreate
        // returns before any click listener is set, so no handler can reach the null period.
        period = finishIfNull(getIntent().getParcelableExtra("silent_period"));
        if (period == null) {
            return;
        }
        findViewById(R.id.fl_silence_name).setOnClickListener(this);
        findViewById(R.id.fl_silence_time).setOnClickListener(this);
        findViewById(R.id.fl_silence_repeat).setOnClickListener(this);
        showPeriod();
    }

    /**
     * Refreshes all three rows from period; every edit path (name dialog, time dialog, repeat
     * result) calls it again after changing a field.
     */
    public final void showPeriod() {
        ((TextView) findViewById(R.id.tv_name)).setText(period.name);
        ((TextView) findViewById(R.id.tv_time)).setText(FormatUtils.formatTimeRange(period.startTime, period.endTime));
        String repeat;
        // repeatDays is a bit set with bit 0 for Monday, so 0 means no day chosen and the row
        // stays blank; confirming then shows the repeat warning.
        if (period.repeatDays == 0) {
            repeat = "";
        } else if (period.repeatDays == 31) {
            repeat = getString(R.string.settings_weekdays);
        } else if (period.repeatDays == 96) {
            repeat = getString(R.string.settings_weekend);
        } else if (period.repeatDays == 127) {
            repeat = getString(R.string.settings_every_day);
        } else {
            // Any other set is spelled out day by day, e.g. 21 (bits 0, 2 and 4) gives the Monday,
            // Wednesday and Friday labels of repeat_time_simple.
            repeat = FormatUtils.formatRepeatDays(getResources().getStringArray(R.array.repeat_time_simple), period.repeatDays);
        }
        ((TextView) findViewById(R.id.tv_repeat)).setText(repeat);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fl_silence_name:
                InputTextDialogFragment.newTitledInstance(this, period.name, this)
                        .showWithTag(this, "input_name");
                break;
            case R.id.fl_silence_time:
                // splitTimeRange gives null for an unset period (start and end both 0); an array
                // of two nulls then opens the picker with no preset times.
                String[] pickerTime = FormatUtils.splitTimeRange(period.startTime, period.endTime);
                if (pickerTime == null) {
                    pickerTime = new String[2];
                }
                TimePickerDialogFragment.newInstance(this, getString(R.string.settings_pick_title_time),
                        pickerTime[0], pickerTime[1], this).showWithTag(this, "set_time");
                break;
            case R.id.fl_silence_repeat:
                Intent intent = new Intent(this, SilenceRepeatActivity.class);
                intent.putExtra("repeat_time", period.repeatDays);
                // Request code 1 is the one onActivityResult checks to take the new repeat days.
                startActivityForResultByDirection(intent, 1);
                break;
        }
    }

    @Override
    public void onDialogButtonClick(DialogFragment dialogFragment, int which) {
        // Both dialogs report to this one listener, so the fragment tag set in onClick decides
        // which field changes; the button index is not looked at.
        if ("input_name".equals(dialogFragment.getTag())) {
            period.name = ((InputTextDialogFragment) dialogFragment).getText();
        } else if ("set_time".equals(dialogFragment.getTag())) {
            TimePickerDialogFragment picker = (TimePickerDialogFragment) dialogFragment;
            // The picker's clock strings become seconds from midnight, e.g. "23:30" and "06:00"
            // give 84600 and 21600; an end before the start stands for a period over midnight.
            int[] range = FormatUtils.parseTimeRange(picker.getStartTime(), picker.getEndTime());
            period.startTime = range[0];
            period.endTime = range[1];
        }
        showPeriod();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or empty result keeps the old repeat days.
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            // A result without the extra sets the days to 0, which the confirm check then rejects.
            period.repeatDays = data.getIntExtra("repeat_time", 0);
            showPeriod();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_confirm, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_confirm) {
            // The checks run in order (name, then period.isValid, then repeat days), and only the
            // first failure shows its warning; the item counts as handled either way, so the
            // screen stays open.
            if (TextUtils.isEmpty(period.name)) {
                ToastUtils.showUpdateWarnToastResource(this, R.string.silence_name_empty);
            } else if (!period.isValid()) {
                ToastUtils.showUpdateWarnToastResource(this, R.string.silence_time_empty);
            } else if (period.repeatDays == 0) {
                ToastUtils.showUpdateWarnToastResource(this, R.string.silence_repeat_empty);
            } else {
                Intent intent = new Intent();
                // The caller reads "index" to replace the scene at that position or, for -1, to
                // add a new one.
                intent.putExtra("index", scenePosition);
                intent.putExtra("silent_period", period);
                // setResult comes before onBackPressed so the result is in place when the screen
                // closes.
                setResult(RESULT_OK, intent);
                onBackPressed();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

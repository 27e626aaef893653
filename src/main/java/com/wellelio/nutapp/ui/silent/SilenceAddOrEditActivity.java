/*
 * Creates a new silence period or edits an existing one, and returns it to the caller through the
 * activity result. The "edit" extra picks the mode: edit mode receives a Silence and its list
 * "index" and offers delete, while add mode builds a default Silence. Name and time are edited in
 * dialogs reported to onDialogButtonClick, and repeat days in SilenceRepeatActivity, whose result
 * arrives in onActivityResult. All of these write straight into silence. Edit mode returns its
 * result on back, and add mode through the finish menu item, both only after validateInput passes.
 */
package com.wellelio.nutapp.ui.silent;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.entity.RepeatTime;
import com.wellelio.nutapp.entity.Silence;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.ui.fragment.dialog.BaseDialogFragment;
import com.wellelio.nutapp.ui.fragment.dialog.InputTextDialogFragment;
import com.wellelio.nutapp.ui.fragment.dialog.TimePickerDialogFragment;
import com.wellelio.nutapp.util.FormatUtils;
import com.wellelio.nutapp.util.ToastUtils;

import java.util.UUID;

public class SilenceAddOrEditActivity extends BaseActivity implements View.OnClickListener, BaseDialogFragment.MyDialogInterface.OnDialogButtonClickListener {
    /**
     * Read from the "edit" extra; it controls the delete button, the finish menu and whether back
     * returns a result.
     */
    public boolean isEdit;
    /**
     * -1 when the extra is absent; it is sent back so the caller can find the edited or deleted
     * entry.
     */
    public int index;
    public Silence silence;
    /**
     * Mirrors the value of the first RepeatTime in silence.repeatTimes; 0 means no repeat is set.
     */
    public int repeatTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_silence_add_or_edit);
        isEdit = getIntent().getBooleanExtra("edit", false);
        index = getIntent().getIntExtra("index", -1);
        if (isEdit) {
            silence = getIntent().getParcelableExtra("silence");
            setActionBarTitleRes(R.string.more_list_silence_time);
            Button deleteButton = findViewById(R.id.btn_delete_silence);
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The delete result carries only the index, with no "silence" extra.
                    Intent intent = new Intent();
                    intent.putExtra("index", index);
                    setResult(RESULT_OK, intent);
                    // Calls BaseActivity's back handling directly, which skips this class's
                    // validation and its edit result.
                    SilenceAddOrEditActivity.super.onBackPressed();
                }
            });
        } else {
            silence = new Silence();
            silence.name = getString(R.string.more_list_silence_time);
            // A new random UUID string becomes the id.
            silence.id = UUID.randomUUID() + "";
            // 夜里22点
            silence.startTime = 79200;
            // 凌晨7点
            silence.endTime = 25200;
            setActionBarTitleRes(R.string.silence_add);
        }
        findViewById(R.id.fl_silence_name).setOnClickListener(this);
        findViewById(R.id.fl_silence_time).setOnClickListener(this);
        findViewById(R.id.fl_silence_repeat).setOnClickListener(this);
        initViews();
    }

    public final String getRepeatText() {
        // 31 gives the weekdays label, 96 the weekend label and 127 the every-day label. Any other
        // nonzero value is formatted by formatRepeatDays against the repeat_time_simple labels,
        // and 0 gives empty text.
        if (repeatTime == 0) {
            return "";
        } else if (repeatTime == 31) {
            return getString(R.string.settings_weekdays);
        } else if (repeatTime == 96) {
            return getString(R.string.settings_weekend);
        } else if (repeatTime == 127) {
            return getString(R.string.settings_every_day);
        }
        return FormatUtils.formatRepeatDays(getResources().getStringArray(R.array.repeat_time_simple), repeatTime);
    }

    public final boolean validateInput() {
        if (TextUtils.isEmpty(silence.name)) {
            ToastUtils.showUpdateWarnToastResource(this, R.string.silence_name_empty);
            return false;
        }
        // Both times at 0 count as unset, so a range that starts and ends at 0 is rejected.
        if (silence.startTime == 0 && silence.endTime == 0) {
            //提示时间为空
            ToastUtils.showUpdateWarnToastResource(this, R.string.silence_time_empty);
            return false;
        }
        if (repeatTime == 0) {
            //提示重复时间为空
            ToastUtils.showUpdateWarnToastResource(this, R.string.silence_repeat_empty);
            return false;
        }
        return true;
    }

    public final void initViews() {
        TextView name = findViewById(R.id.tv_name);
        TextView time = findViewById(R.id.tv_time);
        TextView repeat = findViewById(R.id.tv_repeat);
        if (!TextUtils.isEmpty(silence.name)) {
            name.setText(silence.name);
        }
        time.setText(FormatUtils.formatTimeRange(silence.startTime, silence.endTime));
        // Only the first entry of repeatTimes is used; an empty list gives 0, which validateInput
        // later rejects.
        repeatTime = !silence.repeatTimes.isEmpty() ? silence.repeatTimes.get(0).value : 0;
        repeat.setText(getRepeatText());
    }

    @Override
    public void onDialogButtonClick(DialogFragment dialogFragment, int which) {
        String tag = dialogFragment.getTag();
        // The dialog tag picks the branch; the tags match those passed to showWithTag in onClick.
        switch (tag) {
            case "input_name":
                InputTextDialogFragment inputTextDialogFragment = (InputTextDialogFragment) dialogFragment;
                silence.name = inputTextDialogFragment.getText();
                ((TextView) findViewById(R.id.tv_name)).setText(silence.name);
                break;
            case "set_time":
                TimePickerDialogFragment timePickerDialogFragment = (TimePickerDialogFragment) dialogFragment;
                String startTime = timePickerDialogFragment.getStartTime();
                String endTime = timePickerDialogFragment.getEndTime();
                // parseTimeRange returns the start and end values in that order, and both are
                // stored in silence.
                int[] temp = FormatUtils.parseTimeRange(startTime, endTime);
                silence.startTime = temp[0];
                silence.endTime = temp[1];
                ((TextView) findViewById(R.id.tv_time)).setText(startTime + "--" + endTime);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the startActivityForResultByDirection call in onClick. Cancelled
        // or data-less results leave the repeat setting untouched.
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            repeatTime = data.getIntExtra("repeat_time", 0);
            // Replaces the first entry rather than appending. A returned 0 only removes it, which
            // leaves no repeat entry.
            if (!silence.repeatTimes.isEmpty()) {
                silence.repeatTimes.remove(0);
            }
            if (repeatTime != 0) {
                RepeatTime rt = new RepeatTime();
                rt.value = repeatTime;
                silence.repeatTimes.add(0, rt);
            }
            TextView repeat = findViewById(R.id.tv_repeat);
            repeat.setText(getRepeatText());
        }
    }

    @Override
    public void onBackPressed() {
        // Only edit mode validates and sets a result here. In add mode back closes without setting
        // a result, so the new silence is not handed back.
        if (isEdit) {
            if (!validateInput()) {
                return;
            }
            Intent intent = new Intent();
            intent.putExtra("silence", silence);
            intent.putExtra("index", index);
            setResult(RESULT_OK, intent);
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fl_silence_name:
                InputTextDialogFragment.newTitledInstance(this, silence.name, this)
                        .showWithTag(this, "input_name");
                break;
            case R.id.fl_silence_time:
                String[] pickerTime = FormatUtils.splitTimeRange(silence.startTime, silence.endTime);
                // When there is no split result, the picker receives two null strings.
                if (pickerTime == null) {
                    pickerTime = new String[2];
                }
                TimePickerDialogFragment.newInstance(this, getString(R.string.settings_pick_title_time), pickerTime[0], pickerTime[1], this)
                        .showWithTag(this, "set_time");
                break;
            case R.id.fl_silence_repeat:
                Intent intent = new Intent(this, SilenceRepeatActivity.class);
                intent.putExtra("repeat_time", repeatTime);
                startActivityForResultByDirection(intent, 1);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The finish item appears only in add mode; edit mode saves through back instead.
        if (!isEdit) {
            getMenuInflater().inflate(R.menu.menu_finish, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_finish) {
            if (!validateInput()) {
                return true;
            }
            Intent intent = new Intent();
            intent.putExtra("silence", silence);
            setResult(RESULT_OK, intent);
            // 跳过本类的返回校验，直接关闭
            super.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

/*
 * Lets the user pick an alarm delay from fixed options and stores it on the current user through
 * UserRepository. The label is filled at creation, the picker opens on tap with the tag
 * "picker_number", and onDialogClick updates the label and saves the chosen value.
 */
package com.zenranor.blehunter.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenranor.blehunter.entity.User;
import com.zenranor.blehunter.findthing.R;

import b.m.a.c_2;

import app.core.common.user.UserRepository;
import app.core.common.view.dialog.common.DialogCallback;
import app.core.common.view.dialog.common.NumberPickerDialog;

public class AppConfigActivity extends BaseActivity implements View.OnClickListener, DialogCallback {
    /**
     * Delay choices, shown with an "s" suffix. "-1" is parsed and saved in the same way as every
     * other entry.
     */
    public static final String[] delayOptions = new String[]{"-1", "0", "3", "5", "10", "15"};

    public User user;

    public TextView delayAlarmView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_config);
        setTitleText(R.string.app_config_title);
        User u = UserRepository.getInstance().getUser();
        user = checkNotNull(u);

        initViews();
    }

    public final void initViews() {
        View flDelayAlarm = findViewById(R.id.fl_delay_alarm);
        flDelayAlarm.setOnClickListener(this);

        delayAlarmView = (TextView) findViewById(R.id.tv_delay_alarm);
        if (delayAlarmView != null && user != null) {
            String times = user.delayAlarm + "s";
            delayAlarmView.setText(times);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fl_delay_alarm:
                // Without a user, the picker starts at "0".
                String curValue = user == null ? "0" : "" + user.delayAlarm;
                NumberPickerDialog dialog = NumberPickerDialog.newInstance(this,
                        R.string.app_config_delay_alarm,
                        curValue,
                        delayOptions,
                        this);
                dialog.showWithTag(this, "picker_number");
                break;
        }
    }

    @Override
    public void onDialogClick(c_2 dialog, int which) {
        String tag = dialog.getTag();
        switch (tag) {
            case "picker_number":
                {
                    // The label is updated before the save. saveDelay does nothing when user is
                    // null, so in that case the label changes but nothing is stored.
                    String value = ((NumberPickerDialog)dialog).getSelectedValue();
                    delayAlarmView.setText(value + "s");
                    saveDelay(Integer.parseInt(value));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Changes the user object in place, then writes it back through the repository.
     */
    public final void saveDelay(int delay) {
        if (user != null) {
            user.delayAlarm = delay;
            UserRepository.getInstance().saveUser(user);
        }
    }
}

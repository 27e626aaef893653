/*
 * Lets the user pick an alarm delay from a fixed list and stores it on the first saved user, in
 * the mapSourceFallback field. onCreate loads that user through finishIfNull before initViews
 * shows the current value with an "s" suffix. Tapping the row opens a number picker preset to the
 * stored value, and its button callback updates the label and saves the choice through
 * saveDelayAlarm.
 */
package com.wellelio.nutapp.ui.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.provider.UserDataHelper;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.ui.fragment.dialog.BaseDialogFragment;
import com.wellelio.nutapp.ui.fragment.dialog.NumberPickerDialogFragment;

public class AppConfigActivity extends BaseActivity implements View.OnClickListener, BaseDialogFragment.MyDialogInterface.OnDialogButtonClickListener {

    public User user;
    public TextView delayAlarmText;
    /**
     * These are the picker's choices, shown with an "s" suffix. Each must parse as an int, because
     * the selection goes through Integer.parseInt, and "-1" is stored as it is.
     */
    public final static String[] delayOptions = {"-1", "0", "3", "5", "10", "15"};

    public final void initViews() {
        findViewById(R.id.fl_delay_alarm).setOnClickListener(this);
        delayAlarmText =findViewById(R.id.tv_delay_alarm);
        if(delayAlarmText!=null&&user!=null){
            delayAlarmText.setText(user.mapSourceFallback+"s");
        }
    }

    /**
     * Writes the value into the user object and saves the whole user; does nothing when no user
     * was loaded.
     */
    public final void saveDelayAlarm(int delayAlarm){
        if(user!=null){
            user.mapSourceFallback=delayAlarm;
            UserDataHelper.getInstance().saveUser(user);
        }
    }

    @Override
    public void onDialogButtonClick(DialogFragment fragment, int which) {
        // Dispatches on the fragment tag set in onClick; only "picker_number" is handled, and
        // other tags are ignored.
        String tag = fragment.getTag();
        switch (tag) {
            case "picker_number":
                final String value = ((NumberPickerDialogFragment)fragment).getSelectedValue();
                delayAlarmText.setText(value+"s");
                saveDelayAlarm(Integer.parseInt(value));
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.fl_delay_alarm: {
                // Preselects the stored delay, or "0" when there is no user, and registers this
                // activity as the button listener.
                NumberPickerDialogFragment pickerFrag = NumberPickerDialogFragment.newInstance(this,R.string.app_config_delay_alarm,
                        user ==null?"0":user.mapSourceFallback+"",delayOptions,AppConfigActivity.this);
                pickerFrag.showWithTag(this, "picker_number");
            }
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_config);
        setActionBarTitleRes(R.string.app_config_title);
        // user must be assigned before initViews, which reads it to show the current delay.
        user =finishIfNull(UserDataHelper.getInstance().getFirstUser());
        initViews();
    }
}

/*
 * Edits the logged-in user's silent time periods. initViews loads the user's SilenceTime, sets the
 * switch and adds one row per Silence. Tapping add or a row opens SilenceAddOrEditActivity through
 * the host SilentModeSettingsActivity, with request code 1 for add and 2 for edit.
 * onActivityResult updates user.silenceTime and the rows while keeping list index and child-view
 * index in step, then saveChanges serialises the SilenceTime into user.safeTime, hands the user to
 * the activity and broadcasts a change. The changed flag gates saving, and the user field is
 * shared by all of these paths.
 */
package com.wellelio.nutapp.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.wellelio.nutapp.GsonHelper;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.RepeatTime;
import com.wellelio.nutapp.entity.Silence;
import com.wellelio.nutapp.entity.SilenceTime;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.ui.silent.SilenceAddOrEditActivity;
import com.wellelio.nutapp.ui.silent.SilentModeSettingsActivity;
import com.wellelio.nutapp.util.FormatUtils;
import com.wellelio.nutapp.util.ToastUtils;

import java.util.ArrayList;

public class SilentModePeriodFragment extends BaseFragment implements View.OnClickListener {

    private CheckBox switchBox;
    private TextView addTimeView;

    private LinearLayout silenceContainer;

    /**
     * Set by the switch and by results and never reset, so once true every later saveChanges call
     * writes.
     */
    private boolean changed = false;
    /**
     * Loaded in loadSilenceTime and then changed in place by every edit path.
     */
    User user;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_not_distrub_silence, container, false);
        switchBox = v.findViewById(R.id.cb_silence_switch);
        addTimeView = v.findViewById(R.id.tv_add_silence_time);

        silenceContainer = v.findViewById(R.id.ll_silence_time_container);

        initViews();
        return v;
    }

    /**
     * Does nothing when the fragment is detached; the cast requires SilentModeSettingsActivity as
     * the host.
     */
    private void startSettingsActivityForResult(Intent intent, int requestCode) {
        SilentModeSettingsActivity activity = (SilentModeSettingsActivity) getActivity();
        if (activity != null) {
            activity.startActivityForResultByDirection(intent, requestCode);
        }
    }

    private void updateSettingsUser(User user) {
        SilentModeSettingsActivity activity = (SilentModeSettingsActivity) getActivity();
        if (activity != null) {
            activity.saveUser(user);
        }
    }

    /**
     * Copies the switch into enabled, stores the whole SilenceTime as JSON in safeTime, and copies
     * the region flag from MyUserManager's current user as "1" or "0" before saving, so the saved
     * user carries both settings.
     */
    private void saveChanges(){
        if(changed){
            user.silenceTime.enabled = switchBox.isChecked() ? 1 : 0;
            user.safeTime = GsonHelper.getGson().toJson(user.silenceTime);
            user.setWifiRegionOpen(MyUserManager.getInstance().getUser().isRegionOpen() ? "1" : "0");

            updateSettingsUser(user);
            broadcastSilenceTimeChange();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Add result; a cancelled result changes nothing. A returned Silence is appended,
            // forces enabled to 1, and checks the switch with a tip if it was off. Checking the
            // switch also fires its listener, which saves as well.
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    changed = true;
                    final Silence silence = data != null ? data.getParcelableExtra("silence") : null;
                    if (!isLoggedIn())
                        return;
                    // Creates any missing containers so that an add works for a user with no saved
                    // periods.
                    if(user.silenceTime == null){
                        user.silenceTime = new SilenceTime();
                    }
                    if(user.silenceTime.silences == null){
                        user.silenceTime.silences = new ArrayList<>();
                    }
                    if (silence != null) {
                        user.silenceTime.silences.add(silence);
                        user.silenceTime.enabled = 1;

                        if (!switchBox.isChecked()) {
                            switchBox.setChecked(true);
                            ToastUtils.showToastResource(getActivity(), R.string.silence_open_tips);
                        }

                        addSilenceView(silence);
                    }
                    saveChanges();
                }
                break;
            // Edit result, handled whatever the result code. An index of -1 means there is nothing
            // to apply. The entry at index is removed; a null silence means deletion, so its row
            // goes too, otherwise the edited silence is reinserted at the same index and its
            // existing row is rebound. Example: with three periods, editing index 1 removes it and
            // inserts the new one at 1, leaving rows 0 and 2 untouched.
            case 2:
                changed = true;
                final int index = data == null ? -1 : data.getIntExtra("index", -1);
                final Silence oldSilence = data != null ? data.getParcelableExtra("silence") : null;
                if (index == -1)
                    return;
                if (!isLoggedIn())
                    return;
                user.silenceTime.silences.remove(index);
                if (oldSilence == null) {
                    silenceContainer.removeViewAt(index);
                } else {
                    user.silenceTime.silences.add(index, oldSilence);
                    bindSilenceView(oldSilence, silenceContainer.getChildAt(index));
                }
                saveChanges();
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_add_silence_time: {
                Intent intent = new Intent(getActivity(), SilenceAddOrEditActivity.class);
                startSettingsActivityForResult(intent, 1);
                break;
            }
        }
    }

    /**
     * Rows are appended in list order, so child i matches silences.get(i), which the removal and
     * rebind in onActivityResult depend on. The row is inflated without a parent, so its layout
     * params are set explicitly here.
     */
    private void addSilenceView(Silence silence) {
        final View view = getActivity().getLayoutInflater().inflate(R.layout.item_list_silence_time, null);
        bindSilenceView(silence, view);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.edge_margin_medium);
        silenceContainer.addView(view, layoutParams);

    }

    private void broadcastSilenceTimeChange() {
        if (getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.wellelio.action.silence.time.change"));
        }
    }

    /**
     * Returns null when there is no user; otherwise ensures user.silenceTime exists so callers can
     * read enabled directly.
     */
    private SilenceTime loadSilenceTime() {
        user = MyUserManager.getInstance().getUser();
        if (user == null) {
            return null;
        }

        if (user.silenceTime == null) {
            user.silenceTime = new SilenceTime();
        }
        return user.silenceTime;
    }

    private void bindSilenceView(final Silence silence, View view) {
        TextView nameText = view.findViewById(R.id.tv_name);
        TextView timeText = view.findViewById(R.id.tv_time);
        TextView repeatText = view.findViewById(R.id.tv_repeat);

        nameText.setText(silence.name);
        timeText.setText(FormatUtils.formatTimeRange(silence.startTime, silence.endTime));
        String repeatTime = "";
        // Only the first RepeatTime is shown. A days value of 127 gets the every-day label; any
        // other value is formatted against the short names from repeat_time_simple.
        if (!silence.repeatTimes.isEmpty()) {
            RepeatTime rt = silence.repeatTimes.get(0);
            if (rt.value == 127) {
                repeatTime = getString(R.string.settings_every_day);
            } else {
                repeatTime = FormatUtils.formatRepeat(getResources().getStringArray(R.array.repeat_time_simple), rt.value);
            }
        }
        repeatText.setText(repeatTime);
        view.setOnClickListener(null);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SilenceAddOrEditActivity.class);
                intent.putExtra("silence", silence);

                // The index is looked up at tap time rather than captured, so it reflects removals
                // made before the tap; indexOf uses equals and returns the first match.
                intent.putExtra("index", user.silenceTime.silences.indexOf(silence));
                intent.putExtra("edit", true);
                startSettingsActivityForResult(intent, 2);

            }
        });
    }

    private void initViews() {
        SilenceTime silenceTime = loadSilenceTime();

        addTimeView.setOnClickListener(this);

        // The switch is set before its listener is attached, so this initial state does not count
        // as a change or trigger a save.
        if(silenceTime != null){
            switchBox.setChecked(silenceTime.enabled == 1);
        }
        switchBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // When the session has lapsed, logout is started and the toggle is not saved.
                if (!isLoggedIn())
                    return;

                changed = true;
                saveChanges();
            }
        });

        if (silenceTime == null){
            return;
        }

        if (silenceTime.silences == null || silenceTime.silences.isEmpty()){
            return;
        }

        for(int index = 0; index < silenceTime.silences.size(); index++){
            addSilenceView(silenceTime.silences.get(index));
        }

    }
}

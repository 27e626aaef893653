/*
 * Edits the alert settings of one device, received as the "nut" extra and handed back as the
 * activity result on back. bindNutSettings fills the views from the nut's fields and registers
 * listeners. Checkbox changes, picker dialogs and the sound screen then write into that same nut
 * instance and persist it through markModifiedAndUpdate. Settings the device itself acts on, device alert
 * on/off and alert duration, are also sent as commands with sendRequestWithBundle. The BLE service
 * is bound only between onStart and onStop.
 */
package com.wellelio.nutapp.ui.device;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.ble.DeviceCmdFactory;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.db.entity.ShareUserInfo;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.ui.fragment.dialog.BaseDialogFragment;
import com.wellelio.nutapp.ui.fragment.dialog.NumberPickerDialogFragment;
import com.wellelio.nutapp.ui.fragment.dialog.TimePickerDialogFragment;
import com.wellelio.nutapp.ui.settings.PermissionStatusActivity;
import com.wellelio.nutapp.util.FormatUtils;
import com.wellelio.nutapp.util.ToastUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AlertModeSettingActivity extends BaseActivity implements View.OnClickListener,
        BaseDialogFragment.MyDialogInterface.OnDialogButtonClickListener, CompoundButton.OnCheckedChangeListener {

    public Nut nut;
    /**
     * Used by both number pickers; the chosen string is parsed with Integer.parseInt as seconds,
     * so every entry must stay numeric.
     */
    public static final String[] NOTICE_TIMES_OPTIONS
            = new String[]{"1", "3", "5", "10", "15", "30", "60"};

    /**
     * Kept as fields so onDialogButtonClick can update them; they stay null until bindNutSettings
     * runs.
     */
    public TextView deviceAlertNoticeTimesView;
    public TextView phoneAlertNoticeTimesView;

    /**
     * The clickable part of the permission tips opens PermissionStatusActivity; the underline is
     * removed, so only the colour span marks it.
     */
    public class PermissionLinkSpan extends ClickableSpan {
        @Override
        public void onClick(View widget) {
            Intent intent = new Intent(AlertModeSettingActivity.this, PermissionStatusActivity.class);
            startActivityByDirection(intent);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false);
        }
    }

    /**
     * An out-of-range type falls back to entry 0. For example, with four names in the array, type
     * 7 or -1 shows the first name.
     */
    public final String getSoundName(int type) {
        String[] soundList = getResources().getStringArray(R.array.sound);
        if (soundList.length <= type || type < 0) {
            type = 0;
        }
        return soundList[type];
    }

    /**
     * A null nut leaves every view untouched. Each checkbox is set before its listener is
     * attached, so filling in the initial state does not fire onCheckedChanged or save anything.
     */
    public final void bindNutSettings(Nut nut) {
        if (nut == null) {
            return;
        }

        CheckBox alertModeCheckBox = findViewById(R.id.cb_setting_alert_mode);
        alertModeCheckBox.setChecked(nut.isAlertModeOn());
        alertModeCheckBox.setOnCheckedChangeListener(this);
        setAlertSettingsVisible(nut.isAlertModeOn());
        TextView deviceAlertHeaderView = findViewById(R.id.tv_alert_mode_device_alert_header);
        deviceAlertHeaderView.setText(String.format("%s:", getString(R.string.settings_device_alert)));
        CheckBox deviceAlertcheckBox = findViewById(R.id.cb_device_alert);
        deviceAlertcheckBox.setChecked(nut.isDeviceAlertOn());
        deviceAlertcheckBox.setOnCheckedChangeListener(this);

        findViewById(R.id.fl_device_alert_period).setOnClickListener(this);
        TextView devicePeriodView = findViewById(R.id.tv_device_alert_period_time);
        String period = FormatUtils.formatAlertPeriod(nut.alertPeriodStart, nut.alertPeriodEnd);
        devicePeriodView.setText(period);

        findViewById(R.id.fl_device_alert_notice).setOnClickListener(this);
        deviceAlertNoticeTimesView = findViewById(R.id.tv_device_alert_notice_times);
        // A zero duration is shown as 5s, and the field is set to 5 in memory only; unlike the
        // phone branch below, it is not saved here.
        if (nut.deviceAlertSeconds == 0) {
            nut.deviceAlertSeconds = Nut.DEFAULT_ALERT_SECONDS;
        }

        deviceAlertNoticeTimesView.setText(String.format(Locale.getDefault(),"%ds", nut.deviceAlertSeconds));

        //phone alert
        TextView phoneAlertHeaderView = findViewById(R.id.tv_alert_mode_phone_alert_header);
        phoneAlertHeaderView.setText(String.format("%s:", getString(R.string.settings_phone_alert)));
        CheckBox alarmPhoneDisconnectionCheckBox = findViewById(R.id.cb_phone_alert_disconnect);
        alarmPhoneDisconnectionCheckBox.setChecked(nut.isPhoneAlertDisconnectOn());
        alarmPhoneDisconnectionCheckBox.setOnCheckedChangeListener(this);

        findViewById(R.id.fl_phone_alert_notice).setOnClickListener(this);
        findViewById(R.id.fl_phone_alert_sound).setOnClickListener(this);
        phoneAlertNoticeTimesView = findViewById(R.id.tv_phone_alert_notice_times);
        CheckBox alarmPhoneConnectionCheckBox = findViewById(R.id.cb_phone_alert_connect);
        alarmPhoneConnectionCheckBox.setChecked(nut.isPhoneAlertConnectOn());
        alarmPhoneConnectionCheckBox.setOnCheckedChangeListener(this);
        CheckBox phoneAlertRepeatCheckBox = findViewById(R.id.cb_phone_alert_repeat);
        phoneAlertRepeatCheckBox.setChecked(nut.phoneAlertRepeat == 1);
        phoneAlertRepeatCheckBox.setOnCheckedChangeListener(this);

        // A zero phone duration is replaced by 5 and saved right away.
        if (nut.phoneAlertSeconds != 0) {
            phoneAlertNoticeTimesView.setText(String.format(Locale.getDefault(),"%ds", nut.phoneAlertSeconds));
        } else {
            nut.phoneAlertSeconds = Nut.DEFAULT_ALERT_SECONDS;
            markModifiedAndUpdate(this.nut);
            phoneAlertNoticeTimesView.setText("5s");
        }
        ((TextView)findViewById(R.id.tv_phone_alert_sound)).setText(getSoundName(nut.alertSound));

        // permission status tips
        String tips = getString(R.string.permission_status_open_tips);
        // The tips string must contain "%1" followed by text. That text becomes the link. For
        // example, "Tap %1here" gives connectText "here", text "Tap here", index 4 and a span of 4
        // to 8.
        String connectText = tips.split("%1")[1];
        String text = tips.replace("%1", "");
        int index = text.indexOf(connectText);
        SpannableString spannableString = new SpannableString(text);
        spannableString.setSpan(new ForegroundColorSpan(getCompatColor(R.color.c6)), index, index + connectText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new PermissionLinkSpan(), index, index + connectText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView openTipsView = findViewById(R.id.tv_open_permission_tips);
        openTipsView.setText(spannableString);
        openTipsView.setOnClickListener(this);
        // LinkMovementMethod lets the ClickableSpan receive taps. The view's own click listener
        // opens the same screen.
        openTipsView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Turning the mode off always sends false to the device. Turning it on sends true only when
     * nut.shouldDeviceAlert agrees.
     */
    public void onAlertModeToggled(final boolean isChecked) {
        if (isChecked) {
            List<ShareUserInfo> shareUsers = nut.shareUsers;
            if (shareUsers != null && !shareUsers.isEmpty()) {
            }
        }
        // Stored inverted: checked means alertModeOff 0.
        nut.alertModeOff = isChecked ? 0 : 1;
        setAlertSettingsVisible(nut.isAlertModeOn());
        markModifiedAndUpdate(nut);
        boolean showAlert = isChecked && nut.shouldDeviceAlert(this);
        sendRequestWithBundle(DeviceCmdFactory.createDisconnectAlertCommand(nut.deviceId, showAlert));
        trackAlertModeEvent(nut, isChecked ? "value_on" : "value_off");
    }

    /**
     * Records nut.id, not deviceId. A null nut or device type is recorded as the string "Null".
     */
    public final void trackAlertModeEvent(Nut nut, String status) {
        Map<String, String> properties = new HashMap<>();
        String deviceId = nut == null ? "Null" : "" + nut.id;
        properties.put("key_device_id", deviceId);
        String deviceType = nut == null
                || nut.category == null ? "Null" : nut.category;
        properties.put("key_device_type", deviceType);
        properties.put("key_alert_mode_status", status);
        NutTrackerApplication.getInstance().getStatsApi().trackEvent("event_device_alert_mode", properties);
    }

    public final void setAlertSettingsVisible(boolean visible) {
        findViewById(R.id.ll_alert_mode_setting_container).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * All saves go through here, so the nut is always marked modified before updateNut.
     */
    public final void markModifiedAndUpdate(Nut nut) {
        nut.markModified();
        updateNut(nut);
    }

    @Override
    public void onDialogButtonClick(DialogFragment dialogFragment, int which) {
        String tag = dialogFragment.getTag();
        switch (tag) {
            case "number_picker_tag_phone_alert":
                NumberPickerDialogFragment pickerDialogFragment = (NumberPickerDialogFragment) dialogFragment;
                String days = pickerDialogFragment.getSelectedValue();
                int daysInt = Integer.parseInt(days);
                if (phoneAlertNoticeTimesView != null) {
                    phoneAlertNoticeTimesView.setText(String.format("%ss", days));
                }
                if (nut != null) {
                    nut.phoneAlertSeconds = daysInt;
                    // Phone durations under 5 s reset alertSound to 0. Picking "3" stores 3
                    // seconds and sound 0, while picking "10" keeps the chosen sound.
                    if (daysInt < 5) {
                        nut.alertSound = 0;
                    }
                    markModifiedAndUpdate(nut);
                }
                break;
            case "time_picker_tag_set_time":
                TimePickerDialogFragment timePickerDialogFragment = (TimePickerDialogFragment)dialogFragment;
                String startTime = timePickerDialogFragment.getStartTime();
                String endTime = timePickerDialogFragment.getEndTime();
                // The parsed values are stored, but the label shows the raw picker strings joined
                // with "--".
                int[] startAndEndTime = FormatUtils.parseAlertPeriod(startTime, endTime);
                if (nut != null) {
                    nut.alertPeriodStart = startAndEndTime[0];
                    nut.alertPeriodEnd = startAndEndTime[1];
                    markModifiedAndUpdate(nut);
                }
                LocalBroadcastManager.getInstance(this)
                        .sendBroadcast(new Intent("com.wellelio.action.alert.period.change"));
                TextView devicePeriodView = findViewById(R.id.tv_device_alert_period_time);
                devicePeriodView.setText(startTime + "--" + endTime);
                break;
            case "number_picker_tag_device_alert":
                NumberPickerDialogFragment pickerDialogFragment1 = (NumberPickerDialogFragment) dialogFragment;
                String second = pickerDialogFragment1.getSelectedValue();
                if (deviceAlertNoticeTimesView != null) {
                    deviceAlertNoticeTimesView.setText(String.format("%ss", second));
                }

                // The duration command is sent and saved whether or not the device is connected;
                // the toast only tells the user to retry when it is not.
                if (nut != null) {
                    int seconds = Integer.parseInt(second);
                    nut.deviceAlertSeconds = seconds;
                    sendRequestWithBundle(DeviceCmdFactory.createAlertPeriodCommand(nut.deviceId, seconds));
                    markModifiedAndUpdate(nut);
                    if (!nut.isConnected()) {
                        ToastUtils.showToastResource(this, R.string.toast_fail_retry);
                    }
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored.
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            // Request code used when onClick starts SettingAlertSoundActivity. The sound is only
            // set in memory here and is returned to the caller through onBackPressed.
            case 1000:
                if (data != null && nut != null) {
                    int soundId = data.getIntExtra("selected_sound", 0);
                    nut.alertSound = soundId;
                    ((TextView)findViewById(R.id.tv_phone_alert_sound)).setText(getSoundName(soundId));
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Reuses the launching intent, replacing its "nut" extra with the edited instance.
        Intent intent = getIntent();
        intent.putExtra("nut", nut);
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each phone toggle stores 1 or 0 in its field and saves; the device alert toggle also
        // tells the device.
        switch (buttonView.getId()) {
            case R.id.cb_setting_alert_mode:
                onAlertModeToggled(isChecked);
                break;
            case R.id.cb_device_alert:
                if (nut != null) {
                    nut.deviceAlert = isChecked ? 1 : 0;
                    // As with the mode toggle, true is sent only when the box is checked and
                    // shouldDeviceAlert agrees.
                    boolean showAlert = isChecked && nut.shouldDeviceAlert(this);
                    sendRequestWithBundle(DeviceCmdFactory.createDisconnectAlertCommand(nut.deviceId, showAlert));
                    markModifiedAndUpdate(nut);
                }
                break;
            case R.id.cb_phone_alert_disconnect:
                if (nut != null) {
                    nut.phoneAlertDisconnect = isChecked ? 1 : 0;
                    markModifiedAndUpdate(nut);
                }
                break;
            case R.id.cb_phone_alert_repeat:
                if (nut != null) {
                    nut.phoneAlertRepeat = isChecked ? 1 : 0;
                    markModifiedAndUpdate(nut);
                }
                break;
            case R.id.cb_phone_alert_connect:
                if (nut != null) {
                    nut.phoneAlertConnect = isChecked ? 1 : 0;
                    markModifiedAndUpdate(nut);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.fl_device_alert_period:
                if (nut != null) {
                    // A null split result becomes two null strings, so the picker opens with no
                    // preset times.
                    String[] startAndEndTime = FormatUtils.splitAlertPeriod(nut.alertPeriodStart,nut.alertPeriodEnd);
                    if(startAndEndTime == null) {
                        startAndEndTime = new String[2];
                    }
                    TimePickerDialogFragment.newInstance(this
                            , getString(R.string.settings_app_alert_period)
                            , startAndEndTime[0]
                            , startAndEndTime[1]
                            , this)
                            .showWithTag(this, "time_picker_tag_set_time");
                }
                break;
            case R.id.fl_device_alert_notice:
                // The preset is the current duration, or "5" when there is no nut or the value is
                // zero or less.
                String no = nut != null && nut.deviceAlertSeconds > 0 ?  nut.deviceAlertSeconds + ""  : "5";
                NumberPickerDialogFragment.newInstance(this
                        , R.string.settings_app_notice_number
                        , no
                        , NOTICE_TIMES_OPTIONS
                        , this)
                        .show(getSupportFragmentManager(), "number_picker_tag_device_alert");
                break;
            case R.id.fl_phone_alert_notice:
                String number = nut != null && nut.phoneAlertSeconds > 0 ? nut.phoneAlertSeconds + "" : "5";
                NumberPickerDialogFragment.newInstance(this
                        , R.string.settings_app_notice_number
                        , number
                        , NOTICE_TIMES_OPTIONS, this)
                        .show(getSupportFragmentManager(), "number_picker_tag_phone_alert");
                break;
            case R.id.fl_phone_alert_sound:
                // The chosen sound comes back in onActivityResult under request code 1000.
                Intent intent = new Intent(this, SettingAlertSoundActivity.class);
                intent.putExtra("nut", nut);
                startActivityForResultByDirection(intent, 1000);
                break;
            case R.id.tv_open_permission_tips:
                startActivityByDirection(new Intent(this, PermissionStatusActivity.class));
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initServiceBinding();
        setContentView(R.layout.activity_alert_mode_setting);
        setActionBarTitleRes(R.string.settings_tab_text_mode_tracker);
        // nut must be assigned before bindNutSettings, which reads it.
        nut = finishIfNull(getIntent().getParcelableExtra("nut"));
        bindNutSettings(nut);
    }

    @Override
    public void onStart() {
        super.onStart();
        bindBleService();
    }

    @Override
    public void onStop() {
        // Unbinds before super.onStop, the reverse of onStart.
        unbindBleService();
        super.onStop();
    }
}

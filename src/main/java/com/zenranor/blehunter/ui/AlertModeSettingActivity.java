/*
 * Edits one device's alert settings, received as the "nut" extra: the master alert mode switch,
 * device alert with its active period and count, and phone alerts on connect and disconnect with
 * repeat, count and sound. Each change updates the in-memory device and persists it with saveNut.
 * Settings the device itself acts on are also sent as commands through the device service, which
 * is bound in onStart. Picker results come back through onDialogClick, keyed by the tag each
 * dialog was shown with, and the sound choice comes back through onActivityResult with request
 * code 1000. On back, the edited device is returned to the caller with RESULT_OK.
 */
package com.zenranor.blehunter.ui;

import android.app.Activity;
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

import com.zenranor.blehunter.db.entity.Nut;
import com.zenranor.blehunter.db.entity.ShareUserInfo;
import com.zenranor.blehunter.findthing.R;

import b.m.a.c_2;
import b.q.a.a_2;

import app.core.common.Analytics;
import app.core.common.device.ActionFactory;
import app.core.common.view.dialog.common.DialogCallback;
import app.core.common.view.dialog.common.NumberPickerDialog;
import app.core.common.view.dialog.common.TimePickerDialog;
import app.core.common.util.StringFormatUtils;
import app.core.common.util.ToastUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AlertModeSettingActivity extends BaseActivity implements View.OnClickListener, DialogCallback,
        CompoundButton.OnCheckedChangeListener {
    /**
     * The choices offered by both count pickers. The picked string is parsed with Integer.parseInt
     * in onDialogClick.
     */
    public static final String[] noticeTimesOptions = new String[]{"5", "10", "15", "30", "60"};

    public Nut nut;

    /**
     * Kept as fields so onDialogClick can update these labels after a pick.
     */
    public TextView deviceAlertTimesView;
    public TextView phoneAlertTimesView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initServiceMessenger();
        setContentView(R.layout.activity_alert_mode_setting);
        setTitleText(R.string.settings_tab_text_mode_tracker);
        Intent intent = getIntent();
        nut = intent.getParcelableExtra("nut");
        nut = checkNotNull(nut);
        bindNut(nut);
    }

    @Override
    public void onStart() {
        super.onStart();
        bindDeviceService();
    }

    @Override
    public void onStop() {
        unbindDeviceService();
        super.onStop();
    }


    public final void setContainerVisible(boolean visible) {
        View view = findViewById(R.id.ll_alert_mode_setting_container);
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Ids that are negative or not below the array length fall back to the first name. For
     * example, id 7 with a five-entry array shows entry 0.
     */
    public final String getSoundName(int soundID) {
        final String[] soundNameArray = getResources().getStringArray(R.array.sound);
        if (soundNameArray.length <= soundID || soundID < 0) {
            soundID = 0;
        }
        return soundNameArray[soundID];
    }

    /**
     * Fills every control from the device and then registers its listener. Because setChecked runs
     * before each listener is attached, filling the UI does not call onCheckedChanged and sends no
     * command.
     */
    public final void bindNut(Nut nut) {
        if (nut == null) {
            return;
        }

        CheckBox cbSettingAlertMode = (CheckBox) findViewById(R.id.cb_setting_alert_mode);
        cbSettingAlertMode.setChecked(nut.isAlertModeOn());
        cbSettingAlertMode.setOnCheckedChangeListener(this);
        setContainerVisible(nut.isAlertModeOn());

        TextView tvAlertModeDeviceAlertHeader = (TextView) findViewById(R.id.tv_alert_mode_device_alert_header);
        tvAlertModeDeviceAlertHeader.setText(String.format("%s:", getString(R.string.settings_device_alert)));
        CheckBox cbDeviceAlert = (CheckBox) findViewById(R.id.cb_device_alert);
        cbDeviceAlert.setChecked(nut.isDeviceAlertOn());
        cbDeviceAlert.setOnCheckedChangeListener(this);

        View flDeviceAlertPeriod = findViewById(R.id.fl_device_alert_period);
        flDeviceAlertPeriod.setOnClickListener(this);
        String alertPeriod = StringFormatUtils.formatPeriodText(nut.alertPeriodStart, nut.alertPeriodEnd);
        TextView tvDeviceAlertPeriod = (TextView) findViewById(R.id.tv_device_alert_period_time);
        tvDeviceAlertPeriod.setText(alertPeriod);

        View flDeviceAlertNotice = findViewById(R.id.fl_device_alert_notice);
        flDeviceAlertNotice.setOnClickListener(this);
        deviceAlertTimesView = (TextView) findViewById(R.id.tv_device_alert_notice_times);
        // A stored device count of 0 is displayed and kept in memory as 5 but is not saved here,
        // unlike the phone count below.
        if (nut.deviceAlertTimes == 0) {
            nut.deviceAlertTimes = 5;
        }
        deviceAlertTimesView.setText(String.format(Locale.getDefault(), "%ds", nut.deviceAlertTimes));

        TextView tvAlertModePhoneAlertHeader = (TextView) findViewById(R.id.tv_alert_mode_phone_alert_header);
        tvAlertModePhoneAlertHeader.setText(String.format("%s:",getString(R.string.settings_phone_alert)));
        CheckBox cbPhoneAlertDisconnect = (CheckBox) findViewById(R.id.cb_phone_alert_disconnect);
        cbPhoneAlertDisconnect.setChecked(nut.isPhoneAlertDisconnectOn());
        cbPhoneAlertDisconnect.setOnCheckedChangeListener(this);

        View flPhoneAlertNotice = findViewById(R.id.fl_phone_alert_notice);
        flPhoneAlertNotice.setOnClickListener(this);

        View flPhoneAlertSound = findViewById(R.id.fl_phone_alert_sound);
        flPhoneAlertSound.setOnClickListener(this);
        phoneAlertTimesView = (TextView) findViewById(R.id.tv_phone_alert_notice_times);

        CheckBox cbPhoneAlertConnect = (CheckBox) findViewById(R.id.cb_phone_alert_connect);
        cbPhoneAlertConnect.setChecked(nut.isPhoneAlertConnectOn());
        cbPhoneAlertConnect.setOnCheckedChangeListener(this);

        CheckBox phoneAlarmRepeatCb = (CheckBox) findViewById(R.id.cb_phone_alert_repeat);
        phoneAlarmRepeatCb.setChecked(nut.phoneAlertRepeat == 1);
        phoneAlarmRepeatCb.setOnCheckedChangeListener(this);

        //设置连接、断开提醒时，设置提醒次数后，闹钟响几声更新UI
        if (nut.phoneAlertTimes !=0){
            phoneAlertTimesView.setText(String.format(Locale.getDefault(), "%ds", nut.phoneAlertTimes));
        } else {
            // A phone count of 0 is replaced with 5 and saved at once.
            nut.phoneAlertTimes = 5;
            saveNut(this.nut);
            phoneAlertTimesView.setText("5s");
        }
        TextView tvPhoneAlertSound = (TextView) findViewById(R.id.tv_phone_alert_sound);
        tvPhoneAlertSound.setText(getSoundName(nut.alertSound));

        // 权限打开提示
        String text = getString(R.string.permission_status_open_tips);
        // The tip string marks its clickable part with "%1", so it needs at least one marker. The
        // link text is whatever follows the first marker, up to a second marker or the end. The
        // markers are then removed and the link text is located in what remains. For example,
        // "Allow %1Open settings" yields link text "Open settings" inside "Allow Open settings".
        String clickText = text.split("%1")[1];
        text = text.replace("%1", "");
        int startIndex = text.indexOf(clickText);
        SpannableString spannable = new SpannableString(text);

        // The colour span and the link span cover the same range. LinkMovementMethod is needed for
        // the ClickableSpan to receive taps.
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(getColorCompat(R.color.c6));
        spannable.setSpan(colorSpan, startIndex, startIndex + clickText.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        PermissionLinkSpan linkSpan = new PermissionLinkSpan();
        spannable.setSpan(linkSpan, startIndex, startIndex + clickText.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView tvOpenTips = (TextView) findViewById(R.id.tv_open_permission_tips);
        tvOpenTips.setText(spannable);
        tvOpenTips.setOnClickListener(this);
        tvOpenTips.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Opens the permission status screen when the highlighted text is tapped. The underline is
     * removed, so the link stands out by colour alone.
     */
    public class PermissionLinkSpan extends ClickableSpan {

        @Override
        public void onClick(View widget) {
            Intent intent = new Intent(AlertModeSettingActivity.this, PermissionStatusActivity.class);
            launchActivity(intent);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false);
        }
    }


    /**
     * Alert mode is stored inverted: alertModeOff is 0 when the switch is on and 1 when it is off.
     * Turning the switch on sends a device alert command that enables alerting only if
     * canDeviceAlert also agrees; turning it off always sends it disabled. The analytics event
     * records value_on or value_off.
     */
    public void onAlertModeChanged(boolean checked) {
        if (checked) {
            List<ShareUserInfo> shareUsers = nut.shareUsers;
            if (shareUsers != null) {
                shareUsers.isEmpty();
            }
        }
        nut.alertModeOff = checked ? 0 : 1;
        setContainerVisible(nut.isAlertModeOn());
        saveNut(nut);

        boolean isClose = checked && nut.canDeviceAlert(this);
        sendToService(ActionFactory.buildDeviceAlertCommand(nut.address, isClose));

        trackAlertModeEvent(nut, checked ? "value_on" : "value_off");
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.cb_setting_alert_mode:
                onAlertModeChanged(isChecked);
                break;
            case R.id.cb_device_alert:
                if (nut != null) {
                    nut.deviceAlert = isChecked ? 1 : 0;
                    // Follows the same rule as the master switch: the device is told to alert only
                    // when the box is checked and canDeviceAlert agrees.
                    boolean isOn = isChecked && nut.canDeviceAlert(this);

                    byte[] data = ActionFactory.buildDeviceAlertCommand(nut.address, isOn);
                    sendToService(data);
                    saveNut(nut);
                }
                break;
            case R.id.cb_phone_alert_repeat:
                if (nut != null) {
                    // This flag and the two below are only persisted as 0 or 1; no command is sent
                    // to the device.
                    nut.phoneAlertRepeat = isChecked ? 1 : 0;
                    saveNut(nut);
                }
                break;
            case R.id.cb_phone_alert_disconnect:
                if (nut != null) {
                    nut.phoneAlertDisconnect = isChecked ? 1 : 0;
                    saveNut(nut);
                }
                break;
            case R.id.cb_phone_alert_connect:
                if (nut != null) {
                    nut.phoneAlertConnect = isChecked ? 1 : 0;
                    saveNut(nut);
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
                    int start = nut.alertPeriodStart;
                    int end = nut.alertPeriodEnd;
                    // The stored start and end values are formatted into picker strings. If
                    // formatting returns null, both picker times start as null.
                    String[] time = StringFormatUtils.formatTimePeriod(start, end);
                    if (time == null) {
                        time = new String[2];
                    }
                    TimePickerDialog.newInstance(this, getString(R.string.settings_app_alert_period),
                            time[0], time[1], this).showWithTag(this,
                            "time_picker_tag_set_time");
                }
                break;

            case R.id.fl_device_alert_notice:
                {
                    // With no device, or a count below 5, the picker opens at "5".
                    String curValue = nut != null && nut.deviceAlertTimes >= 5 ? "" + nut.deviceAlertTimes : "5";
                    NumberPickerDialog dialog = NumberPickerDialog.newInstance(this,
                            R.string.settings_app_notice_number,
                            curValue,
                            noticeTimesOptions,
                            this);
                    dialog.show(getSupportFragmentManager(), "number_picker_tag_device_alert");
                }
                break;

            case R.id.fl_phone_alert_notice:
                {
                    String curValue = nut != null && nut.phoneAlertTimes >= 5 ? "" + nut.phoneAlertTimes : "5";
                    NumberPickerDialog dialog = NumberPickerDialog.newInstance(this,
                            R.string.settings_app_notice_number,
                            curValue,
                            noticeTimesOptions,
                            this);
                    dialog.show(getSupportFragmentManager(), "number_picker_tag_phone_alert");
                }
                break;

            case R.id.fl_phone_alert_sound:
            {
                Intent intent = new Intent(this, SettingAlertSoundActivity.class);
                intent.putExtra("nut", nut);
                // The chosen sound comes back in onActivityResult under request code 1000.
                launchActivityForResult(intent, 1000);
            }
                break;
            case R.id.tv_open_permission_tips:
                // 开启权限提示
                Intent startIntent = new Intent(this, PermissionStatusActivity.class);
                launchActivity(startIntent);
            default:
                break;
        }
    }

    @Override
    public void onDialogClick(c_2 dialog, int which) {
        String tag = dialog.getTag();
        switch (tag) {
            case "time_picker_tag_set_time":
                TimePickerDialog timePickerDialog = (TimePickerDialog) dialog;
                String start = timePickerDialog.getStartTime();
                String end = timePickerDialog.getEndTime();
                // Converts the picked start and end strings into the two stored ints: index 0 is
                // the start and index 1 is the end.
                int[] period = StringFormatUtils.parseTimePeriod(start, end);
                if (nut != null) {
                    nut.alertPeriodStart = period[0];
                    nut.alertPeriodEnd = period[1];
                    saveNut(nut);
                }

                Intent intent = new Intent("com.wellelio.action.alert.period.change");
                a_2.b(this).d(intent);

                TextView tvDeviceAlertPeriodTime = (TextView) findViewById(R.id.tv_device_alert_period_time);
                // The label shows the raw picker strings joined by "--", not the parsed values.
                start = start + "--" + end;
                tvDeviceAlertPeriodTime.setText(start);
                break;
            case "number_picker_tag_device_alert":
                {
                    String times = ((NumberPickerDialog) dialog).getSelectedValue();
                    if (deviceAlertTimesView != null) {
                        deviceAlertTimesView.setText(String.format("%ss", times));
                    }
                    if (nut != null) {
                        // The device count is sent to the device and saved. If the device is not
                        // connected, a retry toast appears after the save, so the new value stays
                        // stored either way.
                        int value = Integer.parseInt(times);
                        nut.deviceAlertTimes = value;

                        byte[] command = ActionFactory.buildAlertTimesCommand(nut.address, value);
                        sendToService(command);
                        saveNut(nut);
                        if (!nut.isConnected()) {
                            ToastUtil.showMessage(this, R.string.toast_fail_retry);
                        }
                    }
                }
                break;

            case "number_picker_tag_phone_alert":
                {
                    String times = ((NumberPickerDialog) dialog).getSelectedValue();
                    // The phone count is parsed before the device check and is only saved; no
                    // device command is sent.
                    int value = Integer.parseInt(times);
                    if (phoneAlertTimesView != null) {
                        phoneAlertTimesView.setText(String.format("%ss", times));
                    }
                    if (nut != null) {
                        nut.phoneAlertTimes = value;
                        saveNut(nut);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * A missing device or device type is recorded as the text "Null".
     */
    public final void trackAlertModeEvent(Nut nut, String optionName) {
        Map<String, String> params = new HashMap<>();
        params.put("key_device_id", nut != null ? (nut.deviceId + "") : "Null");
        params.put("key_device_type",
                nut != null && nut.deviceType != null ? nut.deviceType : "Null");
        params.put("key_alert_mode_status", optionName);

        Analytics.onEvent(this, "event_device_alert_mode", params);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK leaves the current sound unchanged.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 1000:
                if (data != null) {
                    if (nut != null) {
                        // A missing "selected_sound" extra selects sound 0. The new id is set on
                        // the object but not saved here; it reaches the caller through
                        // onBackPressed.
                        int id = data.getIntExtra("selected_sound", 0);
                        nut.alertSound = id;
                        TextView tvPhoneAlertSound = (TextView) findViewById(R.id.tv_phone_alert_sound);
                        tvPhoneAlertSound.setText(getSoundName(id));
                    }
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Reuses the launching intent as the result, so the caller receives the edited device
        // under "nut".
        Intent intent = getIntent();
        intent.putExtra("nut", nut);
        setResult(Activity.RESULT_OK, intent);
        super.onBackPressed();
    }
}

/*
 * Drives the app settings screen: alert switches, language, map source, repair, doctor feedback,
 * shortcut pages and hidden test tools. Checkbox changes edit the User held by MyUserManager and
 * keep the alert switches consistent with each other. They save through saveUserSettings and set
 * settingsChanged, which onStop turns into one analytics event. The language dialog calls back
 * into onLanguagePicked, and the map dialog calls back into onTypeSelected. The doctor entry sends
 * message 100, and onServiceMessage turns a message 100 carrying a result string into a web page.
 * bindBleService in onStart and unbindBleService in onStop form a pair.
 */
package com.wellelio.nutapp.ui.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.core.os.LocaleListCompat;
import androidx.fragment.app.DialogFragment;

import com.wellelio.nutapp.Config;
import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.entity.MultiLanguage;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.mqtt.MQTTTestActivity;
import com.wellelio.nutapp.ui.MainActivity;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.ui.common.JumpWebViewActivity;
import com.wellelio.nutapp.ui.fragment.dialog.BottomListDialog;
import com.wellelio.nutapp.ui.fragment.dialog.LanguagePickerDialogFragment;
import com.wellelio.nutapp.ui.fragment.dialog.MapSourceBLDialog;
import com.wellelio.nutapp.ui.silent.SilentModeListActivity;
import com.wellelio.nutapp.util.GeneralUtil;
import com.wellelio.nutapp.util.MultiLanguageUtils;
import com.wellelio.nutapp.util.PrefUtils;
import com.wellelio.nutapp.util.TargetUtils;
import com.wellelio.nutapp.util.ToastUtils;

import java.util.HashMap;
import java.util.Map;

public class SettingActivity extends BaseActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, BottomListDialog.BottomListTypeListener {

    /**
     * Kept as a field so onClick can reset it in the lite build, where the box has a click
     * listener instead of a checked-change listener.
     */
    public CheckBox smartAlertCheckBox;
    /**
     * Set by every saved checkbox change. onStop sends analytics once and clears the flag, so
     * several toggles in one visit give one event.
     */
    public boolean settingsChanged = false;
    /**
     * Running count of taps on the smart alert label, compared in onClick.
     */
    public int smartAlertClickCount = 0;

    /**
     * Compares display names: origin is the name shown when the dialog opened, and today is the
     * name picked. An unchanged pick does nothing. Otherwise findLanguageByName resolves the name,
     * falling back to FOLLOW_SYSTEM, and applyLanguage restarts MainActivity in a cleared task.
     * The label on this screen is updated as well.
     */
    private void onLanguagePicked(String origin,
                                  DialogFragment dialogFragment,
                                  int which) {

        LanguagePickerDialogFragment languagePickerDialogFragment = (LanguagePickerDialogFragment) dialogFragment;
        String today = languagePickerDialogFragment.getContent();
        if (!origin.equals(today)) {
            MultiLanguage multiLanguage = findLanguageByName(today);
            if (multiLanguage != null) {
                applyLanguage(multiLanguage);
            }
            setLanguageText(today);
        }
    }

    public final void applyLanguage(MultiLanguage multiLanguage) {
        // FOLLOW_SYSTEM applies the first system locale now but saves empty language and country,
        // so the stored choice is follow-system rather than whichever locale happened to be
        // current. If the system list is null or empty, nothing is applied, but the empty values
        // are still saved.
        if(multiLanguage.equals(MultiLanguage.FOLLOW_SYSTEM)){
            LocaleListCompat localeListCompat = MultiLanguageUtils.getSystemLocales();
            if(localeListCompat != null && !localeListCompat.isEmpty()) {
                MultiLanguageUtils.applyLanguage(this, localeListCompat.get(0).getLanguage(), localeListCompat.get(0).getCountry());
            }
            MultiLanguageUtils.saveLanguage(this, "", "");
        }
        else {
            MultiLanguageUtils.applyLanguage(this, multiLanguage.getLanguage(), multiLanguage.getCountry());
            MultiLanguageUtils.saveLanguage(this, multiLanguage.getLanguage(), multiLanguage.getCountry());
        }
        // Clearing the task recreates every screen, this one included, under the new locale.
        startActivityClearTask(this, MainActivity.class);
    }

    /**
     * Starts cls as the root of a fresh task. FLAG_ACTIVITY_CLEAR_TASK only takes effect together
     * with FLAG_ACTIVITY_NEW_TASK, so both flags are set.
     */
    public static void startActivityClearTask(Activity activity, Class<?> cls) {
        Intent intent = new Intent(activity, cls);
        //清空任务栈并在新任务中启动(0x10008000)
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /**
     * Returns the name of the first enum entry whose language and country both equal the saved
     * preferences. When nothing matches, it returns the localized global_auto string.
     */
    public String getCurrentLanguageName() {
        String language = PrefUtils.getAppLanguage(this);
        String country = PrefUtils.getAppCountry(this);
        for (MultiLanguage type : MultiLanguage.values()) {
            if (type.getLanguage().equals(language) && type.getCountry().equals(country)) {
                return type.getName();
            }
        }

        return getString(R.string.global_auto);
    }


    /**
     * The loop does not break, so if two entries share a name, the last one wins. A null, empty or
     * unmatched name gives FOLLOW_SYSTEM, so the result is never null.
     */
    public final MultiLanguage findLanguageByName(String name) {
        MultiLanguage res = MultiLanguage.FOLLOW_SYSTEM;
        if (!TextUtils.isEmpty(name)) {
            for (MultiLanguage type : MultiLanguage.values()) {
                if (type.getName().equals(name)) {
                    res = type;
                }
            }
        }
        return res;
    }


    /**
     * mapSource 1 shows AMap and 2 shows Google. 0, any other value, or no logged-in user shows
     * global_auto. For example, picking map_source_1 in onTypeSelected stores 0, so the label
     * reads auto.
     */
    public final String getMapSourceName() {
        String res = getString(R.string.global_auto);
        User user = MyUserManager.getInstance().getUser();
        if (user != null) {
            switch (user.mapSource) {
                case 1:
                    res = "AMap";
                    break;
                case 2:
                    res = "Google";
                    break;
            }
        }
        return res;
    }


    @Override
    public void onServiceMessage(Message msg) {
        // Messages that arrive while the activity is finishing are dropped, so no web page opens
        // from a closing screen.
        if (isFinishing()) {
            return;
        }

        Bundle bundle = msg.getData();
        switch (msg.what) {
            case 100: {
                User user = MyUserManager.getInstance().getUser();
                // The result string fills the first slot of Config.doctorFeedbackUrl and the access
                // token the second. Nothing opens if the user or the string is missing.
                String latlng = bundle.getString("bluetooth_service_extra_result");
                if (user != null && !TextUtils.isEmpty(latlng)) {
                    Intent intent = new Intent(this, JumpWebViewActivity.class);
                    intent.putExtra("URL", String.format(Config.doctorFeedbackUrl, latlng, user.accessToken));
                    startActivityByDirection(intent);
                }
                break;
            }
        }
    }

    /**
     * Reads every alert flag once from MyUserManager and mirrors the rules of onCheckedChanged.
     * Sound and vibration are locked while smart alert is on, and alert-on-silent is usable only
     * while sound is on.
     */
    public void initViews() {
        boolean smartAlertOn = MyUserManager.getInstance().isSmartAlertOn();
        boolean phoneAlertSoundOn = MyUserManager.getInstance().isAlertSoundOn();
        boolean phoneAlertVibration = MyUserManager.getInstance().isAlertVibrationOn();
        boolean phoneAlertOnSilent = MyUserManager.getInstance().isAlertOnSilent();
        boolean supportMember = MyUserManager.getInstance().isMemberOn();

        smartAlertCheckBox = findViewById(R.id.cb_phone_smart_alert);
        // In the lite build, the smart alert box is neither set from the saved value nor given a
        // checked-change listener. Its click listener leads to the reset and the unsupported
        // message in onClick.
        if(!TargetUtils.isLiteTarget()){
            smartAlertCheckBox.setChecked(smartAlertOn);
            smartAlertCheckBox.setOnCheckedChangeListener(this);
        }
        else{
            smartAlertCheckBox.setOnClickListener(this);
        }

        CheckBox phoneAlertCheckBox = findViewById(R.id.cb_phone_alert_sound);
        // Each box is ticked before its listener is attached, so restoring the saved state does
        // not fire onCheckedChanged. Otherwise every open would save settings and set
        // settingsChanged.
        phoneAlertCheckBox.setChecked(phoneAlertSoundOn);
        phoneAlertCheckBox.setOnCheckedChangeListener(this);
        phoneAlertCheckBox.setEnabled(!smartAlertOn);

        CheckBox phoneAlertVibrationCheckBox = findViewById(R.id.cb_phone_alert_vibration);
        phoneAlertVibrationCheckBox.setChecked(phoneAlertVibration);
        phoneAlertVibrationCheckBox.setOnCheckedChangeListener(this);
        phoneAlertVibrationCheckBox.setEnabled(!smartAlertOn);

        CheckBox phoneAlertOnSilentCheckBox = findViewById(R.id.cb_phone_alert_on_silent);
        phoneAlertOnSilentCheckBox.setChecked(phoneAlertOnSilent);
        phoneAlertOnSilentCheckBox.setOnCheckedChangeListener(this);
        phoneAlertOnSilentCheckBox.setEnabled(phoneAlertSoundOn);

        CheckBox memberOnCheckBox = findViewById(R.id.cb_app_setting_member);
        memberOnCheckBox.setChecked(supportMember);
        memberOnCheckBox.setOnCheckedChangeListener(this);

        setLanguageText(getCurrentLanguageName());
        setMapSourceText(getMapSourceName());

        findViewById(R.id.tv_phone_smart_alert).setOnClickListener(this);
        findViewById(R.id.tv_app_setting_language).setOnClickListener(this);
        findViewById(R.id.tv_app_setting_repair).setOnClickListener(this);
        findViewById(R.id.tv_app_setting_doctor).setOnClickListener(this);
        findViewById(R.id.tv_app_setting_map_setting).setOnClickListener(this);

        //快捷设置页面
        findViewById(R.id.tv_app_setting_find_phone).setOnClickListener(this);
        findViewById(R.id.tv_app_setting_alert_mode).setOnClickListener(this);
        findViewById(R.id.tv_app_setting_phone_alert).setOnClickListener(this);
        findViewById(R.id.tv_app_setting_device_alert).setOnClickListener(this);
        // The lite build hides the phone alert switches, the shortcut section and the member row.
        // Their listeners are still attached, but GONE views cannot be tapped.
        int visibility = TargetUtils.isLiteTarget() ? View.GONE : View.VISIBLE;
        findViewById(R.id.tv_phone_alert_sound).setVisibility(visibility);
        findViewById(R.id.cb_phone_alert_sound).setVisibility(visibility);
        findViewById(R.id.tv_phone_alert_vibration).setVisibility(visibility);
        findViewById(R.id.cb_phone_alert_vibration).setVisibility(visibility);
        findViewById(R.id.tv_phone_alert_on_silent).setVisibility(visibility);
        findViewById(R.id.cb_phone_alert_on_silent).setVisibility(visibility);
        findViewById(R.id.tv_disconnect_alert_on_silent_desc).setVisibility(visibility);
        findViewById(R.id.tv_app_setting_shortcut_header).setVisibility(visibility);
        findViewById(R.id.tv_app_setting_find_phone).setVisibility(visibility);
        findViewById(R.id.tv_app_setting_alert_mode).setVisibility(visibility);
        findViewById(R.id.tv_app_setting_phone_alert).setVisibility(visibility);
        findViewById(R.id.tv_app_setting_device_alert).setVisibility(visibility);
        findViewById(R.id.tv_app_setting_member).setVisibility(visibility);
        findViewById(R.id.cb_app_setting_member).setVisibility(visibility);

        // Debug users see the test tools at once; others can reveal them through the tap count on
        // the smart alert label.
        if (MyUserManager.getInstance().isDebugUser()) {
            showTestTools();
        }
    }

    // 显示测试工具
    public final void showTestTools() {
        // Called from initViews and from onClick, possibly more than once; repeated calls only
        // reassign the same listeners and visibility.
        findViewById(R.id.tv_app_log).setOnClickListener(this);
        findViewById(R.id.tv_location_log).setOnClickListener(this);
        findViewById(R.id.tv_ble_log).setOnClickListener(this);
        findViewById(R.id.tv_mqtt_test_tool).setOnClickListener(this);
        findViewById(R.id.tv_geofence_test_tool).setOnClickListener(this);
        findViewById(R.id.tv_app_log).setVisibility(View.VISIBLE);
        findViewById(R.id.tv_location_log).setVisibility(View.VISIBLE);
        findViewById(R.id.tv_ble_log).setVisibility(View.VISIBLE);
        findViewById(R.id.tv_mqtt_test_tool).setVisibility(View.VISIBLE);
        findViewById(R.id.tv_geofence_test_tool).setVisibility(View.VISIBLE);
    }

    public final void sendSettingsAnalytics(){
        // Values come from MyUserManager rather than the checkboxes, so the event reflects what
        // was saved. Nothing is sent when event reporting is off.
        if (MyUserManager.getInstance().isEventReportEnabled()) {
            Map<String, String> properties = new HashMap<>(4);
            properties.put("key_app_setting_smart_alert", MyUserManager.getInstance().isSmartAlertOn() ? "value_on" : "value_off");
            properties.put("key_app_setting_alert_sound", MyUserManager.getInstance().isAlertSoundOn() ? "value_on" : "value_off");
            properties.put("key_app_setting_alert_vibration", MyUserManager.getInstance().isAlertVibrationOn() ? "value_on" : "value_off");
            properties.put("key_app_setting_alert_silent", MyUserManager.getInstance().isAlertOnSilent() ? "value_on" : "value_off");
            NutTrackerApplication.getInstance().getStatsApi().trackEvent("event_app_settings", properties);
        }
    }

    public final void setLanguageText(String languageName) {
        TextView languageTextView = findViewById(R.id.tv_app_setting_language_text);
        // Both text setters do nothing when the view is absent from the layout.
        if (languageTextView != null) {
            languageTextView.setText(languageName);
        }
    }

    public final void setMapSourceText(String languageName) {
        TextView languageTextView = findViewById(R.id.tv_app_setting_map_setting_text);
        if (languageTextView != null) {
            languageTextView.setText(languageName);
        }
    }

    @Override
    public void onTypeSelected(String type, Bundle result) {
        User user = MyUserManager.getInstance().getUser();
        switch (type) {
            case "map_source_1": {
                if (user != null) {
                    user.mapSource = 0;
                    MyUserManager.getInstance().saveUser(user);
                }
            }
            break;
            case "map_source_2": {
                if (user != null) {
                    user.mapSource = 1;
                    MyUserManager.getInstance().saveUser(user);
                }
            }
            break;
            case "map_source_3": {
                if (user != null) {
                    user.mapSource = 2;
                    MyUserManager.getInstance().saveUser(user);
                }
            }
            break;
        }
        setMapSourceText(getMapSourceName());
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each case edits the current User, applies the rule tying this switch to the others,
        // saves with saveUserSettings and marks settingsChanged. Without a user, it calls
        // ensureLoggedIn and nothing is saved, though the box keeps its new tick. A setChecked on
        // another box re-enters this method for that box whenever its state really changes, so
        // that box's case also runs and saves.
        switch (buttonView.getId()) {
            case R.id.cb_phone_smart_alert: {
                //手机智能铃声设置
                User user = MyUserManager.getInstance().getUser();
                if (user != null) {
                    settingsChanged = true;
                    user.smartAlertOpen = isChecked ? 1 : 0;
                    //如果开启了智能模式，则默认点亮双向开关
                    if (isChecked) {
                        user.phoneAlertSoundOpen = 1; //铃声
                        user.phoneAlertVibrationOpen = 1; //震动

                        ((CheckBox) findViewById(R.id.cb_phone_alert_sound)).setChecked(true);
                        ((CheckBox) findViewById(R.id.cb_phone_alert_vibration)).setChecked(true);
                    }
                    findViewById(R.id.cb_phone_alert_sound).setEnabled(!isChecked);
                    findViewById(R.id.cb_phone_alert_vibration).setEnabled(!isChecked);
                    MyUserManager.getInstance().saveUserSettings(user);

                    Bundle bundle = new Bundle();
                    bundle.putBoolean("bluetooth_service_extra_state", isChecked);
                    // Message 10 carries the new smart alert state under
                    // bluetooth_service_extra_state and is sent only after the settings are saved.
                    sendMessageWithData(10, bundle);
                } else {
                    ensureLoggedIn();
                }
            }
            break;
            case R.id.cb_phone_alert_sound: {
                User user = MyUserManager.getInstance().getUser();
                if (user != null) {
                    settingsChanged = true;
                    user.phoneAlertSoundOpen = isChecked ? 1 : 0;
                    // At least one of sound and vibration stays on, and alert-on-silent needs
                    // sound. The checks read MyUserManager's flags. Example: with sound on,
                    // vibration off and silent on, unticking sound gives sound 0, vibration 1 and
                    // silent 0, and disables the silent box.
                    if (!isChecked) {
                        if (!MyUserManager.getInstance().isAlertVibrationOn()) {
                            user.phoneAlertVibrationOpen = 1;
                            ((CheckBox) findViewById(R.id.cb_phone_alert_vibration)).setChecked(true);
                        }
                        if (MyUserManager.getInstance().isAlertOnSilent()) {
                            user.phoneAlertOnSilentOpen = 0;
                            ((CheckBox) findViewById(R.id.cb_phone_alert_on_silent)).setChecked(false);
                        }
                    }
                    findViewById(R.id.cb_phone_alert_on_silent).setEnabled(isChecked);
                    MyUserManager.getInstance().saveUserSettings(user);
                } else {
                    ensureLoggedIn();
                }
            }
            break;

            case R.id.cb_phone_alert_vibration: {
                User user = MyUserManager.getInstance().getUser();
                if (user != null) {
                    settingsChanged = true;
                    user.phoneAlertVibrationOpen = isChecked ? 1 : 0;
                    // Mirrors the sound rule. With sound already off, unticking vibration turns
                    // sound back on, so sound 0 and vibration 1 become sound 1 and vibration 0.
                    if (!isChecked) {
                        if (!MyUserManager.getInstance().isAlertSoundOn()) {
                            user.phoneAlertSoundOpen = 1;
                            ((CheckBox) findViewById(R.id.cb_phone_alert_sound)).setChecked(true);
                        }
                    }
                    MyUserManager.getInstance().saveUserSettings(user);
                } else {
                    ensureLoggedIn();
                }
            }
            break;

            case R.id.cb_phone_alert_on_silent: {
                //手机在静音模式下警报
                User user = MyUserManager.getInstance().getUser();
                if (user != null) {
                    settingsChanged = true;
                    user.phoneAlertOnSilentOpen = isChecked ? 1 : 0;
                    // Alerting in silent mode needs sound, so ticking it turns sound on; unticking
                    // it changes nothing else.
                    if (isChecked) {
                        if (!MyUserManager.getInstance().isAlertSoundOn()) {
                            user.phoneAlertSoundOpen = 1;
                            ((CheckBox) findViewById(R.id.cb_phone_alert_sound)).setChecked(true);
                        }
                    }
                    MyUserManager.getInstance().saveUserSettings(user);
                } else {
                    ensureLoggedIn();
                }
            }
            break;

            case R.id.cb_app_setting_member: {
                User user = MyUserManager.getInstance().getUser();
                if (user != null) {
                    settingsChanged = true;
                    user.supportMemberOpen = isChecked ? 1 : 0;
                    // Enabling membership turns the member tip preference off; disabling does not
                    // turn it back on.
                    if (isChecked) {
                        PrefUtils.setMemberShowEnable(this, false);
                    }
                    MyUserManager.getInstance().saveUserSettings(user);
                }
                else {
                    ensureLoggedIn();
                }
            }
            break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_app_setting_doctor: {
                // Message 100 is sent only when ensureLoggedIn returns true; onServiceMessage handles
                // message 100 by opening the feedback page.
                if (ensureLoggedIn()) {
                    sendSimpleMessage(100);
                }
            }
            break;
            case R.id.tv_app_setting_language: {
                // Captured before the dialog opens, so onLanguagePicked compares the pick against
                // the name shown at that moment.
                String origin = getCurrentLanguageName();
                LanguagePickerDialogFragment.newInstance(this, origin, (dialog, which) ->
                        onLanguagePicked(origin, dialog, which)).showInActivity(this);
            }
            break;
            case R.id.tv_app_setting_repair: {
                Intent intent = new Intent(this, RepairActivity.class);
                startActivityByDirection(intent);
            }
            break;

            case R.id.tv_app_setting_map_setting: {
                if (ensureLoggedIn()) {
                    MapSourceBLDialog.newInstance().setTypeListener(this).showBottomSheet(getSupportFragmentManager());
                }
            }
            break;

            case R.id.tv_app_setting_find_phone: {
                Intent intent = new Intent(this, ShortcutSettingActivity.class);
                intent.putExtra("title", getString(R.string.settings_find_phone));
                intent.putExtra("header_desc", getString(R.string.app_setting_shortcut_find_phone_desc));
                // The four shortcut entries differ only in title, header_desc and shortcut_type,
                // which runs from 10 to 13.
                intent.putExtra("shortcut_type", 10);
                startActivityByDirection(intent);
            }
            break;
            case R.id.tv_app_setting_alert_mode: {
                Intent intent = new Intent(this, ShortcutSettingActivity.class);
                intent.putExtra("title", getString(R.string.settings_tab_text_mode_tracker));
                intent.putExtra("header_desc", getString(R.string.app_setting_shortcut_alert_mode_desc));
                intent.putExtra("shortcut_type", 11);
                startActivityByDirection(intent);
            }
            break;
            case R.id.tv_app_setting_phone_alert: {
                Intent intent = new Intent(this, ShortcutSettingActivity.class);
                intent.putExtra("title", getString(R.string.settings_phone_alert));
                intent.putExtra("header_desc", getString(R.string.app_setting_shortcut_phone_alert_desc));
                intent.putExtra("shortcut_type", 12);
                startActivityByDirection(intent);
            }
            break;
            case R.id.tv_app_setting_device_alert: {
                Intent intent = new Intent(this, ShortcutSettingActivity.class);
                intent.putExtra("title", getString(R.string.settings_device_alert));
                intent.putExtra("header_desc", getString(R.string.app_setting_shortcut_device_alert_desc));
                intent.putExtra("shortcut_type", 13);
                startActivityByDirection(intent);
            }
            break;
            case R.id.tv_app_log: {
                Intent intent = new Intent(this, LogActivity.class);
                String title = getString(R.string.main_drawer_app_log);
                intent.putExtra("title", title);
                // The three log entries all open LogActivity and differ only in title and
                // fileName.
                intent.putExtra("fileName", "app_status_record");
                startActivityByDirection(intent);
            }
            break;
            case R.id.tv_location_log: {
                Intent intent = new Intent(this, LogActivity.class);
                String title = getString(R.string.main_drawer_location_log);
                intent.putExtra("title", title);
                intent.putExtra("fileName", "location_update_record");
                startActivityByDirection(intent);
            }
            break;
            case R.id.tv_ble_log: {
                Intent intent = new Intent(this, LogActivity.class);
                String title = getString(R.string.main_drawer_ble_log);
                intent.putExtra("title", title);
                intent.putExtra("fileName", "ble_service_record");
                startActivityByDirection(intent);
            }
            break;
            case R.id.tv_mqtt_test_tool: {
                Intent intent = new Intent(this, MQTTTestActivity.class);
                startActivityByDirection(intent);
            }
            break;
            case R.id.tv_geofence_test_tool: {
                Intent intent = new Intent(this, SilentModeListActivity.class);
                startActivityByDirection(intent);
            }
            break;
            case R.id.tv_phone_smart_alert:{
                smartAlertClickCount++;
                // The count is only ever increased, so whether the tools appear depends on
                // GeneralUtil.isDebugTapCountReached for the running total.
                if (GeneralUtil.isDebugTapCountReached(smartAlertClickCount)) {
                    showTestTools();
                }
            }
            break;
            case R.id.cb_phone_smart_alert:
                // Only reached in the lite build. The click has already toggled the box, so it is
                // set back to the saved smart alert value. No checked-change listener is attached
                // there, so the reset saves nothing.
                smartAlertCheckBox.setChecked(MyUserManager.getInstance().isSmartAlertOn());
                ToastUtils.showToastResource(this, R.string.error_version_does_not_support);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initServiceBinding runs before the layout is set. The actual bind and unbind happen in
        // onStart and onStop.
        initServiceBinding();
        setContentView(R.layout.activity_setting);
        setActionBarTitleRes(R.string.more_list_setting);
        initViews();
    }

    @Override
    public void onStart() {
        super.onStart();
        bindBleService();
    }


    @Override
    public void onStop() {
        unbindBleService();
        // Analytics go out when the screen stops, once for all changes since the last stop. The
        // flag is then cleared, so a later stop without changes sends nothing.
        if(settingsChanged) {
            sendSettingsAnalytics();
            settingsChanged = false;
        }
        super.onStop();
    }
}

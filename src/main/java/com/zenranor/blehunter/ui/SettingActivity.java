/*
 * Settings screen that loads the alert flags, language and map source from SessionManager into its
 * views, then saves the user's changes. Checkbox changes go through onCheckedChanged, which keeps
 * the alert flags consistent with each other, saves the User and sets settingsChanged; onStop then
 * reports the saved flags to Analytics once. Taps go through onClick, which opens dialogs or other
 * screens, and the language and map dialogs call back into applyLanguage and onDialogResult.
 * Overseas builds hide the sound, vibration, silent and shortcut rows, and debug entries appear
 * when debug is enabled or after repeated taps on the smart alert label.
 */
package com.zenranor.blehunter.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zenranor.blehunter.entity.User;
import com.zenranor.blehunter.findthing.R;
import com.zenranor.blehunter.mqtt.MQTTTestActivity;

import app.common.core.Analytics;
import app.common.core.Config;
import app.common.core.data.Language;
import app.common.core.data.SessionManager;
import app.common.core.ui.widget.dialog.DialogResultHost;
import app.common.core.ui.widget.dialog.LanguageDialog;
import app.common.core.ui.widget.dialog.MapSourceDialog;
import app.common.core.util.BuildUtils;
import app.common.core.util.ContextUtils;
import app.common.core.util.LanguageUtils;
import app.common.core.util.LocaleUtils;
import app.common.core.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;

public class SettingActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, DialogResultHost.DialogResultListener {

    /**
     * Counts taps on the smart alert label for the debug unlock; this class never resets it, so
     * taps add up for the life of the activity.
     */
    public int smartAlertClickCount = 0;
    public CheckBox smartAlertCheckBox;
    /**
     * Set by every saved checkbox change and cleared in onStop after reporting, so several changes
     * in one visit produce a single analytics event.
     */
    public boolean settingsChanged = false;

    /**
     * NEW_TASK together with CLEAR_TASK finishes every activity in the current task before
     * starting cls, so the whole UI is rebuilt from the new root.
     */
    public static void startActivityClearTask(Activity activity, Class<?> cls) {
        Intent intent = new Intent(activity, cls);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    /**
     * Reads the four stored alert flags once and uses those snapshot values for both the checked
     * and the enabled state of the boxes.
     */
    public void initViews() {
        boolean smartAlert = SessionManager.getInstance().isSmartAlertEnabled();
        boolean soundAlert = SessionManager.getInstance().isAlertSoundEnabled();
        boolean vibrationAlert = SessionManager.getInstance().isAlertVibrationEnabled();
        boolean silentAlert = SessionManager.getInstance().isAlertOnSilentEnabled();

        smartAlertCheckBox = findViewById(R.id.cb_phone_smart_alert);

        // Overseas builds get a click listener instead of a change listener, so toggling the box
        // never saves anything; onClick puts it back to the stored value.
        if (!BuildUtils.isOverseasBuild()) {
            smartAlertCheckBox.setChecked(smartAlert);
            smartAlertCheckBox.setOnCheckedChangeListener(this);
        } else {
            smartAlertCheckBox.setOnClickListener(this);
        }

        CheckBox soundAlertCheckBox = findViewById(R.id.cb_phone_alert_sound);
        soundAlertCheckBox.setChecked(soundAlert);
        soundAlertCheckBox.setOnCheckedChangeListener(this);
        // Sound and vibration are locked while smart alert is on, because turning smart alert on
        // forces both of them on.
        soundAlertCheckBox.setEnabled(!smartAlert);

        CheckBox vibrationAlertCheckBox = findViewById(R.id.cb_phone_alert_vibration);
        vibrationAlertCheckBox.setChecked(vibrationAlert);
        vibrationAlertCheckBox.setOnCheckedChangeListener(this);
        vibrationAlertCheckBox.setEnabled(!smartAlert);

        CheckBox silentAlertCheckBox = findViewById(R.id.cb_phone_alert_on_silent);
        silentAlertCheckBox.setChecked(silentAlert);
        silentAlertCheckBox.setOnCheckedChangeListener(this);
        // Alert on silent can be changed only while sound is on, matching the rule enforced in
        // onCheckedChanged.
        silentAlertCheckBox.setEnabled(soundAlert);

        setLanguageText(getCurrentLanguageName());
        setMapSourceText(getMapSourceName());

        findViewById(R.id.tv_phone_smart_alert).setOnClickListener(this);
        findViewById(R.id.tv_app_setting_language).setOnClickListener(this);
        findViewById(R.id.tv_app_setting_repair).setOnClickListener(this);
        findViewById(R.id.tv_app_setting_doctor).setOnClickListener(this);
        findViewById(R.id.tv_app_setting_map_setting).setOnClickListener(this);
        findViewById(R.id.tv_app_setting_find_phone).setOnClickListener(this);
        findViewById(R.id.tv_app_setting_alert_mode).setOnClickListener(this);
        findViewById(R.id.tv_app_setting_phone_alert).setOnClickListener(this);
        findViewById(R.id.tv_app_setting_device_alert).setOnClickListener(this);

        // One visibility value is shared by the sound, vibration, silent and shortcut rows, so
        // they are all shown or all hidden together.
        int visibility = BuildUtils.isOverseasBuild() ? View.GONE : View.VISIBLE;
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

        // Debug entries show at startup only when the session flag is set; otherwise they appear
        // only through the tap counter in onClick.
        if (SessionManager.getInstance().isDebugEnabled()) {
            showDebugItems();
        }
    }

    @Override
    public void handleMessage(Message msg) {
        // Messages that arrive after finish() has begun are dropped so that no new screen is
        // opened from a closing activity.
        if (isFinishing()) {
            return;
        }
        Bundle data = msg.getData();
        switch (msg.what) {
            // Code 100 is the same value that the doctor entry passes to sendRequest; the result
            // string is formatted together with the user id into the web page address.
            case 100: {
                User user = SessionManager.getInstance().getUser();
                String phone = data.getString("bluetooth_service_extra_result");
                // A missing user or an empty result string ends handling without opening anything.
                if (user == null || TextUtils.isEmpty(phone)) {
                    break;
                }
                Intent intent = new Intent(this, JumpWebViewActivity.class);
                intent.putExtra("URL", String.format(Config.WEB_URL_FORMAT, phone, user.userId));
                openActivity(intent);
                break;
            }
        }
    }

    /**
     * Registers clicks on the five debug entries and makes them visible; calling it more than once
     * is harmless because it only sets listeners and visibility again.
     */
    public final void showDebugItems() {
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

    /**
     * Reads the flags back from SessionManager after they have been saved, so the event reports
     * the stored state rather than the checkbox states; nothing is sent while analytics is
     * disabled.
     */
    public final void reportSettingsEvent() {
        if (SessionManager.getInstance().isAnalyticsEnabled()) {
            Map<String, String> properties = new HashMap<>(4);
            properties.put("key_app_setting_smart_alert",
                    SessionManager.getInstance().isSmartAlertEnabled() ? "value_on" : "value_off");
            properties.put("key_app_setting_alert_sound",
                    SessionManager.getInstance().isAlertSoundEnabled() ? "value_on" : "value_off");
            properties.put("key_app_setting_alert_vibration",
                    SessionManager.getInstance().isAlertVibrationEnabled() ? "value_on" : "value_off");
            properties.put("key_app_setting_alert_silent",
                    SessionManager.getInstance().isAlertOnSilentEnabled() ? "value_on" : "value_off");
            Analytics.track(this, "event_app_settings", properties);
        }
    }

    /**
     * The null check lets this run even if the layout has no language value view.
     */
    public final void setLanguageText(String languageText) {
        TextView tvLanguage = findViewById(R.id.tv_app_setting_language_text);
        if (tvLanguage != null) {
            tvLanguage.setText(languageText);
        }
    }

    public final void setMapSourceText(String mapSourceText) {
        TextView tvMapSource = findViewById(R.id.tv_app_setting_map_setting_text);
        if (tvMapSource != null) {
            tvMapSource.setText(mapSourceText);
        }
    }

    /**
     * Each dialog key stores a zero-based map source, so map_source_2 stores 1, which
     * getMapSourceName shows as AMap; an unknown key or a missing user changes nothing.
     */
    @Override
    public void onDialogResult(String key, Bundle data) {
        User user = SessionManager.getInstance().getUser();
        switch (key) {
            case "map_source_1": {
                if (user != null) {
                    user.mapSource = 0;
                    SessionManager.getInstance().updateUser(user);
                }
                break;
            }
            case "map_source_2": {
                if (user != null) {
                    user.mapSource = 1;
                    SessionManager.getInstance().updateUser(user);
                }
                break;
            }
            case "map_source_3": {
                if (user != null) {
                    user.mapSource = 2;
                    SessionManager.getInstance().updateUser(user);
                }
                break;
            }
        }
        // Refreshes the label in every case, including unknown keys, so it always matches the
        // stored user.
        setMapSourceText(getMapSourceName());
    }

    /**
     * Calling setChecked on another box fires this listener again for that box when its state
     * changes, so one tap can save the user more than once.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            // Without a user nothing is saved and ensureUserLoggedIn is called; the sound,
            // vibration and silent cases handle this the same way.
            case R.id.cb_phone_alert_on_silent: {
                User user = SessionManager.getInstance().getUser();
                if (user != null) {
                    settingsChanged = true;
                    user.silentAlert = isChecked ? 1 : 0;
                    // Alerting on silent requires the sound alert to be on
                    if (isChecked && !SessionManager.getInstance().isAlertSoundEnabled()) {
                        user.soundAlert = 1;
                        ((CheckBox) findViewById(R.id.cb_phone_alert_sound)).setChecked(true);
                    }
                    SessionManager.getInstance().saveUser(user);
                } else {
                    ensureUserLoggedIn();
                }
                break;
            }
            // Turning sound off turns vibration on if it was off and clears alert on silent, so at
            // least one alert type stays on and silent never stays on without sound.
            case R.id.cb_phone_alert_sound: {
                User user = SessionManager.getInstance().getUser();
                if (user != null) {
                    settingsChanged = true;
                    user.soundAlert = isChecked ? 1 : 0;
                    if (!isChecked) {
                        // Keep at least vibration on when sound is turned off
                        if (!SessionManager.getInstance().isAlertVibrationEnabled()) {
                            user.vibrationAlert = 1;
                            ((CheckBox) findViewById(R.id.cb_phone_alert_vibration)).setChecked(true);
                        }
                        if (SessionManager.getInstance().isAlertOnSilentEnabled()) {
                            user.silentAlert = 0;
                            ((CheckBox) findViewById(R.id.cb_phone_alert_on_silent)).setChecked(false);
                        }
                    }
                    // Follows the new sound state, so alert on silent can be toggled only while
                    // sound is on.
                    findViewById(R.id.cb_phone_alert_on_silent).setEnabled(isChecked);
                    SessionManager.getInstance().saveUser(user);
                } else {
                    ensureUserLoggedIn();
                }
                break;
            }
            // Mirror of the sound rule: turning vibration off while sound is off turns sound back
            // on, so the user can never have both off.
            case R.id.cb_phone_alert_vibration: {
                User user = SessionManager.getInstance().getUser();
                if (user != null) {
                    settingsChanged = true;
                    user.vibrationAlert = isChecked ? 1 : 0;
                    // Keep at least sound on when vibration is turned off
                    if (!isChecked && !SessionManager.getInstance().isAlertSoundEnabled()) {
                        user.soundAlert = 1;
                        ((CheckBox) findViewById(R.id.cb_phone_alert_sound)).setChecked(true);
                    }
                    SessionManager.getInstance().saveUser(user);
                } else {
                    ensureUserLoggedIn();
                }
                break;
            }
            // This case returns instead of breaking when there is no user, so no service command
            // is sent.
            case R.id.cb_phone_smart_alert: {
                User user = SessionManager.getInstance().getUser();
                if (user == null) {
                    ensureUserLoggedIn();
                    return;
                }
                settingsChanged = true;
                user.smartAlert = isChecked ? 1 : 0;
                // Turning smart alert on forces sound and vibration on and locks both boxes;
                // turning it off unlocks them but leaves their values as they are.
                if (isChecked) {
                    user.soundAlert = 1;
                    user.vibrationAlert = 1;
                    ((CheckBox) findViewById(R.id.cb_phone_alert_sound)).setChecked(true);
                    ((CheckBox) findViewById(R.id.cb_phone_alert_vibration)).setChecked(true);
                }
                findViewById(R.id.cb_phone_alert_sound).setEnabled(!isChecked);
                findViewById(R.id.cb_phone_alert_vibration).setEnabled(!isChecked);
                SessionManager.getInstance().saveUser(user);
                // The new state goes to the service as command 10 under the
                // bluetooth_service_extra_state key, after the user has been saved.
                Bundle data = new Bundle();
                data.putBoolean("bluetooth_service_extra_state", isChecked);
                sendServiceCommand(10, data);
                break;
            }
        }
    }

    /**
     * Handles label and debug entry taps; overseas builds also send smart alert checkbox taps
     * here.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_phone_smart_alert: {
                // Repeated taps on this label unlock the debug entries
                smartAlertClickCount++;
                // ContextUtils.checkDebugClicks decides from the running count when the debug
                // entries are shown.
                if (ContextUtils.checkDebugClicks(smartAlertClickCount)) {
                    showDebugItems();
                }
                break;
            }
            // Puts the box back to the stored flag and explains that this build does not support
            // the feature.
            case R.id.cb_phone_smart_alert: {
                smartAlertCheckBox.setChecked(SessionManager.getInstance().isSmartAlertEnabled());
                ToastUtil.show(this, R.string.error_version_does_not_support);
                break;
            }
            // The current name is captured when the dialog opens, and choosing that same name
            // again does nothing.
            case R.id.tv_app_setting_language: {
                final String currentLanguageText = getCurrentLanguageName();
                LanguageDialog.create(this, currentLanguageText, (dialog, which) -> {
                    String languageText = ((LanguageDialog) dialog).getSelectedLanguage();
                    if (!currentLanguageText.equals(languageText)) {
                        // An unmatched name resolves to FOLLOW_SYSTEM, so applyLanguage still runs
                        // and restarts into MainActivity.
                        Language language = findLanguageByName(languageText);
                        if (language != null) {
                            applyLanguage(language);
                        }
                        setLanguageText(languageText);
                    }
                }).show(this);

                break;
            }
            case R.id.tv_app_setting_repair: {
                openActivity(new Intent(this, RepairActivity.class));
                break;
            }
            case R.id.tv_app_setting_doctor: {
                // The request is sent only when ensureUserLoggedIn returns true; the reply is
                // handled by case 100 in handleMessage.
                if (ensureUserLoggedIn()) {
                    sendRequest(100);
                }
                break;
            }
            case R.id.tv_app_setting_map_setting: {
                if (ensureUserLoggedIn()) {
                    // MapSourceDialog answers through onDialogResult because this activity is
                    // passed to attach as the result host.
                    MapSourceDialog.getInstance().attach(this).show(getSupportFragmentManager());
                }
                break;
            }
            // The four shortcut entries all open ShortcutSettingActivity and differ only in title,
            // description and shortcut_type, from 10 to 13.
            case R.id.tv_app_setting_find_phone: {
                Intent intent = new Intent(this, ShortcutSettingActivity.class);
                intent.putExtra("title", getString(R.string.settings_find_phone));
                intent.putExtra("header_desc", getString(R.string.app_setting_shortcut_find_phone_desc));
                intent.putExtra("shortcut_type", 10);
                openActivity(intent);
                break;
            }
            case R.id.tv_app_setting_alert_mode: {
                Intent intent = new Intent(this, ShortcutSettingActivity.class);
                intent.putExtra("title", getString(R.string.settings_tab_text_mode_tracker));
                intent.putExtra("header_desc", getString(R.string.app_setting_shortcut_alert_mode_desc));
                intent.putExtra("shortcut_type", 11);
                openActivity(intent);
                break;
            }
            case R.id.tv_app_setting_phone_alert: {
                Intent intent = new Intent(this, ShortcutSettingActivity.class);
                intent.putExtra("title", getString(R.string.settings_phone_alert));
                intent.putExtra("header_desc", getString(R.string.app_setting_shortcut_phone_alert_desc));
                intent.putExtra("shortcut_type", 12);
                openActivity(intent);
                break;
            }
            case R.id.tv_app_setting_device_alert: {
                Intent intent = new Intent(this, ShortcutSettingActivity.class);
                intent.putExtra("title", getString(R.string.settings_device_alert));
                intent.putExtra("header_desc", getString(R.string.app_setting_shortcut_device_alert_desc));
                intent.putExtra("shortcut_type", 13);
                openActivity(intent);
                break;
            }
            // Each log entry opens LogActivity with its own title and the name of the record file
            // to show.
            case R.id.tv_app_log: {
                Intent intent = new Intent(this, LogActivity.class);
                intent.putExtra("title", getString(R.string.main_drawer_app_log));
                intent.putExtra("fileName", "app_status_record");
                openActivity(intent);
                break;
            }
            case R.id.tv_ble_log: {
                Intent intent = new Intent(this, LogActivity.class);
                intent.putExtra("title", getString(R.string.main_drawer_ble_log));
                intent.putExtra("fileName", "ble_service_record");
                openActivity(intent);
                break;
            }
            case R.id.tv_location_log: {
                Intent intent = new Intent(this, LogActivity.class);
                intent.putExtra("title", getString(R.string.main_drawer_location_log));
                intent.putExtra("fileName", "location_update_record");
                openActivity(intent);
                break;
            }
            case R.id.tv_mqtt_test_tool: {
                openActivity(new Intent(this, MQTTTestActivity.class));
                break;
            }
            case R.id.tv_geofence_test_tool: {
                openActivity(new Intent(this, SilentModeListActivity.class));
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initBase();
        setContentView(R.layout.activity_setting);
        setToolbarTitle(R.string.more_list_setting);
        initViews();
    }

    @Override
    public void onStart() {
        super.onStart();
        refreshData();
    }

    /**
     * releaseResources runs first, and the event is sent only when something was saved during this
     * visit.
     */
    @Override
    public void onStop() {
        releaseResources();
        if (settingsChanged) {
            reportSettingsEvent();
            settingsChanged = false;
        }
        super.onStop();
    }

    public final void applyLanguage(Language language) {
        // For FOLLOW_SYSTEM the first entry of the locale list is applied when the list is
        // non-null and its d() check is false; the saved locale is then cleared to empty strings.
        if (language.equals(Language.FOLLOW_SYSTEM)) {
            b.i.g.e_2 localeList = LanguageUtils.getAppLocales();
            if (localeList != null && !localeList.d()) {
                LanguageUtils.setLocale(this, localeList.c(0).getLanguage(), localeList.c(0).getCountry());
            }
            LanguageUtils.saveLocale(this, "", "");
        } else {
            LanguageUtils.setLocale(this, language.getLanguage(), language.getCountry());
            LanguageUtils.saveLocale(this, language.getLanguage(), language.getCountry());
        }
        // Clearing the task rebuilds every screen, this one included, so the new locale shows
        // everywhere.
        startActivityClearTask(this, MainActivity.class);
    }

    /**
     * A match needs both language and country to be equal; any other pair, such as language "en"
     * with an unlisted country, shows the global_auto label.
     */
    public String getCurrentLanguageName() {
        String language = LocaleUtils.getLanguage(this);
        String country = LocaleUtils.getCountry(this);
        for (Language l : Language.values()) {
            if (l.getLanguage().equals(language) && l.getCountry().equals(country)) {
                return l.getDisplayName();
            }
        }
        return getString(R.string.global_auto);
    }

    /**
     * An empty name or a name that matches no display name returns FOLLOW_SYSTEM; if two values
     * share a display name, the later one wins.
     */
    public final Language findLanguageByName(String languageName) {
        Language language = Language.FOLLOW_SYSTEM;
        if (!TextUtils.isEmpty(languageName)) {
            for (Language l : Language.values()) {
                if (l.getDisplayName().equals(languageName)) {
                    language = l;
                }
            }
        }
        return language;
    }

    /**
     * Only mapSource 1 and 2 have fixed names; 0, any other value or a missing user shows the
     * global_auto label.
     */
    public final String getMapSourceName() {
        String mapSource = getString(R.string.global_auto);
        User user = SessionManager.getInstance().getUser();
        if (user != null) {
            switch (user.mapSource) {
                case 1:
                    mapSource = "AMap";
                    break;
                case 2:
                    mapSource = "Google";
                    break;
            }
        }
        return mapSource;
    }
}

/*
 * Shows a checklist of what the app needs to keep working: network, Bluetooth, location, the
 * battery-optimization whitelist, notifications, power mode and background running. Each row has
 * an on or off icon and hint text. refreshPermissionViews builds the rows and their click
 * listeners once in onCreate. updateStatusViews re-reads the states and redraws only icons and
 * hints, on every onResume and after the Bluetooth-enable and location-dialog results. Tapping a
 * row opens a system screen, starts a request flow, or opens PermissionHelpActivity with a
 * locale-specific help document; request codes 100, 101 and 102 tie each request flow to its
 * result callback.
 */
package com.wellelio.nutapp.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.util.GPSUtils;
import com.wellelio.nutapp.util.GeneralUtil;
import com.wellelio.nutapp.util.TargetUtils;

public class PermissionStatusActivity extends BaseActivity implements View.OnClickListener  {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission_status);
        setActionBarTitleRes(R.string.permission_status_title);
        refreshPermissionViews();

    }

    /**
     * Builds the header as a bulleted list of affected features. When background running is
     * restricted, the tracker-mode line is left out, giving three bullets instead of four. Click
     * listeners are attached only here, so the set of tappable rows is fixed when the screen is
     * created. updateStatusViews later changes icons and hints but never adds listeners.
     */
    public final void refreshPermissionViews() {
        TextView descTextView = findViewById(R.id.tv_permission_status_header_desc);
        String expirationText = getString(R.string.permission_status_header_desc);
        String modeTracker = getString(R.string.settings_tab_text_mode_tracker);
        String findPhone = getString(R.string.settings_find_phone);
        String locationRecord = getString(R.string.title_location_record);
        String text = TargetUtils.isBackgroundRunRestricted() ? String.format("%s\n - %s\n - %s", expirationText, findPhone, locationRecord)
                : String.format("%s\n - %s\n - %s\n - %s", expirationText, modeTracker, findPhone, locationRecord);
        descTextView.setText(text);

        // The network and Bluetooth rows become tappable, and show their hints, only when the
        // feature is off at creation time.
        boolean isNetworkEnabled = GeneralUtil.isNetworkEnabled(this);
        if (!isNetworkEnabled) {
            findViewById(R.id.fl_permission_status_network).setOnClickListener(this);
            findViewById(R.id.tv_permission_status_network_tips).setVisibility(View.VISIBLE);
            findViewById(R.id.tv_permission_status_network_desc).setVisibility(View.VISIBLE);
            ((ImageView)findViewById(R.id.iv_permission_status_network)).setImageResource(R.drawable.ic_list_authority_off);
        } else {
            findViewById(R.id.tv_permission_status_network_tips).setVisibility(View.GONE);
            findViewById(R.id.tv_permission_status_network_desc).setVisibility(View.GONE);
            ((ImageView)findViewById(R.id.iv_permission_status_network)).setImageResource(R.drawable.ic_list_authority_on);
        }

        boolean isBluetoothEnabled = GeneralUtil.isBluetoothEnabled(this);
        if (!isBluetoothEnabled) {
            findViewById(R.id.fl_permission_status_bluetooth).setOnClickListener(this);
            findViewById(R.id.tv_permission_status_bluetooth_tips).setVisibility(View.VISIBLE);
            findViewById(R.id.tv_permission_status_bluetooth_desc).setVisibility(View.VISIBLE);
            ((ImageView)findViewById(R.id.iv_permission_status_bluetooth))
                    .setImageResource(R.drawable.ic_list_authority_off);
        } else {
            findViewById(R.id.tv_permission_status_bluetooth_tips).setVisibility(View.GONE);
            findViewById(R.id.tv_permission_status_bluetooth_desc).setVisibility(View.GONE);
            ((ImageView)findViewById(R.id.iv_permission_status_bluetooth))
                    .setImageResource(R.drawable.ic_list_authority_on);
        }

        boolean isLocationEnabled = GeneralUtil.isLocationEnabled(this);
        if (!isLocationEnabled) {
            ((ImageView)findViewById(R.id.iv_permission_status_location))
                    .setImageResource(R.drawable.ic_list_authority_off);
        } else {
            ((ImageView)findViewById(R.id.iv_permission_status_location))
                    .setImageResource(R.drawable.ic_list_authority_on);
        }
        // The location row is always tappable, because requestLocationPermission handles both a
        // missing permission and disabled location services.
        findViewById(R.id.fl_permission_status_location).setOnClickListener(this);

        // The whitelist row is hidden entirely where the check reports no support. Otherwise it
        // behaves like the network row: tappable and hinted only while battery optimization still
        // applies to this app.
        if (GeneralUtil.isBatteryWhitelistSupported()) {
            findViewById(R.id.fl_permission_status_whitelist).setVisibility(View.VISIBLE);
            if (isBatteryOptimizationIgnored()) {
                findViewById(R.id.tv_permission_status_whitelist_tips).setVisibility(View.GONE);
                findViewById(R.id.tv_permission_status_whitelist_desc).setVisibility(View.GONE);
                ((ImageView)findViewById(R.id.iv_permission_status_whitelist))
                        .setImageResource(R.drawable.ic_list_authority_on);
            } else {
                findViewById(R.id.fl_permission_status_whitelist).setOnClickListener(this);
                findViewById(R.id.tv_permission_status_whitelist_tips).setVisibility(View.VISIBLE);
                findViewById(R.id.tv_permission_status_whitelist_desc).setVisibility(View.VISIBLE);
                ((ImageView)findViewById(R.id.iv_permission_status_whitelist))
                        .setImageResource(R.drawable.ic_list_authority_off);
            }
        } else {
            findViewById(R.id.fl_permission_status_whitelist).setVisibility(View.GONE);
        }

        // Notification Permission
        findViewById(R.id.fl_permission_status_notification).setOnClickListener(this);

        //PowerMode
        findViewById(R.id.fl_permission_status_power_mode).setOnClickListener(this);

        // Under restriction the background row is hidden. Otherwise it always shows the off icon,
        // since no state is read for it, and it only leads to a help page.
        if (TargetUtils.isBackgroundRunRestricted()) {
            findViewById(R.id.fl_permission_status_background).setVisibility(View.GONE);
        } else {
            findViewById(R.id.fl_permission_status_background).setOnClickListener(this);
            ((ImageView)findViewById(R.id.iv_permission_status_background))
                    .setImageResource(R.drawable.ic_list_authority_off);
        }
    }

    @RequiresApi
    public final boolean isBatteryOptimizationIgnored() {
        // Returns false if the power service is unavailable. Otherwise it reports whether this
        // package is exempt from battery optimization.
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isIgnoringBatteryOptimizations(getPackageName());
    }

    /**
     * Repeats the state checks of refreshPermissionViews for the network, Bluetooth, location and
     * whitelist rows, so changes made in system settings show when the user returns. The header
     * text, the background row and the listeners are left untouched.
     */
    public final void updateStatusViews() {
        boolean isNetworkEnabled = GeneralUtil.isNetworkEnabled(this);
        findViewById(R.id.tv_permission_status_network_tips)
                .setVisibility(isNetworkEnabled ? View.GONE : View.VISIBLE);
        findViewById(R.id.tv_permission_status_network_desc)
                .setVisibility(isNetworkEnabled ? View.GONE : View.VISIBLE);
        ((ImageView)findViewById(R.id.iv_permission_status_network)).setImageResource(isNetworkEnabled
                ? R.drawable.ic_list_authority_on : R.drawable.ic_list_authority_off);

        boolean isBluetoothEnabled = GeneralUtil.isBluetoothEnabled(this);
        findViewById(R.id.tv_permission_status_bluetooth_tips)
                .setVisibility(isBluetoothEnabled ? View.GONE : View.VISIBLE);
        findViewById(R.id.tv_permission_status_bluetooth_desc)
                .setVisibility(isBluetoothEnabled ? View.GONE : View.VISIBLE);
        ((ImageView)findViewById(R.id.iv_permission_status_bluetooth))
                .setImageResource(isBluetoothEnabled ? R.drawable.ic_list_authority_on : R.drawable.ic_list_authority_off);

        boolean isLocationEnabled = GeneralUtil.isLocationEnabled(this);
        ((ImageView)findViewById(R.id.iv_permission_status_location))
                .setImageResource(isLocationEnabled ? R.drawable.ic_list_authority_on : R.drawable.ic_list_authority_off);

        if (GeneralUtil.isBatteryWhitelistSupported()) {
            boolean isBatteryOptimizationIgnored = isBatteryOptimizationIgnored();
            findViewById(R.id.tv_permission_status_whitelist_tips)
                    .setVisibility(isBatteryOptimizationIgnored ? View.GONE : View.VISIBLE);
            findViewById(R.id.tv_permission_status_whitelist_desc)
                    .setVisibility(isBatteryOptimizationIgnored ? View.GONE : View.VISIBLE);
            ((ImageView)findViewById(R.id.iv_permission_status_whitelist)).setImageResource(isBatteryOptimizationIgnored
                    ? R.drawable.ic_list_authority_on : R.drawable.ic_list_authority_off);
        }
    }

    /**
     * If permission is granted, Bluetooth enabling is requested under code 100, but only when
     * Bluetooth is off. If permission is not granted and the system will still prompt, the same
     * enable request is made; otherwise the user is sent to Bluetooth settings. onActivityResult
     * answers code 100 by refreshing the rows.
     */
    public final void requestBluetoothPermission() {
        if (GeneralUtil.isBluetoothPermissionGranted(this)) {
            if (!GeneralUtil.isBluetoothEnabled(this)) {
                GeneralUtil.requestBluetoothEnable(this, 100);
            }
        } else {
            if (GeneralUtil.shouldRequestBluetoothPermission(this)) {
                GeneralUtil.requestBluetoothEnable(this, 100);
            } else {
                GeneralUtil.openBluetoothSettings(this);
            }
        }
    }

    /**
     * If permission is granted, the location service screen opens when GPS is on, or a settings
     * dialog is shown under code 102 when GPS is off. If permission is not granted, the runtime
     * request uses code 101 when the system will still prompt; otherwise the app's permission
     * settings open.
     */
    public final void requestLocationPermission() {
        if (GeneralUtil.isLocationPermissionGranted(this)) {
            if (GPSUtils.isGpsEnabled(this)) {
                GeneralUtil.openLocationService(this);
            } else {
                showLocationSettingDialog(102);
            }
        } else {
            if (GeneralUtil.shouldRequestLocationPermission(this)) {
                GeneralUtil.requestLocationPermissionFor(this, 101);
            } else {
                GeneralUtil.openLocationPermissionSettings(this);
            }
        }
    }

    /**
     * These two extra keys are the ones PermissionHelpActivity reads in onCreate; an empty URL
     * there loads nothing.
     */
    public final void openHelpPage(String title, String permissionUrl) {
        Intent intent = new Intent(this, PermissionHelpActivity.class);
        intent.putExtra("title_name", title);
        intent.putExtra("permission_url", permissionUrl);
        startActivityByDirection(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fl_permission_status_network:
                GeneralUtil.openNetworkSettings(this);
                break;
            case R.id.fl_permission_status_bluetooth:
                requestBluetoothPermission();
                break;
            case R.id.fl_permission_status_location:
                requestLocationPermission();
                break;
            case R.id.fl_permission_status_whitelist: {
                GeneralUtil.openWhitelistSettings(this);
                break;
            }
            case R.id.fl_permission_status_background: {
                // The help document is chosen by locale: one document for a Chinese locale and an
                // English one for every other locale.
                boolean isCn = GeneralUtil.isChineseLocale(this);
                String permissionUrl = isCn
                        ? getString(R.string.help_center_url) + "permission/app-background-run-android-cn.json"
                        : getString(R.string.help_center_url) + "permission/app-background-run-android-en.json";
                openHelpPage(getString(R.string.permission_status_background), permissionUrl);
                break;
            }
            case R.id.fl_permission_status_notification: {
                // Uses the same locale rule as the background row, but with the notification help
                // documents.
                boolean isCn = GeneralUtil.isChineseLocale(this);
                String permissionUrl = isCn
                        ? getString(R.string.help_center_url) + "permission/app-notification-android-cn.json"
                        : getString(R.string.help_center_url) + "permission/app-notification-android-en.json";
                openHelpPage(getString(R.string.permission_status_notification), permissionUrl);
                break;
            }
            case R.id.fl_permission_status_power_mode: {
                GeneralUtil.startSafely(this, new Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS));
                break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after onCreate as well, and on every return from a system screen, so the icons
        // reflect any state the user just changed.
        updateStatusViews();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both the GPS dialog (102) and the Bluetooth enable request (100) only re-read the
        // states. The result code is ignored, because the rows show the actual state either way.
        switch (requestCode) {
            case 102: {
                updateStatusViews();
                break;
            }
            case 100: {
                updateStatusViews();
                break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 101: {
                // Code 101 comes from requestLocationPermission. The rows are refreshed when the
                // check over grantResults passes; otherwise the location service screen is opened
                // instead.
                boolean isGranted = GeneralUtil.isAllPermissionsGranted(grantResults);
                if (isGranted) {
                    updateStatusViews();
                } else {
                    GeneralUtil.openLocationService(this);
                }
                break;
            }
        }
    }
}

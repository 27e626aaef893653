/*
 * Walks the user through turning on Bluetooth and then location, and sometimes background
 * location, one screen at a time, and closes when nothing is left to ask. Three shared fields
 * drive it: loadPermissionStatus fills the two flags, renderStep picks the screen from them and
 * rewrites step, and the allow button's handler acts on step. System replies arrive in
 * onRequestPermissionsResult and onActivityResult. Request code 100 carries the Bluetooth requests
 * and 101 the location requests; each reply moves step forward and re-renders.
 */
package com.wellelio.nutapp.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.util.GPSUtils;
import com.wellelio.nutapp.util.GeneralUtil;
import com.wellelio.nutapp.util.TargetUtils;

public class PermissionGuideActivity extends BaseActivity {

    // 1: bluetooth, 2: location, 3: background location, 4: done
    public int step;
    /**
     * Set from isBluetoothEnabled, not from a permission check, so it is false while the adapter
     * is off even if the permission is held.
     */
    public boolean bluetoothGranted = false;
    public boolean locationGranted = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission_guide);
        loadPermissionStatus();
        // Both calls must come after setContentView, because the handler and renderStep look up
        // views in this layout.
        bindAllowButton();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen is redrawn each time the activity returns from settings or a system dialog.
        // The flags are not reloaded here, so the drawn screen follows their last stored values.
        renderStep();
    }

    @Override
    public int getNavigationIconRes() {
        return R.drawable.ic_actionbar_close_black;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 100 is used both for the Bluetooth permission request and for the enable-Bluetooth
        // intent, so this branch and the one in onActivityResult must agree.
        if (requestCode == 100) {
            if (step == 1) {
                if (GeneralUtil.hasBluetoothPermission(this)) {
                    step = 2;
                    loadPermissionStatus();
                    renderStep();
                } else {
                    closeGuide();
                }
            }
        } else if (requestCode == 101) {
            // The move to step 3 depends only on these three checks, not on grantResults.
            // locationGranted is forced true so renderStep skips the plain location screen and
            // reaches the step 3 branch.
            if (GeneralUtil.hasLocationPermission(this)
                    && TargetUtils.supportsBackgroundLocation() && GeneralUtil.shouldAskBackgroundLocation()) {
                locationGranted = true;
                step = 3;
                renderStep();
            } else {
                closeGuide();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100) {
            if (step == 1) {
                step = 2;
                loadPermissionStatus();
                renderStep();
            }
        } else if (requestCode == 101) {
            // With both flags true and step 4, renderStep falls to its final branch and closes the
            // guide.
            step = 4;
            renderStep();
        }
    }

    public final void closeGuide() {
        finish();
    }

    public final void bindAllowButton() {
        findViewById(R.id.btn_permission_guide_allow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On step 1, Bluetooth is turned on if the permission is held; otherwise the
                // permission is requested, or its settings page opens when a request is no longer
                // possible.
                if (step == 1) {
                    if (GeneralUtil.hasBluetoothPermission(PermissionGuideActivity.this)) {
                        if (GeneralUtil.isBluetoothEnabled(PermissionGuideActivity.this)) {
                            step = 2;
                            loadPermissionStatus();
                            renderStep();
                        } else {
                            GeneralUtil.requestEnableBluetooth(PermissionGuideActivity.this, 100);
                        }
                    } else {
                        if (GeneralUtil.canRequestBluetoothPermission(PermissionGuideActivity.this)) {
                            GeneralUtil.requestBluetoothPermission(PermissionGuideActivity.this, 100);
                        } else {
                            GeneralUtil.openBluetoothPermissionSettings(PermissionGuideActivity.this);
                        }
                    }
                } else if (step == 2) {
                    // The guide closes only when the location permission is held and GPS is on; in
                    // every other case a request or the location settings follow.
                    if (GeneralUtil.hasLocationPermission(PermissionGuideActivity.this)) {
                        if (GPSUtils.isGpsEnabled(PermissionGuideActivity.this)) {
                            closeGuide();
                        } else {
                            GeneralUtil.openLocationSettings(PermissionGuideActivity.this);
                        }
                    } else {
                        if (GeneralUtil.canRequestLocationPermission(PermissionGuideActivity.this)) {
                            GeneralUtil.requestLocationPermission(PermissionGuideActivity.this, 101);
                        } else {
                            GeneralUtil.openLocationSettings(PermissionGuideActivity.this);
                        }
                    }
                } else if (step == 3) {
                    // Reuses code 101, so the reply goes through the same location branch in
                    // onRequestPermissionsResult.
                    GeneralUtil.requestBackgroundLocationPermission(PermissionGuideActivity.this, 101);
                } else if (step == 4) {
                    closeGuide();
                }
            }
        });
    }

    public final void loadPermissionStatus() {
        bluetoothGranted = GeneralUtil.isBluetoothEnabled(this);
        locationGranted = GeneralUtil.isLocationAvailable(this);
    }

    public final void renderStep() {
        ImageView ivImage = findViewById(R.id.iv_permission_guide_image);
        TextView tvDesc = findViewById(R.id.tv_permission_guide_desc);
        Button btnAllow = findViewById(R.id.btn_permission_guide_allow);

        // Order matters: missing Bluetooth always wins, then missing location, then step 3. The
        // first two branches also overwrite step, so a stale step cannot outlive a flag that is
        // off.
        if (!bluetoothGranted) {
            setActionBarTitleRes(R.string.permission_setting_bluetooth_title);
            ivImage.setImageResource(R.drawable.img_privacy_bluetooth);
            findViewById(R.id.ll_privacy_location_text).setVisibility(View.GONE);
            tvDesc.setText(R.string.permission_status_bluetooth_desc);
            btnAllow.setText(R.string.permission_guide_allow);
            step = 1;
        } else if (!locationGranted) {
            setActionBarTitleRes(R.string.permission_setting_location_title);
            ivImage.setImageResource(R.drawable.img_privacy_location);
            findViewById(R.id.ll_privacy_location_text).setVisibility(View.VISIBLE);

            String desc = getString(R.string.permission_status_location_desc);
            // On the "googleplay" channel an extra bullet is appended. For example, a description
            // "D" becomes "D", a newline, then "* " followed by the extra text.
            if (GeneralUtil.isChannel(this, "googleplay")) {
                desc = String.format("%s\n* %s", desc, getString(R.string.permission_status_location_extra));
            }

            tvDesc.setText(desc);
            btnAllow.setText(R.string.permission_guide_allow);
            step = 2;
        } else if (step == 3) {
            setActionBarTitleRes(R.string.permission_setting_location_title);
            ivImage.setImageResource(R.drawable.img_privacy_location);
            findViewById(R.id.ll_privacy_location_text).setVisibility(View.VISIBLE);

            String desc = String.format("%s\n* %s",
                    getString(R.string.permission_status_location_desc),
                    getString(R.string.permission_status_location_always));
            if (GeneralUtil.isChannel(this, "googleplay")) {
                desc = String.format("%s\n* %s", desc, getString(R.string.permission_status_location_extra));
            }

            tvDesc.setText(desc);
            // The background-location screen shows the setup label rather than the allow label,
            // and step is left at 3.
            btnAllow.setText(R.string.permission_guide_setup);
        } else {
            // Reached when both flags are true and step is not 3, which includes step 4.
            closeGuide();
        }
    }

}

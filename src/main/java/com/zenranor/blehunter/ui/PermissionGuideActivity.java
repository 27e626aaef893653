/*
 * Walks the user through two conditions in turn, Bluetooth first and location second, and closes
 * once both hold. checkPermissions refreshes the two flags, updateView derives step from them and
 * draws the matching screen, and the allow button acts on the current step. Results of the
 * Bluetooth enable request (code 100) and the location permission request (code 101) feed back
 * into the same flags and step.
 */
package com.zenranor.blehunter.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenranor.blehunter.findthing.R;

import app.common.core.util.ContextUtils;
import app.common.core.util.PermissionUtils;

public class PermissionGuideActivity extends BaseActivity {

    /**
     * True when Bluetooth is on; only checkPermissions sets it.
     */
    public boolean hasPermission = false;

    public boolean hasLocation = false;

    /**
     * 1 while Bluetooth is pending, 2 while location is pending; updateView sets it, and the
     * button and onActivityResult read it.
     */
    public int step;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_permission_guide);

        // The flags are read before updateView, which relies on them to choose the step or to
        // finish straight away.
        checkPermissions();
        bindAllowButton();

        updateView();
    }

    @Override
    public int getNavigationIconRes() {
        return R.drawable.ic_actionbar_close_black;
    }

    public final void bindAllowButton() {
        findViewById(R.id.btn_permission_guide_allow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (step == 1) {
                    // If Bluetooth was switched on elsewhere, the request is skipped and the flags
                    // are rechecked; updateView then moves to the location screen or finishes.
                    if (ContextUtils.isBluetoothEnabled()) {
                        step = 2;
                        checkPermissions();
                        PermissionGuideActivity.this.updateView();
                    } else {
                        ContextUtils.requestEnableBluetooth(PermissionGuideActivity.this, 100);
                    }

                } else if (step == 2) {
                    // With the permission granted, the guide finishes only if the location service
                    // is also on; otherwise the user is sent to settings. Without the permission,
                    // it is requested when ContextUtils allows, and settings open otherwise.
                    if (ContextUtils.hasLocationPermission(PermissionGuideActivity.this)) {
                        if (PermissionUtils.isLocationServiceEnabled(PermissionGuideActivity.this)) {
                            finishGuide();
                        } else {
                            ContextUtils.openSettings(PermissionGuideActivity.this);
                        }

                    } else {
                        if (ContextUtils.shouldRequestLocationPermission(PermissionGuideActivity.this)) {
                            ContextUtils.requestLocationPermission(PermissionGuideActivity.this, 101);
                        } else {
                            ContextUtils.openSettings(PermissionGuideActivity.this);
                        }
                    }
                }
            }
        });
    }

    public final void finishGuide() {
        finish();
    }

    public final void checkPermissions() {
        hasPermission = ContextUtils.isBluetoothEnabled();

        hasLocation = ContextUtils.isLocationAvailable(this);
    }

    public final void updateView() {
        final ImageView ivImage = (ImageView) findViewById(R.id.iv_permission_guide_image);
        TextView tvDesc = (TextView) findViewById(R.id.tv_permission_guide_desc);

        if (!hasPermission) {
            setTitleRes(R.string.permission_setting_bluetooth_title);

            ivImage.setImageResource(R.drawable.img_privacy_bluetooth);

            findViewById(R.id.ll_privacy_location_text).setVisibility(View.GONE);

            tvDesc.setText(R.string.permission_status_bluetooth_desc);
            step = 1;

        } else if (!hasLocation) {
            setTitleRes(R.string.permission_setting_location_title);

            ivImage.setImageResource(R.drawable.img_privacy_location);

            findViewById(R.id.ll_privacy_location_text).setVisibility(View.VISIBLE);

            tvDesc.setText(R.string.permission_status_location_desc);
            step = 2;

        } else {
            // Both conditions hold, so the guide closes without drawing anything more.
            finishGuide();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 100) {
            // Step is advanced whatever the result code. If Bluetooth is still off,
            // checkPermissions and updateView set it back to 1, so a declined request leaves the
            // Bluetooth screen in place.
            if (step == 1) {
                step = 2;
                checkPermissions();
                updateView();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 101) {
            // Finishes on any outcome of the location request, granted or not.
            finishGuide();
        }
    }
}

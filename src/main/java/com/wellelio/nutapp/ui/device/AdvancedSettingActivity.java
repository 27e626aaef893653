/*
 * Shows buttons that send low-level connection commands to the single device passed in the "nut"
 * intent extra. Each button maps to a fixed command code. sendDeviceCommand pairs that code with
 * the device id through DeviceCmdFactory and hands the bundle to the BLE service with
 * sendRequestWithBundle. Replies come back through onServiceMessage, which passes only
 * MSG_CONTROL_CALLBACK messages on to handleCommandResult for a toast. The service is bound in
 * onStart and unbound in onStop, so commands and replies flow only while the screen is visible.
 */
package com.wellelio.nutapp.ui.device;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import androidx.annotation.Nullable;

import cn.bingerz.flipble.utils.BLEHackingMethod;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.ble.DeviceCmdFactory;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.util.ToastUtils;

import timber.log.Timber;

public class AdvancedSettingActivity extends BaseActivity implements View.OnClickListener {
    /**
     * The message "what" that onServiceMessage treats as a control reply; any other message is
     * ignored.
     */
    private static final int MSG_CONTROL_CALLBACK = 61;
    /**
     * Command codes sent for the buttons, passed unchanged to
     * DeviceCmdFactory.createControlCommand.
     */
    private static final int CMD_FORCE_CONNECT = 17;
    private static final int CMD_FORCE_DISCONNECT = 18;
    private static final int CMD_RETRY_AUTH = 19;
    private static final int CMD_RETRY_DISCOVER_SERVICE = 20;
    private static final int CMD_REQUEST_PRIORITY_HIGH = 21;
    private static final int CMD_REQUEST_PRIORITY_LOW = 22;

    /**
     * Set once in onCreate from the intent extra; while it is null, every command button shows a
     * retry toast instead of sending.
     */
    public Nut nut;

    /**
     * Reads the command code back out of the reply; only code 16 produces a success or failure
     * toast, and every other code is dropped silently.
     */
    public final void handleCommandResult(@Nullable Bundle bundle) {
        if (bundle == null) {
            Timber.d("device control callback fail, command is null.");
            return;
        }

        int command = DeviceCmdFactory.getCmdCode(bundle);
        switch (command) {
            case 16:
                boolean result = DeviceCmdFactory.getResultFlag(bundle);
                ToastUtils.showToast(this, getString(result ? R.string.toast_success : R.string.toast_fail_retry));
                break;
        }
    }

    /**
     * Uses findViewById, so it must run after setContentView, as onCreate does.
     */
    public final void bindClickListeners() {
        findViewById(R.id.tv_scan_client_release).setOnClickListener(this);
        findViewById(R.id.tv_force_connect).setOnClickListener(this);
        findViewById(R.id.tv_force_disconnect).setOnClickListener(this);
        findViewById(R.id.tv_retry_auth).setOnClickListener(this);
        findViewById(R.id.tv_retry_discover_service).setOnClickListener(this);
        findViewById(R.id.tv_request_connection_priority_high).setOnClickListener(this);
        findViewById(R.id.tv_request_connection_priority_low).setOnClickListener(this);
    }

    /**
     * Sends nothing when nut is null.
     */
    public final void sendDeviceCommand(int command) {
        if (nut != null) {
            sendRequestWithBundle(DeviceCmdFactory.createControlCommand(nut.deviceId, command));
        } else {
            ToastUtils.showToastResource(this, R.string.toast_fail_retry);
        }
    }

    @Override
    public void onServiceMessage(Message msg) {
        // Drops replies that arrive while the activity is finishing, so no toast appears on a
        // closing screen.
        if(isFinishing()){
            return;
        }
        Bundle data = msg.getData();
        int what = msg.what;
        switch (what) {
            case MSG_CONTROL_CALLBACK:
                handleCommandResult(data);
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before the layout is set, ahead of bindBleService in onStart.
        initServiceBinding();
        setContentView(R.layout.activity_advanced_setting);
        setActionBarTitleRes(R.string.about_nut_advanced_setting);
        Intent intent = finishIfNull(getIntent());
        nut = finishIfNull(intent.getParcelableExtra("nut"));
        bindClickListeners();
    }

    @Override
    public void onStart() {
        super.onStart();
        bindBleService();
    }

    @Override
    public void onStop() {
        // Unbinds before super.onStop, the reverse of the order used in onStart.
        unbindBleService();
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_scan_client_release:
                // Unlike the other buttons, this one builds no device command and does not need
                // nut.
                BLEHackingMethod.releaseAllScanClient();
                break;
            case R.id.tv_force_connect:
                sendDeviceCommand(CMD_FORCE_CONNECT);
                break;
            case R.id.tv_force_disconnect:
                sendDeviceCommand(CMD_FORCE_DISCONNECT);
                break;
            case R.id.tv_retry_auth:
                sendDeviceCommand(CMD_RETRY_AUTH);
                break;
            case R.id.tv_retry_discover_service:
                sendDeviceCommand(CMD_RETRY_DISCOVER_SERVICE);
                break;
            case R.id.tv_request_connection_priority_high:
                sendDeviceCommand(CMD_REQUEST_PRIORITY_HIGH);
                break;
            case R.id.tv_request_connection_priority_low:
                sendDeviceCommand(CMD_REQUEST_PRIORITY_LOW);
                break;
        }
    }
}

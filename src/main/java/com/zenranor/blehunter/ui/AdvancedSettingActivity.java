/*
 * Provides manual connection controls for one device, passed in as the "nut" extra. One button
 * releases the scan client directly; each of the others sends a numbered command from 17 to 22,
 * built for the device's address, through the device service. The service messenger is prepared in
 * onCreate, bound in onStart and unbound in onStop. Replies arrive in handleMessage, where message
 * 61 carries a command result that may become a toast.
 */
package com.zenranor.blehunter.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.zenranor.blehunter.db.entity.Nut;
import com.zenranor.blehunter.findthing.R;

import ble.library.scanner.client.ScanClient;

import app.core.common.device.ActionFactory;
import app.core.common.util.ToastUtil;

import o.a.a_2;

/**
 * 高级设置
 */
public class AdvancedSettingActivity extends BaseActivity implements View.OnClickListener {

    public Nut nut;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initServiceMessenger();
        setContentView(R.layout.activity_advanced_setting);
        setTitleText(R.string.about_nut_advanced_setting);

        Intent intent = getIntent();
        intent = checkNotNull(intent);
        nut = intent.getParcelableExtra("nut");
        nut = checkNotNull(nut);
        bindClickListeners();
    }

    @Override
    public void onStart() {
        super.onStart();
        bindDeviceService();
    }

    @Override
    public void handleMessage(Message msg) {
        // Messages that arrive while the activity is finishing are dropped, so no toast appears on
        // a closing screen.
        if (isFinishing()) {
            return;
        }
        Bundle bundle = msg.getData();
        switch (msg.what) {
            case 61:
                showCommandResult(bundle);
                break;
            default:
                break;
        }
    }

    @Override
    public void onStop() {
        unbindDeviceService();
        super.onStop();
    }

    public final void showCommandResult(Bundle bundle) {
        if (bundle == null) {
            a_2.b("device control callback fail, command is null.");
            return;
        }
        // Only results for command 16 produce a toast. Results for other commands, including 17 to
        // 22 sent from this screen, are not shown here.
        int cmd = ActionFactory.getCommand(bundle);
        if (cmd == 16) {
            boolean isSuccess = ActionFactory.isSuccess(bundle);
            ToastUtil.showText(this, getString(isSuccess ? R.string.toast_success : R.string.toast_fail_retry));
        }
    }

    public final void bindClickListeners() {
        ((TextView)findViewById(R.id.tv_scan_client_release)).setOnClickListener(this);
        ((TextView)findViewById(R.id.tv_force_connect)).setOnClickListener(this);
        ((TextView)findViewById(R.id.tv_force_disconnect)).setOnClickListener(this);
        ((TextView)findViewById(R.id.tv_retry_auth)).setOnClickListener(this);
        ((TextView)findViewById(R.id.tv_retry_discover_service)).setOnClickListener(this);
        ((TextView)findViewById(R.id.tv_request_connection_priority_high)).setOnClickListener(this);
        ((TextView)findViewById(R.id.tv_request_connection_priority_low)).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_scan_client_release:
                // Releases the scanner in-process; no command goes through the service.
                ScanClient.release();
                break;
            case R.id.tv_force_connect:
                sendCommand(17);
                break;
            case R.id.tv_force_disconnect:
                sendCommand(18);
                break;
            case R.id.tv_retry_auth:
                sendCommand(19);
                break;
            case R.id.tv_retry_discover_service:
                sendCommand(20);
                break;
            case R.id.tv_request_connection_priority_high:
                sendCommand(21);
                break;
            case R.id.tv_request_connection_priority_low:
                sendCommand(22);
                break;
            default:
                break;
        }
    }

    public final void sendCommand(int command) {
        if (nut != null) {
            // Builds the command bytes from the device address and the command number, then hands
            // them to the service.
            sendToService(ActionFactory.buildCommand(nut.address, command));
        } else {
            ToastUtil.showMessage(this, R.string.toast_fail_retry);
        }
    }
}

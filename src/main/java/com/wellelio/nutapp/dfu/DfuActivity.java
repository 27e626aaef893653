/*
 * Updates the firmware of the tracker passed as "nut", with the package DfuHelper downloaded for
 * its product. Once BLEService is bound it asks the tracker to restart into its bootloader
 * (command 8); when BLEService confirms that (command 56, true), Nordic's DFU library sends the
 * package to the bootloader, which advertises at the tracker's address plus one. The screen shows
 * the progress and the outcome; after a completed update the nut keeps the new version, and
 * BLEService reconnects the restarted tracker by itself.
 */
package com.wellelio.nutapp.dfu;

import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.ble.BleUtil;
import com.wellelio.nutapp.ble.DeviceCmdFactory;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.entity.Firmware;
import com.wellelio.nutapp.entity.Product;
import com.wellelio.nutapp.provider.ProductDataHelper;
import com.wellelio.nutapp.ui.common.BaseActivity;

import java.io.File;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class DfuActivity extends BaseActivity {

    public Nut nut;
    public Firmware firmware;
    /**
     * Set once the DFU library has been started, so a repeated confirmation starts nothing.
     */
    public boolean started;
    public ProgressBar progressBar;
    public TextView statusView;

    public final DfuProgressListener progressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed,
                                      float avgSpeed, int currentPart, int partsTotal) {
            progressBar.setProgress(percent);
            statusView.setText(getString(R.string.dfu_status_progress, percent));
        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            progressBar.setProgress(100);
            statusView.setText(R.string.dfu_status_completed);
            nut.firmwareVersion = firmware.version;
            saveNut(nut);
        }

        @Override
        public void onDfuAborted(String deviceAddress) {
            statusView.setText(R.string.dfu_status_failed);
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            statusView.setText(R.string.dfu_status_failed);
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initServiceBinding();
        setContentView(R.layout.activity_dfu);
        setActionBarTitleRes(R.string.dfu_title);
        nut = finishIfNull(getIntent().<Nut>getParcelableExtra("nut"));
        if (nut != null) {
            Product product = ProductDataHelper.getInstance().getProduct(nut.productId);
            firmware = product != null ? product.firmware : null;
        }
        progressBar = findViewById(R.id.pb_dfu_progress);
        statusView = findViewById(R.id.tv_dfu_status);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DfuServiceInitiator.createDfuNotificationChannel(this);
        }
        DfuServiceListenerHelper.registerProgressListener(this, progressListener);
    }

    @Override
    public void onStart() {
        super.onStart();
        bindBleService();
    }

    @Override
    public void onStop() {
        unbindBleService();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        DfuServiceListenerHelper.unregisterProgressListener(this, progressListener);
        super.onDestroy();
    }

    /**
     * Without a downloaded package nothing is sent to the tracker.
     */
    @Override
    public void onServiceBound() {
        if (started || nut == null) {
            return;
        }
        if (firmware == null || TextUtils.isEmpty(firmware.localPath) || !new File(firmware.localPath).exists()) {
            statusView.setText(R.string.dmsg_dfu_download_failed_tips);
            return;
        }
        statusView.setText(R.string.dfu_status_entering);
        sendRequestWithBundle(DeviceCmdFactory.createEnterDfuCommand(nut.deviceId));
    }

    @Override
    public void onServiceMessage(Message msg) {
        if (isFinishing() || msg.what != 61 || nut == null) {
            return;
        }
        Bundle data = msg.getData();
        if (DeviceCmdFactory.getCmdCode(data) != 56 || !nut.deviceId.equals(DeviceCmdFactory.getDeviceId(data))) {
            return;
        }
        if (DeviceCmdFactory.getResultFlag(data)) {
            startDfu();
        } else if (!started) {
            statusView.setText(R.string.dfu_status_failed);
        }
    }

    public final void startDfu() {
        if (started || firmware == null) {
            return;
        }
        started = true;
        String bootloader = BleUtil.decimalToMacString(String.valueOf(Long.parseLong(nut.deviceId) + 1));
        new DfuServiceInitiator(bootloader)
                .setDeviceName(nut.name)
                .setKeepBond(false)
                .setPacketsReceiptNotificationsEnabled(false)
                .setZip(firmware.localPath)
                .start(this, DfuService.class);
    }
}

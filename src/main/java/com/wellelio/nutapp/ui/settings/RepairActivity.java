/*
 * Walks the user through a Bluetooth repair. One button stops the tracker service and turns the
 * adapter off, and another opens the system Bluetooth settings for the paired-device step. A
 * receiver registered in onCreate and removed in onDestroy watches the adapter state. When the
 * adapter reports off, the system is asked to turn Bluetooth back on with code 100. A result for
 * code 100 sends the user back to MainActivity, which restarts the service. The four paired-step
 * views are shown or hidden from GeneralUtil.shouldShowPairedStep on create and on every resume.
 */
package com.wellelio.nutapp.ui.settings;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.service.NutTrackerService;
import com.wellelio.nutapp.ui.MainActivity;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.util.GeneralUtil;

public class RepairActivity extends BaseActivity {

    /**
     * Reacts only to ACTION_STATE_CHANGED, and within that only to STATE_OFF; turning on, turning
     * off and on are ignored. The -1 default means a missing extra never matches STATE_OFF.
     */
    public final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                if (state == BluetoothAdapter.STATE_OFF) {
                    requestBluetoothIfOff();
                }
            }
        }
    };

    public final void disableBluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Null means the device has no Bluetooth adapter. The enabled check skips disable when the
        // adapter is already off, so the tap then produces no STATE_OFF broadcast and no
        // enable request.
        if (adapter != null && adapter.isEnabled()) {
            adapter.disable();
        }
    }

    public final void requestBluetoothIfOff() {
        if (!GeneralUtil.isBluetoothEnabled(this)) {
            // Asks the system to turn Bluetooth back on under request code 100, the code
            // onActivityResult waits for.
            GeneralUtil.requestEnableBluetooth(this, 100);
        }
    }

    public final void initViews() {
        boolean isPaired = GeneralUtil.shouldShowPairedStep();
        updatePairedStepVisibility(isPaired);

        TextView pairedTextView = findViewById(R.id.tv_repair_step_setting_paired_btn);
        pairedTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GeneralUtil.openBluetoothSettings(RepairActivity.this);
            }
        });

        TextView bluetoothTextView = findViewById(R.id.tv_repair_step_bluetooth_btn);
        bluetoothTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The service is stopped first, then the adapter is turned off; the receiver picks
                // up the resulting off state.
                stopTrackerService();
                disableBluetooth();
            }
        });
    }

    public final void registerBluetoothReceiver(){
        IntentFilter filter  = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(bluetoothStateReceiver, filter);
    }

    //通知MainActivity 在开启一次
    public final void restartMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction("com.wellelio.action.resume.main");
        intent.putExtra("restart_service", true);
        startActivitySimple(intent);
    }

    public final void updatePairedStepVisibility(boolean isPaired) {
        // GONE rather than INVISIBLE, so the hidden step takes no space in the layout.
        int pairStepViewState = isPaired ? View.VISIBLE : View.GONE;
        findViewById(R.id.iv_repair_setting_paired_point).setVisibility(pairStepViewState);
        findViewById(R.id.tv_repair_step_setting_paired_title).setVisibility(pairStepViewState);
        findViewById(R.id.tv_repair_step_setting_paired_btn).setVisibility(pairStepViewState);
        findViewById(R.id.tv_repair_step_setting_paired_desc).setVisibility(pairStepViewState);
    }

    public final void stopTrackerService() {
        try {
            Intent locationService = new Intent(this, NutTrackerService.class);
            stopService(locationService);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only requestCode is checked; resultCode and data are ignored, so MainActivity is
        // restarted whether or not the request succeeded.
        if(requestCode == 100) {
            restartMainActivity();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy; the two calls must stay paired, because
        // unregistering a receiver that was never registered throws.
        registerBluetoothReceiver();
        setContentView(R.layout.activity_repair);
        setActionBarTitleRes(R.string.repair_title);
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-read on each resume because the user may come back from the system Bluetooth settings
        // opened by the paired-step button.
        updatePairedStepVisibility(GeneralUtil.shouldShowPairedStep());
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(bluetoothStateReceiver);
        super.onDestroy();
    }
}

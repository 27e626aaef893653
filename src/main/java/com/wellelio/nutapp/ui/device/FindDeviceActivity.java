/*
 * Shows the find screen for one device and keeps it in step with a bound service. onCreate reads
 * the device from the "nut" extra and adds a single FindDeviceFragment. onStart binds the service,
 * and the bound callback starts a self-rescheduling poll that sends a query for the device. onStop
 * removes that poll before unbinding. Service messages for other devices are dropped. Messages for
 * this device change the shared nut's connection state or signal, and each change is pushed
 * into the fragment through bindNut.
 */
package com.wellelio.nutapp.ui.device;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.ble.DeviceCmdFactory;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.ui.fragment.FindDeviceFragment;
import com.wellelio.nutapp.ui.settings.RepairActivity;
import com.wellelio.nutapp.util.SnackUtils;
import com.wellelio.nutapp.util.ToastUtils;

import timber.log.Timber;

public class FindDeviceActivity extends BaseActivity {

    /**
     * Taken from the "nut" extra and changed in place by the message handlers. While it is null,
     * isNotCurrentDevice rejects every message and queryDevice sends nothing.
     */
    public Nut nut;

    /**
     * Changed only by sendFindMode, and only while the device is connected. onBackPressed reads it
     * to decide whether to switch find mode off.
     */
    public boolean finding = false;
    public Handler handler = new Handler(Looper.getMainLooper());

    // Queries the device again every 3.5 s until removed in onStop
    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            queryDevice();
            handler.postDelayed(pollTask, 3500L);
        }
    };

    public final Fragment findFragmentByTag(String tag) {
        // A null or empty tag returns null without asking the fragment manager, so callers only
        // need a null check.
        if (TextUtils.isEmpty(tag)) {
            return null;
        }
        return getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * The device id is read from the bundle itself, so onServiceMessage can pass these messages on
     * without checking the id first. Command 51 sets the fragment's ring state and shows a debug
     * toast for the returned flag. Command 52 stores the returned RSSI as rssi and
     * rebinds the fragment.
     */
    public final void handleControlCallback(Bundle data) {
        if (data == null) {
            Timber.d("device control callback fail, command is null.");
            return;
        }
        int cmd = DeviceCmdFactory.getCmdCode(data);
        String deviceId = DeviceCmdFactory.getDeviceId(data);
        if (isNotCurrentDevice(deviceId)) {
            return;
        }
        switch (cmd) {
            case 51:
                boolean enabled = DeviceCmdFactory.readFlagResultCopy(data);
                setFragmentFinding(true);
                if (enabled) {
                    ToastUtils.showDebugToast(this, getString(R.string.toast_success));
                } else {
                    ToastUtils.showDebugToast(this, getString(R.string.toast_fail_retry));
                }
                break;
            case 52:
                int rssi = DeviceCmdFactory.readValueResultCopy(data);
                nut.rssi = rssi;
                pushNutToFragment(nut);
                break;
        }
    }

    @Override
    public void onServiceMessage(Message msg) {
        // No UI work is done once the activity is finishing. Messages without data are ignored.
        if (isFinishing()) {
            return;
        }
        Bundle data = msg.getData();
        if (data == null) {
            return;
        }
        String deviceId = data.getString("device_id", null);
        switch (msg.what) {
            case 61:
                handleControlCallback(data);
                break;
            case 23:
                if (isNotCurrentDevice(deviceId)) {
                    break;
                }
                // Only the device's connection state changes here (1 here, 0 under 26). The
                // fragment is rebound so it redraws from the shared nut.
                nut.state = Nut.STATE_CONNECTED;
                pushNutToFragment(nut);
                break;
            case 26:
                if (isNotCurrentDevice(deviceId)) {
                    break;
                }
                nut.state = Nut.STATE_DISCONNECTED;
                pushNutToFragment(nut);
                break;
            case 24:
                if (isNotCurrentDevice(deviceId)) {
                    break;
                }
                showConnectError(0);
                break;
            case 21:
            case 22:
                if (isNotCurrentDevice(deviceId)) {
                    break;
                }
                // Messages 21 and 22 (scan and connection RSSI) are handled alike: the int under
                // this key becomes the signal the fragment places the device by.
                int rssi = data.getInt("bluetooth_service_extra_value");
                nut.rssi = rssi;
                pushNutToFragment(nut);
                break;
        }
    }

    public final boolean isNotCurrentDevice(String deviceId) {
        // Also true when nut is null, so no handler below can dereference a missing device.
        return this.nut == null || !this.nut.deviceId.equals(deviceId);
    }

    public final void queryDevice() {
        if (nut == null) {
            return;
        }
        Bundle queryCmd = DeviceCmdFactory.createReadRssiCommand(nut.deviceId);
        sendRequestWithBundle(queryCmd);
    }

    public void sendFindMode(boolean enabled) {
        // When the device is not connected, nothing is sent and finding keeps its old value.
        if (nut != null && nut.isConnected()) {
            finding = enabled;
            Bundle findCmd = DeviceCmdFactory.createRingCommand(nut.deviceId, enabled);
            sendRequestWithBundle(findCmd);
        }
    }

    public final void setFragmentFinding(boolean enabled) {
        FindDeviceFragment fragment = (FindDeviceFragment) findFragmentByTag(FindDeviceFragment.TAG);
        if (fragment != null) {
            fragment.setRingEnabled(enabled);
        }
    }

    public final void addFindFragment() {
        String tag = FindDeviceFragment.TAG;
        FindDeviceFragment fragment = (FindDeviceFragment) findFragmentByTag(tag);
        // A fragment is added only when none exists under the tag, so repeated calls keep at most
        // one find fragment in the container.
        if (fragment == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.fl_frame_container, FindDeviceFragment.newInstance(), tag);
            ft.commit();
        }
    }

    public final void showConnectError(int id) {
        View rootView = findViewById(R.id.ll_fragment_box_root);
        SnackUtils.showSnackbarResources(rootView, R.string.repair_connect_error_tips,
                R.string.repair_connect_error_action, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The snackbar action opens RepairActivity only for id 0, which is the
                        // only value passed in this class.
                        if (id == 0) {
                            Intent intent = new Intent(FindDeviceActivity.this, RepairActivity.class);
                            startActivityWithTransition(intent);
                        }
                    }
                });
    }

    public final void pauseFindFragment() {
        FindDeviceFragment fragment = (FindDeviceFragment) findFragmentByTag(FindDeviceFragment.TAG);
        if (fragment != null) {
            fragment.stopFinding();
        }
    }

    public final void startPolling() {
        try {
            // The first post runs right away, so a query goes out immediately and then every 3.5 s
            // through pollTask.
            handler.post(pollTask);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void stopPolling() {
        try {
            handler.removeCallbacks(pollTask);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void pushNutToFragment(Nut nut) {
        FindDeviceFragment fragment = (FindDeviceFragment) findFragmentByTag(FindDeviceFragment.TAG);
        if (fragment != null) {
            fragment.bindNut(nut);
        }
    }

    @Override
    public void onServiceBound() {
        // Runs once the service binding from onStart completes. Polling starts here, and onStop
        // stops it before unbinding, so queries are issued only while bound.
        pauseFindFragment();
        startPolling();
    }

    @Override
    public void onBackPressed() {
        if (finding) {
            // Switches find mode off before leaving so the device is not left in that mode. If the
            // device is no longer connected, sendFindMode sends nothing.
            sendFindMode(false);
        }
        super.onBackPressed();
    }

    @Override
    public int getNavigationIconRes() {
        return R.drawable.ic_actionbar_back_dark;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initServiceBinding();
        setContentView(R.layout.activity_fragment_container);

        Intent intent = finishIfNull(getIntent());
        // The title falls back to an empty string when no nut was passed.
        this.nut = finishIfNull(intent.getParcelableExtra("nut"));
        String title = (nut != null) ? nut.name : "";
        setActionBarTitleText(title);
        setActionBarTitleColor(getCompatColor(R.color.c2));

        addFindFragment();
    }

    @Override
    public void onStart() {
        super.onStart();
        bindBleService();
    }

    @Override
    public void onStop() {
        // Polling stops before unbinding so pollTask cannot fire another query after the service
        // is gone.
        stopPolling();
        unbindBleService();
        super.onStop();
    }
}

/*
 * Shows a DeviceFragment for one Nut passed in the "nut" extra and keeps it in step with device
 * events. handleMessage and handleControlResult drop events whose device id differs from this nut,
 * change fields on the shared nut object and push it to the fragment through updateFragmentNut.
 * Between onResumeTasks and onStop, pollRunnable on the activity's Handler requests the device
 * status every 3.5 seconds through sendCommand. The finding flag records the last find command
 * sent, so that leaving with the back key can send the matching stop command.
 */
package com.zenranor.blehunter.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.Fragment;

import b.m.a.r;

import com.zenranor.blehunter.db.entity.Nut;
import com.zenranor.blehunter.findthing.R;

import app.core.common.ble.ActionFactory;
import app.core.common.ui.fragment.DeviceFragment;
import app.core.common.util.SnackbarUtils;
import app.core.common.util.ToastUtil;

public class FindDeviceActivity extends BaseActivity {
    /**
     * The message handlers change this same object before handing it to the fragment. It can be
     * null when the launch intent has no nut, and then isOtherDevice makes every device event be
     * ignored.
     */
    public Nut nut;
    /**
     * Set only by setFindingMode, and only after a find command was actually sent for a connected
     * nut.
     */
    public boolean finding = false;

    @Override
    public void onBackPressed() {
        if (finding) {
            setFindingMode(false);
        }
        super.onBackPressed();
    }

    @Override
    public void handleMessage(Message msg) {
        // Messages that arrive once the activity is finishing are dropped, so no state or fragment
        // is updated for a closing page.
        if (isFinishing()) return;

        Bundle extras = msg.getData();
        if (extras == null) return;

        // A missing id makes isOtherDevice true, so such messages are dropped, except case 61,
        // which reads the id again through ActionFactory.
        String deviceId = extras.getString("device_id", null);
        switch (msg.what) {
            case 23: {
                if (isOtherDevice(deviceId)) break;

                nut.connected = 1;
                updateFragmentNut(nut);
                break;
            }
            case 26: {
                if (isOtherDevice(deviceId)) break;

                nut.connected = 0;
                updateFragmentNut(nut);
                break;
            }
            case 24: {
                if (isOtherDevice(deviceId)) break;
                showConnectError(0);
                break;
            }
            case 21: {
                if (isOtherDevice(deviceId)) break;

                // Cases 21 and 22 both copy the integer stored under
                // "bluetooth_service_extra_value" into nut.gis; getInt yields 0 if the key is
                // absent.
                int rssi = extras.getInt("bluetooth_service_extra_value");
                nut.gis = rssi;
                updateFragmentNut(nut);
                break;
            }
            case 22: {
                if (isOtherDevice(deviceId)) break;

                int batt = extras.getInt("bluetooth_service_extra_value");
                nut.gis = batt;
                updateFragmentNut(nut);
                break;
            }
            case 61: {
                handleControlResult(extras);
                break;
            }
        }
    }

    /**
     * Case 51 marks the fragment as phone-finding whether or not the command succeeded, and only
     * the toast text depends on the result. Case 52 stores the returned value in nut.gis, and
     * other commands are ignored.
     */
    public final void handleControlResult(Bundle extras) {
        if (extras == null) {
            o.a.a_2.b("device control callback fail, command is null.");
            return;
        }

        int cmd = ActionFactory.getCommand(extras);
        String deviceId = ActionFactory.getDeviceId(extras);

        if (isOtherDevice(deviceId)) return;

        switch (cmd) {
            case 51: {
                final boolean isSuccess = ActionFactory.isSuccess(extras);
                setPhoneFindingState(true);
                if (isSuccess) {
                    ToastUtil.show(this, getString(R.string.toast_success));
                } else {
                    ToastUtil.show(this, getString(R.string.toast_fail_retry));
                }
                break;
            }
            case 52: {
                int value = ActionFactory.getValue(extras);
                nut.gis = value;
                updateFragmentNut(nut);
                break;
            }
        }
    }

    /**
     * Also true when the incoming id is null, since equals(null) is false: nut.id "A" against null
     * gives true, so the event is skipped.
     */
    public final boolean isOtherDevice(String incomedDeviceId) {
        return nut == null || !nut.id.equals(incomedDeviceId);
    }

    public final void requestDeviceStatus() {
        if (nut != null) {
            sendCommand(ActionFactory.buildQueryStatus(nut.id));
        }
    }

    /**
     * The flag changes only when the command is sent, so finding matches what the device was last
     * told.
     */
    public void setFindingMode(boolean pressed) {
        if (nut == null || !nut.isConnected()) {
            return;
        }

        finding = pressed;
        sendCommand(ActionFactory.buildFindCommand(nut.id, pressed));
    }

    public final void setPhoneFindingState(boolean phoneFinding) {
        DeviceFragment fragment = (DeviceFragment) findFragment(DeviceFragment.TAG);
        if (fragment != null) {
            fragment.setPhoneFinding(phoneFinding);
        }
    }

    public final Fragment findFragment(String tag) {
        // A null or empty tag returns null without querying the fragment manager.
        if (TextUtils.isEmpty(tag)) return null;

        return getSupportFragmentManager().i0(tag);
    }

    /**
     * Adding is skipped when a fragment with this tag already exists, so a second instance is not
     * stacked in the container.
     */
    public final void addFragment() {
        final String tag = DeviceFragment.TAG;

        DeviceFragment fragment = (DeviceFragment) findFragment(tag);
        if (fragment != null) {
            return;
        }

        r transaction = getSupportFragmentManager().m();
        transaction.c(R.id.fl_frame_container, DeviceFragment.newInstance(), tag);
        transaction.h();
    }

    /**
     * Only type 0 gives the action button a target (RepairActivity), and handleMessage always
     * passes 0.
     */
    public final void showConnectError(int type) {
        View root = findViewById(R.id.ll_fragment_box_root);
            SnackbarUtils.showAction(root,
                    R.string.repair_connect_error_tips,
                    R.string.repair_connect_error_action,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (type == 0) {
                                Intent intent = new Intent(FindDeviceActivity.this, RepairActivity.class);
                                startPage(intent);
                            }
                        }
                    });
    }

    @Override
    public int getBackIconResId() {
        return R.drawable.ic_actionbar_back_dark;
    }

    public final void resetFragment() {
        DeviceFragment fragment = (DeviceFragment) findFragment(DeviceFragment.TAG);
        if (fragment != null) {
            fragment.refresh();
        }
    }

    public final void updateFragmentNut(Nut nut) {
        DeviceFragment fragment = (DeviceFragment) findFragment(DeviceFragment.TAG);
        if (fragment != null) {
            fragment.setNut(nut);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // addFragment must come after setContentView, since its transaction targets
        // fl_frame_container from that layout.
        initView();
        setContentView(R.layout.activity_fragment_container);

        // nut 基本信息
        Intent intent = safeGet(getIntent());
        Nut nut = intent.getParcelableExtra("nut");

        this.nut = safeGet(nut);
        // The title falls back to an empty string when no nut was supplied.
        setTitleText(this.nut != null ? this.nut.name : "");
        setTitleBarColor(getColorCompat(R.color.c2));

        addFragment();
    }

    @Override
    public void onResumeTasks() {
        resetFragment();
        startPolling();
    }

    @Override
    public void onStart() {
        super.onStart();

        onStartTasks();
    }

    @Override
    public void onStop() {
        stopPolling();
        onStopTasks();

        super.onStop();
    }

    /**
     * Removing first keeps a single chain. Without it, each resume would post another
     * self-rescheduling runnable and multiply the request rate.
     */
    public final void startPolling() {
        try {
            handler.removeCallbacks(pollRunnable);
            handler.post(pollRunnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removing pending posts ends the chain, because pollRunnable schedules its next run only when
     * it runs.
     */
    public final void stopPolling() {
        try {
            handler.removeCallbacks(pollRunnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Handler handler = new Handler();
    // Requests the device status every 3.5 seconds while the page is visible
    public Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            refreshStatus(FindDeviceActivity.this);

            handler.postDelayed(pollRunnable, 3500L);
        }
    };

    /**
     * Static forwarders give the anonymous runnable and other callers access to the instance
     * members.
     */
    public static void refreshStatus(FindDeviceActivity activity) {
        activity.requestDeviceStatus();
    }

    public static Runnable getPollRunnable(FindDeviceActivity activity) {
        return activity.pollRunnable;
    }

    public static Handler getHandler(FindDeviceActivity activity) {
        return activity.handler;
    }
}

/*
 * Finds trackers to add. BLEService scans and reports the trackers it sees that no stored nut
 * holds (message 36 with false); they are listed here, except the nuts passed in the "nuts" extra.
 * Tapping one asks the service to connect it for pairing (message 40). Once it is connected
 * (message 20 true) the bind screen opens with its deviceId, productId and serviceError; a connect
 * error (24), a drop (26) or no connection within 30 s lets the user pick again. Message 101 with
 * true (the service's scans had stopped for a long time) is passed on as serviceError so the bind
 * screen offers the repair tips. Leaving without binding cancels the pairing (flag command 2).
 */
package com.wellelio.nutapp.ui.device;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.wellelio.nutapp.HomePressedWatcher;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.ble.BleUtil;
import com.wellelio.nutapp.ble.DeviceCmdFactory;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.CommonAdapter;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.MultiItemTypeAdapter;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.base.ViewHolder;
import com.wellelio.nutapp.ui.fragment.dialog.LoadingDialogFragment;
import com.wellelio.nutapp.ui.fragment.dialog.ProgressDialogFragment;
import com.wellelio.nutapp.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class ScanDeviceActivity extends BaseActivity {
    /**
     * If no connected message arrives within this many milliseconds (30 s), connectTimeout cancels
     * the pairing attempt.
     */
    public static final long CONNECT_TIMEOUT = 30 * 1000L;

    /**
     * Trackers shown in the list, in the order the service first reported them; the adapter reads
     * this list directly.
     */
    public final List<String> deviceIds = new ArrayList<>();
    /**
     * Device ids of the nuts from the "nuts" extra; a scanned id found here is never listed.
     */
    public final List<String> knownIds = new ArrayList<>();
    public CommonAdapter<String> adapter;
    public HomePressedWatcher homePressedWatcher;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The tracker being connected for pairing, null while the user is choosing.
     */
    public String pairingId;
    /**
     * Last value of message 101; it is passed to the bind screen as it stands when the tracker
     * connects.
     */
    public boolean serviceError;
    public final Runnable connectTimeout = new Runnable() {
        @Override
        public void run() {
            onPairConnectFailed();
        }
    };

    /**
     * The screen the connected tracker is bound in.
     */
    public Class<?> getBindActivityClass() {
        return BindDeviceActivity.class;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initServiceBinding();
        // The watcher is started in onStart and stopped in onStop, alongside the service binding.
        homePressedWatcher = new HomePressedWatcher(this, getClass().getSimpleName());
        setContentView(R.layout.activity_scan_device);
        setActionBarTitleRes(R.string.title_scan_device);
        ArrayList<Nut> nuts = getIntent().getParcelableArrayListExtra("nuts");
        if (nuts != null) {
            for (Nut nut : nuts) {
                knownIds.add(nut.deviceId);
            }
        }
        RecyclerView recyclerView = findViewById(R.id.rv_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Rows are numbered from their position, so the first row shows 1; the address row turns
        // the decimal id into a MAC string.
        adapter = new CommonAdapter<String>(this, R.layout.item_list_scan_device, deviceIds) {
            @Override
            public void convert(ViewHolder holder, String deviceId, int position) {
                holder.setText(R.id.tv_scan_device_name, getString(R.string.scan_device_item_name, position + 1));
                holder.setText(R.id.tv_scan_device_address, BleUtil.decimalToMacString(deviceId));
            }
        };
        adapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                // The click position is checked against the list, because the list can change
                // between the tap and this callback.
                if (position >= 0 && position < deviceIds.size()) {
                    startPairing(deviceIds.get(position));
                }
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });
        recyclerView.setAdapter(adapter);
        updateEmptyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The service is bound on every start and unbound on every stop, so onServiceBound, and
        // with it a scan request, runs again each time the screen returns.
        bindBleService();
        homePressedWatcher.startWatch();
    }

    @Override
    public void onStop() {
        unbindBleService();
        homePressedWatcher.stopWatch();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(connectTimeout);
        super.onDestroy();
    }

    /**
     * Asks for a scan as soon as the service is there.
     */
    @Override
    public void onServiceBound() {
        sendSimpleMessage(8);
    }

    @Override
    public void onBackPressed() {
        if (pairingId != null) {
            // Only a tracker that is being connected is cancelled; backing out while the user is
            // still choosing sends nothing.
            sendRequestWithBundle(DeviceCmdFactory.createCancelPairCommand("", false));
        }
        super.onBackPressed();
    }

    public final void startPairing(String deviceId) {
        // A second tap while one tracker is still connecting is ignored, so at most one pairing
        // runs at a time.
        if (pairingId != null) {
            return;
        }
        pairingId = deviceId;
        Bundle data = new Bundle();
        data.putString("device_name", "nut");
        // The service is addressed by MAC string, while pairingId keeps the decimal id that
        // messages 20, 24 and 26 carry in "device_id".
        data.putString("device_address", BleUtil.decimalToMacString(deviceId));
        data.putInt("device_product_id", 0);
        sendMessageWithData(40, data);
        LoadingDialogFragment.showLoading(this);
        // The timeout is posted after the connect request; every way out (connected, failed,
        // destroyed) removes it so it cannot fire later.
        handler.postDelayed(connectTimeout, CONNECT_TIMEOUT);
    }

    /**
     * This runs from the timeout, an error or a drop; clearing pairingId after cancelling lets the
     * user tap a tracker again.
     */
    public final void onPairConnectFailed() {
        handler.removeCallbacks(connectTimeout);
        ProgressDialogFragment.dismissProgress(this);
        if (pairingId != null) {
            sendRequestWithBundle(DeviceCmdFactory.createCancelPairCommand("", false));
            pairingId = null;
        }
        ToastUtils.showToastResource(this, R.string.toast_fail_retry);
    }

    /**
     * The pending timeout is removed before the screen finishes, so a late timeout cannot cancel
     * the pairing the bind screen is using.
     */
    public final void openBindPage(String deviceId) {
        handler.removeCallbacks(connectTimeout);
        ProgressDialogFragment.dismissProgress(this);
        Intent intent = new Intent(this, getBindActivityClass());
        intent.putExtra("deviceId", deviceId);
        intent.putExtra("productId", 0);
        intent.putExtra("serviceError", serviceError);
        startActivityWithTransition(intent);
        finish();
    }

    public final void updateEmptyView() {
        findViewById(R.id.tv_scan_device_empty).setVisibility(deviceIds.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onServiceMessage(Message msg) {
        // Messages that arrive while the screen is closing are dropped, so a late connect cannot
        // open the bind screen twice.
        if (isFinishing()) {
            return;
        }
        Bundle data = msg.getData();
        if (data == null) {
            return;
        }
        switch (msg.what) {
            case 36: {
                ArrayList<String> ids = data.getStringArrayList("bluetooth_service_extra_value");
                // A true result marks a report this screen does not list, so it is skipped. For
                // example, with knownIds [A] and ids [A, B, B, ""], only B is added, and only
                // once.
                if (data.getBoolean("bluetooth_service_extra_result") || ids == null) {
                    return;
                }
                for (String id : ids) {
                    if (!TextUtils.isEmpty(id) && !deviceIds.contains(id) && !knownIds.contains(id)) {
                        deviceIds.add(id);
                    }
                }
                adapter.notifyDataSetChanged();
                updateEmptyView();
                break;
            }
            case 101:
                serviceError = data.getBoolean("bluetooth_service_extra_result", false);
                break;
            case 20:
                // Only a successful connect of the tracker being paired counts; reports about
                // other trackers or a false result are ignored.
                if (pairingId != null && pairingId.equals(data.getString("device_id"))
                        && data.getBoolean("bluetooth_service_extra_result", false)) {
                    openBindPage(pairingId);
                }
                break;
            case 24:
            case 26:
                // An error or a drop of any other tracker leaves the current attempt running.
                if (pairingId != null && pairingId.equals(data.getString("device_id"))) {
                    onPairConnectFailed();
                }
                break;
            default:
                break;
        }
    }
}

/*
 * Passes three broadcast actions on to the fragment: nearby and signal updates carrying a device
 * id and an rssi (0 when the extra is absent), and a pairing action that opens the scan page. The
 * fragment registers it in onResume and removes it in onPause, so these calls only arrive while
 * the list is on screen. Any other action is ignored.
 */
package com.wellelio.nutapp.ui.findthing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ActionReceiver extends BroadcastReceiver {

    private final FindListFragment fragment;

    public ActionReceiver(FindListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if ("com.wellelio.action.fragment.update.nearby".equals(action)) {
            final String deviceId = intent.getStringExtra("device_id");
            final int deviceRssi = intent.getIntExtra("device_rssi", 0);
            fragment.updateNearby(deviceId, deviceRssi);
        } else if ("com.wellelio.action.fragment.update.rssi".equals(action)) {
            final String deviceId = intent.getStringExtra("device_id");
            final int deviceRssi = intent.getIntExtra("device_rssi", 0);
            fragment.updateRssi(deviceId, deviceRssi);
        } else if ("com.wellelio.action.fragment.pair.device".equals(action)) {
            fragment.openScanFindPage();
        }
    }

}

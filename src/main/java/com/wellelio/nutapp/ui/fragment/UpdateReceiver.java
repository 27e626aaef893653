/*
 * Routes three broadcast actions to the NutListFragment it was built for. Rssi and nearby reports
 * carry a device id and an rssi value, and the pair action opens the scan screen.
 */
package com.wellelio.nutapp.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UpdateReceiver extends BroadcastReceiver {

  private final NutListFragment fragment;

  public UpdateReceiver(NutListFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if ("com.wellelio.action.fragment.update.rssi".equals(action)) {
      final String deviceId = intent.getStringExtra("device_id");
      // A missing rssi extra arrives as 0. A missing device id arrives as null, which matches no
      // nut.
      final int rssi = intent.getIntExtra("device_rssi", 0);
      fragment.onRssiUpdate(deviceId, rssi);
    }
    else if ("com.wellelio.action.fragment.update.nearby".equals(action)) {
      final String deviceId = intent.getStringExtra("device_id");
      final int rssi = intent.getIntExtra("device_rssi", 0);
      fragment.onNearbyUpdate(deviceId, rssi);
    }
    else if ("com.wellelio.action.fragment.pair.device".equals(action)) {
      fragment.openScanDevice();
    }
  }
}

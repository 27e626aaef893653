/*
 * The scan screen of the find target: finds and connects a tracker like ScanDeviceActivity, and
 * binds it in PairFindActivity.
 */
package com.wellelio.nutapp.ui.findthing;

import com.wellelio.nutapp.ui.device.ScanDeviceActivity;

public class ScanFindActivity extends ScanDeviceActivity {

    @Override
    public Class<?> getBindActivityClass() {
        return PairFindActivity.class;
    }
}

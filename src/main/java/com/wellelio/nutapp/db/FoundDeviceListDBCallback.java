/*
 * Receives the found devices from a database load, or a failure with no details.
 */
package com.wellelio.nutapp.db;

import com.wellelio.nutapp.db.entity.FoundDevice;

import java.util.List;

public interface FoundDeviceListDBCallback {
    void onFoundDevicesLoaded(List<FoundDevice> foundDevices);

    void onFailure();
}

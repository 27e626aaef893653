/*
 * Receives locations from DeviceLocationManager, and is also handed to ThirdLocationApi.
 */
package com.wellelio.nutapp.location;

import android.location.Location;

public interface DeviceLocationCallback {
    void onLocationResult(Location location);
}

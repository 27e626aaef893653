/*
 * Stand-in for com.huawei.hms.location.LocationServices (Huawei HMS Core is not served by any
 * registry).
 */
package com.huawei.hms.location;

import android.content.Context;

public class LocationServices {
    public static GeofenceService getGeofenceService(Context context) {
        return new GeofenceService();
    }
}

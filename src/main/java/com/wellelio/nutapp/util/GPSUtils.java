/*
 * Whether the phone's GPS provider is switched on.
 */
package com.wellelio.nutapp.util;

import android.content.Context;
import android.location.LocationManager;

public class GPSUtils {

    private GPSUtils() {
    }

    /**
     * False without a context or a location service; only the GPS provider is asked, so a phone
     * using only network location answers false here.
     */
    public static boolean isGpsEnabled(Context context) {
        if (context == null) {
            return false;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}

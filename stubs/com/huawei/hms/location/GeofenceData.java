/*
 * Stand-in for com.huawei.hms.location.GeofenceData (Huawei HMS Core is not served by any
 * registry): a fence event read from the broadcast intent's extras; null when the intent holds
 * none.
 */
package com.huawei.hms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class GeofenceData {
    public static final String EXTRA_ERROR_CODE = "geofence_error_code";
    public static final String EXTRA_CONVERSION = "geofence_conversion";
    public static final String EXTRA_UNIQUE_IDS = "geofence_unique_ids";

    private final int errorCode;
    private final int conversion;
    private final List<Geofence> convertingGeofences;

    private GeofenceData(int errorCode, int conversion, List<Geofence> convertingGeofences) {
        this.errorCode = errorCode;
        this.conversion = conversion;
        this.convertingGeofences = convertingGeofences;
    }

    /**
     * Only intents that hold this stub's own conversion extra are parsed, and any other intent
     * gives null. HMS reads the fence event from its own intents instead.
     */
    public static GeofenceData getDataFromIntent(Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA_CONVERSION)) {
            return null;
        }
        List<Geofence> fences = new ArrayList<>();
        ArrayList<String> ids = intent.getStringArrayListExtra(EXTRA_UNIQUE_IDS);
        if (ids != null) {
            for (final String id : ids) {
                fences.add(new Geofence() {
                    @Override
                    public String getUniqueId() {
                        return id;
                    }
                });
            }
        }
        return new GeofenceData(intent.getIntExtra(EXTRA_ERROR_CODE, 0),
                intent.getIntExtra(EXTRA_CONVERSION, 0), fences);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getConversion() {
        return conversion;
    }

    public List<Geofence> getConvertingGeofenceList() {
        return convertingGeofences;
    }
}

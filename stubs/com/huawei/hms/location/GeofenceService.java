/*
 * Stand-in for com.huawei.hms.location.GeofenceService (Huawei HMS Core is not served by any
 * registry, and no HMS location engine runs here): keeps the registered fences by id and accepts
 * every request. Since nothing watches the position, no conversion is ever reported.
 */
package com.huawei.hms.location;

import android.app.PendingIntent;

import com.huawei.hmf.tasks.Task;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofenceService {
    private final Map<String, Geofence> geofences = new LinkedHashMap<>();

    public Task<Void> createGeofenceList(GeofenceRequest request, PendingIntent pendingIntent) {
        if (request == null || pendingIntent == null) {
            return Task.forException(new IllegalArgumentException("request and pendingIntent must not be null."));
        }
        for (Geofence geofence : request.getGeofences()) {
            geofences.put(geofence.getUniqueId(), geofence);
        }
        return Task.forResult(null);
    }

    public Task<Void> deleteGeofenceList(List<String> uniqueIds) {
        for (String id : uniqueIds) {
            geofences.remove(id);
        }
        return Task.forResult(null);
    }
}

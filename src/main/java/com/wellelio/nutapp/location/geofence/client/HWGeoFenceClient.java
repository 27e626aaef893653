/*
 * Collects circular geofences for the HMS geofence service and registers them as one batch, with
 * events delivered by broadcast to HWGeoFenceBroadcastReceiver. init must run first, because it
 * stores the context and action type and obtains the GeofenceService; later calls that find the
 * service null do nothing but call Timber. addGeoFence appends to the local geofences list and to
 * the inherited fenceIds list, skipping ids already present. createGeoFences submits the whole
 * list and reports to the inherited listener, while removeGeoFences deletes by fenceIds and
 * empties both lists.
 */
package com.wellelio.nutapp.location.geofence.client;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.huawei.hmf.tasks.OnCompleteListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.location.Geofence;
import com.huawei.hms.location.GeofenceRequest;
import com.huawei.hms.location.GeofenceService;
import com.huawei.hms.location.LocationServices;
import com.wellelio.nutapp.location.geofence.AddOnCompleteListener;
import com.wellelio.nutapp.location.geofence.GeoFenceClientApi;
import com.wellelio.nutapp.location.receiver.HWGeoFenceBroadcastReceiver;
import com.wellelio.nutapp.util.CompatibilityUtils;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class HWGeoFenceClient extends GeoFenceClientApi {
    public GeofenceService geofenceService;
    public PendingIntent pendingIntent;
    /**
     * Kept in step with the inherited fenceIds: each accepted add appends to both lists, and
     * removeGeoFences clears both.
     */
    public List<Geofence> geofences;

    public HWGeoFenceClient() {
        geofences = new ArrayList();
    }

    @Override
    public void init(Context context, int geoFenceAction) {
        if (context == null) {
            throw new IllegalArgumentException("HWGeoFenceClient Init exception, context is null.");
        }
        // Once the service exists, a second init is ignored, so the context and action type keep
        // their first values; the null check on context still runs on every call.
        if (geofenceService == null) {
            this.context = context;
            this.geofenceService = LocationServices.getGeofenceService(context);
            this.actionType = geoFenceAction;
        }
    }

    @Override
    public void addGeoFence(String geoFenceId, double latitude, double longitude, float radius) {
        buildAndAddGeofence(geoFenceId, latitude, longitude, radius);
    }

    @Override
    public void createGeoFences() {
        if (this.geofenceService != null) {
            if (this.geofences != null && geofences.size() > 0) {
                // Every call submits the full accumulated list, not just fences added since the
                // last call. The listener receives fenceIds with status 0 on success and -1 on
                // failure; with no listener set, the outcome goes nowhere.
                geofenceService.createGeofenceList(buildGeofenceRequest(), getGeofencePendingIntent())
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> taskResult) {
                                // Status 0 reports success, -1 reports failure.
                                if (taskResult.isSuccessful()) {
                                    if (listener != null) {
                                        listener.onAddComplete(fenceIds, 0);
                                    }
                                } else {
                                    if (listener != null) {
                                        listener.onAddComplete(fenceIds, -1);
                                    }
                                }
                            }
                        });
            } else {
                Timber.d("HWGeoFenceClient createGeoFence fail, GeoFenceList is null.");
            }
        } else {
            Timber.d("HWGeoFenceClient addGeoFence fail, geofence client is null.");
        }
    }

    @Override
    public void removeGeoFences() {
        if (this.geofenceService != null) {
            // With no recorded ids nothing happens, and the else branch is not reached either, so
            // Timber is not called.
            if (this.fenceIds != null && this.fenceIds.size() > 0) {
                // Both local lists are emptied right after the delete request is issued, before
                // its task completes.
                geofenceService.deleteGeofenceList(fenceIds);
                geofences.clear();
                fenceIds.clear();
            }
        } else {
            Timber.d("HWGeoFenceClient removeGeoFence fail, geofence client is null.");
        }
    }

    public final boolean hasGeofence(String uniqueId) {
        if (geofences != null && geofences.size() > 0) {
            for (Geofence geofence : geofences) {
                // Null ids on either side never match, so a null uniqueId always yields false.
                if (geofence.getUniqueId() != null && uniqueId != null) {
                    if (geofence.getUniqueId().equals(uniqueId)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public final GeofenceRequest buildGeofenceRequest() {
        GeofenceRequest.Builder builder = new GeofenceRequest.Builder();
        builder.setInitConversions(3);
        builder.createGeofenceList(this.geofences);
        return builder.build();
    }

    public final PendingIntent getGeofencePendingIntent() {
        // Built once and reused, so every createGeofenceList call gets the same broadcast target.
        // The action string is the one HWGeoFenceBroadcastReceiver checks to route geofence data.
        if (pendingIntent == null) {
            Intent intent = new Intent(context, HWGeoFenceBroadcastReceiver.class);
            intent.setAction("com.wellelio.action.geofence.hm.broadcast");
            int flags = CompatibilityUtils.addFlagIfNeeded(PendingIntent.FLAG_UPDATE_CURRENT);
            pendingIntent = PendingIntent.getBroadcast(context, 0, intent, flags);

        }
        return pendingIntent;
    }

    public final void buildAndAddGeofence(String uniqueId, double latitude, double longitude, float radius) {
        if (geofences == null) {
            geofences = new ArrayList();
        }

        // The size check only short-circuits the search on an empty list. For example, adding "a"
        // and then "a" again keeps one entry in each list.
        if (geofences.size() == 0 || !hasGeofence(uniqueId)) {
            Geofence.Builder builder = new Geofence.Builder();
            builder.setUniqueId(uniqueId).setValidContinueTime(-1L);
            builder.setRoundArea(latitude, longitude, radius);
            // The action type stored by init is passed straight through as the conversions value
            // 1, 2 or 3. Any other value calls Timber and still adds the fence, without setting
            // conversions.
            switch (actionType) {
                case 1:
                    builder.setConversions(1);
                    break;
                case 2:
                    builder.setConversions(2);
                    break;
                case 3:
                    builder.setConversions(3);
                    break;
                default:
                    Timber.d("HWGeoFenceClient geofence action type exception.");
                    break;
            }
            // Add the geofence to the geofence list.
            geofences.add(builder.build());
            fenceIds.add(uniqueId);
        }
    }
}

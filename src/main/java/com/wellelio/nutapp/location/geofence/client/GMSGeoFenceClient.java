/*
 * Implements the geofence API on the Google Play services geofencing client. init obtains the
 * client once. addGeoFence builds a Geofence for each new id, with the trigger chosen by
 * actionType. createGeoFences hands the client a request built from all stored fences and a
 * PendingIntent aimed at GMSGeoFenceBroadcastReceiver, and an OnCompleteListener reports 0 or -1
 * with fenceIds. removeGeoFences passes the recorded ids to the client and clears both lists.
 */
package com.wellelio.nutapp.location.geofence.client;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.wellelio.nutapp.location.geofence.GeoFenceClientApi;
import com.wellelio.nutapp.location.receiver.GMSGeoFenceBroadcastReceiver;
import com.wellelio.nutapp.util.CompatibilityUtils;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class GMSGeoFenceClient extends GeoFenceClientApi {

    public List<Geofence> geofences = new ArrayList<>();
    public GeofencingClient geofencingClient;
    public PendingIntent pendingIntent;

    @Override
    public void init(Context context, int actionType) {
        if (context == null) {
            throw new IllegalArgumentException("GMSGeoFenceClient Init exception, context is null.");
        }
        // Only the first init takes effect, so actionType stays fixed for all later addGeoFence
        // calls.
        if (geofencingClient == null) {
            this.context = context;
            geofencingClient = LocationServices.getGeofencingClient(context);
            this.actionType = actionType;
        }
    }

    @Override
    public void addGeoFence(String id, double latitude, double longitude, float radius) {
        addFence(id, latitude, longitude, radius);
    }

    @SuppressLint("MissingPermission")
    @Override
    public void createGeoFences() {
        if (geofencingClient == null) {
            Timber.d("GMSGeoFenceClient addGeoFence fail, client is null.");
            return;
        }
        if (geofences == null || geofences.size() <= 0) {
            Timber.d("GMSGeoFenceClient createGeoFence fail, GeoFenceList is null.");
            return;
        }
        // Every stored fence goes into one request, and the same cached PendingIntent is reused on
        // every call.
        geofencingClient.addGeofences(buildRequest(), getPendingIntent())
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        // Status is 0 when the task succeeded and -1 otherwise, the same codes the
                        // AMap client reports.
                        if (task.isSuccessful()) {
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
    }

    @Override
    public void removeGeoFences() {
        if (geofencingClient == null) {
            Timber.d("GMSGeoFenceClient removeGeoFence fail, client is null.");
            return;
        }
        // With no recorded ids the method returns early and leaves both lists untouched.
        if (fenceIds == null || fenceIds.size() <= 0) {
            return;
        }
        geofencingClient.removeGeofences(fenceIds);
        geofences.clear();
        fenceIds.clear();
    }

    /**
     * Compares the request id of each stored Geofence with id; a null id never matches.
     */
    public final boolean containsFence(String id) {
        if (geofences == null || geofences.size() <= 0) {
            return false;
        }
        for (Geofence fence : geofences) {
            if (fence.getRequestId() != null && id != null && fence.getRequestId().equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Built afresh on each createGeoFences call from the current geofences list.
     */
    public final GeofencingRequest buildRequest() {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        builder.setInitialTrigger(3);
        builder.addGeofences(geofences);
        return builder.build();
    }

    /**
     * Created lazily on first use with request code 0 and FLAG_UPDATE_CURRENT, plus whatever
     * CompatibilityUtils.addFlagIfNeeded adds, then cached. It relies on the context stored by
     * init.
     */
    public final PendingIntent getPendingIntent() {
        if (pendingIntent == null) {
            Intent intent = new Intent(context, GMSGeoFenceBroadcastReceiver.class);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            flags = CompatibilityUtils.addFlagIfNeeded(flags);
            pendingIntent = PendingIntent.getBroadcast(context, 0, intent, flags);
        }
        return pendingIntent;
    }

    public final void addFence(String id, double lat, double lon, float radius) {
        if (geofences == null) {
            geofences = new ArrayList<>();
        }
        // An empty list skips the scan; otherwise duplicate ids are ignored, so the first
        // coordinates and radius given for an id are kept.
        if (geofences.size() == 0 || !containsFence(id)) {
            Geofence.Builder builder = new Geofence.Builder();
            // never expires
            builder.setRequestId(id);
            builder.setExpirationDuration(-1L);
            builder.setCircularRegion(lat, lon, radius);
            // actionType selects the value passed to setTransitionTypes; any other value skips that call
            // and builds the fence without it.
            switch (actionType) {
                case 1:
                    builder.setTransitionTypes(1);
                    break;
                case 2:
                    builder.setTransitionTypes(2);
                    break;
                case 3:
                    builder.setTransitionTypes(3);
                    break;
                default:
                    Timber.d("GMSGeoFenceClient geofence action type exception.");
                    break;
            }
            // The built fence and its id are appended together, which keeps geofences and fenceIds
            // in the same order.
            geofences.add(builder.build());
            fenceIds.add(id);
        }
    }
}

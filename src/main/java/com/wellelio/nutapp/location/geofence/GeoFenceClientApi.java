/*
 * Base for geofence clients. Callers init with a context and trigger type, queue fences with
 * addGeoFence, then call createGeoFences to submit them, and the result is reported through the
 * AddOnCompleteListener; removeGeoFences clears them. The shared fenceIds list records the queued
 * ids and is what listeners receive.
 */
package com.wellelio.nutapp.location.geofence;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

public abstract class GeoFenceClientApi {

    public Context context;
    public AddOnCompleteListener listener;
    public List<String> fenceIds = new ArrayList<>();
    public int actionType;

    public abstract void init(Context context, int actionType);

    public abstract void addGeoFence(String id, double latitude, double longitude, float radius);

    public abstract void createGeoFences();

    public abstract void removeGeoFences();

    public void setListener(AddOnCompleteListener listener) {
        this.listener = listener;
    }

    /**
     * Packs the fence id and status into an intent under a fixed action and fixed extra keys; a
     * null context sends nothing.
     */
    public static void broadcastStatus(Context context, String fenceId, int status) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent("com.wellelio.action.geofence.broadcast");
        intent.putExtra("key_geofence_id", fenceId);
        intent.putExtra("key_geofence_status", status);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}

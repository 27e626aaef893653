/*
 * Implements the geofence API on the AMap fence client. init builds that client once, sets its
 * trigger action from actionType and installs a listener that reports creation success as 0 and
 * any error as -1, together with the cached fenceIds. addGeoFence only caches entries;
 * createGeoFences submits every cached entry and registers a receiver for the AMap fence
 * broadcast, whose events broadcastEvent remaps and resends through broadcastStatus.
 * removeGeoFences clears the AMap fences and both caches and unregisters the receiver.
 */
package com.wellelio.nutapp.location.geofence.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import cn.bingerz.android.geopoint.GeoPoint;
import cn.bingerz.android.geopoint.Utils.GeoPointUtil;

import com.amap.api.fence.GeoFence;
import com.amap.api.fence.GeoFenceClient;
import com.amap.api.fence.GeoFenceListener;
import com.amap.api.location.DPoint;
import com.wellelio.nutapp.location.geofence.GeoFenceClientApi;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class AMapGeoFenceClient extends GeoFenceClientApi {

    public GeoFenceClient fenceClient;
    /**
     * Pending fences in insertion order, kept in step with the inherited fenceIds list by
     * cacheFence.
     */
    public List<FenceEntry> fences = new ArrayList<>();

    /**
     * One cached fence: its id, its stored centre point and the radius as passed to addGeoFence.
     */
    public class FenceEntry {
        public String fenceId;
        public DPoint point;
        public float radius;
    }

    @Override
    public void init(Context context, int actionType) {
        if (context == null) {
            throw new IllegalArgumentException("AMapGeoFenceClient Init exception, context is null.");
        }
        // Only the first init takes effect; later calls keep the original context and actionType
        // even when they pass different values.
        if (fenceClient == null) {
            this.context = context;
            fenceClient = new GeoFenceClient(context);
            this.actionType = actionType;
            switch (actionType) {
                case 1:
                    fenceClient.setActivateAction(1);
                    break;
                case 2:
                    fenceClient.setActivateAction(2);
                    break;
                case 3:
                    fenceClient.setActivateAction(3);
                    break;
                // Any other actionType skips setActivateAction and leaves the client as it was
                // constructed.
                default:
                    Timber.d("AMapGeoFenceClient geofence action type exception.");
                    break;
            }
            // Fence events arrive as broadcasts with this action, which registerReceiver later
            // listens for.
            fenceClient.createPendingIntent("com.wellelio.action.geofence.amap.broadcast");
            fenceClient.setGeoFenceListener(new GeoFenceListener() {
                @Override
                public void onGeoFenceCreateFinished(List<GeoFence> fenceList, int errorCode, String customId) {
                    // fenceIds is read when this callback runs, so it lists every id queued so far
                    // and not only the ids in fenceList.
                    if (errorCode == 0) {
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
    }

    @Override
    public void addGeoFence(String id, double latitude, double longitude, float radius) {
        cacheFence(id, latitude, longitude, radius);
    }

    @Override
    public void createGeoFences() {
        if (fenceClient == null) {
            Timber.d("AMapGeoFenceClient createGeoFence fail, client is null.");
            return;
        }
        if (fences == null || fences.size() <= 0) {
            Timber.d("AMapGeoFenceClient createGeoFence fail, GeoFenceList is null.");
            return;
        }
        // Fences stay cached after they are submitted; only removeGeoFences empties the cache.
        for (FenceEntry fence : fences) {
            fenceClient.addGeoFence(fence.point, fence.radius, fence.fenceId);
        }
        registerReceiver();
    }

    @Override
    public void removeGeoFences() {
        if (fenceClient != null) {
            fenceClient.removeGeoFence();
            fences.clear();
            fenceIds.clear();
        } else {
            Timber.d("AMapGeoFenceClient removeGeoFence fail, client is null.");
        }
        // Runs even when the client is null; unregisterReceiver catches the exception that is
        // thrown when the receiver was never registered.
        unregisterReceiver();
    }

    /**
     * Linear scan by id; a null id never matches, because equals is called only on stored ids that
     * are not null.
     */
    public final boolean containsFence(String id) {
        if (fences == null || fences.size() <= 0) {
            return false;
        }
        for (FenceEntry fence : fences) {
            if (fence.fenceId != null && fence.fenceId.equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Duplicate ids are ignored, so the first coordinates and radius given for an id are kept
     * until removeGeoFences clears the cache.
     */
    public final void cacheFence(String id, double lat, double lon, float radius) {
        if (fences == null) {
            fences = new ArrayList<>();
        }
        if (fences.size() != 0 && containsFence(id)) {
            // ignore current fence.
        } else {
            DPoint point = new DPoint();
            // Inside China the point is stored converted to GCJ-02, the datum AMap fences use;
            // otherwise the input is stored as given.
            if (GeoPoint.isInChina(lat, lon)) {
                double[] latlong = GeoPointUtil.wgs84ToGcj02(lat, lon);
                point.setLatitude(latlong[0]);
                point.setLongitude(latlong[1]);
            } else {
                point.setLatitude(lat);
                point.setLongitude(lon);
            }
            final FenceEntry entry = new FenceEntry();
            entry.fenceId = id;
            entry.radius = radius;
            entry.point = point;
            fences.add(entry);
            fenceIds.add(id);
        }
    }

    public final void registerReceiver() {
        if (context != null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.wellelio.action.geofence.amap.broadcast");
            // Registered on the context stored by init; without that context, fence events are
            // never received.
            context.registerReceiver(receiver, intentFilter);
        }
    }

    public final void unregisterReceiver() {
        try {
            if (context != null) {
                context.unregisterReceiver(receiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.wellelio.action.geofence.amap.broadcast".equals(action)) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    // Missing extras yield 0 for the event, which broadcastEvent turns into -1,
                    // and null for the fence id.
                    int status = bundle.getInt("event");
                    String fenceId = bundle.getString("fenceid");
                    String customId = bundle.getString("customId");

                    broadcastEvent(customId, status);
                }
            }
        }
    };

    // Maps the AMap fence status to the app's status; anything other than 1 or 2 becomes -1.
    public final void broadcastEvent(String fenceId, int aMapStatus) {
        int status;
        switch (aMapStatus) {
            case 1:
                status = 1;
                break;
            case 2:
                status = 2;
                break;
            default:
                status = -1;
                break;
        }
        // Nothing is sent when init never stored a context.
        if (context != null) {
            broadcastStatus(context, fenceId, status);
        }
    }

}

/*
 * Uses GMSGeoFenceClient for the "googleplay" channel, or for the "wellelio" channel when
 * MyUserManager reports Google services enabled. Every other case defers to
 * GeoFenceClientFactory's manufacturer check.
 */
package com.wellelio.nutapp.location;

import android.content.Context;

import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.location.geofence.GeoFenceClientApi;
import com.wellelio.nutapp.location.geofence.client.GMSGeoFenceClient;
import com.wellelio.nutapp.util.GeneralUtil;

public class GeoFenceClientManager {

    public static GeoFenceClientApi createClient(Context context) {
        if (GeneralUtil.isChannel(context, "googleplay")
                || (GeneralUtil.isChannel(context, "wellelio") && MyUserManager.getInstance().isGoogleServiceEnabled())) {
            return new GMSGeoFenceClient();
        }
        return GeoFenceClientFactory.createClient();
    }

}

/*
 * Returns AMapGeocoderClient when GeoPoint.isInChina accepts the coordinates and DefaultGeocoderClient
 * otherwise. Either way the result is non-null.
 */
package com.wellelio.nutapp.location;

import cn.bingerz.android.geopoint.GeoPoint;

import com.wellelio.nutapp.location.geocode.GeocoderClient;
import com.wellelio.nutapp.location.geocode.client.AMapGeocoderClient;
import com.wellelio.nutapp.location.geocode.client.DefaultGeocoderClient;

public class GeocoderClientFactory {

    public static GeocoderClient createClient(double lat, double lng) {
        if (GeoPoint.isInChina(lat, lng)) {
            return new AMapGeocoderClient();
        }
        return new DefaultGeocoderClient();
    }

}

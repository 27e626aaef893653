/*
 * Passes the coordinates unchanged to GeocoderClientFactory, keeping latitude first and longitude
 * second.
 */
package com.wellelio.nutapp.location;

import com.wellelio.nutapp.location.geocode.GeocoderClient;

public class GeocodeClientManager {

    public static GeocoderClient createClient(double lat, double lng) {
        return GeocoderClientFactory.createClient(lat, lng);
    }

}

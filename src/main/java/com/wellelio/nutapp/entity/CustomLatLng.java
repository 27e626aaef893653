/*
 * A map coordinate independent of the map SDK in use (AMap or Google).
 */
package com.wellelio.nutapp.entity;

public class CustomLatLng {
    public double latitude;
    public double longitude;

    public CustomLatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public boolean isValid() {
        return Position.isValid(latitude, longitude);
    }
}

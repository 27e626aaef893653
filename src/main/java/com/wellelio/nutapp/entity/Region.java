/*
 * A circular area picked on the map: centre, radius in metres and its address. It is set once it
 * has a radius and a centre on the globe.
 */
package com.wellelio.nutapp.entity;

public class Region {
    public String address;
    public double latitude;
    public double longitude;
    public int radius;

    public boolean isValid() {
        return radius > 0 && Position.isValid(latitude, longitude);
    }

    public CustomLatLng getLatLng() {
        return new CustomLatLng(latitude, longitude);
    }
}

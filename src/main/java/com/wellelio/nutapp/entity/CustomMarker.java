/*
 * A marker on the location maps: its type (the screens map record types 0, 1, 2 to 1, 2, 3),
 * title, coordinates, and the label, address or id text shown with it.
 */
package com.wellelio.nutapp.entity;

public class CustomMarker {
    public int type;
    public String title;
    public double latitude;
    public double longitude;
    public String label;
    public String address;
    public String markerId;

    public CustomMarker(int type, String title, Position position) {
        this.type = type;
        this.title = title;
        if (position != null) {
            this.latitude = position.latitude;
            this.longitude = position.longitude;
        }
    }

    public CustomLatLng getLatLng() {
        return new CustomLatLng(latitude, longitude);
    }
}

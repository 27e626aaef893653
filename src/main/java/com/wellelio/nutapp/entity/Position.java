/*
 * A place at a time: coordinates (WGS-84 degrees), accuracy, altitude, the time in seconds, the
 * device it belongs to and where the fix came from. JSON names follow the location records.
 */
package com.wellelio.nutapp.entity;

import android.location.Location;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Holds one location fix, built from raw numbers, from an Android Location or from a location
 * record in JSON, and carried between components as a Parcelable. The Location constructor fills
 * accuracy, altitude and, where the platform offers it, vertical accuracy. The static isValid,
 * also used by the coordinate and region types, tells a usable fix from an empty one. The parcel
 * holds all nine fields in their declaration order.
 */
public class Position implements Parcelable {
    @SerializedName("id")
    public String id;

    @SerializedName("create_time")
    public long time;

    @SerializedName("latitude")
    public double latitude;

    @SerializedName("longitude")
    public double longitude;

    @SerializedName("horizontal_accuracy")
    public float horizontalAccuracy;

    @SerializedName("altitude")
    public double altitude;

    @SerializedName("vertical_accuracy")
    public float verticalAccuracy;

    /**
     * 1 for the phone's own location provider.
     */
    @SerializedName("location_source")
    public int locationSource;

    /**
     * 1 for the user's own latest location.
     */
    @SerializedName("type")
    public int type;

    public Position() {
    }

    /**
     * Time is in seconds; accuracy, altitude, source and type stay 0 until set.
     */
    public Position(long time, double latitude, double longitude) {
        this.time = time;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public Position(long time, double latitude, double longitude, float horizontalAccuracy,
                    double altitude, float verticalAccuracy) {
        this(time, latitude, longitude);
        this.horizontalAccuracy = horizontalAccuracy;
        this.altitude = altitude;
        this.verticalAccuracy = verticalAccuracy;
    }

    public Position(Location location) {
        // Location time is in milliseconds and the integer division truncates, so 5999 ms becomes
        // 5 s; vertical accuracy starts at 0.
        this(location.getTime() / 1000L, location.getLatitude(), location.getLongitude(),
                location.getAccuracy(), location.getAltitude(), 0);
        // Vertical accuracy can only be read from API 26 (O) on, and only when the fix has one;
        // otherwise the 0 stays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && location.hasVerticalAccuracy()) {
            this.verticalAccuracy = location.getVerticalAccuracyMeters();
        }
    }

    /**
     * Coordinates on the globe and not the (0, 0) that an empty fix reports.
     */
    public static boolean isValid(double latitude, double longitude) {
        // The bounds are inclusive: (90, 180) passes, (90.5, 10) fails, and (0, 0) fails while (0,
        // 10) passes.
        return latitude >= -90 && latitude <= 90 && longitude >= -180 && longitude <= 180
                && !(latitude == 0 && longitude == 0);
    }

    public boolean isValid() {
        return isValid(latitude, longitude);
    }

    /**
     * Reads the nine values in the order and types writeToParcel writes them; a mismatch on either
     * side would misread every later field.
     */
    public Position(Parcel in) {
        id = in.readString();
        time = in.readLong();
        latitude = in.readDouble();
        longitude = in.readDouble();
        horizontalAccuracy = in.readFloat();
        altitude = in.readDouble();
        verticalAccuracy = in.readFloat();
        locationSource = in.readInt();
        type = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeLong(time);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeFloat(horizontalAccuracy);
        dest.writeDouble(altitude);
        dest.writeFloat(verticalAccuracy);
        dest.writeInt(locationSource);
        dest.writeInt(type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Position> CREATOR = new Creator<Position>() {
        @Override
        public Position createFromParcel(Parcel in) {
            return new Position(in);
        }

        @Override
        public Position[] newArray(int size) {
            return new Position[size];
        }
    };
}

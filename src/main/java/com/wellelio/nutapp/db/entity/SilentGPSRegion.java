/*
 * Holds the GPS area of a silent scene: a named place with its address, centre and radius in
 * metres. It is embedded in the SilentScenes row and passed between the region screens as the
 * "silent_gps_region" extra.
 */
package com.wellelio.nutapp.db.entity;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.room.ColumnInfo;

import com.google.gson.annotations.SerializedName;

public class SilentGPSRegion implements Parcelable {
    @SerializedName("name")
    @ColumnInfo
    public String name;
    @SerializedName("address")
    @ColumnInfo
    public String address;
    @SerializedName("latitude")
    @ColumnInfo
    public double latitude;
    @SerializedName("longitude")
    @ColumnInfo
    public double longitude;
    @SerializedName("radius")
    @ColumnInfo
    public int radius;

    public SilentGPSRegion() {
    }

    /**
     * A region needs a centre (0, 0 counts as none) and a positive radius to be used as a fence.
     */
    public boolean isValid() {
        return radius > 0 && (latitude != 0.0 || longitude != 0.0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.address);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        dest.writeInt(this.radius);
    }

    public SilentGPSRegion(Parcel in) {
        this.name = in.readString();
        this.address = in.readString();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.radius = in.readInt();
    }

    public static final Creator<SilentGPSRegion> CREATOR = new Creator<SilentGPSRegion>() {
        @Override
        public SilentGPSRegion createFromParcel(Parcel source) {
            return new SilentGPSRegion(source);
        }

        @Override
        public SilentGPSRegion[] newArray(int size) {
            return new SilentGPSRegion[size];
        }
    };
}

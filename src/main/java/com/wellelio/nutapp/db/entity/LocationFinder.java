/*
 * Defines a holder for a single uuid that LocationRecord embeds in its table and parcels as a
 * nested object.
 */
package com.wellelio.nutapp.db.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class LocationFinder implements Parcelable {
    @SerializedName("uuid")
    public String uuid;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uuid);
    }

    public LocationFinder(){
    }

    public LocationFinder(Parcel parcel){
        // Reads the only field, written by writeToParcel.
        uuid = parcel.readString();
    }

    public static final Creator<LocationFinder> CREATOR = new Creator<LocationFinder>() {
        @Override
        public LocationFinder createFromParcel(Parcel source) {
            return new LocationFinder(source);
        }

        @Override
        public LocationFinder[] newArray(int size) {
            return new LocationFinder[size];
        }
    };
}

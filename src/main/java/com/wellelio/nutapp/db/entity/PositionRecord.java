/*
 * Holds one recorded position of an item, mapped from JSON by Gson and passed between components
 * as a Parcelable. writeToParcel writes the fields in declaration order, and the Parcel
 * constructor reads them back in that same order. Any new field must be added at matching
 * positions in both.
 */
package com.wellelio.nutapp.db.entity;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.room.ColumnInfo;

import com.google.gson.annotations.SerializedName;

public class PositionRecord implements Parcelable {
    @SerializedName("uuid")
    @ColumnInfo
    public String uuid;
    @SerializedName("articleStatus")
    public String articleStatus;
    @SerializedName("createTime")
    public long createTime;
    @SerializedName("latitude")
    @ColumnInfo
    public double latitude;
    @SerializedName("longitude")
    @ColumnInfo
    public double longitude;
    @SerializedName("height")
    public int height;

    public PositionRecord() {
    }

    /**
     * A zero on either axis counts as no fix, so a real point on the equator or on the prime
     * meridian also returns false.
     */
    public boolean hasLocation() {
        return latitude != 0.0 && longitude != 0.0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.uuid);
        dest.writeString(this.articleStatus);
        dest.writeLong(this.createTime);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        dest.writeInt(this.height);
    }

    public PositionRecord(Parcel in) {
        this.uuid = in.readString();
        this.articleStatus = in.readString();
        this.createTime = in.readLong();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.height = in.readInt();
    }

    /**
     * Parcel readers rebuild instances through the Parcel constructor via this CREATOR.
     */
    public static final Creator<PositionRecord> CREATOR = new Creator<PositionRecord>() {
        @Override
        public PositionRecord createFromParcel(Parcel source) {
            return new PositionRecord(source);
        }

        @Override
        public PositionRecord[] newArray(int size) {
            return new PositionRecord[size];
        }
    };
}

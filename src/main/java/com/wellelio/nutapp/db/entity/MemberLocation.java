/*
 * Defines a member's location fix as a Room row, filled from JSON by Gson or built from a
 * Position. toPosition turns it back into a Position, and the Parcel methods share one field order
 * that includes the id and address.
 */
package com.wellelio.nutapp.db.entity;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.google.gson.annotations.SerializedName;
import com.wellelio.nutapp.entity.Position;

@Entity
public class MemberLocation implements Parcelable {
    @PrimaryKey
    public int locationId;

    public int getLocationId() {
        return locationId;
    }

    @SerializedName("userCode")
    @ColumnInfo
    public String userCode;

    @SerializedName("deviceCode")
    @ColumnInfo
    public String deviceCode;

    @SerializedName("createTime")
    @ColumnInfo
    public long createTime;

    @SerializedName("latitude")
    public double latitude;

    @SerializedName("longitude")
    public double longitude;

    @SerializedName("horizontalAccuracy")
    @ColumnInfo
    public float horizontalAccuracy;

    @SerializedName("altitude")
    public double altitude;

    @SerializedName("verticalAccuracy")
    @ColumnInfo
    public float verticalAccuracy;

    @ColumnInfo
    public String locationAddress;

    public MemberLocation() {
    }

    /**
     * position must not be null; locationId and locationAddress keep their defaults.
     */
    public MemberLocation(String userCode, String deviceCode, Position position) {
        this.createTime = position.time;
        this.latitude = position.latitude;
        this.longitude = position.longitude;
        this.horizontalAccuracy = position.horizontalAccuracy;
        this.altitude = position.altitude;
        this.verticalAccuracy = position.verticalAccuracy;
        this.userCode = userCode;
        this.deviceCode = deviceCode;
    }

    /**
     * userCode, deviceCode and locationAddress are not carried into the Position.
     */
    public Position toPosition() {
        return new Position(createTime, latitude, longitude, horizontalAccuracy, altitude,
                verticalAccuracy);
    }

    public void setLocationId(int locationId) {
        this.locationId = locationId;
    }

    @Override
    public String toString() {
        // Prints every stored field, with the primary key shown as id, for logging.
        return "MemberLocation{" +
                "id=" + locationId +
                ", userCode='" + userCode + '\'' +
                ", deviceCode='" + deviceCode + '\'' +
                ", createTime=" + createTime +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", horizontalAccuracy=" + horizontalAccuracy +
                ", altitude=" + altitude +
                ", verticalAccuracy=" + verticalAccuracy +
                ", locationAddress='" + locationAddress + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order: id, user and device codes, time, five location values, address;
        // MemberLocation(Parcel) mirrors it.
        dest.writeInt(locationId);
        dest.writeString(userCode);
        dest.writeString(deviceCode);
        dest.writeLong(createTime);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeFloat(horizontalAccuracy);
        dest.writeDouble(altitude);
        dest.writeFloat(verticalAccuracy);
        dest.writeString(locationAddress);
    }

    public static final Creator<MemberLocation> CREATOR = new Creator<MemberLocation>() {
        @Override
        public MemberLocation createFromParcel(Parcel source) {
            return new MemberLocation(source);
        }

        @Override
        public MemberLocation[] newArray(int size) {
            return new MemberLocation[size];
        }
    };

    /**
     * Each read must match the type and position of the matching write, or later fields get
     * shifted values.
     */
    public MemberLocation(Parcel source) {
        locationId = source.readInt();
        userCode = source.readString();
        deviceCode = source.readString();
        createTime = source.readLong();
        latitude = source.readDouble();
        longitude = source.readDouble();
        horizontalAccuracy = source.readFloat();
        altitude = source.readDouble();
        verticalAccuracy = source.readFloat();
        locationAddress = source.readString();
    }
}

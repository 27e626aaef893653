/*
 * Defines a found device's location and times as a Room row. It is filled from JSON by Gson
 * through the snake_case keys and passed between Android components as a Parcelable. The Parcel
 * constructor reads fields in the same order writeToParcel writes them.
 */
package com.wellelio.nutapp.db.entity;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.google.gson.annotations.SerializedName;

@Entity
public class FoundDevice implements Parcelable {
    @PrimaryKey
    public int foundDeviceId;

    @SerializedName("device_id")
    @ColumnInfo
    public String deviceId;

    @SerializedName("create_time")
    @ColumnInfo
    public long createTime;

    @SerializedName("update_time")
    @ColumnInfo
    public long updateTime;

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

    public int getFoundDeviceId() {
        return foundDeviceId;
    }

    public void setFoundDeviceId(int foundDeviceId) {
        this.foundDeviceId = foundDeviceId;
    }

    @NonNull
    @Override
    public String toString() {
        // Lists every field, including the primary key as id, for logging.
        return "FoundDevice{" +
                "id=" + foundDeviceId +
                ", deviceId='" + deviceId + '\'' +
                ", createTime=" + createTime +
                ", updateTime=" + updateTime +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", horizontalAccuracy=" + horizontalAccuracy +
                ", altitude=" + altitude +
                ", verticalAccuracy=" + verticalAccuracy +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order: id, deviceId, create and update times, then the five location values;
        // FoundDevice(Parcel) must mirror it.
        dest.writeInt(foundDeviceId);
        dest.writeString(deviceId);
        dest.writeLong(createTime);
        dest.writeLong(updateTime);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeFloat(horizontalAccuracy);
        dest.writeDouble(altitude);
        dest.writeFloat(verticalAccuracy);
    }

    public static final Creator<FoundDevice> CREATOR = new Creator<FoundDevice>() {
        @Override
        public FoundDevice createFromParcel(Parcel source) {
            return new FoundDevice(source);
        }

        @Override
        public FoundDevice[] newArray(int size) {
            return new FoundDevice[size];
        }
    };

    public FoundDevice() {
    }

    /**
     * Reads each field with the same type and order it was written in; a mismatch would shift
     * every later value.
     */
    public FoundDevice(Parcel source) {
        foundDeviceId = source.readInt();
        deviceId = source.readString();
        createTime = source.readLong();
        updateTime = source.readLong();
        latitude = source.readDouble();
        longitude = source.readDouble();
        horizontalAccuracy = source.readFloat();
        altitude = source.readDouble();
        verticalAccuracy = source.readFloat();
    }
}

/*
 * Defines one location fix for a device as a Room row, filled from JSON by Gson or built from a
 * Position plus a type and device id. The embedded LocationFinder flattens its uuid into this row
 * and travels with the record as a nested Parcelable. writeToParcel and the Parcel constructor
 * share one field order, ending with the nested user.
 */
package com.wellelio.nutapp.db.entity;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.room.ColumnInfo;
import androidx.room.Embedded;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.google.gson.annotations.SerializedName;
import com.wellelio.nutapp.entity.Position;

@Entity
public class LocationRecord implements Parcelable {
    @PrimaryKey
    public int recordId;

    @SerializedName("device_id")
    @ColumnInfo
    public String deviceId;

    @SerializedName("create_time")
    @ColumnInfo
    public long createTime;

    /**
     * Set only from the constructor argument or JSON; no meaning for its values is defined here.
     */
    @SerializedName("type")
    public int type;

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

    @SerializedName("location_source")
    @ColumnInfo
    public int locationSource;

    @ColumnInfo
    public String locationAddress;

    @SerializedName("user")
    @Embedded
    public LocationFinder user;

    public int getRecordId() {
        return recordId;
    }

    public void setRecordId(int recordId) {
        this.recordId = recordId;
    }

    /**
     * position must not be null; recordId, locationAddress and user keep their defaults.
     */
    public LocationRecord(int type, String deviceId, Position position){
        this.type = type;
        this.deviceId = deviceId;
        this.createTime = position.time;
        this.latitude = position.latitude;
        this.longitude = position.longitude;
        this.horizontalAccuracy = position.horizontalAccuracy;
        this.altitude = position.altitude;
        this.verticalAccuracy = position.verticalAccuracy;
        this.locationSource = position.locationSource;
    }

    @Override
    public String toString() {
        // The embedded user is left out of this text.
        return "LocationRecord{" +
                "id=" + recordId +
                ", deviceId='" + deviceId + '\'' +
                ", createTime=" + createTime +
                ", type=" + type +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", horizontalAccuracy=" + horizontalAccuracy +
                ", altitude=" + altitude +
                ", verticalAccuracy=" + verticalAccuracy +
                ", locationSource=" +locationSource+
                ", locationAddress=" + locationAddress +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order written: id, device, time, type, five location values, source, address, then user;
        // LocationRecord(Parcel) reads the same sequence.
        dest.writeInt(recordId);
        dest.writeString(deviceId);
        dest.writeLong(createTime);
        dest.writeInt(type);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeFloat(horizontalAccuracy);
        dest.writeDouble(altitude);
        dest.writeFloat(verticalAccuracy);
        dest.writeInt(locationSource);
        dest.writeString(locationAddress);
        // writeParcelable records the object's class before its contents and accepts a null user.
        dest.writeParcelable(user,flags);
    }

    public static final Creator<LocationRecord> CREATOR = new Creator<LocationRecord>() {
        @Override
        public LocationRecord createFromParcel(Parcel source) {
            return new LocationRecord(source);
        }

        @Override
        public LocationRecord[] newArray(int size) {
            return new LocationRecord[size];
        }
    };

    public LocationRecord() {
    }

    public LocationRecord(Parcel source) {
        recordId = source.readInt();
        deviceId = source.readString();
        createTime = source.readLong();
        type = source.readInt();
        latitude = source.readDouble();
        longitude = source.readDouble();
        horizontalAccuracy = source.readFloat();
        altitude = source.readDouble();
        verticalAccuracy = source.readFloat();
        locationSource = source.readInt();
        locationAddress = source.readString();
        // LocationFinder's class loader is passed so the nested object can be recreated from its
        // recorded class.
        user = (LocationFinder) source.readParcelable(LocationFinder.class.getClassLoader());
    }
}

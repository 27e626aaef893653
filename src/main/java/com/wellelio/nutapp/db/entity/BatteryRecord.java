/*
 * Defines a device's battery level at one time as a Room row, filled from JSON by Gson through the
 * snake_case keys. It can also be passed between Android components as a Parcelable.
 */
package com.wellelio.nutapp.db.entity;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.google.gson.annotations.SerializedName;

@Entity
public class BatteryRecord implements Parcelable {
    @PrimaryKey
    public int recordId;

    @SerializedName("device_id")
    @ColumnInfo
    public String deviceId;

    @SerializedName("create_time")
    @ColumnInfo
    public long createTime;

    @SerializedName("battery_level")
    @ColumnInfo
    public int batteryLevel;

    public int getRecordId() {
        return recordId;
    }

    public void setRecordId(int id) {
        this.recordId = id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields go into the Parcel in this order, and the Parcel constructor must read them back
        // in exactly the same order.
        dest.writeInt(recordId);
        dest.writeLong(createTime);
        dest.writeString(deviceId);
        dest.writeInt(batteryLevel);
    }

    public static final Creator<BatteryRecord> CREATOR = new Creator<BatteryRecord>() {
        @Override
        public BatteryRecord createFromParcel(Parcel source) {
            return new BatteryRecord(source);
        }

        @Override
        public BatteryRecord[] newArray(int size) {
            return new BatteryRecord[size];
        }
    };

    public BatteryRecord(){}

    /**
     * Reads recordId, createTime, deviceId and batteryLevel in writeToParcel's order; reordering
     * either side mixes up the values.
     */
    public BatteryRecord(Parcel parcel){
        recordId = parcel.readInt();
        createTime = parcel.readLong();
        deviceId = parcel.readString();
        batteryLevel = parcel.readInt();
    }
}

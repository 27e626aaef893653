/*
 * Defines a Room entity for one stored position of a device, built from a Position and turned back
 * into one by toPosition.
 */
package com.wellelio.nutapp.db.entity;

import android.text.TextUtils;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.wellelio.nutapp.entity.Position;

import java.util.UUID;

@Entity
public class AppLocation {
    @PrimaryKey
    public int locationId;

    public String deviceId;
    @ColumnInfo
    public long createTime;
    public double latitude;
    public double longitude;
    @ColumnInfo
    public float horizontalAccuracy;
    public double altitude;
    @ColumnInfo
    public float verticalAccuracy;

    public String address;

    public AppLocation() {}

    public AppLocation(Position position){
        // A null or invalid Position leaves every field at its default, so deviceId stays null and
        // isValid returns false.
        if (position == null || !position.isValid()){
            return;
        }
        if (!TextUtils.isEmpty(position.id)) {
            this.deviceId = position.id;
        } else {
            // Without a position id, a random UUID is stored, so each such row gets a distinct
            // deviceId.
            this.deviceId = UUID.randomUUID().toString();
        }
        this.createTime = position.time;
        this.latitude = position.latitude;
        this.longitude = position.longitude;
        this.horizontalAccuracy = position.horizontalAccuracy;
        this.altitude = position.altitude;
        this.verticalAccuracy = position.verticalAccuracy;
    }

    public int getLocationId() {
        return locationId;
    }

    public void setLocationId(int locationId) {
        this.locationId = locationId;
    }

    public boolean isValid(){
        // A latitude or longitude of exactly 0 counts as invalid, as does a missing deviceId.
        return deviceId != null && latitude != 0 && longitude != 0;
    }

    /**
     * The stored address is not carried into the returned Position.
     */
    public Position toPosition(){
        Position position = new Position(createTime, latitude, longitude, horizontalAccuracy,
                altitude, verticalAccuracy);
        position.id = deviceId;
        return position;
    }

}

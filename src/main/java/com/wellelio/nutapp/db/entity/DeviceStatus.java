/*
 * Defines a Room entity holding a device's timestamps and last known location. Three checks
 * compare these stored millisecond times with System.currentTimeMillis().
 */
package com.wellelio.nutapp.db.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity
public class DeviceStatus {
    @PrimaryKey
    public int statusId;
    @ColumnInfo
    public String deviceId;
    @ColumnInfo
    public long previousLocationTime;
    @ColumnInfo
    public long scannedTime;
    @ColumnInfo
    public long connectedTime;
    @ColumnInfo
    public long disconnectedTime;
    @ColumnInfo
    public long createTime;
    @ColumnInfo
    public long connectAlertTime;
    @ColumnInfo
    public long lowBatteryAlertTime;
    @ColumnInfo
    public long leftBehindAlertTime;
    @ColumnInfo
    public long findDeviceAlertTime;
    public double latitude;
    public double longitude;
    @ColumnInfo
    public long locationTime;
    public String ssid;
    @ColumnInfo
    public double previousLatitude;
    @ColumnInfo
    public double previousLongitude;
    @ColumnInfo
    public long disconnectAlertTime;
    @ColumnInfo
    public String previousSsid;

    public int getStatusId() {
        return statusId;
    }

    public void setStatusId(int statusId) {
        this.statusId = statusId;
    }

    // Seen within the last 12 seconds
    public boolean isRecentlyActive() {
        // A time of zero or less means the device was never seen.
        if (findDeviceAlertTime <= 0) {
            return false;
        }
        long deltaTime = System.currentTimeMillis() - findDeviceAlertTime;
        // Seen 5000 ms ago gives true, 12001 ms ago gives false; a findDeviceAlertTime in the future
        // gives a negative delta and also counts as recent.
        return deltaTime <= 12000;
    }

    /**
     * True when any of these hold: an online or update time is missing, the update is not later
     * than both first seen and last online, the update is over an hour old, or a report came at or
     * after last online. Example: firstSeen 50, online 100, update 200 ten minutes ago, report 90
     * gives false.
     */
    public boolean needsRefresh(){
        boolean hasLastOnlineTime = connectedTime > 0 && disconnectedTime > 0;
        boolean orderTimeIsValid = scannedTime < disconnectedTime && connectedTime < disconnectedTime;
        boolean updateRespectivelyRecently = (System.currentTimeMillis() - disconnectedTime) <= 1*60*60*1000;//1hour
        boolean updateLocationAfterOnline = leftBehindAlertTime >= connectedTime;

        return !hasLastOnlineTime || !orderTimeIsValid ||
                !updateRespectivelyRecently || updateLocationAfterOnline;
    }

    public boolean isSeenToday() {
        if (lowBatteryAlertTime <= 0) {
            return false;
        }
        long deltaTime = System.currentTimeMillis() - lowBatteryAlertTime;
        // 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int before it is compared with the
        // long delta.
        return deltaTime <= 24 * 60 * 60 * 1000;
    }
}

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

    // Told to ring within the last 12 seconds
    public boolean isRinging() {
        // A time of zero or less means the device was never told to ring, or was told to stop.
        if (findDeviceAlertTime <= 0) {
            return false;
        }
        long deltaTime = System.currentTimeMillis() - findDeviceAlertTime;
        // Told 5000 ms ago gives true, 12001 ms ago gives false; a findDeviceAlertTime in the future
        // gives a negative delta and also counts as recent.
        return deltaTime <= 12000;
    }

    /**
     * True when any of these hold: a connected or disconnected time is missing, the disconnect is
     * not later than both the last scan and the last connect, the disconnect is over an hour old, or
     * a left-behind alert came at or after the last connect. Example: scanned 50, connected 100,
     * disconnected 200 ten minutes ago, left-behind alert 90 gives false.
     */
    public boolean isLeftBehindAlertNotDue(){
        boolean hasConnectAndDisconnectTime = connectedTime > 0 && disconnectedTime > 0;
        boolean disconnectIsLatest = scannedTime < disconnectedTime && connectedTime < disconnectedTime;
        boolean disconnectedRecently = (System.currentTimeMillis() - disconnectedTime) <= 1*60*60*1000;//1hour
        boolean leftBehindAlertedSinceConnect = leftBehindAlertTime >= connectedTime;

        return !hasConnectAndDisconnectTime || !disconnectIsLatest ||
                !disconnectedRecently || leftBehindAlertedSinceConnect;
    }

    public boolean isLowBatteryAlertedWithinDay() {
        if (lowBatteryAlertTime <= 0) {
            return false;
        }
        long deltaTime = System.currentTimeMillis() - lowBatteryAlertTime;
        // 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int before it is compared with the
        // long delta.
        return deltaTime <= 24 * 60 * 60 * 1000;
    }
}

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
    public long createTime;
    @ColumnInfo
    public long firstSeenTime;
    @ColumnInfo
    public long lastOnlineTime;
    @ColumnInfo
    public long lastUpdateTime;
    @ColumnInfo
    public long updateTime;
    @ColumnInfo
    public long startTime;
    @ColumnInfo
    public long lastDayTime;
    @ColumnInfo
    public long lastReportTime;
    @ColumnInfo
    public long lastSeenTime;
    public double lastLatitude;
    public double lastLongitude;
    @ColumnInfo
    public long lastLocationTime;
    public String address;
    @ColumnInfo
    public double horizontalAccuracy;
    @ColumnInfo
    public double altitude;
    @ColumnInfo
    public long endTime;
    @ColumnInfo
    public String name;

    public int getStatusId() {
        return statusId;
    }

    public void setStatusId(int statusId) {
        this.statusId = statusId;
    }

    // Seen within the last 12 seconds
    public boolean isRecentlyActive() {
        // A time of zero or less means the device was never seen.
        if (lastSeenTime <= 0) {
            return false;
        }
        long deltaTime = System.currentTimeMillis() - lastSeenTime;
        // Seen 5000 ms ago gives true, 12001 ms ago gives false; a lastSeenTime in the future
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
        boolean hasLastOnlineTime = lastOnlineTime > 0 && lastUpdateTime > 0;
        boolean orderTimeIsValid = firstSeenTime < lastUpdateTime && lastOnlineTime < lastUpdateTime;
        boolean updateRespectivelyRecently = (System.currentTimeMillis() - lastUpdateTime) <= 1*60*60*1000;//1hour
        boolean updateLocationAfterOnline = lastReportTime >= lastOnlineTime;

        return !hasLastOnlineTime || !orderTimeIsValid ||
                !updateRespectivelyRecently || updateLocationAfterOnline;
    }

    public boolean isSeenToday() {
        if (lastDayTime <= 0) {
            return false;
        }
        long deltaTime = System.currentTimeMillis() - lastDayTime;
        // 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int before it is compared with the
        // long delta.
        return deltaTime <= 24 * 60 * 60 * 1000;
    }
}

/*
 * Stores a WiFi network as both a Room row and a Gson object, identified by SSID with a type and a
 * description.
 */
package com.wellelio.nutapp.db.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import com.google.gson.annotations.SerializedName;
import com.wellelio.nutapp.util.CalendarUtils;

@Entity
public class SmartRegionWiFi {
    @PrimaryKey
    public int wifiId;
    @SerializedName("createTime")
    @ColumnInfo
    public long createTime;
    @SerializedName("desc")
    public String description;
    @SerializedName("type")
    public int type;
    @SerializedName("ssid")
    public String ssid;

    public SmartRegionWiFi() {
    }


    /**
     * Room ignores this constructor. It stamps createTime with the current time but leaves wifiId
     * at 0 and, unlike the GPS region, sets no uuid.
     */
    @Ignore
    public SmartRegionWiFi(int type, String desc, String ssid) {
        this.createTime = CalendarUtils.currentTimeSeconds();
        this.description = desc;
        this.type = type;
        this.ssid = ssid;
    }

    public int getWifiId() {
        return wifiId;
    }
}

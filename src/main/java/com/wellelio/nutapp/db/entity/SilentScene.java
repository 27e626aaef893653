/*
 * Stores one silent scene as both a Room row and a Gson object: an on/off switch plus a GPS
 * region, WiFi regions and time periods. The three display getters share one precedence: a valid
 * GPS region first, then the first WiFi region, then the first period. sceneId is a primary key
 * without autoGenerate, so callers must set it before inserting.
 */
package com.wellelio.nutapp.db.entity;

import androidx.room.ColumnInfo;
import androidx.room.Embedded;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.google.gson.annotations.SerializedName;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.util.FormatUtils;

import java.util.ArrayList;
import java.util.List;

@Entity
public class SilentScene {

    @PrimaryKey
    public int sceneId;
    @SerializedName("uuid")
    @ColumnInfo
    public String uuid;
    @SerializedName("switch")
    @ColumnInfo
    public int enabled;
    /**
     * Embedded puts the GPS region's fields in this table as columns rather than in a separate
     * row.
     */
    @Embedded
    @SerializedName("silent_gps_region")
    public SilentGPSRegion gpsRegion;
    @SerializedName("silent_wifi_regions")
    @ColumnInfo
    public List<SilentWiFiRegion> wifiRegions = new ArrayList<>();
    @SerializedName("silent_periods")
    @ColumnInfo
    public List<SilentPeriod> silentPeriods = new ArrayList<>();

    public int getSceneId() {
        return sceneId;
    }

    public void setSceneId(int sceneId) {
        this.sceneId = sceneId;
    }

    /**
     * Returns the address for a GPS region, the SSID for WiFi and the formatted start and end for
     * a period. It returns an empty string when no source is set.
     */
    public String getDisplayName() {
        if (gpsRegion != null && gpsRegion.isValid()) {
            return gpsRegion.address;
        }
        if (wifiRegions != null && wifiRegions.size() > 0) {
            SilentWiFiRegion region = wifiRegions.get(0);
            return region.ssid;
        }
        if (silentPeriods != null && silentPeriods.size() > 0) {
            SilentPeriod period = silentPeriods.get(0);
            return FormatUtils.formatPeriod(period.startTime, period.endTime);
        }
        return "";
    }

    /**
     * Uses the same precedence as getDisplayName but returns the name fields, with an empty string
     * when nothing is set.
     */
    public String getAddress() {
        if (gpsRegion != null && gpsRegion.isValid()) {
            return gpsRegion.name;
        }
        if (wifiRegions != null && wifiRegions.size() > 0) {
            SilentWiFiRegion region = wifiRegions.get(0);
            return region.name;
        }
        if (silentPeriods != null && silentPeriods.size() > 0) {
            return silentPeriods.get(0).name;
        }
        return "";
    }

    public int getIconRes() {
        if (gpsRegion != null && gpsRegion.isValid()) {
            return R.drawable.ic_list_silent_scene_gps;
        }
        if (wifiRegions != null && wifiRegions.size() > 0) {
            return R.drawable.ic_list_silent_scene_wifi;
        }
        if (silentPeriods != null && silentPeriods.size() > 0) {
            return R.drawable.ic_list_silent_scene_time;
        }
        // With no usable source the GPS icon is still returned, so callers always get a drawable.
        return R.drawable.ic_list_silent_scene_gps;
    }

    /**
     * Only the value 1 read from the switch key counts as enabled; any other number is off.
     */
    public boolean isEnabled() {
        return enabled == 1;
    }

}

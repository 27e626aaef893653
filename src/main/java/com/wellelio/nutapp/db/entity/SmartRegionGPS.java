/*
 * Stores a GPS location as both a Room row and a Gson object, keyed for lookup by a compact string
 * built from its rounded coordinates. makeCompactKey snaps each coordinate so that its fourth
 * decimal ends in 0 or 5 and joins the two with an underscore, so nearby points share a key. Room
 * uses the no-argument constructor; the other one fills identity, time, key and a default radius.
 */
package com.wellelio.nutapp.db.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import com.google.gson.annotations.SerializedName;
import com.wellelio.nutapp.util.CalendarUtils;

import java.util.Locale;
import java.util.UUID;

@Entity
public class SmartRegionGPS {
    @PrimaryKey
    public int gpsId;
    @SerializedName("uuid")
    public String uuid;
    @SerializedName("createTime")
    @ColumnInfo
    public long createTime;
    @SerializedName("desc")
    public String description;
    @SerializedName("type")
    public int type;
    @SerializedName("compactKey")
    @ColumnInfo
    public String compactKey;
    @SerializedName("latitude")
    public double latitude;
    @SerializedName("longitude")
    public double longitude;
    @SerializedName("radius")
    public int radius;
    @SerializedName("address")
    public String address;

    public int getGpsId() {
        return gpsId;
    }

    /**
     * 返回4位小数后0，5结尾
     */
    public static String makeCompactKey(double latitude, double longitude) {
        String lat = roundCoordinate(latitude);
        String lng = roundCoordinate(longitude);
        // For example, 22.54321 and 113.94378 give "22.5430_113.9440".
        return String.format("%s_%s", lat, lng);
    }

    public static String roundCoordinate(double decimal) {
        //四舍五入保留4位小数
        String val = String.format(Locale.getDefault(), "%.4f", decimal);
        // Only the last character is split off, so the decimal separator chosen by the default
        // locale does not matter.
        int len = val.length();
        String beforeLast = val.substring(0, len - 1);
        int last = Integer.parseInt(val.substring(len - 1, len));
        // 判断4位小数末尾的大小，0-3末尾加0，4-6末尾加5，7-9末尾加0
        //将四位小数转换成三位小数，因为末尾已经是0，再与0拼接
        String beforeDecimal;
        String decimalLast;
        if (last <= 3) {
            beforeDecimal = beforeLast;
            decimalLast = "0";
        } else if (last <= 6) {
            beforeDecimal = beforeLast;
            decimalLast = "5";
        } else {
            // A last digit of 7 to 9 rounds up by reformatting the original value to three
            // decimals, which can carry. For example, 0.99978 gives "0.9998", then "1.000", and
            // finally "1.0000".
            beforeDecimal = String.format(Locale.getDefault(), "%.3f", decimal);
            decimalLast = "0";
        }
        return String.format("%s%s", beforeDecimal, decimalLast);
    }

    public SmartRegionGPS() {
    }

    @Ignore
    public SmartRegionGPS(int type, String desc, double latitude, double longitude) {
        this.uuid = UUID.randomUUID().toString();
        this.createTime = CalendarUtils.currentTimeSeconds();
        this.description = desc;
        this.type = type;
        this.compactKey = makeCompactKey(latitude, longitude);
        this.latitude = latitude;
        this.longitude = longitude;
        // Until set later, the address stays null and gpsId stays 0.
        this.radius = 50;
    }
}

/*
 * Holds one WiFi network, by name and SSID, that marks a silent region and is passed between
 * components as a Parcelable. The name is parcelled before the ssid and read back in that same
 * order.
 */
package com.wellelio.nutapp.db.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public class SilentWiFiRegion implements Parcelable {
    @SerializedName("name")
    public String name;
    @SerializedName("ssid")
    public String ssid;

    public SilentWiFiRegion() {
    }

    /**
     * TextUtils.isEmpty treats null and an empty string alike, so a region is invalid if either
     * key is missing from the JSON.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(name) && !TextUtils.isEmpty(ssid);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.ssid);
    }

    public SilentWiFiRegion(Parcel in) {
        this.name = in.readString();
        this.ssid = in.readString();
    }

    public static final Creator<SilentWiFiRegion> CREATOR = new Creator<SilentWiFiRegion>() {
        @Override
        public SilentWiFiRegion createFromParcel(Parcel source) {
            return new SilentWiFiRegion(source);
        }

        @Override
        public SilentWiFiRegion[] newArray(int size) {
            return new SilentWiFiRegion[size];
        }
    };
}

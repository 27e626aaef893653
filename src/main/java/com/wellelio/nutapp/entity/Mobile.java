/*
 * The phone number bound to a user account: calling code without "+" (e.g. "86") and number.
 */
package com.wellelio.nutapp.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Holds an account's phone number as Gson reads it (country_code and number keys) and carries it
 * between components as a Parcelable.
 */
public class Mobile implements Parcelable {
    @SerializedName("country_code")
    public String countryCode;

    @SerializedName("number")
    public String number;

    public Mobile() {
    }

    /**
     * Reads the calling code then the number, the order writeToParcel writes them in; both are
     * strings, so a swap on one side would not fail, it would silently exchange the values.
     */
    public Mobile(Parcel in) {
        countryCode = in.readString();
        number = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(countryCode);
        dest.writeString(number);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Mobile> CREATOR = new Creator<Mobile>() {
        @Override
        public Mobile createFromParcel(Parcel in) {
            return new Mobile(in);
        }

        @Override
        public Mobile[] newArray(int size) {
            return new Mobile[size];
        }
    };
}

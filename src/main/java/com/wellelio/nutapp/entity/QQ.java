/*
 * The QQ account bound to a user account, by the nickname the server reports.
 */
package com.wellelio.nutapp.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Holds the nickname of the QQ account bound to a user, as Gson reads it from the nickname key,
 * and carries it between components as a Parcelable holding that one string.
 */
public class QQ implements Parcelable {
    @SerializedName("nickname")
    public String nickname;

    public QQ() {
    }

    /**
     * Reads back the one string writeToParcel writes; a null nickname comes back as null.
     */
    public QQ(Parcel in) {
        nickname = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(nickname);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<QQ> CREATOR = new Creator<QQ>() {
        @Override
        public QQ createFromParcel(Parcel in) {
            return new QQ(in);
        }

        @Override
        public QQ[] newArray(int size) {
            return new QQ[size];
        }
    };
}

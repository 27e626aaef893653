/*
 * The Wechat account bound to a user account, by the nickname the server reports.
 */
package com.wellelio.nutapp.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Parcelable holder for the single nickname field, which Gson fills from the "nickname" key;
 * writeToParcel and the Parcel constructor carry just that string, so a Wechat can travel in a
 * Bundle or Intent.
 */
public class Wechat implements Parcelable {
    @SerializedName("nickname")
    public String nickname;

    public Wechat() {
    }

    /**
     * Reads back exactly the one string that writeToParcel wrote; a field added on either side
     * must be added on the other in the same order.
     */
    public Wechat(Parcel in) {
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

    public static final Creator<Wechat> CREATOR = new Creator<Wechat>() {
        @Override
        public Wechat createFromParcel(Parcel in) {
            return new Wechat(in);
        }

        @Override
        public Wechat[] newArray(int size) {
            return new Wechat[size];
        }
    };
}

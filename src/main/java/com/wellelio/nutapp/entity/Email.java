/*
 * The e-mail bound to a user account and whether it is verified (verifyState 1) or not yet (0).
 */
package com.wellelio.nutapp.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Holds an account's e-mail as Gson reads it (address and verify_state keys) and carries it
 * between components as a Parcelable.
 */
public class Email implements Parcelable {
    @SerializedName("address")
    public String address;

    @SerializedName("verify_state")
    public int verifyState;

    public Email() {
    }

    /**
     * Reads the address then the state, the order writeToParcel writes them in; changing one side
     * alone would misread the parcel.
     */
    public Email(Parcel in) {
        address = in.readString();
        verifyState = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(address);
        dest.writeInt(verifyState);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    public static final Creator<Email> CREATOR = new Creator<Email>() {
        @Override
        public Email createFromParcel(Parcel in) {
            return new Email(in);
        }

        @Override
        public Email[] newArray(int size) {
            return new Email[size];
        }
    };
}

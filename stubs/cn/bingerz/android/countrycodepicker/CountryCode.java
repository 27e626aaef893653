/*
 * Stand-in for cn.bingerz.android.countrycodepicker.CountryCode (the picker library is not served
 * by any registry): one country of the picker's list, handed back as a Parcelable.
 */
package cn.bingerz.android.countrycodepicker;

import android.os.Parcel;
import android.os.Parcelable;

public class CountryCode implements Parcelable {
    /** ISO 3166 region, e.g. "CN". */
    public final String region;
    /** Calling code digits, e.g. "86". */
    public final String dialCode;
    public final String name;

    public CountryCode(String region, String dialCode, String name) {
        this.region = region;
        this.dialCode = dialCode;
        this.name = name;
    }

    /** The calling code as shown in a country field, e.g. "+86". */
    public String getCode() {
        return "+" + dialCode;
    }

    @Override
    public String toString() {
        return name + "  " + getCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(region);
        dest.writeString(dialCode);
        dest.writeString(name);
    }

    public static final Creator<CountryCode> CREATOR = new Creator<CountryCode>() {
        @Override
        public CountryCode createFromParcel(Parcel in) {
            return new CountryCode(in.readString(), in.readString(), in.readString());
        }

        @Override
        public CountryCode[] newArray(int size) {
            return new CountryCode[size];
        }
    };
}

/*
 * A reverse-geocoded address from either geocoder (AMap in China, Android's elsewhere): the
 * administrative parts from country down to street number, the coordinate, when it was geocoded
 * (date) and the time of the record it belongs to (createTime), which the lists compare to know
 * whether a cached address still fits. Parts are joined without spaces for Chinese text and with
 * spaces otherwise.
 */
package com.wellelio.nutapp.location.geocode;

import android.text.TextUtils;

public class MixAddress {
    public String countryName;
    public String provinceName;
    public String cityName;
    public String districtName;
    public String township;
    public String neighborhood;
    public String road;
    public String streetNumber;
    public double latitude;
    public double longitude;
    /**
     * When the address was geocoded, in seconds.
     */
    public long date;
    /**
     * Time of the location record the address belongs to, in seconds.
     */
    public long createTime;

    /**
     * Province down to street number, e.g. "广东省深圳市南山区粤海街道科技南路18号".
     */
    public String getAddress() {
        return join(provinceName, cityName, districtName, township, neighborhood, road, streetNumber);
    }

    /**
     * The short form for lists: district down to street number, else the whole address.
     */
    public String getDisplayAddress() {
        String local = join(districtName, township, neighborhood, road, streetNumber);
        return TextUtils.isEmpty(local) ? getAddress() : local;
    }

    public String getAddressText() {
        return getDisplayAddress();
    }

    public String getDisplayText() {
        return getDisplayAddress();
    }

    /**
     * Skips empty parts and a part equal to the one before (a city that is also its province).
     */
    public static String join(String... parts) {
        StringBuilder builder = new StringBuilder();
        String last = null;
        for (String part : parts) {
            if (TextUtils.isEmpty(part) || part.equals(last)) {
                continue;
            }
            if (builder.length() > 0 && !isCjk(part) && !isCjk(last)) {
                builder.append(' ');
            }
            builder.append(part);
            last = part;
        }
        return builder.toString();
    }

    public static boolean isCjk(String text) {
        return text != null && !text.isEmpty()
                && Character.UnicodeScript.of(text.codePointAt(0)) == Character.UnicodeScript.HAN;
    }

    @Override
    public String toString() {
        return getAddress() + " (" + latitude + ", " + longitude + ")";
    }
}

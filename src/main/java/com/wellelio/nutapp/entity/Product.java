/*
 * One tracker model of the product catalogue (asset productIdList.json, refreshed from the
 * server): its id (the product id a tracker advertises), default name, naming rule, advertising
 * level, unbind countdown and latest firmware.
 */
package com.wellelio.nutapp.entity;

import com.google.gson.annotations.SerializedName;

public class Product {
    @SerializedName("id")
    public int id;

    @SerializedName("info")
    public Info info;

    /**
     * 1: a new tracker is named after the product (numbered when taken); else after its category.
     */
    @SerializedName("nameType")
    public int nameType;

    /**
     * Advertising (signal) level the tracker is set to; the settings fall back to 9.
     */
    @SerializedName("adValue")
    public int adValue;

    @SerializedName("unbindCountdown")
    public UnbindCountdown unbindCountdown;

    @SerializedName("firmware")
    public Firmware firmware;

    public static class Info {
        @SerializedName("name")
        public String name;
    }

    /**
     * With enable 1, deleting a tracker of this product waits seconds before it can be confirmed.
     */
    public static class UnbindCountdown {
        @SerializedName("enable")
        public int enable;

        @SerializedName("seconds")
        public int seconds;
    }
}

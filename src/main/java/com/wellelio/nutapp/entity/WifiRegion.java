/*
 * Gson shape of the JSON stored in User.safeRegionAndroid: an open flag string and three SSID
 * lists by category. The lists have no @SerializedName, so their JSON keys are the field names.
 */
package com.wellelio.nutapp.entity;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class WifiRegion {
    /**
     * 区域开关
     */
    @SerializedName("open")
    public String open;
    /**
     * 家庭WIFI 数组
     */
    public ArrayList<String> home;
    /**
     * 公司WIFI 数组
     */
    public ArrayList<String> company;
    /**
     * 其他WIFI 数组
     */
    public ArrayList<String> other;

    @Override
    public String toString() {
        return "WifiRegion{" +
                "open='" + open + '\'' +
                ", home=" + home +
                ", company=" + company +
                ", other=" + other +
                '}';
    }
}

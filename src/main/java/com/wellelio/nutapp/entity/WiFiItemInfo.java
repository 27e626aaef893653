/*
 * Pairs a Wi-Fi SSID with a checked flag. After construction only the flag has a setter, though
 * both fields are public.
 */
package com.wellelio.nutapp.entity;

public class WiFiItemInfo {
    public String ssid;
    public boolean checked;

    public WiFiItemInfo(String ssid, boolean checked) {
        this.ssid = ssid;
        this.checked = checked;
    }

    public String getSsid() {
        return ssid;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}

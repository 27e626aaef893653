/*
 * The phone's Wi-Fi as the Wi-Fi picker sees it: the connected network, the saved networks and
 * the last scan. Android answers empty lists and "<unknown ssid>" without location permission.
 */
package com.wellelio.nutapp.entity;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

import timber.log.Timber;

@SuppressWarnings({"deprecation", "MissingPermission"})
public class WiFi {
    public WifiManager wifiManager;

    public WiFi(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public WifiInfo getConnectionInfo() {
        return wifiManager != null ? wifiManager.getConnectionInfo() : null;
    }

    /**
     * The connected SSID as the system gives it (in double quotes for a UTF-8 name); "" when
     * there is none.
     */
    public String getSsid() {
        WifiInfo info = getConnectionInfo();
        return info != null && info.getSSID() != null ? info.getSSID() : "";
    }

    public List<WifiConfiguration> getConfiguredNetworks() {
        try {
            return wifiManager != null ? wifiManager.getConfiguredNetworks() : null;
        } catch (SecurityException e) {
            Timber.e(e, "getConfiguredNetworks");
        }
        return null;
    }

    public List<ScanResult> getScanResults() {
        try {
            return wifiManager != null ? wifiManager.getScanResults() : null;
        } catch (SecurityException e) {
            Timber.e(e, "getScanResults");
        }
        return null;
    }

    /**
     * The scanned SSIDs with their signal, e.g. "[Office -52, Home -70]", for the log.
     */
    public String getScanResultInfo() {
        List<ScanResult> results = getScanResults();
        if (results == null) {
            return "null";
        }
        StringBuilder builder = new StringBuilder("[");
        for (ScanResult result : results) {
            if (builder.length() > 1) {
                builder.append(", ");
            }
            builder.append(result.SSID).append(' ').append(result.level);
        }
        return builder.append(']').toString();
    }
}

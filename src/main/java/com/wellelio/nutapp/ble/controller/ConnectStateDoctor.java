/*
 * Keeps, per tracker, the latest connect attempt as BLEService reports it (its start, the
 * new-or-bound text, connect result, OAuth answer and disconnect) and the last scan failure. The
 * doctor's inspection adds each managed tracker's live state, and the report is that all as JSON
 * for the diagnosis page.
 */
package com.wellelio.nutapp.ble.controller;

import com.wellelio.nutapp.ble.DeviceControllerManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class ConnectStateDoctor {

    private final Map<String, JSONObject> records = new HashMap<>();
    private String scanFailure;
    private String report;

    public void reset(String address) {
        records.remove(address);
    }

    public void recordConnecting(String address, String message) {
        record(address, "connecting", message);
    }

    public void recordBoundState(String address, String message) {
        record(address, "bound", message);
    }

    public void recordConnectState(String address, String message) {
        record(address, "connect", message);
    }

    public void recordOAuthState(String address, String message) {
        record(address, "oauth", message);
    }

    public void recordDisconnectState(String address, String message) {
        record(address, "disconnect", message);
    }

    public void recordScanFailure(String message) {
        scanFailure = message;
    }

    private JSONObject recordOf(String address) {
        JSONObject record = records.get(address);
        if (record == null) {
            record = new JSONObject();
            records.put(address, record);
        }
        return record;
    }

    private void record(String address, String key, String message) {
        if (address == null) {
            return;
        }
        try {
            recordOf(address).put(key, message);
        } catch (JSONException ignored) {
        }
    }

    public void inspect(DeviceControllerManager manager) {
        JSONObject result = new JSONObject();
        try {
            JSONArray devices = new JSONArray();
            for (String address : manager.getAddresses()) {
                DeviceController controller = manager.get(address);
                JSONObject device = new JSONObject(recordOf(address).toString());
                device.put("address", address);
                device.put("connected", controller.isConnected());
                device.put("services", controller.isServiceResolved());
                device.put("oauthFinished", controller.isOAuthFinished());
                device.put("rssi", controller.getRssi());
                device.put("delay", controller.getDisconnectDelay());
                devices.put(device);
            }
            result.put("devices", devices);
            result.put("scanFailure", scanFailure);
        } catch (JSONException ignored) {
        }
        report = result.toString();
    }

    public String getReport() {
        return report;
    }
}

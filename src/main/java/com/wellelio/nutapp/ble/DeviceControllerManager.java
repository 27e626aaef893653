/*
 * BLEService's trackers: one DeviceController per bound tracker, keyed by MAC address.
 */
package com.wellelio.nutapp.ble;

import com.wellelio.nutapp.ble.controller.DeviceController;

import java.util.LinkedHashMap;
import java.util.Map;

public class DeviceControllerManager {

    private final Map<String, DeviceController> controllers = new LinkedHashMap<>();

    public DeviceController get(String address) {
        return address != null ? controllers.get(address) : null;
    }

    public void put(String address, DeviceController controller) {
        controllers.put(address, controller);
    }

    public void remove(String address) {
        controllers.remove(address);
    }

    public boolean contains(String address) {
        return address != null && controllers.containsKey(address);
    }

    public boolean isEmpty() {
        return controllers.isEmpty();
    }

    public String[] getAddresses() {
        return controllers.keySet().toArray(new String[0]);
    }

    /**
     * A tracker to connect now: one not linked, not already connecting or waiting, and scanned
     * since its link last dropped.
     */
    public DeviceController getPendingController() {
        for (DeviceController controller : controllers.values()) {
            if (!controller.isConnected() && !controller.connecting
                    && controller.getLastScanTime() > controller.getLastDisconnectTime()) {
                return controller;
            }
        }
        return null;
    }

    public boolean hasOfflineDevice() {
        for (DeviceController controller : controllers.values()) {
            if (!controller.isConnected()) {
                return true;
            }
        }
        return false;
    }

    public void resetAll() {
        for (DeviceController controller : controllers.values()) {
            controller.reset();
        }
    }

    /**
     * Releases every link and forgets the trackers.
     */
    public void closeAll() {
        for (DeviceController controller : controllers.values()) {
            controller.close();
        }
        controllers.clear();
    }
}

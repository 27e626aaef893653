/*
 * Outcome of one command a DeviceController carries out for BLEService.
 */
package com.wellelio.nutapp.ble.controller.callback;

public interface DeviceResultCallback {

    void onSuccess(String address);

    void onFailure(String address, int reason);
}

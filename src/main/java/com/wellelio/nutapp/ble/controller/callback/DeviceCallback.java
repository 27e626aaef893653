/*
 * What a DeviceController reports about its tracker; BLEService implements it. Every call comes on
 * the main thread, with the tracker's MAC address.
 */
package com.wellelio.nutapp.ble.controller.callback;

import com.wellelio.nutapp.ble.controller.oauth.OAuthResult;

public interface DeviceCallback {

    /**
     * A connect attempt started; macAddress is the address the link is opened to.
     */
    void onConnecting(String address, String macAddress);

    /**
     * A user-started connect wants the radio to itself until onConnectFinish.
     */
    void onLockRequested(String address);

    /**
     * The link is up and the services are known.
     */
    void onConnected(String address);

    void onConnectFailure(String address, int state);

    /**
     * The connect sequence (link, notifications, authentication) is over, whichever way.
     */
    void onConnectFinish(String address);

    void onOAuthResult(String address, OAuthResult result);

    /**
     * characteristic is the controller's code of the value read: 16 battery, 17 hardware revision,
     * 18 firmware revision.
     */
    void onCharacteristicRead(String address, int characteristic, byte[] rawData);

    /**
     * A frame the tracker notified that the controller does not handle itself.
     */
    void onResponse(String address, byte[] data);

    /**
     * The tracker's button was pressed.
     */
    void onDeviceNotify(String address);

    void onRssiRead(String address, int newRssi, int status);

    /**
     * reason is the GATT status of the drop, 0 when the app asked for it.
     */
    void onDisconnected(String address, int reason);
}

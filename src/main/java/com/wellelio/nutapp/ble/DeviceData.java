/*
 * One tracker of the list NutTrackerService sends to BLEService (message 6): its MAC, product id
 * and last update time in seconds.
 */
package com.wellelio.nutapp.ble;

public class DeviceData {

    public String address;
    public int productId;
    public long updateTime;
}

/*
 * UUIDs of the trackers' advertisements and GATT services. A nut advertises its private service
 * and serves it with one command characteristic (TYPE0 on the first models, TYPE1 on later ones);
 * a nutale serves its own. Battery and device information use the Bluetooth SIG services. A
 * tracker in firmware-update mode advertises the DFU service, with its own MAC in that service's
 * data.
 */
package com.wellelio.nutapp.ble.controller;

public class ServiceUUID {

    public static final String NUT_SERVICE = "0000FF10-0000-1000-8000-00805F9B34FB";
    public static final String NUT_CHARACTERISTIC_TYPE0 = "0000FF11-0000-1000-8000-00805F9B34FB";
    public static final String NUT_CHARACTERISTIC_TYPE1 = "0000FF12-0000-1000-8000-00805F9B34FB";
    public static final String NUT_SERVICE_UUID = NUT_SERVICE;

    public static final String NUTALE_SERVICE = "7A7A6B6A-0900-3230-3133-4E7574616C65";
    public static final String NUTALE_CHARACTERISTIC = "FA590001-EDBC-4EE6-8ED5-DDD3EDE4F54B";
    public static final String NUTALE_SERVICE_UUID = NUTALE_SERVICE;
    /**
     * Service data of a nutale's advertisement; bytes 6-7 hold the product id.
     */
    public static final String NUTALE_PRODUCT_DATA = NUTALE_SERVICE;

    public static final String DFU_SERVICE = "0000FE59-0000-1000-8000-00805F9B34FB";
    public static final String DFU_SERVICE_UUID = DFU_SERVICE;
    public static final String DFU_ADDRESS_DATA = DFU_SERVICE;

    public static final String BATTERY_SERVICE = "0000180F-0000-1000-8000-00805F9B34FB";
    public static final String BATTERY_LEVEL = "00002A19-0000-1000-8000-00805F9B34FB";
    public static final String DEVICE_INFO_SERVICE = "0000180A-0000-1000-8000-00805F9B34FB";
    public static final String FIRMWARE_REVISION = "00002A26-0000-1000-8000-00805F9B34FB";
    public static final String HARDWARE_REVISION = "00002A27-0000-1000-8000-00805F9B34FB";

    private ServiceUUID() {
    }
}

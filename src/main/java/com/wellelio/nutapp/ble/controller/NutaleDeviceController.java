/*
 * Controller of a nutale, the model with its own service: BLEService swaps it in for the
 * NutDeviceController that connected, once the services show the model. It speaks the same frames
 * on the nutale characteristic.
 */
package com.wellelio.nutapp.ble.controller;

public class NutaleDeviceController extends DeviceController {

    public NutaleDeviceController(DeviceController controller) {
        super(controller);
    }

    @Override
    public String getCommandService() {
        return ServiceUUID.NUTALE_SERVICE;
    }

    @Override
    public String getCommandCharacteristic() {
        return ServiceUUID.NUTALE_CHARACTERISTIC;
    }
}
